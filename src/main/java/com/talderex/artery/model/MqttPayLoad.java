/*
 * Holds a pushed message's JSON text together with the app it is addressed to, and can serialize
 * both back into one JSON object.
 */
package com.talderex.artery.model;

import com.google.gson.Gson;

/**
 * A message that came in over MQTT, with the registered app it is for.
 */
public class MqttPayLoad {

    /**
     * The app the message is delivered to; only its packageName is used.
     */
    public AppInfo target;

    /**
     * JSON text, handed unchanged to the target app as "extra_message":
     * {"message":{"id":"...","payload":"..."}}. The app reads message.payload, the report uses
     * message.id (PushMessage.parse).
     */
    public String message;

    /**
     * A fresh default Gson writes both fields, and message becomes an escaped string inside the
     * outer object.
     */
    public String jsonString() {
        return new Gson().toJson(this);
    }
}
