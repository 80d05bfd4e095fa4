package com.vk.sdk.api;

import com.vk.sdk.api.model.VKApiModel;

import org.json.JSONObject;

/**
 * Stand-in for the VK Android SDK (not served in the version this app calls): parses an answer
 * into a new instance of the model class.
 */
public class VKDefaultParser extends VKParser {
    private final Class<? extends VKApiModel> mModelClass;

    public VKDefaultParser(Class<? extends VKApiModel> modelClass) {
        mModelClass = modelClass;
    }

    @Override
    public Object createModel(JSONObject object) throws Exception {
        return mModelClass.newInstance().parse(object);
    }
}
