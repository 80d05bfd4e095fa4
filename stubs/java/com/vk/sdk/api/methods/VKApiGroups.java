package com.vk.sdk.api.methods;

import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.model.VKApiCommunityArray;

/**
 * Stand-in for the VK Android SDK (not served in the version this app calls): groups.* methods.
 */
public class VKApiGroups {
    public VKRequest getById(VKParameters params) {
        return new VKRequest("groups.getById", params, VKApiCommunityArray.class);
    }

    public VKRequest search(VKParameters params) {
        return new VKRequest("groups.search", params, VKApiCommunityArray.class);
    }
}
