package com.vk.sdk.api;

/**
 * Stand-in for the VK Android SDK (not served in the version this app calls): parameter names.
 */
public class VKApiConst {
    public static final String OWNER_ID = "owner_id";
    public static final String COUNT = "count";
    public static final String FILTER = "filter";
    public static final String EXTENDED = "extended";
}
