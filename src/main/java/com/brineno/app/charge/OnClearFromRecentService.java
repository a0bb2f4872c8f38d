package com.brineno.app.charge;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Started by every screen; when the app's task is removed from the recent list, the app is left as on exit. */
public class OnClearFromRecentService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		G.verifyGuest("exit", "");
		stopSelf();
	}
}
