package com.vk.sdk.api;

/**
 * Stand-in for the VK Android SDK (not served in the version this app calls): a request's
 * answer, parsed into its model.
 */
public class VKResponse {
    public Object parsedModel;
}
