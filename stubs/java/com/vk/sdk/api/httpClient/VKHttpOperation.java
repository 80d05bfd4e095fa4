package com.vk.sdk.api.httpClient;

import com.vk.sdk.api.VKError;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import java.io.IOException;

/**
 * Stand-in for the VK Android SDK (not served in the version this app calls): one HTTP request
 * through Apache HttpClient. start() runs it on the calling thread, then tells the listener.
 */
public class VKHttpOperation {
    private final HttpUriRequest mUriRequest;
    private byte[] mResponseData;
    private VKHTTPOperationCompleteListener mListener;
    protected VKError mError;

    public VKHttpOperation(HttpUriRequest uriRequest) {
        mUriRequest = uriRequest;
    }

    public void setHttpOperationListener(VKHTTPOperationCompleteListener listener) {
        mListener = listener;
    }

    public void start() {
        try {
            // This stub makes a new DefaultHttpClient for every request, where the VK SDK sends
            // its requests through one shared client.
            HttpResponse response = new DefaultHttpClient().execute(mUriRequest);
            byte[] data = EntityUtils.toByteArray(response.getEntity());
            if (response.getStatusLine().getStatusCode() / 100 != 2) {
                throw new IOException(response.getStatusLine().toString());
            }
            mResponseData = data;
        } catch (IOException e) {
            mError = new VKError(VKError.VK_REQUEST_HTTP_FAILED);
            mError.httpError = e;
        }
        postExecution();
        if (mListener != null) {
            if (mError == null) mListener.onComplete(this, mResponseData);
            else mListener.onError(this, mError);
        }
    }

    protected boolean postExecution() {
        return mResponseData != null;
    }

    public byte[] getResponseData() {
        return mResponseData;
    }

    public static abstract class VKHTTPOperationCompleteListener {
        public abstract void onComplete(VKHttpOperation operation, byte[] response);

        public void onError(VKHttpOperation operation, VKError error) {
        }
    }
}
