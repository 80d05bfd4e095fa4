package com.vk.sdk.api.model;

import org.json.JSONObject;

import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Stand-in for the VK Android SDK (not served in the version this app calls): the sizes of an
 * image, from its photo_<width> fields.
 */
public class VKPhotoSizes {
    private final TreeMap<Integer, String> mSizes = new TreeMap<Integer, String>();

    VKPhotoSizes(JSONObject from) {
        for (Iterator<String> keys = from.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (key.startsWith("photo_")) mSizes.put(Integer.valueOf(key.substring(6)), from.optString(key));
        }
    }

    /** The smallest image at least this wide, else the widest. */
    public String findImageForWidth(int width) {
        SortedMap<Integer, String> wider = mSizes.tailMap(width);
        if (!wider.isEmpty()) return wider.get(wider.firstKey());
        return mSizes.isEmpty() ? null : mSizes.lastEntry().getValue();
    }
}
