/*
 * Tests background polling. An alarm scheduled through WakefulIntentService starts NotifyService2,
 * which asks the server about each due, enabled, open group. It posts a notification for each
 * group with new posts, under that group's id in these tests. The tests store groups, change the
 * server's data with addPost, fire the alarm with poll and wait on the notification shadow. Others
 * cover the older NotifyService on time ticks, the notification's click and action intents,
 * CheckedGroup parceling and the connectivity receiver.
 */
package ru.pelnetia.vknotification;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Parcel;

import com.commonsware.cwac.wakeful.WakefulIntentService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowNotificationManager;

import ru.pelnetia.vknotification.classes.CheckedGroup;
import ru.pelnetia.vknotification.service.INotifyService;
import ru.pelnetia.vknotification.service.NotifyListener;
import ru.pelnetia.vknotification.service.NotifyService;
import ru.pelnetia.vknotification.service.NotifyService2;

public class PollingTest extends AppTestCase {

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The alarm fires: its receiver starts NotifyService2, whose work then runs on its worker thread. */
    private NotifyService2 poll() throws Exception {
        // Schedules the alarm and fires the first scheduled one. The shadow records the started
        // service instead of running it, so the service is built by hand and onStartCommand is
        // called with startId 1.
        WakefulIntentService.scheduleAlarms(new NotifyListener(), app, false);
        alarms().fireAlarm(alarms().getScheduledAlarms().get(0));
        idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NotifyService2.class.getName(), started.getComponent().getClassName());
        NotifyService2 service = Robolectric.buildIntentService(NotifyService2.class, started).create().get();
        service.onStartCommand(started, 0, 1);
        return service;
    }

    private static String extra(Notification notification, String key) {
        return String.valueOf(notification.extras.getCharSequence(key));
    }

    @Test
    public void newPostOfADueEnabledOpenGroupIsNotified() throws Exception {
        signIn();
        // Besides the enabled, due group 1, the store holds a disabled group 2, a closed group 3
        // and group 4, which is enabled but was checked just now and so is not due.
        storeGroup(1, "testnews", true, 5);
        storeGroup(2, "photopage", false, 1);
        CheckedGroup closed = storeGroup(3, "closedclub", true, 0);
        closed.closed = true;
        db.saveGroup(closed);
        CheckedGroup notDue = storeGroup(4, "testevent", true, 0);
        notDue.last_check = System.currentTimeMillis();
        db.saveGroup(notDue);

        // Unchanged data gives no new posts, so the first poll notifies nothing within settle's
        // second.
        poll();
        settle();
        assertEquals(0, notifications().size());

        // Post 6 goes on owner -1, the wall of group 1, from a user.
        addPost("{\"id\": 6, \"owner_id\": -1, \"from_id\": 555, \"text\": \"Sixth news\"}");
        NotifyService2 service = poll();
        Thread.sleep(500);
        assertFalse(shadowOf(service).isStoppedBySelf()); // its work waits for the answers
        waitFor(() -> notifications().size() == 1);
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        Notification notification = notifications().getNotification(1);
        assertEquals("testnews", extra(notification, Notification.EXTRA_TITLE));
        assertEquals("New posts: 1", extra(notification, Notification.EXTRA_TEXT));
        // Only group 1's count moves to 6; disabled group 2 and not-due group 4 keep theirs.
        assertEquals(6, db.getGroup(1).posts);
        assertEquals(1, db.getGroup(2).posts);
        assertEquals(0, db.getGroup(4).posts);
    }

    @Test
    public void notificationShowsTextPictureOrTheRepostedOriginal() throws Exception {
        signIn();
        storeGroup(2, "photopage", true, 1);
        poll(); // the photo is the process's first notification, its loader made off the main thread
        waitFor(() -> notifications().size() == 1);
        assertNotNull(notifications().getNotification(2).extras.getParcelable(Notification.EXTRA_PICTURE));

        // Group 1, stored at 4 of its wall's 5 posts, gets one notification whose big text is the
        // fifth post. Group 4, stored at 0, gets the reposted original's text. With the photo's
        // notification, that makes three.
        storeGroup(1, "testnews", true, 4);
        storeGroup(4, "testevent", true, 0);
        poll();
        waitFor(() -> notifications().size() == 3);
        assertEquals("Fifth news", extra(notifications().getNotification(1), Notification.EXTRA_BIG_TEXT));
        assertEquals("Original post", extra(notifications().getNotification(4), Notification.EXTRA_BIG_TEXT));
    }

    @Test
    public void undecodablePictureOrIconStillNotifies() throws Exception {
        ShadowBitmapFactory.setAllowInvalidImageData(false); // bytes that are no image decode to null, as on a device
        signIn();
        CheckedGroup group = storeGroup(2, "photopage", true, 2);
        // The icon URL and both photo URLs point at server paths that return no image, so every
        // download fails to decode. The notification must still be posted, without a picture.
        group.icon_url = server.getApiUrl();
        db.saveGroup(group);
        addPost("{\"id\": 3, \"owner_id\": -2, \"from_id\": -2, \"text\": \"\", \"attachments\": "
                + "[{\"type\": \"photo\", \"photo\": {\"photo_130\": \"${server}/method/\", \"photo_604\": \"${server}/method/\"}}]}");
        poll();
        waitFor(() -> notifications().size() == 1);
        assertNull(notifications().getNotification(2).extras.getParcelable(Notification.EXTRA_PICTURE));
    }

    @Test
    public void aParceledGroupKeepsItsClosedFlagFilterAndUnreadCount() {
        CheckedGroup group = new CheckedGroup();
        group.closed = true;
        group.filter = "owner";
        group.unread_posts = 3;
        Parcel parcel = Parcel.obtain();
        group.writeToParcel(parcel, 0);
        // Rewinds the parcel so CREATOR reads from the start what writeToParcel wrote.
        parcel.setDataPosition(0);
        CheckedGroup read = CheckedGroup.CREATOR.createFromParcel(parcel);
        assertTrue(read.closed);
        assertEquals("owner", read.filter);
        assertEquals(3, read.unread_posts);
    }

    @Test
    public void olderServiceChecksOnTheTimeTickWithOneReceiver() throws Exception {
        signIn();
        ((ru.pelnetia.vknotification.app) app).initSDK(null);
        storeGroup(1, "testnews", true, 5);
        NotifyService service = Robolectric.buildService(NotifyService.class).create().get();
        // Calling restartTimer through the binder interface registers one time-tick receiver; a
        // second registration would show in this count.
        INotifyService.Stub.asInterface(service.onBind(null)).restartTimer();
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_TIME_TICK)).size());

        addPost("{\"id\": 6, \"owner_id\": -1, \"from_id\": 555, \"text\": \"Sixth news\"}");
        // One tick runs a check, which notifies post 6 and moves notify_posts to 6.
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        waitFor(() -> notifications().size() == 1);
        assertEquals(6, db.getGroup(1).notify_posts);
    }

    @Test
    public void clickOpensTheGroupAndViewedOnlyMarksSeen() throws Exception {
        signIn();
        // Group 1 is at 3 of 5 posts and group 2 at 0 of 2, so both are notified.
        storeGroup(1, "testnews", true, 3);
        storeGroup(2, "photopage", true, 0);
        poll();
        waitFor(() -> notifications().size() == 2);

        // The content intent opens the group's page, sets show_posts to its post count of 5 and
        // cancels that notification.
        notifications().getNotification(1).contentIntent.send();
        idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals("http://vk.com/testnews", opened.getDataString());
        assertEquals(5, db.getGroup(1).show_posts);
        assertNull(notifications().getNotification(1));

        // The first action only marks group 2 seen at 2; it opens nothing and removes the last
        // notification.
        notifications().getNotification(2).actions[0].actionIntent.send();
        idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(2, db.getGroup(2).show_posts);
        assertEquals(0, notifications().size());
    }

    @Test
    public void connectivitySchedulesOrCancelsTheAlarm() {
        // With Robolectric's default active network, a connectivity broadcast schedules one alarm.
        // With no active network, it cancels that alarm.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(1, alarms().getScheduledAlarms().size());

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }
}
