package com.vk.sdk.api.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the VK Android SDK (not served in the version this app calls): a wall post; a
 * repost holds its original in copy_history.
 */
public class VKApiPost extends VKApiModel {
    public int owner_id;
    public int from_id;
    public String text;
    public String post_type;
    public VKAttachments attachments;
    public VKPostArray copy_history;

    @Override
    public VKApiPost parse(JSONObject from) throws JSONException {
        owner_id = from.getInt("owner_id");
        from_id = from.optInt("from_id");
        text = from.optString("text");
        post_type = from.optString("post_type", "post");
        attachments = new VKAttachments().parse(from.optJSONArray("attachments"));
        JSONArray copies = from.optJSONArray("copy_history");
        if (copies != null) {
            copy_history = new VKPostArray();
            copy_history.fill(copies, copies.length());
        }
        return this;
    }
}
