package com.vk.sdk.api.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the VK Android SDK (not served in the version this app calls): the items of an
 * answer, either {"response": [..]} or {"response": {"count": .., "items": [..]}}. size() is the
 * items held, getCount() the server's total.
 */
public abstract class VKList<T extends VKApiModel> extends VKApiModel {
    private final List<T> mItems = new ArrayList<T>();
    private int mCount;

    protected abstract T createItem();

    @Override
    public VKApiModel parse(JSONObject from) throws JSONException {
        Object response = from.get("response");
        if (response instanceof JSONArray) {
            return fill((JSONArray) response, ((JSONArray) response).length());
        }
        JSONObject page = (JSONObject) response;
        return fill(page.getJSONArray("items"), page.getInt("count"));
    }

    VKList<T> fill(JSONArray items, int count) throws JSONException {
        mCount = count;
        for (int i = 0; i < items.length(); i++) {
            T item = createItem();
            item.parse(items.getJSONObject(i));
            mItems.add(item);
        }
        return this;
    }

    public List<T> getList() {
        return mItems;
    }

    public T get(int index) {
        return mItems.get(index);
    }

    public int size() {
        return mItems.size();
    }

    public int getCount() {
        return mCount;
    }
}
