/*
 * Checks VK community walls for new posts each time it receives a broadcast; NotifyService
 * registers it for the minute time tick. onReceive stores the context, database, preferences and
 * notification helper in fields, then check() loads the groups. check() picks the groups whose
 * scan interval in minutes has passed since last_check and sends one batch of wall.get requests,
 * each for the newest post. The batch listener maps each answer back to its group through
 * mCheckedGroups, which check() fills before sending. When a wall's total has grown past
 * notify_posts, the listener updates the counters, posts a notification and saves the group.
 */
package ru.pelnetia.vknotification.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseArray;

import com.vk.sdk.api.VKApiConst;
import com.vk.sdk.api.VKBatchRequest;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.methods.VKApiWall;
import com.vk.sdk.api.model.VKApiPost;
import com.vk.sdk.api.model.VKPostArray;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.pelnetia.vknotification.classes.CheckedGroup;
import ru.pelnetia.vknotification.helpers.DBHelper;
import ru.pelnetia.vknotification.helpers.NotificationHelper;

public class NotifyReceiver extends BroadcastReceiver {
    private final static String TAG = NotifyReceiver.class.getSimpleName();

    private Context mContext;
    private DBHelper mDb;
    private SharedPreferences mSettings;
    /**
     * Keyed by group id and filled by check(); the listener depends on it to turn a post's
     * owner_id back into a group.
     */
    private SparseArray<CheckedGroup> mCheckedGroups;
    private NotificationHelper mNotificationHelper;

    /**
     * Runs once the batch answers, walking every response; no state outside the groups it saves is
     * changed.
     */
    private VKBatchRequest.VKBatchRequestListener mListener = new VKBatchRequest.VKBatchRequestListener() {
        @Override
        public void onComplete(VKResponse[] responses) {
            for (int i = 0; i < responses.length; i++) {
                VKResponse response = responses[i];
                // Responses whose parsed model is not a VKPostArray are skipped.
                if (response.parsedModel instanceof VKPostArray) {
                    VKPostArray array = (VKPostArray) response.parsedModel;
                    // An empty wall yields no post and leaves its group untouched, so its old
                    // last_check makes it due again on the next check.
                    if (array.getList().size() > 0) {
                        VKApiPost lastPost = array.get(0);
                        // A community wall's owner_id is negative, whoever wrote the post. Negating
                        // it gives the group key, e.g. owner_id -123 maps to key 123.
                        CheckedGroup checkedGroup = mCheckedGroups.get(-lastPost.owner_id);
                        // A notification fires only when the wall's total rises above
                        // notify_posts, so the same count never notifies twice.
                        if (checkedGroup != null && array.getCount() > checkedGroup.notify_posts) {
                            // Both counters take the wall total; posts records it and notify_posts
                            // becomes the new threshold for the test above.
                            checkedGroup.posts = array.getCount();
                            checkedGroup.notify_posts = array.getCount();
                            checkedGroup.last_check = new Date().getTime();
                            if (checkedGroup.last_check > 0) {
                                // Unread posts are the wall's total minus those the user had seen
                                // when last clicking this group's notification.
                                checkedGroup.unread_posts = array.getCount() - checkedGroup.show_posts;
                                // Example: show_posts 40 and a wall total of 43 give unread_posts
                                // 3, and the notification carries the newest post.
                                checkedGroup.last_post = lastPost;
                                mNotificationHelper.showNotify(checkedGroup);
                            } else
                                checkedGroup.posts = array.getCount();

                            // Saving persists the new threshold, which matters because check()
                            // reloads every group from the database on each broadcast.
                            mDb.saveGroup(checkedGroup);
                        }
                    }
                }
            }
        }

        @Override
        public void onError(VKError error) {
        }
    };


    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            Log.d(TAG, intent.getAction());
        }
        // These fields must be set before check(), because both check() and the listener read
        // them.
        mContext = context;
        mDb = DBHelper.getInstance(mContext);
        mSettings = PreferenceManager.getDefaultSharedPreferences(context);
        mNotificationHelper = NotificationHelper.getInstance(context);

        check();
    }

    private void check() {
        // The setting is stored as a string in minutes, with a default of 5; a non-numeric value
        // makes Integer.valueOf throw.
        int globalScanTime = Integer.valueOf(mSettings.getString("settings_scan_time", "5"));
        long currentTime = new Date().getTime();

        // Reloaded on every broadcast, so thresholds saved by the listener or by
        // NotifyClickReceiver are picked up.
        mCheckedGroups = mDb.getGroups();

        if (mCheckedGroups.size() > 0) {
            List<VKRequest> batchedRequest = new ArrayList<VKRequest>();
            for (int i = 0; i < mCheckedGroups.size(); i++) {
                CheckedGroup checkedGroup = mCheckedGroups.valueAt(i);
                // A positive per-group scan_time overrides the global interval.
                int groupScanTime = checkedGroup.scan_time > 0 ? checkedGroup.scan_time : globalScanTime;
                // Integer division truncates elapsed time to whole minutes. With an interval of 5,
                // a check 4 min 59 s after last_check is skipped and one at 5 min 0 s is sent. A
                // last_check of 0 makes the elapsed time huge, so the group is always due.
                if (groupScanTime <= (currentTime - checkedGroup.last_check) / 60000) {
                    // The owner id is negated because community walls use negative owner ids.
                    // COUNT 1 fetches only the newest post, while the array's count still gives
                    // the wall total that the listener compares.
                    VKRequest request = new VKApiWall().get(VKParameters.from(VKApiConst.OWNER_ID, String.valueOf(-checkedGroup.id),
                            VKApiConst.COUNT, "1", VKApiConst.FILTER, "all", VKApiConst.EXTENDED, 1));
                    batchedRequest.add(request);
                }
            }

            // The batch is sent only when at least one group is due.
            if (batchedRequest.size() > 0) {
                VKBatchRequest batch = new VKBatchRequest(batchedRequest.toArray(new VKRequest[batchedRequest.size()]));
                batch.executeWithListener(mListener);
            }
        }
    }
}
