package com.vk.sdk.api.httpClient;

import com.vk.sdk.api.VKError;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONObject;

/**
 * Stand-in for the VK Android SDK (not served in the version this app calls): reads the answer
 * as JSON; an {"error": ..} answer becomes a VK_API_ERROR whose apiError holds the API's text.
 */
public class VKJsonOperation extends VKHttpOperation {
    private JSONObject mResponseJson;

    public VKJsonOperation(HttpUriRequest uriRequest) {
        super(uriRequest);
    }

    @Override
    protected boolean postExecution() {
        if (!super.postExecution()) return false;
        try {
            mResponseJson = new JSONObject(new String(getResponseData(), "UTF-8"));
        } catch (Exception e) {
            mError = new VKError(VKError.VK_REQUEST_HTTP_FAILED);
            mError.httpError = e;
            return false;
        }
        JSONObject error = mResponseJson.optJSONObject("error");
        if (error != null) {
            mError = new VKError(VKError.VK_API_ERROR);
            mError.apiError = new VKError(error.optInt("error_code"));
            mError.apiError.errorMessage = error.optString("error_msg");
            return false;
        }
        return true;
    }

    public JSONObject getResponseJson() {
        return mResponseJson;
    }
}
