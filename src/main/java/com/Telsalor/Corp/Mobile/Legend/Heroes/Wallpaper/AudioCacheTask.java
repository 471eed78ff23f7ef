/*
 * Gives each audio cache IntentService a volatile cancelled flag, raised in onDestroy and checked
 * by subclasses between their steps. Subclasses call startForeground(int) from onCreate with their
 * own notification id, and report every request's outcome through broadcast, which stays inside
 * this app through LocalBroadcastManager.
 */
package com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

//What the audio cache loader, saver and updater share: cancelling on teardown, the foreground
//notification and the result broadcast
public abstract class AudioCacheTask extends IntentService
{
	// Set when the service is torn down; work not yet finished is then cancelled
	protected volatile boolean cancelled;

	protected AudioCacheTask(String name)
	{
		super(name);
	}

	@Override
	public void onDestroy()
	{
		// Set before super.onDestroy, so a worker still in onHandleIntent sees it at its next
		// check.
		cancelled = true;
		super.onDestroy();
	}

	// Started with startForegroundService, so it must go to the foreground. AudioCacheService
	// creates the "audio_cache" channel.
	protected final void startForeground(int notificationId)
	{
		startForeground(notificationId,
				new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
						.setContentTitle(getString(R.string.status_saving_cache))
						.setSmallIcon(android.R.drawable.stat_notify_sync)
						.setOnlyAlertOnce(true)
						.setShowWhen(false)
						.build());
	}

	// The result carries the request's extras
	protected final void broadcast(String action, Intent requestIntent)
	{
		Intent broadcastIntent = new Intent(action);
		// CATEGORY_DEFAULT is added so that receivers whose filters name that category still
		// match.
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		if(requestIntent.getExtras() != null)
		{
			// Copying the extras lets a receiver tell which request, for example which file name,
			// a result belongs to.
			broadcastIntent.putExtras(requestIntent.getExtras());
		}

		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
