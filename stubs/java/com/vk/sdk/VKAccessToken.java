package com.vk.sdk;

import android.content.Context;
import android.preference.PreferenceManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the VK Android SDK (not served in the version this app calls): an access token,
 * kept in the default shared preferences as JSON.
 */
public class VKAccessToken {
    public final String accessToken;
    public final int expiresIn;
    public final String userId;
    private final long mCreated;

    public VKAccessToken(String accessToken, int expiresIn, String userId) {
        this(accessToken, expiresIn, userId, System.currentTimeMillis());
    }

    private VKAccessToken(String accessToken, int expiresIn, String userId, long created) {
        this.accessToken = accessToken;
        this.expiresIn = expiresIn;
        this.userId = userId;
        mCreated = created;
    }

    public static VKAccessToken tokenFromSharedPreferences(Context context, String key) {
        String stored = PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
        if (stored == null) return null;
        try {
            JSONObject json = new JSONObject(stored);
            return new VKAccessToken(json.getString("access_token"), json.optInt("expires_in"),
                    json.optString("user_id"), json.getLong("created"));
        } catch (JSONException e) {
            return null;
        }
    }

    public void saveTokenToSharedPreferences(Context context, String key) {
        try {
            // This stub saves JSON, where the VK SDK writes the token as a URL-style parameter
            // string. A value saved in that format fails to parse here, so
            // tokenFromSharedPreferences returns null for it.
            String json = new JSONObject().put("access_token", accessToken).put("expires_in", expiresIn)
                    .put("user_id", userId).put("created", mCreated).toString();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, json).commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** expires_in 0 is a token without expiry ("offline" scope). */
    public boolean isExpired() {
        return expiresIn > 0 && mCreated + expiresIn * 1000L < System.currentTimeMillis();
    }
}
