package com.vk.sdk;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

/**
 * Stand-in for the VK Android SDK (not served in the version this app calls). Sign-in is a plain
 * stand-in: authorize asks the activity VKUIHelper saw last for a result from the auth screen,
 * which is absent here, and VKUIHelper.onActivityResult takes whatever answer arrives.
 */
public class VKSdk {
    public static final int VK_SDK_REQUEST_CODE = 0x4b01;
    public static final String ACTION_AUTHORIZE = "com.vk.sdk.action.AUTHORIZE";

    private static VKSdk sInstance;
    private static VKAccessToken sAccessToken;

    final VKSdkListener mListener;
    private final String mAppId;

    private VKSdk(VKSdkListener listener, String appId) {
        mListener = listener;
        mAppId = appId;
    }

    public static VKSdk instance() {
        return sInstance;
    }

    public static void initialize(VKSdkListener listener, String appId) {
        initialize(listener, appId, null);
    }

    public static void initialize(VKSdkListener listener, String appId, VKAccessToken token) {
        sInstance = new VKSdk(listener, appId);
        sAccessToken = token;
    }

    public static void authorize(String... scope) {
        Activity activity = VKUIHelper.getTopActivity();
        // With no activity on screen (a background service) there is nobody to ask.
        if (activity == null) return;
        Intent intent = new Intent(ACTION_AUTHORIZE)
                .putExtra("client_id", sInstance.mAppId)
                .putExtra("scope", TextUtils.join(",", scope));
        activity.startActivityForResult(intent, VK_SDK_REQUEST_CODE);
    }

    public static void setAccessToken(VKAccessToken token, boolean renew) {
        sAccessToken = token;
    }

    public static VKAccessToken getAccessToken() {
        return sAccessToken;
    }
}
