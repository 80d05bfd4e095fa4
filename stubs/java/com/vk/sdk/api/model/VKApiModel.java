package com.vk.sdk.api.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the VK Android SDK (not served in the version this app calls): a model parsed
 * from the API's JSON.
 */
public abstract class VKApiModel {
    public abstract VKApiModel parse(JSONObject from) throws JSONException;
}
