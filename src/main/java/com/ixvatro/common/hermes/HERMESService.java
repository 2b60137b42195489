package com.ixvatro.common.hermes;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Bound service that shows the state of a running HERMES session in the notification bar; a tap
 * on the notification opens the main activity. Subclasses turn the HERMES messages into texts.
 */
public abstract class HERMESService extends Service implements HermesListener {

	/**
	 * One id for every update, so each notify replaces the notification instead of adding one.
	 */
	private static final int NOTIFICATION_ID = 4711;
	private static final String CHANNEL_ID = "hermes";

	private final IBinder binder = new LocalBinder();
	private Class<?> mainActivityClass = null;
	private Bundle mainActivityExtras = null;

	public class LocalBinder extends Binder {
		public HERMESService getService() {
			return HERMESService.this;
		}
	}

	/**
	 * @return the small icon of the notification
	 */
	protected abstract int getIconResId();

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * @param cls the activity the notification opens
	 * @param extras extras for its intent, may be null
	 */
	public void setMainActivityClass(Class<?> cls, Bundle extras) {
		this.mainActivityClass = cls;
		this.mainActivityExtras = extras;
	}

	/**
	 * Shows the text in the notification of the service.
	 */
	public void updateNotficationbar(String text) {
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm == null) {
			return;
		}
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26) {
			// From API 26 a notification needs an existing channel; it is created once, at low
			// importance so it makes no sound.
			if (nm.getNotificationChannel(CHANNEL_ID) == null) {
				nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "HERMES", NotificationManager.IMPORTANCE_LOW));
			}
			builder = new Notification.Builder(this, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(this);
		}
		// Ongoing keeps the user from swiping it away while the session runs.
		builder.setSmallIcon(getIconResId())
				.setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
				.setContentText(text)
				.setOngoing(true);
		if (mainActivityClass != null) {
			Intent intent = new Intent(this, mainActivityClass);
			// Brings an existing instance of the activity to the front instead of stacking a new
			// one.
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			if (mainActivityExtras != null) {
				intent.putExtras(mainActivityExtras);
			}
			// UPDATE_CURRENT lets later extras replace earlier ones under request code 0;
			// IMMUTABLE is required from API 31.
			builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		nm.notify(NOTIFICATION_ID, builder.build());
	}

	@Override
	public void onDestroy() {
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm != null) {
			nm.cancel(NOTIFICATION_ID);
		}
		super.onDestroy();
	}
}
