/*
 * Pulls the id out of a delivered message's JSON and pairs it with the time it arrived.
 * MsgStateReporter then keeps and reports that pair.
 */
package com.talderex.artery.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the message-state report needs of a delivered message: its id and when it came in.
 */
public class PushMessage {

    public String id;

    /**
     * Epoch milliseconds.
     */
    public long receivedTime;

    /**
     * Parses a message's JSON, {"message":{"id":"...",...}}. A message without an id can't be
     * reported, so it throws like any other malformed message.
     */
    public static PushMessage parse(JSONObject json, long receivedTime) throws JSONException {
        PushMessage msg = new PushMessage();
        // getJSONObject and getString throw JSONException when "message" or its "id" is missing,
        // so no PushMessage is ever built without an id.
        msg.id = json.getJSONObject("message").getString("id");
        msg.receivedTime = receivedTime;
        return msg;
    }
}
