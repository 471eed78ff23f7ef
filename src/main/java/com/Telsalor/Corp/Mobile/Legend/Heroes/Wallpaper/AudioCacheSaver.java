/*
 * Takes the map that AudioCacheService has registered under the requested file name and writes it
 * with AudioCacheMap.save on the IntentService worker thread. It goes to the foreground as soon as
 * it is created, and each request ends with one local broadcast: ERROR, CANCELLED or SAVED.
 */
package com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper;

import android.content.Intent;

import java.io.IOException;

//Writes a registered AudioCacheMap to its cache file; runs as a foreground service
public class AudioCacheSaver extends AudioCacheTask
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Called in onCreate, before any request is handled, because the service is started with
		// startForegroundService.
		startForeground(R.id.audio_cache_saver_notification);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.extra.FILENAME");
		AudioCacheMap cacheMap = AudioCacheService.getCache(fileName);

		// No registered map means there is nothing to save, so nothing is written.
		if(cacheMap == null)
		{
			broadcast("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.AudioCacheSaver.broadcast.ERROR", intent);
			return;
		}

		if(cancelled)
		{
			broadcast("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.AudioCacheSaver.broadcast.CANCELLED", intent);
			return;
		}

		try
		{
			cacheMap.save(this, fileName);
		}

		catch(IOException exception)
		{
			exception.printStackTrace();
			broadcast("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.AudioCacheSaver.broadcast.ERROR", intent);
			return;
		}

		broadcast("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.AudioCacheSaver.broadcast.SAVED", intent);
	}
}
