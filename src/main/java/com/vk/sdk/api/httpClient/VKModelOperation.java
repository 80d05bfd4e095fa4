/*
 * Runs an HTTP request through the JSON operation base class, then turns the response object into
 * a model with a parser and stores the result in parsedModel.
 */
package com.vk.sdk.api.httpClient;

import com.vk.sdk.api.VKDefaultParser;
import com.vk.sdk.api.VKParser;
import com.vk.sdk.api.model.VKApiModel;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONObject;

/**
 * Extended VKJsonOperation with automatic parsing JSON to VKApiModel model
 * Uses VKParser for parsing VKApiModel
 */
public class VKModelOperation extends VKJsonOperation {
    protected final VKParser mParser;
    public Object parsedModel;

    /**
     * Wraps the model class in a VKDefaultParser. The other constructor takes a parser that is
     * already built.
     */
    public VKModelOperation(HttpUriRequest uriRequest, Class<? extends VKApiModel> modelClass) {
        super(uriRequest);
        mParser = new VKDefaultParser(modelClass);
    }
    public VKModelOperation(HttpUriRequest uriRequest, VKParser parser) {
        super(uriRequest);
        mParser = parser;
    }

    @Override
    protected boolean postExecution() {
        boolean success = false;
        if(super.postExecution() && mParser != null) {
            try {
                JSONObject responseJSON = getResponseJson();
                if(responseJSON != null) {
                    parsedModel = mParser.createModel(responseJSON);
                    success = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return success;
    }
}
