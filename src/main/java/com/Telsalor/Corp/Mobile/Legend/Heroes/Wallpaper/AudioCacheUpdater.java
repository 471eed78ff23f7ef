package com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

//Marks an item downloaded in a cache file other than the current one; runs as a foreground service
public class AudioCacheUpdater extends IntentService
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	// Set when the service is torn down; an update not yet saved is then cancelled
	private volatile boolean cancelled;

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Started with startForegroundService, so it must go to the foreground. AudioCacheService
		// creates the "audio_cache" channel.
		startForeground(R.id.audio_cache_updater_notification,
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
		if(!"com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
		{
			return;
		}

		String cacheFileName = intent.getStringExtra("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.extra.KEY");
		String path = intent.getStringExtra("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.extra.PATH");

		if(cacheFileName == null || cacheFileName.length() == 0 || key == null || key.length() == 0
				|| path == null || path.length() == 0)
		{
			broadcast("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.AudioCacheUpdater.broadcast.ERROR", intent);
			return;
		}

		// The registered map if that cache is open, else the cache file; no file means a new cache
		AudioCacheMap cacheMap = AudioCacheService.getCache(cacheFileName);

		if(cacheMap == null)
		{
			try
			{
				cacheMap = AudioCacheMap.load(this, cacheFileName);
			}

			catch(FileNotFoundException exception)
			{
				cacheMap = new AudioCacheMap(null);
			}

			catch(IOException exception)
			{
				exception.printStackTrace();
				broadcast("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.AudioCacheUpdater.broadcast.ERROR", intent);
				return;
			}
		}

		if(cancelled)
		{
			broadcast("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.AudioCacheUpdater.broadcast.CANCELLED", intent);
			return;
		}

		cacheMap.setFilePath(key, path);
		cacheMap.setItemFlag(key, true);
		cacheMap.setItemStatus(key, CacheItem.Status.DOWNLOADED);

		try
		{
			cacheMap.save(this, cacheFileName);
		}

		catch(IOException exception)
		{
			exception.printStackTrace();
			broadcast("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.AudioCacheUpdater.broadcast.ERROR", intent);
			return;
		}

		broadcast("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.AudioCacheUpdater.broadcast.SAVED", intent);
	}

	// The result carries the request's extras: KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT among them
	private void broadcast(String action, Intent requestIntent)
	{
		Intent broadcastIntent = new Intent(action);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		if(requestIntent.getExtras() != null)
		{
			broadcastIntent.putExtras(requestIntent.getExtras());
		}

		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
