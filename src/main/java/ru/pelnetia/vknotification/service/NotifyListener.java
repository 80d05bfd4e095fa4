/*
 * Supplies WakefulIntentService with a schedule: a device-waking repeating alarm, first firing 5 s
 * after scheduling and repeating every getMaxAge() (30 s), with each firing starting
 * NotifyService2.
 */
package ru.pelnetia.vknotification.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.SystemClock;

import com.commonsware.cwac.wakeful.WakefulIntentService;

public class NotifyListener implements WakefulIntentService.AlarmListener {

	@Override
	public void scheduleAlarms(AlarmManager mgr, PendingIntent pi, Context context) {
		// The inexact alarm lets the system shift firings, so the 30 s period is approximate, not
		// exact.
		mgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 5000, getMaxAge(), pi);
	}

	@Override
	public void sendWakefulWork(Context context) {
		WakefulIntentService.sendWakefulWork(context, NotifyService2.class);
	}

	@Override
	public long getMaxAge() {
		return 30000L;
	}

}
