/*
 * Robolectric tests of the sign-in answer that MainActivity asks for on start when the test has
 * not called signIn(). A token answer must be saved and let the stored group appear in the list. A
 * failed answer must finish the activity, clear the one scheduled alarm and leave no token stored.
 */
package ru.pelnetia.vknotification;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.vk.sdk.VKSdk;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class SignInTest extends AppTestCase {

    @Test
    public void tokenAnswerIsSavedAndLoadsTheList() throws Exception {
        storeGroup(1, "testnews", true, 0);
        MainActivity activity = startMain();

        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(VKSdk.ACTION_AUTHORIZE, request.intent.getAction());
        // No group is listed before a token arrives, even though one is already stored.
        assertEquals(0, groupList(activity).getAdapter().getCount());

        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent("com.vk.auth-token").putExtra("access_token", "new-token").putExtra("user_id", "7"));

        // Uses contains rather than equals, since the stored value holds more than the bare token
        // string.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getString("user_token", "").contains("new-token"));
        // The list fills asynchronously, so waitFor polls until the adapter has one item.
        waitFor(() -> groupList(activity).getAdapter().getCount() == 1);
    }

    @Test
    public void failedAnswerCancelsAlarmsAndCloses() {
        MainActivity activity = startMain();
        assertEquals(1, alarms().getScheduledAlarms().size());

        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // Result code 0 is Activity.RESULT_CANCELED, which the sign-in handling treats as a
        // denial.
        shadowOf(activity).receiveResult(request.intent, 0, new Intent("com.vk.auth-token"));

        assertTrue(activity.isFinishing());
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertNull(PreferenceManager.getDefaultSharedPreferences(app).getString("user_token", null));
    }
}
