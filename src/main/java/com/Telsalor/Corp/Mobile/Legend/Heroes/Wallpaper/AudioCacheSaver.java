package com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

//Writes a registered AudioCacheMap to its cache file; runs as a foreground service
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	// Set when the service is torn down; a save not yet written is then cancelled
	private volatile boolean cancelled;

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Started with startForegroundService, so it must go to the foreground. AudioCacheService
		// creates the "audio_cache" channel.
		startForeground(R.id.audio_cache_saver_notification,
				new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
						.setContentTitle(getString(R.string.status_saving_cache))
						.setSmallIcon(android.R.drawable.stat_notify_sync)
						.setOnlyAlertOnce(true)
						.setShowWhen(false)
						.build());
	}

	@Override
	public void onDestroy()
	{
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.extra.FILENAME");
		AudioCacheMap cacheMap = AudioCacheService.getCache(fileName);

		if(cacheMap == null)
		{
			broadcast("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.AudioCacheSaver.broadcast.ERROR", fileName);
			return;
		}

		if(cancelled)
		{
			broadcast("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.AudioCacheSaver.broadcast.CANCELLED", fileName);
			return;
		}

		try
		{
			cacheMap.save(this, fileName);
		}

		catch(IOException exception)
		{
			exception.printStackTrace();
			broadcast("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.AudioCacheSaver.broadcast.ERROR", fileName);
			return;
		}

		broadcast("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.AudioCacheSaver.broadcast.SAVED", fileName);
	}

	private void broadcast(String action, String fileName)
	{
		Intent broadcastIntent = new Intent(action);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.extra.FILENAME", fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
