/*
 * Sets up the VK SDK for the app. It reuses a token stored in shared preferences under
 * "user_token", or starts authorization when there is none or it has expired. New tokens are saved
 * under that key, made current, and announced to the caller's listener.
 */
package ru.pelnetia.vknotification;

import android.app.Application;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKSdkListener;
import com.vk.sdk.api.VKError;

public class app extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }

    public void initSDK(VKSdkAccessTokenListener listener){
        VKAccessToken token = VKAccessToken.tokenFromSharedPreferences(this, "user_token");
        // With no usable token, the SDK is initialized once without a token and authorization is
        // requested for the "groups" and "offline" scopes. The new token then arrives in
        // onReceiveNewToken.
        if ((token == null) || (token.isExpired())) {
            if (VKSdk.instance() == null) {
                VKSdk.initialize(new SdkListener(listener), "YOUR_VK_APP_ID");
            }
            VKSdk.authorize("groups", "offline");
        } else if (VKSdk.instance() == null) {
            VKSdk.initialize(new SdkListener(listener), "YOUR_VK_APP_ID", token);
        }
    }

    private class SdkListener extends VKSdkListener {
        private final VKSdkAccessTokenListener mListener;

        private SdkListener(VKSdkAccessTokenListener listener) {
            mListener = listener;
        }

        /**
         * Captcha, token-expiry and access-denied events are ignored.
         */
        @Override
        public void onCaptchaError(VKError captchaError) {
        }

        @Override
        public void onTokenExpired(VKAccessToken expiredToken) {
        }

        @Override
        public void onAccessDenied(final VKError authorizationError) {
        }

        @Override
        public void onReceiveNewToken(VKAccessToken newToken) {
            super.onReceiveNewToken(newToken);
            // Saving under "user_token" lets the next initSDK call reuse this token instead of
            // authorizing again.
            newToken.saveTokenToSharedPreferences(app.this, "user_token");
            VKSdk.setAccessToken(newToken, true);
            if (mListener != null)
                mListener.onAccessTokenReceived();
        }
    }

    public interface VKSdkAccessTokenListener
    {
        void onAccessTokenReceived();
    }
}
