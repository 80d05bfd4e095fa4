package com.vk.sdk.api.methods;

import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.model.VKPostArray;

/**
 * Stand-in for the VK Android SDK (not served in the version this app calls): wall.get.
 */
public class VKApiWall {
    public VKRequest get(VKParameters params) {
        return new VKRequest("wall.get", params, VKPostArray.class);
    }
}
