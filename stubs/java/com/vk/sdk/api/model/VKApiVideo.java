package com.vk.sdk.api.model;

import org.json.JSONObject;

/**
 * Stand-in for the VK Android SDK (not served in the version this app calls): a video
 * attachment, shown by its preview image.
 */
public class VKApiVideo extends VKAttachments.VKApiAttachment {
    public VKPhotoSizes photo;

    @Override
    public VKApiVideo parse(JSONObject from) {
        photo = new VKPhotoSizes(from);
        return this;
    }
}
