/*
 * A plain holder for one registered app's package name, API key and version code. PreferenceUtils
 * stores these as a JSON list and matches them by packageName.
 */
package com.talderex.artery.model;

/**
 * An app registered with the push service: what its REGISTER_APP intent carries
 * (ArteryManager.start). Also names the app a pushed message is for (MqttPayLoad.target).
 */
public class AppInfo {

    public String packageName;

    public String apiKey;

    public int versionCode;
}
