/*
 * Handles only SET_DOWNLOADED requests, which name a cache file, a key and a local path. It uses
 * the map that AudioCacheService has open for that file, or else reads the file, marks the key as
 * downloaded at that path, and saves the whole map back. Results go out as ERROR, CANCELLED or
 * SAVED broadcasts; requests with any other action are dropped without a broadcast.
 */
package com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

//Marks an item downloaded in a cache file other than the current one; runs as a foreground service
public class AudioCacheUpdater extends AudioCacheTask
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		startForeground(R.id.audio_cache_updater_notification);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// The constant comes first, so a null action simply fails the match.
		if(!"com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
		{
			return;
		}

		String cacheFileName = intent.getStringExtra("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.extra.KEY");
		String path = intent.getStringExtra("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.extra.PATH");

		// All three extras must be present and non-empty; otherwise nothing is read or written.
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
				// The new map holds only this one item, so the saved file will contain just this
				// key.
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

		// The path, the flag and the status are set in that order. setItemStatus also tells the
		// map's status listener, which a freshly loaded map does not have.
		cacheMap.setFilePath(key, path);
		cacheMap.setItemFlag(key, true);
		cacheMap.setItemStatus(key, CacheItem.Status.DOWNLOADED);

		try
		{
			// The map is saved even when it came from AudioCacheService, so the file matches the
			// open cache.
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
}
