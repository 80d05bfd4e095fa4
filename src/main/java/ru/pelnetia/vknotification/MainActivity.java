/*
 * Hosts the app's main screen. onCreate picks a theme from preferences, shows the groups list
 * fragment, starts VK SDK setup and schedules the wakeful notification alarms. When a token
 * arrives, the groups fragment reloads its data, while a failed token result in onActivityResult
 * cancels the alarms and closes the activity. If a premium package signed with the same key
 * exists, it is bound as a license service, and its answer is stored as the "full_version"
 * preference before the service is unbound.
 */
package ru.pelnetia.vknotification;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.ViewConfiguration;

import com.commonsware.cwac.wakeful.WakefulIntentService;
import com.vk.sdk.VKUIHelper;

import java.lang.reflect.Field;

import ru.pelnetia.vknotification.fragments.GroupsFragment;
import ru.pelnetia.vknotification.fragments.SettingsFragment;
import ru.pelnetia.vknotification.premium.ILicenseService;
import ru.pelnetia.vknotification.premium.ILicenseServiceListener;
import ru.pelnetia.vknotification.service.NotifyListener;

public class MainActivity extends ActionBarActivity {
    private static final String TAG =  MainActivity.class.getSimpleName();

    /**
     * Target of the token-received reload and of addGroup. After recreation it comes from
     * findFragmentByTag, which can yield null.
     */
    private GroupsFragment mGroupFragment;
    /**
     * Theme chosen in onCreate and returned by getThemeResId.
     */
    private int mCurrentThemeResId;
    private ILicenseService mLicensingService;
    private SharedPreferences mSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mSettings = PreferenceManager.getDefaultSharedPreferences(this);

        // The theme setting defaults to "1", and only "0" selects AppTheme. setTheme has to run
        // before setContentView for the views to use it. Any other value keeps the application
        // theme from the manifest.
        if (mSettings.getString("settings_theme", "1").equals("0")) {
            mCurrentThemeResId = R.style.AppTheme;
            setTheme(mCurrentThemeResId);
        } else {
            mCurrentThemeResId = getApplicationInfo().theme;
        }

        setContentView(R.layout.activity_main);

        getSupportActionBar().setTitle(R.string.app_name_part1);
        getSupportActionBar().setSubtitle(R.string.app_name_part2);

        // The fragment is added only on first creation. After recreation the manager restores it,
        // and mGroupFragment is found again by its tag.
        if (savedInstanceState == null) {
            mGroupFragment = new GroupsFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, mGroupFragment, "groups")
                    .commit();
        } else {
            mGroupFragment = (GroupsFragment) getSupportFragmentManager().findFragmentByTag("groups");
        }

        // Registers this activity with the VK UI helper before initSDK, which may start
        // authorization.
        VKUIHelper.onResume(this);

        ((app) getApplicationContext()).initSDK(new app.VKSdkAccessTokenListener() {
            @Override
            public void onAccessTokenReceived() {
                if (mGroupFragment != null)
                mGroupFragment.getGroupsInfo();
            }
        });

        // Get MENU button always
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            // Forces ViewConfiguration's private hardware-menu-key flag to false through
            // reflection, so the action bar shows its overflow menu. Any reflection failure is
            // silently ignored and the default behaviour stays.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if(menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ignored) {}

        // Runs on every onCreate, including recreation after a configuration change.
        WakefulIntentService.scheduleAlarms(new NotifyListener(), this, false);

        checkLicense();
    }

    @Override
    public int getThemeResId(){
        return mCurrentThemeResId;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        VKUIHelper.onDestroy(this);
    }

    @Override
    protected void onResume(){
        super.onResume();
        VKUIHelper.onResume(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results carrying the VK auth-token action are checked, and only result code 0 is
        // acted on. In that case the alarms are cancelled and the activity finishes.
        if (data!=null && "com.vk.auth-token".equals(data.getAction())){
            final int TOKEN_FAILED=0;

            switch (resultCode) {
                case TOKEN_FAILED:
                    WakefulIntentService.cancelAlarms(this);
                    finish();
                    break;
            }
        }

        // Only a SettingsFragment currently in the container gets the result forwarded here. Other
        // fragments do not receive it from this method.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment instanceof SettingsFragment) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }

        super.onActivityResult(requestCode, resultCode, data);
        VKUIHelper.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Replaces whatever fragment is in the container and records the change on the back stack
     * under name, so Back restores the previous fragment.
     */
    public void applyFragment(Fragment fragment, String name) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
        transaction.addToBackStack(name);
        transaction.replace(R.id.container, fragment);
        transaction.commit();
    }

    /**
     * Delegates to the groups fragment, passing the name and true. mGroupFragment must have been
     * set in onCreate.
     */
    public void addGroup(String group_name) {
        mGroupFragment.getGroupsInfo(group_name, true);
    }

    /**
     * The premium package name is this package name plus ".premium". The license service is bound
     * only when both packages carry matching signatures; otherwise full_version is cleared at
     * once.
     */
    private void checkLicense() {
        String pName = getPackageName();
        PackageManager pm = getPackageManager();
        if (pm.checkSignatures(pName, pName+".premium") == PackageManager.SIGNATURE_MATCH) {
            Intent licenseIntent = new Intent(ILicenseService.class.getName());
            licenseIntent.setPackage(pName + ".premium");
            bindService(licenseIntent, mLicensingConnection, BIND_AUTO_CREATE);
        } else {
            mSettings.edit().putBoolean("full_version", false).commit();
        }
    }

    /**
     * On connect, the listener is registered before queryLicense so the answer has a receiver. On
     * disconnect only the proxy reference is dropped.
     */
    private ServiceConnection mLicensingConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mLicensingService = ILicenseService.Stub.asInterface(service);
            try {
                mLicensingService.registerCallback(mLicensingListener);
                mLicensingService.queryLicense();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mLicensingService = null;
        }
    };

    /**
     * Any response other than "allow", including null, clears full_version. In both cases the
     * service is unbound after one answer, so the license is queried once per checkLicense call.
     */
    private ILicenseServiceListener.Stub mLicensingListener = new ILicenseServiceListener.Stub() {
        @Override
        public void responseLicense(String response) throws RemoteException {
            if (response != null && response.equals("allow")) {
                mSettings.edit().putBoolean("full_version", true).commit();
                Log.i(TAG, "License key valid");
            } else {
                mSettings.edit().putBoolean("full_version", false).commit();
                Log.i(TAG, "License key no valid : " + response);
            }
            unbindService(mLicensingConnection);
        }
    };
}
