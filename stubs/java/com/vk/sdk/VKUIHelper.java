package com.vk.sdk;

import android.app.Activity;
import android.content.Intent;

import com.vk.sdk.api.VKError;

/**
 * Stand-in for the VK Android SDK (not served in the version this app calls): tracks the resumed
 * activity and takes the auth screen's answer. RESULT_OK with action "com.vk.auth-token" and an
 * access_token extra (expires_in, user_id) is a new token; anything else is a denial.
 */
public class VKUIHelper {
    private static Activity sTopActivity;

    public static void onResume(Activity activity) {
        sTopActivity = activity;
    }

    public static void onDestroy(Activity activity) {
        if (sTopActivity == activity) sTopActivity = null;
    }

    static Activity getTopActivity() {
        return sTopActivity;
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        VKSdk sdk = VKSdk.instance();
        if (requestCode != VKSdk.VK_SDK_REQUEST_CODE || sdk == null) return;
        if (resultCode == Activity.RESULT_OK && data != null && "com.vk.auth-token".equals(data.getAction())
                && data.getStringExtra("access_token") != null) {
            sdk.mListener.onReceiveNewToken(new VKAccessToken(data.getStringExtra("access_token"),
                    data.getIntExtra("expires_in", 0), data.getStringExtra("user_id")));
        } else {
            sdk.mListener.onAccessDenied(new VKError(VKError.VK_CANCELED));
        }
    }
}
