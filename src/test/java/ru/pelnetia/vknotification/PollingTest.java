package ru.pelnetia.vknotification;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.commonsware.cwac.wakeful.WakefulIntentService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

import ru.pelnetia.vknotification.classes.CheckedGroup;
import ru.pelnetia.vknotification.service.NotifyListener;
import ru.pelnetia.vknotification.service.NotifyService2;

public class PollingTest extends AppTestCase {

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The alarm fires: its receiver starts NotifyService2, whose work then runs. */
    private void poll() throws Exception {
        WakefulIntentService.scheduleAlarms(new NotifyListener(), app, false);
        alarms().fireAlarm(alarms().getScheduledAlarms().get(0));
        idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NotifyService2.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(NotifyService2.class, started).create().handleIntent();
        settle();
    }

    private static String extra(Notification notification, String key) {
        return String.valueOf(notification.extras.getCharSequence(key));
    }

    @Test
    public void newPostOfADueEnabledOpenGroupIsNotified() throws Exception {
        signIn();
        storeGroup(1, "testnews", true, 5);
        storeGroup(2, "photopage", false, 1);
        CheckedGroup closed = storeGroup(3, "closedclub", true, 0);
        closed.closed = true;
        db.saveGroup(closed);
        CheckedGroup notDue = storeGroup(4, "testevent", true, 0);
        notDue.last_check = System.currentTimeMillis();
        db.saveGroup(notDue);

        poll();
        assertEquals(0, notifications().size());

        addPost("{\"id\": 6, \"owner_id\": -1, \"from_id\": 555, \"text\": \"Sixth news\"}");
        poll();
        waitFor(() -> notifications().size() == 1);
        Notification notification = notifications().getNotification(1);
        assertEquals("testnews", extra(notification, Notification.EXTRA_TITLE));
        assertEquals("New posts: 1", extra(notification, Notification.EXTRA_TEXT));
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

        storeGroup(1, "testnews", true, 4);
        storeGroup(4, "testevent", true, 0);
        poll();
        waitFor(() -> notifications().size() == 3);
        assertEquals("Fifth news", extra(notifications().getNotification(1), Notification.EXTRA_BIG_TEXT));
        assertEquals("Original post", extra(notifications().getNotification(4), Notification.EXTRA_BIG_TEXT));
    }

    @Test
    public void clickOpensTheGroupAndViewedOnlyMarksSeen() throws Exception {
        signIn();
        storeGroup(1, "testnews", true, 3);
        storeGroup(2, "photopage", true, 0);
        poll();
        waitFor(() -> notifications().size() == 2);

        notifications().getNotification(1).contentIntent.send();
        idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals("http://vk.com/testnews", opened.getDataString());
        assertEquals(5, db.getGroup(1).show_posts);
        assertNull(notifications().getNotification(1));

        notifications().getNotification(2).actions[0].actionIntent.send();
        idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(2, db.getGroup(2).show_posts);
        assertEquals(0, notifications().size());
    }

    @Test
    public void connectivitySchedulesOrCancelsTheAlarm() {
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
