/*
 * Stores the items in a LinkedHashMap, so saving writes them in insertion order, and guards every
 * access with the map's own monitor. Getters never return null for a missing key: getItem gives a
 * fresh empty item and getFilePath gives an empty string, while the setters create the item on
 * first use. Status changes are also passed to the owning service's statusListener, outside the
 * lock. load and save move the items to and from a private JSON file, and getTargetPath names the
 * download file for a key.
 */
package com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper;

import android.content.Context;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

//The items of one audio cache, keyed by source URI, and the cache file they are saved in.
//The cache file is UTF-8 JSON, an array with one object per item:
//[{"key":"<source URI>","downloaded":true,"path":"<local file path>"}]
//Status and progress are not saved; a loaded item is READY.
public class AudioCacheMap
{
	public interface DeleteListener
	{
		void onDeleteResult(String fileName, String path, boolean deleted);
	}

	/**
	 * One instance shared by every caller; it has no delete listener.
	 */
	public static final AudioCacheMap EMPTY_AUDIO_CACHE_MAP = new AudioCacheMap(null);

	// Set by the service that owns this map; either can be null
	StatusListener statusListener;
	DeleteListener deleteListener;

	// The services read and write a map on their worker threads, so access is synchronized
	private final Map<String, CacheItem> items = new LinkedHashMap<>();

	public AudioCacheMap(DeleteListener deleteListener)
	{
		this.deleteListener = deleteListener;
	}

	//*****************************************************
	//
	// Items
	//
	//*****************************************************

	// Add the items of the other map that this map does not have
	public final void merge(AudioCacheMap other)
	{
		// Merging a map into itself would add nothing, and a null map has nothing to add.
		if(other == null || other == this)
		{
			return;
		}

		// Holds other's lock and then this one, so neither map changes during the copy.
		synchronized(other)
		{
			synchronized(this)
			{
				for(Map.Entry<String, CacheItem> entry : other.items.entrySet())
				{
					// Keys already present keep their own item, and missing keys get new CacheItem
					// copies, so the two maps never share an item. For example, if this map has A
					// and other has A and B, only B is added.
					if(!items.containsKey(entry.getKey()))
					{
						CacheItem source = entry.getValue();
						CacheItem item = new CacheItem();
						item.status = source.status;
						item.downloaded = source.downloaded;
						item.filePath = source.filePath;
						item.progress = source.progress;
						items.put(entry.getKey(), item);
					}
				}
			}
		}
	}

	public final synchronized boolean hasItem(String key)
	{
		return items.containsKey(key);
	}

	// Cached means the item's downloaded flag is set
	public final synchronized boolean isCached(String key)
	{
		CacheItem item = items.get(key);
		return (item != null && item.downloaded);
	}

	public final synchronized CacheItem getItem(String key)
	{
		CacheItem item = items.get(key);
		// A missing key gives a new empty item on each call; it is not stored, so changing it
		// changes nothing in the map.
		return (item != null ? item : CacheItem.empty());
	}

	public final synchronized String getFilePath(String key)
	{
		CacheItem item = items.get(key);
		// A missing item or a null path gives an empty string, so callers need no null check.
		return (item != null && item.filePath != null ? item.filePath : "");
	}

	// The setters add the item when it is missing
	public final synchronized void setFilePath(String key, String path)
	{
		itemFor(key).filePath = path;
	}

	public final void setItemStatus(String key, CacheItem.Status status)
	{
		synchronized(this)
		{
			itemFor(key).status = status;
		}

		// The field is read once into a local, so it cannot turn null between the check and the
		// call. The listener runs outside the lock, so its work does not hold up other threads
		// using this map.
		StatusListener listener = statusListener;

		if(listener != null)
		{
			listener.setItemStatus(key, status);
		}
	}

	public final synchronized void setItemFlag(String key, boolean downloaded)
	{
		itemFor(key).downloaded = downloaded;
	}

	public final synchronized void updateProgress(String key, int progress)
	{
		itemFor(key).progress = progress;
	}

	/**
	 * The caller must hold this map's lock. A new key gets a default item: READY, not downloaded,
	 * empty path, progress 0.
	 */
	private CacheItem itemFor(String key)
	{
		CacheItem item = items.get(key);

		if(item == null)
		{
			item = new CacheItem();
			items.put(key, item);
		}

		return item;
	}

	//*****************************************************
	//
	// Download Location
	//
	//*****************************************************

	// The app's own music folder on external storage (what Context.getExternalFilesDir gives)
	public final String getDirectory()
	{
		// The path is built from the external storage root and the package name, so no Context is
		// needed.
		File directory = new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper/files/" + Environment.DIRECTORY_MUSIC);
		return directory.getAbsolutePath();
	}

	// A file in the download folder named by the key's MD5, with the key's extension
	public final String getTargetPath(String key)
	{
		StringBuilder name = new StringBuilder();

		try
		{
			// Hashes the key's UTF-8 bytes; each of the 16 digest bytes becomes two lowercase hex
			// digits, giving a 32-character name that is always the same for the same key.
			for(byte b : MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8)))
			{
				name.append(String.format("%02x", b));
			}
		}

		catch(NoSuchAlgorithmException exception)
		{
			// Every Java platform has MD5
			throw new IllegalStateException(exception);
		}

		// MimeTypeMap takes the extension from the URL, so a key ending in ".mp3" gives "<32 hex
		// digits>.mp3". When there is no extension, the name has no dot at all.
		String extension = MimeTypeMap.getFileExtensionFromUrl(key);

		if(extension != null && extension.length() > 0)
		{
			name.append('.').append(extension);
		}

		return new File(getDirectory(), name.toString()).getAbsolutePath();
	}

	//*****************************************************
	//
	// Cache File
	//
	//*****************************************************

	// Read a cache file of the app's private files; FileNotFoundException when there is none
	public static AudioCacheMap load(Context context, String fileName) throws IOException
	{
		// The whole file is read into memory first, because JSONArray parses from the complete
		// text.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		InputStream in = context.openFileInput(fileName);

		try
		{
			byte[] buffer = new byte[8192];
			int count;

			while((count = in.read(buffer)) != -1)
			{
				bytes.write(buffer, 0, count);
			}
		}

		finally
		{
			// Closed in finally, so a failed read still releases the file.
			in.close();
		}

		AudioCacheMap cacheMap = new AudioCacheMap(null);

		try
		{
			JSONArray array = new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8));

			for(int i = 0; i < array.length(); i++)
			{
				JSONObject object = array.getJSONObject(i);
				CacheItem item = new CacheItem();
				// getBoolean and getString throw when a field is missing, so one bad entry fails
				// the whole load; status and progress keep the CacheItem defaults.
				item.downloaded = object.getBoolean("downloaded");
				item.filePath = object.getString("path");
				// If a key appears again later in the file, its item replaces the earlier one but
				// keeps the first position, because LinkedHashMap keeps insertion order on
				// re-insert.
				cacheMap.items.put(object.getString("key"), item);
			}
		}

		catch(JSONException exception)
		{
			// Parse errors become IOException, so AudioCacheLoader and AudioCacheUpdater treat
			// them like read errors.
			throw new IOException("Bad audio cache file " + fileName, exception);
		}

		return cacheMap;
	}

	// Write this map to a cache file of the app's private files
	public final void save(Context context, String fileName) throws IOException
	{
		JSONArray array = new JSONArray();

		try
		{
			// Only building the JSON holds the lock; the file is written after the lock is
			// released, so slow storage does not block other threads.
			synchronized(this)
			{
				for(Map.Entry<String, CacheItem> entry : items.entrySet())
				{
					JSONObject object = new JSONObject();
					object.put("key", entry.getKey());
					object.put("downloaded", entry.getValue().downloaded);
					// A null path is saved as an empty string, because load reads the field with
					// getString.
					object.put("path", entry.getValue().filePath != null ? entry.getValue().filePath : "");
					array.put(object);
				}
			}
		}

		catch(JSONException exception)
		{
			throw new IOException("Cannot write audio cache file " + fileName, exception);
		}

		// MODE_PRIVATE truncates any existing file of this name before the write.
		OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);

		try
		{
			out.write(array.toString().getBytes(StandardCharsets.UTF_8));
		}

		finally
		{
			out.close();
		}
	}
}
