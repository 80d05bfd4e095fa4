package com.commonsware.cwac.wakeful;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for CWAC wakeful (not served): the receiver the alarm targets. It hands the alarm to
 * the AlarmListener named in the intent.
 */
public class AlarmReceiver extends BroadcastReceiver {

    static final String EXTRA_LISTENER = "com.commonsware.cwac.wakeful.LISTENER";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            WakefulIntentService.AlarmListener listener = (WakefulIntentService.AlarmListener)
                    Class.forName(intent.getStringExtra(EXTRA_LISTENER)).newInstance();
            listener.sendWakefulWork(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
