package com.vk.sdk.api.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

/**
 * Stand-in for the VK Android SDK (not served in the version this app calls): a community.
 * type is the index of the API's type name (0 group, 1 page, 2 event); enabled is the app's own
 * flag and stays true unless the app sets it.
 */
public class VKApiCommunity extends VKApiModel {
    public int id;
    public String name;
    public String screen_name;
    public int is_closed;
    public boolean is_member;
    public int type;
    public String photo_100;
    public boolean enabled = true;

    @Override
    public VKApiCommunity parse(JSONObject from) throws JSONException {
        id = from.getInt("id");
        name = from.optString("name");
        screen_name = from.optString("screen_name");
        is_closed = from.optInt("is_closed");
        is_member = from.optInt("is_member") == 1;
        type = Arrays.asList("group", "page", "event").indexOf(from.optString("type"));
        photo_100 = from.optString("photo_100");
        return this;
    }
}
