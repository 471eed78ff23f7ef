/*
 * Its package-private fields are read and written by AudioCacheMap under that map's lock; a new
 * item is READY, not downloaded, with an empty path and progress 0.
 */
package com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper;

//One entry of an audio cache: its status, whether its file was downloaded, the file path and the progress
public final class CacheItem
{
	public enum Status
	{
		READY,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR
	}

	Status status = Status.READY;
	boolean downloaded;
	String filePath = "";
	int progress;

	// An item that is not in any cache
	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
