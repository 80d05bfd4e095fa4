/*
 * Standalone search screen for VK communities. Typing in the search field runs groups.search after
 * a pause, and mRequestListener replaces mGroups with the results and shows how many were found.
 * The empty, progress and error views in the list's empty frame follow the request state, and the
 * error button retries with the current text. Tapping a result opens the add dialog that fits the
 * group's closed and membership state. getSearchGroup needs onActivityCreated to have run first,
 * since it uses the adapter and views set up there.
 */
package ru.pelnetia.vknotification.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.methods.VKApiGroups;
import com.vk.sdk.api.model.VKApiCommunityArray;
import com.vk.sdk.api.model.VKApiCommunityFull;

import java.util.ArrayList;
import java.util.List;

import ru.pelnetia.vknotification.R;
import ru.pelnetia.vknotification.adapters.GroupAdapter;
import ru.pelnetia.vknotification.dialogs.AddClosedGroupDialog;
import ru.pelnetia.vknotification.dialogs.AddGroupDialog;
import ru.pelnetia.vknotification.helpers.DelayedTextWatcher;

public class SearchGroupFragment extends Fragment {

    private View mRootView;
    private GroupAdapter mAdapter;
    private FrameLayout mEmptyLayout;
    private View mEmptyView;
    private View mProgressView;
    private View mErrorView;
    private TextView mErrorMessageView;
    private Button mErrorButtonView;

    private EditText mEditSearch;
    private TextView mFoundGroups;

    /**
     * Backing list of mAdapter; adapter positions index straight into it.
     */
    private List<VKApiCommunityFull> mGroups = new ArrayList<VKApiCommunityFull>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mRootView = inflater.inflate(R.layout.fragment_search, container, false);
        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final ListView listView = (ListView) mRootView.findViewById(R.id.list);

        mEmptyLayout = (FrameLayout) mRootView.findViewById(android.R.id.empty);
        mEmptyView = mEmptyLayout.findViewById(R.id.empty);
        mProgressView = mEmptyLayout.findViewById(R.id.progress);
        mErrorView = mEmptyLayout.findViewById(R.id.error);
        mErrorButtonView = (Button) mEmptyLayout.findViewById(R.id.error_button);
        mErrorMessageView = (TextView) mEmptyLayout.findViewById(R.id.error_message);

        mErrorButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry takes the field's current text, so it repeats the last query only if the
                // text is unchanged.
                getSearchGroup(mEditSearch.getText().toString());
            }
        });

        listView.setEmptyView(mEmptyLayout);

        mAdapter = new GroupAdapter(getActivity(), mGroups);

        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                VKApiCommunityFull groupInfo = mGroups.get(i);

                // A closed group the user hasn't joined opens AddClosedGroupDialog; everything
                // else opens AddGroupDialog.
                if (groupInfo.is_closed != 0 && !groupInfo.is_member) {
                    DialogFragment d = AddClosedGroupDialog.newInstance(groupInfo);
                    d.show(getFragmentManager(), "AddClosedGroup");
                } else {
                    AddGroupDialog d = AddGroupDialog.newInstance(groupInfo);
                    d.show(getFragmentManager(), "AddGroup");
                }
            }
        });

        mEditSearch = (EditText) mRootView.findViewById(R.id.search);
        mFoundGroups = (TextView) mRootView.findViewById(R.id.found_groups);

        // Searches only after typing settles, with a delay argument of 500, instead of on every
        // keystroke.
        mEditSearch.addTextChangedListener(new DelayedTextWatcher(500) {
            @Override
            public void afterTextChangedDelayed(Editable s) {
                getSearchGroup(s.toString());
            }
        });
    }

    private VKRequest.VKRequestListener mRequestListener = new VKRequest.VKRequestListener() {

        @Override
        public void onComplete(VKResponse response) {
            // An answer that arrives after the fragment is detached is dropped.
            if (getActivity() == null) return;

            // The empty state is visible only if no results arrived, because the frame is the
            // list's empty view.
            mEmptyView.setVisibility(View.VISIBLE);
            mProgressView.setVisibility(View.GONE);
            mErrorView.setVisibility(View.GONE);

            if (response.parsedModel instanceof VKApiCommunityArray) {
                VKApiCommunityArray groups = (VKApiCommunityArray) response.parsedModel;

                // Only a community array updates the label and list. Another response type leaves
                // the label unchanged and the list empty, since getSearchGroup already cleared it.
                mFoundGroups.setText(getString(R.string.found_groups, groups.size()));

                mGroups.clear();
                mGroups.addAll(groups.getList());
            }

            mAdapter.notifyDataSetChanged();
        }

        @Override
        public void onError(VKError error) {
            // VK_API_ERROR has its text in apiError; an HTTP failure is shown from the
            // HTTP error.
            if (error.errorCode == VKError.VK_API_ERROR) {
                // Any error swaps the progress view for the error view; an error of neither kind
                // keeps the old message.
                mErrorMessageView.setText(error.apiError.errorMessage);
            } else if (error.httpError != null) {
                mErrorMessageView.setText(error.httpError.getMessage());
            }
            mEmptyView.setVisibility(View.GONE);
            mProgressView.setVisibility(View.GONE);
            mErrorView.setVisibility(View.VISIBLE);
        }
    };

    private void getSearchGroup(String query) {

        // With three or more characters a request is sent and the progress view shown; shorter
        // text sends nothing and leaves the view states as they are.
        if (query != null && query.length() > 2) {
            VKRequest request = new VKApiGroups().search(VKParameters.from("q", query, "count", "100", "fields", "description,members_count,counters", "sort", "0"));
            request.executeWithListener(mRequestListener);

            mEmptyView.setVisibility(View.GONE);
            mProgressView.setVisibility(View.VISIBLE);
            mErrorView.setVisibility(View.GONE);
        }

        // The list is cleared on every call, even when no request is sent, so shortening the query
        // below three characters empties the results. Clearing also lets the empty frame, with its
        // progress view, appear while the request is pending.
        mGroups.clear();
        mAdapter.notifyDataSetChanged();
    }
}
