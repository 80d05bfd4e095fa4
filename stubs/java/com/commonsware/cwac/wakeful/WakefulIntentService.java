package com.commonsware.cwac.wakeful;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * Stand-in for CWAC wakeful (not served): an IntentService that holds a wake lock while
 * doWakefulWork runs, and the alarm that starts it through an AlarmListener.
 */
public abstract class WakefulIntentService extends IntentService {

    private static PowerManager.WakeLock sLock;

    public WakefulIntentService(String name) {
        super(name);
    }

    protected abstract void doWakefulWork(Intent intent);

    private static synchronized PowerManager.WakeLock getLock(Context context) {
        if (sLock == null) {
            PowerManager pm = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
            sLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WakefulIntentService.class.getName());
            sLock.setReferenceCounted(true);
        }
        return sLock;
    }

    public static void sendWakefulWork(Context context, Class<?> serviceClass) {
        getLock(context).acquire();
        context.startService(new Intent(context, serviceClass));
    }

    /**
     * Schedules through the listener when forced or when no alarm of this app is set yet.
     */
    public static void scheduleAlarms(AlarmListener listener, Context context, boolean force) {
        // This stub decides whether to schedule by looking for the app's existing alarm
        // PendingIntent and never reads getMaxAge. CWAC's library instead records the last alarm
        // time in shared preferences and reschedules when that time is older than getMaxAge.
        if (force || alarmIntent(context, listener.getClass(), PendingIntent.FLAG_NO_CREATE) == null) {
            AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            listener.scheduleAlarms(mgr, alarmIntent(context, listener.getClass(), 0), context);
        }
    }

    public static void cancelAlarms(Context context) {
        PendingIntent pi = alarmIntent(context, null, PendingIntent.FLAG_NO_CREATE);
        if (pi != null) {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pi);
            pi.cancel();
        }
    }

    private static PendingIntent alarmIntent(Context context, Class<?> listenerClass, int flags) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        if (listenerClass != null) intent.putExtra(AlarmReceiver.EXTRA_LISTENER, listenerClass.getName());
        return PendingIntent.getBroadcast(context, 0, intent, flags);
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        try {
            doWakefulWork(intent);
        } finally {
            PowerManager.WakeLock lock = getLock(this);
            if (lock.isHeld()) lock.release();
        }
    }

    public interface AlarmListener {
        void scheduleAlarms(AlarmManager mgr, PendingIntent pi, Context context);

        void sendWakefulWork(Context context);

        long getMaxAge();
    }
}
