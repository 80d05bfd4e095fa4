package com.vk.sdk;

import com.vk.sdk.api.VKError;

/**
 * Stand-in for the VK Android SDK (not served in the version this app calls): the sign-in
 * callbacks.
 */
public abstract class VKSdkListener {
    public abstract void onCaptchaError(VKError captchaError);

    public abstract void onTokenExpired(VKAccessToken expiredToken);

    public abstract void onAccessDenied(VKError authorizationError);

    public void onReceiveNewToken(VKAccessToken newToken) {
    }
}
