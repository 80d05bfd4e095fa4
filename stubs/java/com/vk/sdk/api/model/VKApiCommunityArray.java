package com.vk.sdk.api.model;

/**
 * Stand-in for the VK Android SDK (not served in the version this app calls): communities of an
 * answer.
 */
public class VKApiCommunityArray extends VKList<VKApiCommunityFull> {
    @Override
    protected VKApiCommunityFull createItem() {
        return new VKApiCommunityFull();
    }
}
