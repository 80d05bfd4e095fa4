/*
 * Robolectric tests of MainActivity's two menu items. Settings must show the theme, scan-time,
 * sound and vibration preferences, and open the system ringtone picker from the sound row. It must
 * save the picked URI to the default shared preferences and go back to the groups list on the home
 * button. About must show a dialog whose message is the version text.
 */
package ru.pelnetia.vknotification;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.pelnetia.vknotification.fragments.GroupsFragment;
import ru.pelnetia.vknotification.fragments.SettingsFragment;

public class SettingsAboutTest extends AppTestCase {

    @Test
    public void settingsShowTakeTheRingtoneAndGoHome() {
        signIn();
        MainActivity activity = startMain();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        // The fragment is looked up after idle() so that queued main-thread work, such as a
        // committed fragment transaction, has run first. Before that, the container may still hold
        // the previous fragment.
        idle();
        SettingsFragment settings = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // Each key is passed as the assertion message, so a failure names the missing preference.
        for (String key : new String[]{"settings_theme", "settings_scan_time", "settings_notify_sound", "settings_notify_vibration"}) {
            assertNotNull(key, settings.findPreference(key));
        }

        ListView list = settings.getListView();
        // Position 2 must be the sound row. Reordering the preferences or adding a row above it
        // makes the picker assertion fail.
        list.performItemClick(null, 2, 0);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        Uri sound = Uri.parse("content://media/internal/audio/media/7");
        // Replies to the picker's own intent, so the activity takes the result as the answer to
        // that request.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, sound));
        assertEquals(sound.toString(), PreferenceManager.getDefaultSharedPreferences(app).getString("settings_notify_sound", null));

        shadowOf(activity).clickMenuItem(android.R.id.home);
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof GroupsFragment);
    }

    @Test
    public void aboutShowsTheVersion() {
        signIn();
        MainActivity activity = startMain();
        shadowOf(activity).clickMenuItem(R.id.action_about);
        idle();
        AlertDialog about = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertEquals("Version 1.0", shadowOf(about).getMessage().toString());
    }
}
