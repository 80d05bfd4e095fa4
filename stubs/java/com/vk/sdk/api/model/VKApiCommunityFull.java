package com.vk.sdk.api.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the VK Android SDK (not served in the version this app calls): a community with
 * its description and member count.
 */
public class VKApiCommunityFull extends VKApiCommunity {
    public String description;
    public int members_count;

    @Override
    public VKApiCommunityFull parse(JSONObject from) throws JSONException {
        super.parse(from);
        description = from.optString("description");
        members_count = from.optInt("members_count");
        return this;
    }
}
