/*
 * One callback that receives a cache entry's key and its new CacheItem.Status.
 */
package com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper;

//Told of every status change of a cache item
public interface StatusListener
{
	void setItemStatus(String key, CacheItem.Status status);
}
