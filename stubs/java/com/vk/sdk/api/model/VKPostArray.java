package com.vk.sdk.api.model;

/**
 * Stand-in for the VK Android SDK (not served in the version this app calls): posts of an answer.
 */
public class VKPostArray extends VKList<VKApiPost> {
    @Override
    protected VKApiPost createItem() {
        return new VKApiPost();
    }
}
