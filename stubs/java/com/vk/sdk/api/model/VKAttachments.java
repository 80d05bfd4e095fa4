package com.vk.sdk.api.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Stand-in for the VK Android SDK (not served in the version this app calls): a post's photo and
 * video attachments; other kinds are left out.
 */
public class VKAttachments extends ArrayList<VKAttachments.VKApiAttachment> {

    VKAttachments parse(JSONArray from) throws JSONException {
        for (int i = 0; from != null && i < from.length(); i++) {
            JSONObject attachment = from.getJSONObject(i);
            String type = attachment.getString("type");
            if (type.equals("photo")) add(new VKApiPhoto().parse(attachment.getJSONObject(type)));
            if (type.equals("video")) add(new VKApiVideo().parse(attachment.getJSONObject(type)));
        }
        return this;
    }

    public static abstract class VKApiAttachment extends VKApiModel {
    }
}
