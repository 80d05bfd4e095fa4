package com.vk.sdk.api;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.httpClient.VKHttpClient;
import com.vk.sdk.api.httpClient.VKHttpOperation;
import com.vk.sdk.api.httpClient.VKModelOperation;
import com.vk.sdk.api.model.VKApiModel;

import org.apache.http.client.methods.HttpGet;

import java.util.Map;

/**
 * Stand-in for the VK Android SDK (not served in the version this app calls): one API method
 * call, an HTTP GET of [vk.api.url]method?params&access_token=..&v=.. on a background thread.
 * The listener is called on the main thread. The API address is the vk.api.url system property.
 */
public class VKRequest {
    private static final String API_VERSION = "5.21";

    private final String mMethod;
    private final VKParameters mParameters;
    private final Class<? extends VKApiModel> mModelClass;

    public VKRequest(String method, VKParameters parameters, Class<? extends VKApiModel> modelClass) {
        mMethod = method;
        mParameters = parameters;
        mModelClass = modelClass;
    }

    private String getUrl() {
        // The vk.api.url system property is a hook of this stub. The VK SDK always builds the
        // address from its own fixed API base.
        Uri.Builder builder = Uri.parse(System.getProperty("vk.api.url", "https://api.vk.com/method/") + mMethod).buildUpon();
        for (Map.Entry<String, Object> parameter : mParameters.entrySet()) {
            builder.appendQueryParameter(parameter.getKey(), String.valueOf(parameter.getValue()));
        }
        VKAccessToken token = VKSdk.getAccessToken();
        if (token != null) builder.appendQueryParameter("access_token", token.accessToken);
        return builder.appendQueryParameter("v", API_VERSION).build().toString();
    }

    public void executeWithListener(final VKRequestListener listener) {
        final Handler mainThread = new Handler(Looper.getMainLooper());
        final VKModelOperation operation = new VKModelOperation(new HttpGet(getUrl()), mModelClass);
        operation.setHttpOperationListener(new VKHttpOperation.VKHTTPOperationCompleteListener() {
            @Override
            public void onComplete(VKHttpOperation op, byte[] response) {
                final VKResponse result = new VKResponse();
                // Only parsedModel is filled here, whereas the SDK's VKResponse also carries the
                // raw JSON and the request.
                result.parsedModel = operation.parsedModel;
                mainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onComplete(result);
                    }
                });
            }

            @Override
            public void onError(VKHttpOperation op, final VKError error) {
                mainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError(error);
                    }
                });
            }
        });
        VKHttpClient.enqueueOperation(operation);
    }

    public static abstract class VKRequestListener {
        public void onComplete(VKResponse response) {
        }

        public void onError(VKError error) {
        }
    }
}
