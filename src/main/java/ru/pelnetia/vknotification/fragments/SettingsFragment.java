/*
 * Preference screen built from R.xml.settings, shown with the up arrow enabled and closed by
 * popping the back stack. When the activity uses the VK theme, a themed context wrapper is used
 * both to inflate the views and as the fragment's context, so the preferences take the matching
 * style.
 */
package ru.pelnetia.vknotification.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.RingtonePreference;
import android.support.v4.preference.PreferenceFragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import ru.pelnetia.vknotification.MainActivity;
import ru.pelnetia.vknotification.R;

public class SettingsFragment extends PreferenceFragment {
    private static final String TAG = SettingsFragment.class.getSimpleName();

    private Context mThemedContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the VK theme gets a separate preference style; otherwise mThemedContext stays null
        // and the activity is used directly.
        if (getSupportActivity().getThemeResId() == R.style.AppTheme_VK) {
            mThemedContext = new ContextThemeWrapper(getActivity(), R.style.AppTheme_VK_Pref);
        }

        setHasOptionsMenu(true);

        getSupportActivity().getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        addPreferencesFromResource(R.xml.settings);
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result goes first to the ringtone preference, so it can store the sound chosen in
        // the system picker, and then to the base class.
        final RingtonePreference sound = (RingtonePreference) findPreference("settings_notify_sound");
        sound.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public Context getContext() {
        return mThemedContext != null ? mThemedContext : getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflater is cloned onto the themed context so the layout picks up the preference
        // style.
        return super.onCreateView(mThemedContext != null ? inflater.cloneInContext(mThemedContext) : inflater, container, savedInstanceState);
    }

    private MainActivity getSupportActivity() {
        return (MainActivity) getActivity();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean processed = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                // The home arrow returns to the previous screen by popping the back stack.
                getFragmentManager().popBackStack();
                break;
            default:
                processed = super.onOptionsItemSelected(item);
        }

        return processed;
    }
}
