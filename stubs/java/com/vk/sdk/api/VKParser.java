package com.vk.sdk.api;

import org.json.JSONObject;

/**
 * Stand-in for the VK Android SDK (not served in the version this app calls): turns an API
 * answer into a model.
 */
public abstract class VKParser {
    public abstract Object createModel(JSONObject object) throws Exception;
}
