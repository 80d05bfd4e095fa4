/*
 * Schedules NotifyListener's repeating alarms through WakefulIntentService when utils reports a
 * network connection, and cancels those alarms when it reports none.
 */
package ru.pelnetia.vknotification.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.commonsware.cwac.wakeful.WakefulIntentService;

import ru.pelnetia.vknotification.service.NotifyListener;
import ru.pelnetia.vknotification.utils.utils;

public class ConnectiviReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (utils.isNetworkConnected(context)) {
            // Each connected broadcast schedules again; the final true is passed straight through
            // to the library.
            WakefulIntentService.scheduleAlarms(new NotifyListener(), context, true);
        } else {
            WakefulIntentService.cancelAlarms(context);
        }
    }

}
