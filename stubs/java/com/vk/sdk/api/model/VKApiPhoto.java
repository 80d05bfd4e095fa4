package com.vk.sdk.api.model;

import org.json.JSONObject;

/**
 * Stand-in for the VK Android SDK (not served in the version this app calls): a photo
 * attachment.
 */
public class VKApiPhoto extends VKAttachments.VKApiAttachment {
    public VKPhotoSizes src;

    @Override
    public VKApiPhoto parse(JSONObject from) {
        src = new VKPhotoSizes(from);
        return this;
    }
}
