/*
 * Shows the user's tracked VK communities in a list and lets them search for, add, open, enable
 * and remove them. The stored ids from DBHelper are fetched with groups.getById through
 * RequestListener. It appends the results to mGroups and writes names, closed state and icons back
 * into the database. With notify set, it chains a wall.get request and records the post counters.
 * A frame of empty, progress and error views is the list's empty view, and the request paths
 * switch which of the three is visible. Search runs from the action-bar GroupSearchView into
 * mSearchGroups, and a tap on a result opens an add dialog. Without the full_version flag,
 * checkedItemsFreeVersion keeps at most one listed group enabled.
 */
package ru.pelnetia.vknotification.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.internal.view.SupportMenuItem;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cocosw.undobar.UndoBarController;
import com.cocosw.undobar.UndoBarStyle;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.methods.VKApiGroups;
import com.vk.sdk.api.methods.VKApiWall;
import com.vk.sdk.api.model.VKApiCommunity;
import com.vk.sdk.api.model.VKApiCommunityArray;
import com.vk.sdk.api.model.VKApiCommunityFull;
import com.vk.sdk.api.model.VKApiPost;
import com.vk.sdk.api.model.VKPostArray;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.pelnetia.vknotification.MainActivity;
import ru.pelnetia.vknotification.R;
import ru.pelnetia.vknotification.adapters.GroupAdapter;
import ru.pelnetia.vknotification.classes.CheckedGroup;
import ru.pelnetia.vknotification.dialogs.AboutDialog;
import ru.pelnetia.vknotification.dialogs.AddClosedGroupDialog;
import ru.pelnetia.vknotification.dialogs.AddGroupDialog;
import ru.pelnetia.vknotification.dialogs.AddGroupDialog2;
import ru.pelnetia.vknotification.dialogs.SetScanTimeDialog;
import ru.pelnetia.vknotification.helpers.DBHelper;
import ru.pelnetia.vknotification.helpers.DelayedQueryTextListener;
import ru.pelnetia.vknotification.views.GroupSearchView;

public class GroupsFragment extends Fragment implements
        GroupAdapter.OnOptionsMenuClickListener, AdapterView.OnItemClickListener {

    private View mRootView;
    private DBHelper db;
    private GroupAdapter mAdapter;
    private GroupAdapter mSearchAdapter;
    private FrameLayout mEmptyLayout;
    private View mEmptyView;
    private View mProgressView;
    private View mErrorView;
    private TextView mErrorMessageView;
    private Button mErrorButtonView;
    private GroupSearchView mSearchView;
    private SharedPreferences mSettings;

    /**
     * Backing list of mAdapter, so list positions index straight into it; it is appended to only
     * by RequestListener and emptied by getGroupsInfo().
     */
    private List<VKApiCommunityFull> mGroups = new ArrayList<VKApiCommunityFull>();
    /**
     * Backing list of mSearchAdapter, replaced as a whole by each successful search.
     */
    private List<VKApiCommunityFull> mSearchGroups = new ArrayList<VKApiCommunityFull>();

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);

        mRootView = inflater.inflate(R.layout.fragment_list, container, false);

        db = DBHelper.getInstance(getActivity());

        mSettings = PreferenceManager.getDefaultSharedPreferences(getActivity());

        return mRootView;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The group list is the top screen, so the up arrow is turned off; SettingsFragment turns
        // it back on.
        getSupportActivity().getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        final ListView listView = (ListView) mRootView.findViewById(R.id.list);

        mAdapter = new GroupAdapter (getActivity(), mGroups);
        mAdapter.setOptionsMenuClickListener(this);
        // The frame holds three alternative states (empty, progress, error) and is set as the
        // list's empty view, so whichever is visible shows only while mGroups is empty.
        mEmptyLayout = (FrameLayout) mRootView.findViewById(android.R.id.empty);
        mEmptyView = mEmptyLayout.findViewById(R.id.empty);
        mProgressView = mEmptyLayout.findViewById(R.id.progress);
        mErrorView = mEmptyLayout.findViewById(R.id.error);
        mErrorButtonView = (Button) mEmptyLayout.findViewById(R.id.error_button);
        mErrorMessageView = (TextView) mEmptyLayout.findViewById(R.id.error_message);

        // Retry reloads every stored group from scratch.
        mErrorButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getGroupsInfo();
            }
        });

        listView.setEmptyView(mEmptyLayout);
        listView.setAdapter(mAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                // Rows map one-to-one to mGroups because mAdapter is built over that same list.
                VKApiCommunity groupInfo = mGroups.get(position);

                getSupportActivity().startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://vk.com/" + groupInfo.screen_name)));

                // Opening the group counts as reading it: last_check moves to now and show_posts
                // catches up with the stored post count.
                CheckedGroup group = db.getGroup(groupInfo.id);
                group.last_check = new Date().getTime();
                group.show_posts = group.posts;
                db.saveGroup(group);
            }
        });

        // Loads automatically only when the list is fresh and a saved user token has not expired;
        // otherwise the list stays as it is until getGroupsInfo() is called.
        VKAccessToken token = VKAccessToken.tokenFromSharedPreferences(getSupportActivity(), "user_token");
        if (mGroups.size() == 0 && token != null && !token.isExpired()) {
            getGroupsInfo();
        }
    }

    public void getGroupsInfo() {

        // Clearing first is needed because RequestListener appends, so a reload would otherwise
        // duplicate every row; the stored ids are then requested in one call without the post
        // step.
        mGroups.clear();
        mAdapter.notifyDataSetChanged();

        // getGroupsString supplies the group_ids parameter; a null or empty result sends no
        // request and leaves the list empty and the view states unchanged.
        final String groups = db.getGroupsString();
        if (groups != null && groups.length() > 0) {
            getGroupsInfo(groups, false);
        }
    }

    public void getGroupsInfo (String group, boolean notify) {
        // A request is sent, and the progress view shown, only for a non-empty id string. With
        // notify set, RequestListener follows the group info with a wall request for the first
        // returned group.
        if (group != null && group.length() > 0) {
            final VKRequest request = new VKApiGroups().getById(VKParameters.from("group_ids", group, "fields", "description,members_count"));
            request.executeWithListener(new RequestListener(notify));

            mEmptyView.setVisibility(View.GONE);
            mProgressView.setVisibility(View.VISIBLE);
            mErrorView.setVisibility(View.GONE);
        }
    }

    private void getSearchGroup(String query) {

        // Queries shorter than three characters send nothing and leave the previous results in
        // place.
        if (query != null && query.length() > 2) {
            // Asks for up to 100 matches with description, member count and counters filled in.
            VKRequest request = new VKApiGroups().search(VKParameters.from("q", query, "count", "100", "fields", "description,members_count,counters", "sort", "0"));
            request.executeWithListener(new VKRequest.VKRequestListener() {

                @Override
                public void onComplete(VKResponse response) {
                    // An answer that arrives after the fragment is detached is dropped.
                    if (getActivity() == null) return;

                    getActivity().setProgressBarIndeterminateVisibility(false);

                    // A response of another type keeps the old results, but the adapter is still
                    // notified.
                    if (response.parsedModel instanceof VKApiCommunityArray) {
                        VKApiCommunityArray groups = (VKApiCommunityArray) response.parsedModel;
                        mSearchGroups.clear();
                        mSearchGroups.addAll(groups.getList());
                    }

                    mSearchAdapter.notifyDataSetChanged();
                }

                @Override
                public void onError(VKError error) {
                    super.onError(error);
                    if (getActivity() == null) return;
                    // VK_API_ERROR marks an error from the API itself, whose text is in apiError.
                    // An HTTP failure is shown from the HTTP error.
                    if (error.errorCode == VKError.VK_API_ERROR) {
                        Toast.makeText(getActivity().getApplicationContext(), error.apiError.errorMessage, Toast.LENGTH_SHORT).show();
                    } else if (error.httpError != null) {
                        Toast.makeText(getActivity().getApplicationContext(), error.httpError.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    @Override
    public void OnOptionsMenuClick(int pos, MenuItem item) {

        // pos comes from the adapter row, so it indexes mGroups.
        VKApiCommunity groupInfo = mGroups.get(pos);

        switch (item.getItemId()) {
            case R.id.action_settings:
                DialogFragment d = SetScanTimeDialog.newInstance(mGroups.get(pos).id);
                d.show(getFragmentManager(), "setScanTime");
                break;
            case R.id.action_enable:

                final boolean isFullVersion = mSettings.getBoolean("full_version", false);

                // The menu item's check state is flipped by hand and then read back as the new
                // enabled value.
                item.setChecked(!item.isChecked());

                // The full version stores the flag for this group alone and also sets it on the
                // list entry so the row redraws. The free version goes through
                // checkedItemsFreeVersion, which also switches off the other listed groups.
                if (isFullVersion) {
                    final CheckedGroup group = db.getGroup(groupInfo.id);
                    group.enabled = item.isChecked();
                    groupInfo.enabled = group.enabled;
                    db.saveGroup(group);
                } else {
                    checkedItemsFreeVersion(groupInfo.id, item.isChecked(), false);
                }

                mAdapter.notifyDataSetChanged();

                break;
            case R.id.action_remove:

                // The database row is removed by screen_name, while the list entry is removed by
                // position.
                db.removeGroup(groupInfo.screen_name);

                mGroups.remove(pos);
                mAdapter.notifyDataSetChanged();

                break;
        }
    }

    // In the free version only the selected group stays enabled; all others are switched off
    private void checkedItemsFreeVersion(long selectId, boolean isChecked, boolean forceNotify) {

        // This counts database rows whose enabled flag changed and were saved, not groups left
        // enabled. Example: A is enabled and B is not, and the user enables B; B changes and A is
        // switched off, giving 2, so the bar shows. Switching off the only enabled group gives 1
        // and no bar.
        int enabledGroups = 0;

        boolean changed;

        // Rows in mGroups without a database record are skipped and keep their enabled flag.
        SparseArray<CheckedGroup> groups = db.getGroups();
        for (VKApiCommunity group : mGroups) {

            CheckedGroup dbGroup = groups.get(group.id);
            if (dbGroup != null) {
                if (dbGroup.id == selectId) {
                    changed = dbGroup.enabled != isChecked;
                    group.enabled = isChecked;
                    dbGroup.enabled = isChecked;
                } else {
                    changed = dbGroup.enabled == true;
                    group.enabled = false;
                    dbGroup.enabled = false;
                }

                if (changed) {
                    db.saveGroup(dbGroup);
                    enabledGroups++;
                }
            }
        }

        // forceNotify shows the bar even when only one row changed, as after adding a group.
        if (enabledGroups > 1 || forceNotify) {

            final UndoBarController.UndoListener listener = new UndoBarController.UndoListener() {
                @Override
                public void onUndo(Parcelable parcel) {
                    // The bar's action undoes nothing; it opens the store page for the package
                    // name with .premium appended.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getActivity().getPackageName() + ".premium")));
                }
            };

            final UndoBarStyle bar_key = new UndoBarStyle(R.drawable.bay_key, R.string.bay_key);

            new UndoBarController.UndoBar(getActivity())
                    .message(R.string.free_version_notify)
                    .style(bar_key)
                    .listener(listener)
                    .show();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Called by the GroupSearchView for its result list, so position indexes mSearchGroups.
        VKApiCommunityFull groupInfo = mSearchGroups.get(position);

        // A closed group the user has not joined goes to its own dialog; open groups and joined
        // closed groups use AddGroupDialog.
        if (groupInfo.is_closed != 0 && !groupInfo.is_member) {
            DialogFragment d = AddClosedGroupDialog.newInstance(groupInfo);
            d.show(getFragmentManager(), "AddClosedGroup");
        } else {
            AddGroupDialog d = AddGroupDialog.newInstance(groupInfo);
            d.show(getFragmentManager(), "AddGroup");
        }
    }

    /**
     * Handles both loading steps: the groups.getById reply and, when mNotify is set, the chained
     * wall.get reply. It tells the two apart by the type of the parsed model.
     */
    private class RequestListener extends VKRequest.VKRequestListener {

        private boolean mNotify;

        private RequestListener(boolean notify) {
            mNotify = notify;
        }

        @Override
        public void onComplete(VKResponse response) {

            // The empty state is seen only if the list stays empty, since the frame is the list's
            // empty view.
            mEmptyView.setVisibility(View.VISIBLE);
            mProgressView.setVisibility(View.GONE);
            mErrorView.setVisibility(View.GONE);

            final boolean isFullVersion = mSettings.getBoolean("full_version", false);

            if (response.parsedModel instanceof VKApiCommunityArray) {

                VKApiCommunityArray groups = (VKApiCommunityArray) response.parsedModel;

                // Appends rather than replaces; the reload path clears mGroups before requesting.
                mGroups.addAll(groups.getList());

                // Walks the whole list, including rows from earlier responses. Each row gets its
                // enabled flag from the database, and the fresh name, icon and closed state are
                // written back. closed is true only for a closed group the user is not a member
                // of.
                for (int i = 0; i < mGroups.size(); i++) {

                    VKApiCommunity group = mGroups.get(i);
                    CheckedGroup checkedGroup = db.getGroup(group.id);
                    if (checkedGroup != null) {
                        group.enabled = checkedGroup.enabled;
                        checkedGroup.name = group.name;
                        checkedGroup.closed = !group.is_member && group.is_closed != 0;
                        checkedGroup.icon_url = group.photo_100;
                        db.saveGroup(checkedGroup);
                    }
                }

                if (mNotify) {
                    // VK gives communities negative wall owner ids, hence the minus sign. count 1
                    // keeps the reply small, while getCount() still reads the count the reply
                    // reports. The same listener is reused, so its VKPostArray branch handles this
                    // reply.
                    VKRequest request = new VKApiWall().get(VKParameters.from(
                            "owner_id", String.valueOf(-groups.get(0).id),
                            "count", "1",
                            "filter", "all",
                            "extended", 1));
                    request.executeWithListener(this);
                }
            }
            if (response.parsedModel instanceof VKPostArray) {
                VKPostArray posts = (VKPostArray) response.parsedModel;
                if(posts.getList().size() > 0) {
                    VKApiPost post = posts.get(0);
                    // The group is found from the post's owner id, negated back to the group id.
                    // posts, show_posts and notify_posts are all set to the same reported count,
                    // and last_check to now, giving the new group a common starting point.
                    CheckedGroup group = db.getGroup(-post.owner_id);
                    if (group != null) {
                        group.posts = posts.getCount();
                        group.show_posts = posts.getCount();
                        group.notify_posts = posts.getCount();
                        group.last_check = new Date().getTime();
                        db.saveGroup(group);

                        if (isFullVersion) {
                            if (getActivity() != null) Toast.makeText(getActivity().getApplicationContext(), R.string.group_added, Toast.LENGTH_SHORT).show();
                        } else {
                            // In the free version, the added group becomes the only enabled one
                            // among the listed groups, and the upgrade bar is always shown.
                            checkedItemsFreeVersion(group.id, true, true);
                        }
                    }
                }
            }

            mAdapter.notifyDataSetChanged();
        }

        @Override
        public void onError(VKError error) {
            super.onError(error);
            // Same split as in search: API errors carry their text in apiError, HTTP failures
            // in httpError.
            if (error.errorCode == VKError.VK_API_ERROR) {
                // Any error swaps the progress view for the error view, whose button retries
                // getGroupsInfo(). An error of neither kind keeps the previous message text.
                mErrorMessageView.setText(error.apiError.errorMessage);
            } else if (error.httpError != null) {
                mErrorMessageView.setText(error.httpError.getMessage());
            }
            mEmptyView.setVisibility(View.GONE);
            mProgressView.setVisibility(View.GONE);
            mErrorView.setVisibility(View.VISIBLE);
        }
    }

    private MainActivity getSupportActivity() {
        // The fragment relies on being attached to MainActivity for its action bar and
        // applyFragment.
        return (MainActivity) getActivity();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.main, menu);

        SupportMenuItem searchItem = (SupportMenuItem) menu.findItem(R.id.action_search);
        mSearchView = (GroupSearchView) searchItem.getActionView();
        // The search is set up only if the menu item provides an action view, and mSearchAdapter
        // exists only after this runs.
        if (mSearchView != null) {
            mSearchView.setOnQueryTextListener(mDelayedQueryTextListener);
            mSearchView.setOnItemClickListener(this);

            mSearchAdapter = new GroupAdapter(getActivity(), mSearchGroups);
            mSearchView.setAdapter(mSearchAdapter);
        }
    }

    /**
     * Fires after typing pauses, with a delay argument of 500; text of three or more characters
     * starts a search and returns true.
     */
    private DelayedQueryTextListener mDelayedQueryTextListener = new DelayedQueryTextListener(500) {
        @Override
        public boolean onQueryTextChangeDelayed(String newText) {
            if (newText != null && newText.length() > 2) {
                getSearchGroup(newText);
                return true;
            }
            return false;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            // Submit skips the length check here, but getSearchGroup applies it anyway.
            getSearchGroup(query);
            return true;
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean processed = true;

        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_add) {
            DialogFragment d = new AddGroupDialog2();
            d.show(getFragmentManager(), "add");
        } else if (id == R.id.action_about) {
            DialogFragment d = new AboutDialog();
            d.show(getFragmentManager(), "about");
        } else if (id == R.id.action_settings) {

            Fragment f = new SettingsFragment();
            // Settings open through MainActivity.applyFragment under the tag settings;
            // SettingsFragment goes back by popping the back stack.
            getSupportActivity().applyFragment(f, "settings");
        } else {
            processed = super.onOptionsItemSelected(item);
        }

        return processed;
    }

}
