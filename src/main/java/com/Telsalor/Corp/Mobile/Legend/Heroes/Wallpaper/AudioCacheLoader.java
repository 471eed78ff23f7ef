/*
 * Runs on the IntentService worker thread: it reads the one cache file named in the request and
 * registers the loaded map with AudioCacheService under that file name. Each request ends in
 * exactly one local broadcast: ERROR for a missing name or a read failure, FILE_NOT_FOUND,
 * CANCELLED if the service was torn down meanwhile, or LOADED.
 */
package com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

//Loads a cache file of the app's private files into a registered AudioCacheMap
public class AudioCacheLoader extends AudioCacheTask
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.extra.FILENAME");
		boolean mergeAndDelete = intent.getBooleanExtra("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.extra.MERGE_AND_DELETE", false);

		if(fileName == null || fileName.length() == 0)
		{
			broadcast("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.AudioCacheLoader.broadcast.ERROR", intent);
			return;
		}

		// A file already merged and deleted is not tried again
		if(mergeAndDelete && AudioCacheService.isNotFound(this, fileName))
		{
			// The request extras go out with the broadcast, so the receiver can tell which file
			// was not found.
			broadcast("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.AudioCacheLoader.broadcast.FILE_NOT_FOUND", intent);
			return;
		}

		AudioCacheMap cacheMap;

		try
		{
			cacheMap = AudioCacheMap.load(this, fileName);
		}

		catch(FileNotFoundException exception)
		{
			broadcast("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.AudioCacheLoader.broadcast.FILE_NOT_FOUND", intent);
			return;
		}

		catch(IOException exception)
		{
			exception.printStackTrace();
			broadcast("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.AudioCacheLoader.broadcast.ERROR", intent);
			return;
		}

		// Checked after the read, so a map loaded while the service is being torn down is never
		// registered.
		if(cancelled)
		{
			broadcast("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.AudioCacheLoader.broadcast.CANCELLED", intent);
			return;
		}

		// The map is registered before LOADED goes out, so a receiver can fetch it by file name at
		// once.
		AudioCacheService.registerCache(fileName, cacheMap);
		broadcast("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.AudioCacheLoader.broadcast.LOADED", intent);
	}
}
