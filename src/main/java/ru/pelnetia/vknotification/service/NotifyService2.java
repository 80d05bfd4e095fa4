/*
 * Runs the same wall check as NotifyReceiver, but only while a network is connected and only for
 * groups marked enabled. doWakefulWork initialises the VK SDK through the app and fills the
 * database, preferences and notification fields. check() then batches a newest-post wall.get for
 * every due group and blocks on mBatchDone. The listener's onComplete and onError both end by
 * counting the latch down, which lets the worker thread return. mCheckedGroups must be loaded
 * before the batch is sent, because the listener looks groups up there.
 */
package ru.pelnetia.vknotification.service;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseArray;

import com.commonsware.cwac.wakeful.WakefulIntentService;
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
import java.util.concurrent.CountDownLatch;

import ru.pelnetia.vknotification.app;
import ru.pelnetia.vknotification.classes.CheckedGroup;
import ru.pelnetia.vknotification.helpers.DBHelper;
import ru.pelnetia.vknotification.helpers.NotificationHelper;
import ru.pelnetia.vknotification.utils.utils;

/**
 * Polling work started by NotifyListener's alarm. WakefulIntentService holds a wake lock while
 * doWakefulWork runs on its worker thread, which waits until the batch has answered.
 */
public class NotifyService2 extends WakefulIntentService {

    private final static String TAG = NotifyService2.class.getSimpleName();

    private DBHelper mDb;
    private SharedPreferences mSettings;
    private SparseArray<CheckedGroup> mCheckedGroups;
    private NotificationHelper mNotificationHelper;
    /**
     * A fresh latch with count 1 is created for each batch; either listener callback releases it.
     */
    private CountDownLatch mBatchDone;

    public NotifyService2() {
        // The name passed to the superclass becomes the name of its worker thread.
        super(NotifyService2.class.getSimpleName());
    }

    private VKBatchRequest.VKBatchRequestListener mListener = new VKBatchRequest.VKBatchRequestListener() {
        @Override
        public void onComplete(VKResponse[] responses) {
            for (int i = 0; i < responses.length; i++) {
                VKResponse response = responses[i];
                // Responses whose model is not a post array are ignored.
                if (response.parsedModel instanceof VKPostArray) {
                    VKPostArray array = (VKPostArray) response.parsedModel;
                    // An empty wall updates nothing, so its group stays due on the next run.
                    if (array.getList().size() > 0) {
                        VKApiPost lastPost = array.get(0);
                        // A community wall's owner_id is negative, whoever wrote the post. Negating
                        // it gives the group's SparseArray key, e.g. -123 maps to 123.
                        CheckedGroup checkedGroup = mCheckedGroups.get(-lastPost.owner_id);
                        // The test is strictly greater, so an unchanged total never notifies
                        // again: with notify_posts 43, a total of 43 does nothing and 44 notifies.
                        if (checkedGroup != null && array.getCount() > checkedGroup.notify_posts) {
                            checkedGroup.posts = array.getCount();
                            checkedGroup.notify_posts = array.getCount();
                            checkedGroup.last_check = new Date().getTime();
                            if (checkedGroup.last_check > 0) {
                                // Example: show_posts 40 and a wall total of 44 give unread_posts
                                // 4.
                                checkedGroup.unread_posts = array.getCount() - checkedGroup.show_posts;
                                checkedGroup.last_post = lastPost;
                                mNotificationHelper.showNotify(checkedGroup);
                            } else
                                checkedGroup.posts = array.getCount();

                            // Persists the counters and last_check, because the next run reads
                            // them back from the database.
                            mDb.saveGroup(checkedGroup);
                        }
                    }
                }
            }
            // Counting down after every response is processed means doWakefulWork returns only
            // once all the saves above are done.
            mBatchDone.countDown();
        }

        @Override
        public void onError(VKError error) {
            // API errors are logged from apiError and HTTP errors from httpError.
            if(error.errorCode == VKError.VK_API_ERROR) {
                Log.w(VKRequest.class.getSimpleName(), error.apiError.errorMessage);
            } else if (error.httpError != null) {
                Log.w(VKRequest.class.getSimpleName(), error.httpError.getMessage());
            }
            // Failures count down too, so await never waits on a batch that has already failed.
            mBatchDone.countDown();
        }
    };

    @Override
    protected void doWakefulWork(Intent intent) {
        Log.d(TAG, "Check groups");
        // With no connection the run does nothing, and groups keep their last_check until a later
        // run.
        if (utils.isNetworkConnected(this)) {
            ((app)getApplicationContext()).initSDK(null);

            // Fetched on every run, before check(), because check() and the listener both read
            // these fields.
            mDb = DBHelper.getInstance(NotifyService2.this);
            mSettings = PreferenceManager.getDefaultSharedPreferences(NotifyService2.this);
            mNotificationHelper = NotificationHelper.getInstance(NotifyService2.this);

            check();
        }
    }

    private void check() {
        // Minutes, with a default of 5; a non-numeric setting makes Integer.valueOf throw.
        int globalScanTime = Integer.valueOf(mSettings.getString("settings_scan_time", "5"));
        long currentTime = new Date().getTime();

        // mCheckedGroups must be set before the batch is sent, because the listener resolves owner
        // ids against it.
        mCheckedGroups = mDb.getGroups();

        if (mCheckedGroups.size() > 0) {
            List<VKRequest> batchedRequest = new ArrayList<VKRequest>();
            for (int i = 0; i < mCheckedGroups.size(); i++) {
                CheckedGroup checkedGroup = mCheckedGroups.valueAt(i);
                // Disabled groups are never requested, so their stored counters stay as they are.
                if (checkedGroup.enabled) {
                    int groupScanTime = checkedGroup.scan_time > 0 ? checkedGroup.scan_time : globalScanTime;
                    // Elapsed milliseconds are truncated to whole minutes: with an interval of 5,
                    // 299 s elapsed is 4 and is skipped, while 300 s is 5 and is sent. A
                    // last_check of 0 is always due.
                    if (groupScanTime <= (currentTime - checkedGroup.last_check) / 60000) {
                        // Community walls have negative owner ids, hence the negation. COUNT 1
                        // returns just the newest post, while the count still holds the wall
                        // total.
                        VKRequest request = new VKApiWall().get(VKParameters.from(VKApiConst.OWNER_ID, String.valueOf(-checkedGroup.id),
                                VKApiConst.COUNT, "1", VKApiConst.FILTER, "all", VKApiConst.EXTENDED, 1));
                        batchedRequest.add(request);
                    }
                }
            }

            if (batchedRequest.size() > 0) {
                VKBatchRequest batch = new VKBatchRequest(batchedRequest.toArray(new VKRequest[batchedRequest.size()]));
                // The latch is created before the batch starts, so a callback can never count down
                // a missing or old latch.
                mBatchDone = new CountDownLatch(1);
                batch.executeWithListener(mListener);
                try {
                    // Blocks the worker thread until a callback counts down; an interruption is
                    // swallowed, and the run ends without waiting further.
                    mBatchDone.await();
                } catch (InterruptedException ignored) {}
            }
        }
    }

}
