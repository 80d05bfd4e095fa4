/*
 * Starts MainActivity signed in and checks its title, theme, first fragment and alarm, and that
 * settings_theme 0 selects AppTheme.
 */
package ru.pelnetia.vknotification;

import static org.junit.Assert.*;

import android.preference.PreferenceManager;

import org.junit.Test;

import ru.pelnetia.vknotification.fragments.GroupsFragment;

public class MainActivityTest extends AppTestCase {

    @Test
    public void startsWithTitleGroupListAlarmAndFreeVersion() {
        signIn();
        // full_version is set true before start and read back false after, so starting resets it.
        // Exactly one alarm gets scheduled.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("full_version", true).commit();

        MainActivity activity = startMain();

        assertEquals("VK", activity.getSupportActionBar().getTitle().toString());
        assertEquals("Notification", activity.getSupportActionBar().getSubtitle().toString());
        // Without a settings_theme value, the VK theme applies.
        assertEquals(R.style.AppTheme_VK, activity.getThemeResId());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof GroupsFragment);
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("full_version", true));
    }

    @Test
    public void themeSettingZeroAppliesAppTheme() {
        signIn();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("settings_theme", "0").commit();

        assertEquals(R.style.AppTheme, startMain().getThemeResId());
    }
}
