/*
 * Keeps a NotifyReceiver registered for the once-a-minute ACTION_TIME_TICK broadcast while the
 * service lives. The receiver is registered in onCreate and replaced whenever a bound client calls
 * restartTimer through the INotifyService binder. It is unregistered in onDestroy.
 */
package ru.pelnetia.vknotification.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.RemoteException;

import ru.pelnetia.vknotification.receivers.NotifyReceiver;

public class NotifyService extends Service {
	private NotifyReceiver mNotifyReceiver;

    private INotifyService.Stub mRemoteServiceStub = new INotifyService.Stub() {
        @Override
        public void restartTimer() throws RemoteException {
            registerTickReceiver();
        }
    };

	@Override
	public void onCreate() {
		super.onCreate();

		registerTickReceiver();
	}

	/**
	 * Runs from onCreate and again from restartTimer over binder, which replaces the receiver.
	 */
	private void registerTickReceiver() {
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_TIME_TICK);
		// Unregistering the old instance first leaves a single receiver, so each tick runs one
		// check, not several.
		if (mNotifyReceiver != null) unregisterReceiver(mNotifyReceiver);
		mNotifyReceiver = new NotifyReceiver();
		registerReceiver(mNotifyReceiver, intentFilter);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mRemoteServiceStub;
	}

	@Override
	public void onDestroy() {
		// This relies on onCreate having registered a receiver, so mNotifyReceiver is set by the
		// time the service is destroyed.
		unregisterReceiver(mNotifyReceiver);
		super.onDestroy();
	}
}
