/*
 * Has the same key-based getters and setters as AudioCacheMap but no merge, load or save, so
 * callers can read and update items without touching the cache file.
 */
package com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper;

//The audio cache as bound callers see it, keyed by the source URI
public interface CacheApi
{
	CacheItem getItem(String key);

	boolean hasItem(String key);

	boolean isCached(String key);

	String getFilePath(String key);

	void setItemStatus(String key, CacheItem.Status status);

	void setItemFlag(String key, boolean downloaded);

	void updateProgress(String key, int progress);
}
