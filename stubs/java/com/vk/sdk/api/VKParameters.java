package com.vk.sdk.api;

import java.util.LinkedHashMap;

/**
 * Stand-in for the VK Android SDK (not served in the version this app calls): request
 * parameters, given as name, value pairs.
 */
public class VKParameters extends LinkedHashMap<String, Object> {

    public static VKParameters from(Object... args) {
        VKParameters result = new VKParameters();
        for (int i = 0; i + 1 < args.length; i += 2) {
            result.put(String.valueOf(args[i]), args[i + 1]);
        }
        return result;
    }
}
