package com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

//This service maintains and manages the current user audio cache
public class AudioCacheService extends Service implements CacheApi
{
	//*****************************************************
	//
	// Private Fields
	//
	//*****************************************************

	// To allow for multiple instances
	private static Map<String, AudioCacheMap> cacheRegistry;

	/**
	 * Counts downloads started through download(). Each finishing event for a pending item lowers
	 * it, and at zero or below it is reset to 0, the cache is saved if changed, and the service
	 * leaves the foreground.
	 */
	private int activeDownloads;
	/**
	 * Keys are source URIs, the FROM_URI values. The set is null whenever it is empty: every
	 * removal resets it to null after the last entry goes, so isPending's null check also covers
	 * the empty case.
	 */
	private Set<String> pendingDownloads;

	//Filename support
	String currentFile = "";
	/**
	 * Name of the cache file being loaded, or "" when none. loadCache will not start a second load
	 * for the same name until a LOADED, CANCELLED, FILE_NOT_FOUND or ERROR result for that name
	 * clears it.
	 */
	private String loadingFile;
	/**
	 * Name of the cache file being saved, or "" when none. startSaver skips a name equal to this,
	 * so a file is saved only once at a time.
	 */
	private String savingFile;
	/**
	 * When non-empty, this file is loaded as soon as the current save ends, whether it was saved,
	 * cancelled or failed.
	 */
	private String queuedFile = "";

	//Local broadcast support
	LocalBroadcastManager broadcastManager;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	//Track changes since the last save
	private long lastLoadTime;
	/**
	 * isChangedSinceSave compares lastLoadTime with this. Any status change or load moves
	 * lastLoadTime forward, and a SAVED result for savingFile moves this one.
	 */
	private long lastSaveTime;

	//Handle modifying cache contents
	private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener()
	{
		// A successful delete sends DELETED with the name and path. A failed one sends ERROR with
		// a localized message containing the path.
		@Override
		public void onDeleteResult(String fileName, String path,
								 boolean deleted)
		{
			//Broadcast the deleted file path
			if(deleted)
			{
				broadcastDeleted(fileName, path);
			}

			else
			{
				//Broadcast an error message
				broadcastErrorMessage(fileName,
						getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	/**
	 * Starts with only the delete listener; onCreate attaches the status listener. selectCache and
	 * merge loads replace this map, and onDestroy sets it to null.
	 */
	AudioCacheMap currentCache = new AudioCacheMap(mapListener);

	//Status listener
	private StatusListener cacheListener = new StatusListener()
	{
		@Override
		public void setItemStatus(final String key, final CacheItem.Status status)
		{
			// Every status change counts as a change, so the next saveIfChanged writes the cache.
			lastLoadTime = System.currentTimeMillis();
			broadcastStatusChange(key, status);
			//Allow external users to listen to all status changes
			if(listener != null)
			{
				listener.setItemStatus(key, status);
			}
		}
	};
	/**
	 * Optional external listener. It gets each status change after the local broadcast, and only
	 * when it is non-null.
	 */
	private StatusListener listener;

	// Notification Handling
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	//*****************************************************
	//
	// Local Notifications
	//
	//*****************************************************

	private NotificationCompat.Builder createNotificationBuilder()
	{
		// Built once and reused, so progress updates and the foreground notification share one
		// builder. The "audio_cache" channel id must match the channel created in onCreate on API
		// 26+.
		if(notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
					"audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}

		return notificationBuilder;
	}

	//*****************************************************
	//
	// Pending Downloads
	//
	//*****************************************************

	// Keep track of pending downloads
	private void addPendingDownload(String fileName)
	{
		if(pendingDownloads == null)
		{
			// The set is created lazily. ArraySet keeps one entry per name, so adding the same URI
			// twice is harmless.
			pendingDownloads = new ArraySet<>();
		}

		pendingDownloads.add(fileName);
	}

	// See if a file is in the pending list
	final boolean isPending(String fileName)
	{
		// A null name is never pending.
		return (pendingDownloads != null
				&& fileName != null && pendingDownloads.contains(fileName));
	}

	//*****************************************************
	//
	// Cache Registry
	//
	//*****************************************************

	// Get an existing cache implementation from the registry
	public static AudioCacheMap getCache(final String wallpaperKey)
	{
		// A null or empty key returns null, and so does an empty registry.
		if(wallpaperKey != null && wallpaperKey.length() > 0)
		{
			if(cacheRegistry != null)
			{
				return cacheRegistry.get(wallpaperKey);
			}
		}

		return null;
	}

	// Add a new cache map to the registry, or remove it if the map is null
	public static void registerCache(String wallpaperKey, AudioCacheMap cacheMap)
	{
		if(wallpaperKey != null && wallpaperKey.length() > 0)
		{
			// The registry is static and created on the first non-empty registration. Registered
			// maps therefore stay reachable after a service instance is destroyed.
			if(cacheRegistry == null)
			{
				//Create a new HashMap
				cacheRegistry = new ConcurrentHashMap<>();
			}

			if(cacheRegistry != null)
			{
				// A null map removes the key. A null or empty key changes nothing.
				if(cacheMap != null)
				{
					cacheRegistry.put(wallpaperKey, cacheMap);
				}

				else
				{
					cacheRegistry.remove(wallpaperKey);
				}
			}
		}
	}

	//*****************************************************
	//
	// Broadcast Notifications
	//
	//*****************************************************

	private void broadcastStatusChange(String fileName, CacheItem.Status status)
	{
		// All broadcasts here go through LocalBroadcastManager, so only receivers in this process
		// get them.
		Intent broadcastIntent = new Intent();

		//Add bundle extras
		broadcastIntent.setAction("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.AudioCache.broadcast.STATUS_CHANGE");
		// Every category on an intent must be in a receiver's filter, so listeners must add
		// CATEGORY_DEFAULT to match.
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is sent as its enum name, so receivers can rebuild it with Status.valueOf.
		broadcastIntent.putExtra("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.extra.STATUS", status.name());
		broadcastIntent.putExtra("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.extra.FILE", fileName);
		//Broadcast the intent
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastDownloaded(String fileName, String filePath)
	{
		Intent broadcastIntent = new Intent();

		//Add bundle extras
		broadcastIntent.setAction("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.AudioCache.broadcast.DOWNLOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// DOWNLOADED reuses the FROM_URI and TO_PATH keys for the source name and the local path.
		broadcastIntent.putExtra("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.extra.FROM_URI", fileName);
		broadcastIntent.putExtra("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.extra.TO_PATH", filePath);
		//Broadcast the intent
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastDeleted(String fileName, String filePath)
	{
		Intent broadcastIntent = new Intent();

		//Add bundle extras
		broadcastIntent.setAction("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.AudioCache.broadcast.DELETED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.extra.FROM_URI", fileName);
		broadcastIntent.putExtra("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.extra.TO_PATH", filePath);
		//Broadcast the intent
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastLoaded(String fileName)
	{
		Intent broadcastIntent = new Intent();

		//Add bundle extras
		broadcastIntent.setAction("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.AudioCache.broadcast.LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.extra.FILENAME", fileName);
		//Broadcast the intent
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastError()
	{
		Intent broadcastIntent = new Intent();

		//Add bundle extras
		broadcastIntent.setAction("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// This ERROR carries an empty FILE, so receivers cannot tell which file failed.
		broadcastIntent.putExtra("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.extra.FILE", "");
		//Broadcast the intent
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastErrorMessage(String fileName, String message)
	{
		//Send a broadcast that the error occurred
		Intent broadcastIntent = new Intent();

		//Add bundle extras
		broadcastIntent.setAction("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Same ERROR action as broadcastError, but FILE holds the name and ERROR_MESSAGE holds the
		// text.
		broadcastIntent.putExtra("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.extra.ERROR_MESSAGE", message);
		broadcastIntent.putExtra("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.extra.FILE", fileName);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastCancelled(String fileName)
	{
		Intent broadcastIntent = new Intent();

		//Add bundle extras
		broadcastIntent.setAction("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.AudioCache.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.extra.FILENAME", fileName);
		//Broadcast the intent
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastDownloading(String fileName, String filePath)
	{
		Intent broadcastIntent = new Intent();

		//Add bundle extras
		broadcastIntent.setAction("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.AudioCache.broadcast.DOWNLOADING");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.extra.FROM_URI", fileName);
		broadcastIntent.putExtra("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.extra.TO_PATH", filePath);
		//Broadcast the intent
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastAlreadyInCache(String fileName, String filePath)
	{
		Intent broadcastIntent = new Intent();

		//Add bundle extras
		broadcastIntent.setAction("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.AudioCache.broadcast.ALREADY_IN_CACHE");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.extra.FROM_URI", fileName);
		broadcastIntent.putExtra("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.extra.TO_PATH", filePath);
		//Broadcast the intent
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	//*****************************************************
	//
	// Audio Cache Updater Service Receiver
	//
	//*****************************************************

	/**
	 * Intent listener for broadcasts from the AudioCacheUpdater service
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Results from AudioCacheUpdater. This service starts it for downloads tagged with a
			// cache file other than the current one.
			String action = intent.getAction();

			//Save path is available
			if("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				//Get the key, this could be empty
				String fileName = intent.getStringExtra("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.extra.KEY");

				// A missing or empty KEY means the result is ignored.
				if(fileName != null && fileName.length() > 0)
				{
					//Get the to path
					String filePath = intent.getStringExtra("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.extra.PATH");

					//Get the autoplay params
					boolean autoPlay = intent.getBooleanExtra("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.extra.AUTOPLAY", false);

					// The autoplay intent fires before the bookkeeping. A cancelled PendingIntent
					// is ignored.
					if(autoPlay)
					{
						//Get pending intent
						PendingIntent pendingIntent =
								intent.getParcelableExtra("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.extra.AUTOPLAY_INTENT");

						if(pendingIntent != null)
						{
							try
							{
								pendingIntent.send();
							}

							catch(PendingIntent.CanceledException exception)
							{
								//Do nothing
							}
						}
					}

					//See if this was a pending download
					if(isPending(fileName))
					{
						if(pendingDownloads != null)
						{
							// Remove the name, then drop the set once it is empty to keep the
							// null-means-empty rule.
							pendingDownloads.remove(fileName);

							if(pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						//And broadcast a downloaded message
						broadcastDownloaded(fileName, filePath);

						//Record that the download was completed
						activeDownloads--;

						// The count can go below zero when more completions arrive than downloads
						// were counted. Resetting it to 0 keeps the next download counting from
						// zero.
						if(activeDownloads <= 0)
						{
							//Stop the foreground service
							activeDownloads = 0;
							// The save starts before stopForeground. Passing true also removes the
							// download notification.
							saveIfChanged();
							stopForeground(true);
						}
					}

					else
					{
						//Not a pending download, just broadcast it
						broadcastDownloaded(fileName, filePath);
					}
				}
			}

			//File not saved
			else if("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				//Get the key, this could be empty
				String fileName = intent.getStringExtra("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.extra.KEY");

				// A cancelled update sends no broadcast. It only settles the pending set and the
				// counter.
				if(fileName != null && fileName.length() > 0)
				{
					//See if this was a pending download
					if(isPending(fileName))
					{
						if(pendingDownloads != null)
						{
							pendingDownloads.remove(fileName);

							if(pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						//Record that the download was completed
						activeDownloads--;

						if(activeDownloads <= 0)
						{
							//Stop the foreground service
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}

			//Save error
			else if("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				//Get the key, this could be empty
				String fileName = intent.getStringExtra("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.extra.KEY");

				if(fileName != null && fileName.length() > 0)
				{
					//See if this was a pending download
					if(isPending(fileName))
					{
						if(pendingDownloads != null)
						{
							pendingDownloads.remove(fileName);

							if(pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						//Record that the download was completed
						activeDownloads--;

						if(activeDownloads <= 0)
						{
							//Stop the foreground service
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	//*****************************************************
	//
	// FileDownloader Service Receiver
	//
	//*****************************************************

	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			//See if this is the current file
			String cacheFileName = intent.getStringExtra("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.extra.AUDIO_CACHE_FILENAME");
			// True when the download was tagged with the cache file selected now.
			boolean isCurrentFile = (cacheFileName != null && cacheFileName.equals(AudioCacheService.this.currentFile));

			if("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				//Get the from uri, this could be empty
				String fileName = intent.getStringExtra("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.extra.FROM_URI");

				if(fileName != null && fileName.length() > 0)
				{
					//See if this is a current download or for a different cache
					if(isCurrentFile || currentCache.hasItem(fileName))
					{
						//Get the to path
						String filePath = intent.getStringExtra("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.extra.TO_PATH");

						currentCache.setItemStatus(fileName, CacheItem.Status.DOWNLOADING);
						// download() also adds this name. A download started elsewhere becomes
						// pending only through this event.
						addPendingDownload(fileName);
						broadcastDownloading(fileName, filePath);
					}
				}
			}

			//Download completed event
			if("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				//Get the from uri, this could be empty
				String fileName = intent.getStringExtra("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.extra.FROM_URI");

				if(fileName != null && fileName.length() > 0)
				{
					//See if this is a current download or for a different cache
					if(isCurrentFile || currentCache.hasItem(fileName))
					{
						//Get the to path
						String filePath = intent.getStringExtra("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.extra.TO_PATH");

						//Set the item downloaded
						currentCache.setItemFlag(fileName, true);
						// The flag is set before the status, so listeners notified of DOWNLOADED
						// see the item already flagged.
						currentCache.setItemStatus(fileName, CacheItem.Status.DOWNLOADED);

						//Get the autoplay params
						boolean autoPlay = intent.getBooleanExtra("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.extra.AUTOPLAY", false);

						if(autoPlay)
						{
							//Get pending intent
							PendingIntent pendingIntent =
									intent.getParcelableExtra("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.extra.AUTOPLAY_INTENT");

							if(pendingIntent != null)
							{
								try
								{
									pendingIntent.send();
								}

								catch(PendingIntent.CanceledException exception)
								{
									//Do nothing
								}
							}
						}

						//See if this was a pending download
						boolean pending = (isCurrentFile || isPending(fileName));

						if(pending)
						{
							if(pendingDownloads != null)
							{
								pendingDownloads.remove(fileName);

								if(pendingDownloads.isEmpty())
								{
									pendingDownloads = null;
								}
							}
						}

						//And broadcast a downloaded message
						broadcastDownloaded(fileName, filePath);

						if(pending)
						{
							//Record that the download was completed
							activeDownloads--;

							if(activeDownloads <= 0)
							{
								//Stop the foreground service
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}

					//For non current files use the updater service
					if(!isCurrentFile)
					{
						String filePath = intent.getStringExtra("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.extra.TO_PATH");

						if(cacheFileName != null && cacheFileName.length() > 0
								&& filePath != null && filePath.length() > 0)
						{
							//Launch the updater service
							Intent cacheSetIntent = new Intent("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.AudioCacheUpdater.action.SET_DOWNLOADED", null,
									getApplicationContext(), AudioCacheUpdater.class);

							//Add all the local intent parameters
							if(intent != null)
							{
								// All original extras are copied first, so AUTOPLAY and
								// AUTOPLAY_INTENT travel along. The puts below then set
								// AUDIO_CACHE_FILENAME, KEY and PATH.
								cacheSetIntent.putExtras(intent.getExtras());
							}

							//Add the cache update data
							cacheSetIntent.putExtra("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.extra.AUDIO_CACHE_FILENAME", cacheFileName);
							cacheSetIntent.putExtra("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.extra.KEY", fileName);
							cacheSetIntent.putExtra("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.extra.PATH", filePath);

							// Started as a foreground service, so on API 26+ the updater must call
							// startForeground soon after it starts.
							ContextCompat.startForegroundService(AudioCacheService.this, cacheSetIntent);
						}
					}
				}
			}

			//A file download has reported progress
			else if("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				//Get the from uri, this could be empty
				String fileName = intent.getStringExtra("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.extra.FROM_URI");

				if(fileName != null && fileName.length() > 0)
				{
					//See if this is a current download or for a different cache
					if(isCurrentFile || currentCache.hasItem(fileName))
					{
						//Get the download progress
						long progress = intent.getLongExtra("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.extra.PROGRESS_BYTES", 0L);
						// setProgress takes ints, so both byte counts are cast. Values up to
						// 2,147,483,647 fit.
						long totalBytes = intent.getLongExtra("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.extra.TOTAL_BYTES", 0L);

						//Get the to path
						String filePath = intent.getStringExtra("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.extra.TO_PATH");

						String title = "";

						//Use the file name without the path
						if(filePath != null)
						{
							title = filePath;

							// Keeps the file name only: "/a/b/song.mp3" gives "song.mp3". A
							// backslash is tried only when there is no slash, and with neither
							// separator the whole path is kept.
							int pathIndex = title.lastIndexOf('/');

							if(pathIndex < 0)
							{
								pathIndex = title.lastIndexOf('\\');
							}

							if(pathIndex >= 0)
							{
								title = title.substring(pathIndex + 1);
							}
						}

						//Update the progress notification
						Notification notification = createNotificationBuilder()
								.setContentText(title)
								.setProgress((int) totalBytes, (int) progress, false)
								.build();

						//Update the notification
						notificationManager.notify(R.id.audio_download_notification,
								notification);
					}
				}
			}

			//Download cancelled event
			else if("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				//Get the from uri, this could be empty
				String fileName = intent.getStringExtra("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.extra.FROM_URI");

				if(fileName != null && fileName.length() > 0)
				{
					//See if this is a current download or for a different cache
					if(isCurrentFile || currentCache.hasItem(fileName))
					{
						//Set the item cancelled
						currentCache.setItemStatus(fileName, CacheItem.Status.CANCELLED);

						//See if this was a pending download
						boolean pending = (isCurrentFile || isPending(fileName));

						if(pending)
						{
							if(pendingDownloads != null)
							{
								pendingDownloads.remove(fileName);

								if(pendingDownloads.isEmpty())
								{
									pendingDownloads = null;
								}
							}

							//Record that the download was completed
							activeDownloads--;

							if(activeDownloads <= 0)
							{
								//Stop the foreground service
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}

			//A file was not downloaded -- report the error
			else if("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.FileDownloader.broadcast.ERROR".equals(action))
			{
				//Get the from uri, this could be empty
				String fileName = intent.getStringExtra("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.extra.FROM_URI");

				if(fileName != null && fileName.length() > 0)
				{
					//See if this is a current download or for a different cache
					if(isCurrentFile || currentCache.hasItem(fileName))
					{
						//Set the item in error
						currentCache.setItemStatus(fileName, CacheItem.Status.ERROR);

						//See if a custom error message was included
						String errorMessage = intent.getStringExtra("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.extra.ERROR_MESSAGE");

						if(errorMessage != null && errorMessage.length() > 0)
						{
							//Broadcast the error with the file name and the message
							broadcastErrorMessage(fileName, errorMessage);
						}

						else
						{
							broadcastError();
						}

						//See if this was a pending download
						boolean pending = (isCurrentFile || isPending(fileName));

						if(pending)
						{
							if(pendingDownloads != null)
							{
								pendingDownloads.remove(fileName);

								if(pendingDownloads.isEmpty())
								{
									pendingDownloads = null;
								}
							}

							//Record that the download was completed
							activeDownloads--;

							if(activeDownloads <= 0)
							{
								//Stop the foreground service
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	//*****************************************************
	//
	// Cache Saved Audio Cache Receiver
	//
	//*****************************************************

	/**
	 * Intent listener for broadcasts from the AudioCacheSaver service
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			//Cache saved
			if("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				//Get the filename, this could be empty
				String fileName = intent.getStringExtra("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.extra.FILENAME");

				//Make sure it is the current file
				if(fileName != null && fileName.equals(savingFile))
				{
					//Record when the cache was saved
					lastSaveTime = System.currentTimeMillis();

					//This will no longer be waiting for a save to complete
					broadcastSaved(fileName);
					// Clearing savingFile lets a later startSaver for this name go ahead.
					savingFile = "";

					//See if another file is waiting to be loaded
					if(queuedFile != null && queuedFile.length() > 0)
					{
						// loadCache clears queuedFile itself only when it starts a load. The clear
						// below also covers a skipped load.
						loadCache(queuedFile);
						queuedFile = "";
					}
				}
			}

			//Saver cancelled event
			else if("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				//Get the filename, this could be empty
				String fileName = intent.getStringExtra("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.extra.FILENAME");

				//Make sure it is the current file
				if(fileName != null && fileName.equals(savingFile))
				{
					//This was cancelled
					broadcastCancelled(fileName);
					savingFile = "";

					//See if another file is waiting to be loaded
					if(queuedFile != null && queuedFile.length() > 0)
					{
						loadCache(queuedFile);
						queuedFile = "";
					}
				}
			}

			//Saver error event
			else if("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				//Get the filename, this could be empty
				String fileName = intent.getStringExtra("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.extra.FILENAME");

				//Make sure it is the current file
				if(fileName != null && fileName.equals(savingFile))
				{
					//This was a save error
					broadcastError();
					savingFile = "";

					//See if another file is waiting to be loaded
					if(queuedFile != null && queuedFile.length() > 0)
					{
						loadCache(queuedFile);
						queuedFile = "";
					}
				}
			}
		}
	}

	//*****************************************************
	//
	// Load Cache Audio Cache Receiver
	//
	//*****************************************************

	/**
	 * Intent listener for broadcasts from the AudioCacheLoader service
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			//Cache loaded
			if("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				//Get the filename, this could be empty
				String fileName = intent.getStringExtra("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.extra.FILENAME");

				if(fileName != null && fileName.length() > 0)
				{
					//See if this is a merge delete request, if not replace the old content
					boolean mergeAndDelete = intent.getBooleanExtra("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.extra.MERGE_AND_DELETE", false);

					// A merge load reads another cache file. Its map is folded into the current
					// cache, and the file is then deleted and marked not found.
					if(mergeAndDelete)
					{
						//Only merge a cache that is not the current one
						if(fileName != null && fileName.length() > 0
								&& !fileName.equals(currentFile))
						{
							//Search the registry for this cache
							AudioCacheMap cacheMap = getCache(fileName);

							// If the registry has no map, nothing is marked, so this file can be
							// tried again.
							if(cacheMap == null)
							{
								// We were not able to load this file for some reason
								return;
							}

							//Take over the registered cache map
							if(cacheMap != null)
							{
								// Taking over both listeners routes deletes and status changes
								// from this map to this service.
								cacheMap.deleteListener = mapListener;
								cacheMap.statusListener = cacheListener;

								if(cacheMap != currentCache && currentCache != null)
								{
									//If this is not currently the registered instance then
									//it will need to have the contents merged
									cacheMap.merge(currentCache);
								}

								//Make this the current cache
								currentCache = cacheMap;

								//Register the merged map under the current file
								registerCache(currentFile, currentCache);
							}

							//Delete the merged cache file
							File mergeFile = getFileStreamPath(fileName);
							// getFileStreamPath resolves the name in the app's private files
							// directory.
							String mergePath = mergeFile.getAbsolutePath();

							//Don't delete the file if it no longer exists
							if(mergeFile.exists())
							{
								// The file is deleted off the calling thread, and the result is
								// ignored.
								new FileDeleteTask(new FileDeleteTask.ResultCallback()
								{
									@Override
									public void onResult(boolean success)
									{
										//Nothing to do here
									}
								}).execute(mergePath);
							}

							//Don't try to merge this file again
							markNotFound(AudioCacheService.this, fileName);

							//Remove this cache from the registry
							if(fileName != null && fileName.length() > 0 && cacheRegistry != null)
							{
								cacheRegistry.remove(fileName);
							}

							//Show that some cache would have changed
							lastLoadTime = System.currentTimeMillis();
							//Record that the merge completed
							broadcastLoaded(fileName);
							return;
						}
					}

					else
					{
						//Make sure this is the current file that was loaded
						if(fileName.equals(currentFile))
						{
							// loadingFile is cleared only after this call. If selectCache makes a
							// fresh map and calls loadCache, no second load of the same file
							// starts.
							selectCache(fileName, true);

							//This is no longer waiting to load
							if(fileName.equals(queuedFile))
							{
								queuedFile = "";
							}

							//Show that some cache would have changed
							lastLoadTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
							loadingFile = "";
						}

						//A load of another file has ended too
						else if(fileName.equals(loadingFile))
						{
							loadingFile = "";
						}
					}
				}
			}

			//Loader cancelled event
			else if("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				//Get the filename, this could be empty
				String fileName = intent.getStringExtra("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.extra.FILENAME");

				//Make sure it is the current file
				if(fileName != null && fileName.equals(loadingFile))
				{
					//This was cancelled
					broadcastCancelled(fileName);
					loadingFile = "";
				}
			}

			//Cache not found
			else if("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				//Get the filename, this could be empty
				String fileName = intent.getStringExtra("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.extra.MERGE_AND_DELETE", false);

				if(mergeAndDelete)
				{
					// During a merge, a missing file is only marked. loadingFile is left alone and
					// no error is sent.
					markNotFound(AudioCacheService.this, fileName);
				}

				//Receiving file not found is treated as an error
				else if(fileName != null && fileName.equals(loadingFile))
				{
					//This was a load error
					broadcastError();
					loadingFile = "";
				}
			}

			//Loader error event
			else if("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				//Get the filename, this could be empty
				String fileName = intent.getStringExtra("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.extra.FILENAME");

				//Errors during a merge delete are not reported
				boolean mergeAndDelete = intent.getBooleanExtra("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.extra.MERGE_AND_DELETE", false);

				//Make sure it is the current file
				if(!mergeAndDelete && fileName != null && fileName.equals(loadingFile))
				{
					//This was a load error
					broadcastError();
					loadingFile = "";
				}
			}
		}
	}

	//*****************************************************
	//
	// Binding the Service
	//
	//*****************************************************

	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind returns a new LocalBinder that wraps this service.
		return new LocalBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes the system call onRebind for later binds.
		return true;
	}

	//*****************************************************
	//
	// Service Lifecycle
	//
	//*****************************************************

	@Override
	public void onCreate()
	{
		super.onCreate();

		//Initialize the notification support
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Create the notification channel, skip if build version is not 26+
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			CharSequence channelName = getString(R.string.audio_manager_notification_channel);
			// Without this channel on API 26+, notifications built for "audio_cache" are not
			// shown. Low importance with no lights, vibration or badge keeps download progress
			// quiet.
			NotificationChannel channel = new NotificationChannel("audio_cache",
					channelName, NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);

			// Register the notification channel with the system
			notificationManager.createNotificationChannel(channel);
		}

		//Make sure there is a usable cache map
		if(currentCache == null || currentCache == AudioCacheMap.EMPTY_AUDIO_CACHE_MAP)
		{
			// The empty map is swapped for a new one before the status listener is attached.
			currentCache = new AudioCacheMap(mapListener);
		}

		currentCache.statusListener = cacheListener;

		//Register the downloader receiver if necessary
		if(downloaderReceiver == null)
		{
			//Create the filter options
			IntentFilter downloaderFilter = new IntentFilter("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

			//Receive downloaded file name events
			downloaderReceiver = new FileDownloaderReceiver();

			if(downloaderReceiver != null)
			{
				broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
			}
		}

		//Register the saver receiver if necessary
		if(saverReceiver == null)
		{
			//Create the filter options
			IntentFilter saverFilter = new IntentFilter("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

			//Receive cache saver events
			saverReceiver = new AudioCacheSaverReceiver();

			if(saverReceiver != null)
			{
				broadcastManager.registerReceiver(saverReceiver, saverFilter);

				//Start out with an empty filename
				savingFile = "";
			}
		}

		//Register the loader receiver if necessary
		if(loaderReceiver == null)
		{
			//Create the filter options
			IntentFilter loaderFilter = new IntentFilter("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

			//Receive cache loader events
			loaderReceiver = new AudioCacheLoaderReceiver();

			if(loaderReceiver != null)
			{
				broadcastManager.registerReceiver(loaderReceiver, loaderFilter);

				//Start out with an empty filename
				loadingFile = "";
			}
		}

		//Register the updater receiver if necessary
		if(updaterReceiver == null)
		{
			//Create the filter options
			IntentFilter updaterFilter = new IntentFilter("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

			//Receive cache updater events
			updaterReceiver = new AudioCacheUpdaterReceiver();

			if(updaterReceiver != null)
			{
				broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		//Handle starting the service
		String action = intent.getAction();

		if(action.equals("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.AudioCache.action.START"))
		{
			// Already started
		}

		//Save the current contents of the cache if changed
		else if(action.equals("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.AudioCache.action.SAVE_CACHE"))
		{
			//If the filename parameter is null or empty, then save the current cache
			String fileName = intent.getStringExtra("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.extra.FILENAME");

			// With no name and no current file, the name stays empty and startSaver ignores it.
			if(fileName == null || fileName.length() == 0)
			{
				//If no filename is provided then just use the current cached data filename
				if(currentFile != null && currentFile.length() > 0)
				{
					fileName = currentFile;
				}
			}

			// ONLY_IF_CHANGED defaults to false, so without it the cache is saved unconditionally.
			boolean saveAnyway = !intent.getBooleanExtra("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.extra.ONLY_IF_CHANGED", false);

			if(saveAnyway || isChangedSinceSave())
			{
				saveCache(fileName);
			}
		}

		//Load the saved contents of the cache
		else if(action.equals("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.AudioCache.action.LOAD_CACHE"))
		{
			//Get the filename
			String fileName = intent.getStringExtra("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.extra.FILENAME");

			// An empty result makes loadCache do nothing.
			if(fileName == null || fileName.length() == 0)
			{
				//If no filename is provided then just use the last cached data filename
				if(currentFile == null || currentFile.length() == 0)
				{
					//Nothing to load
					fileName = "";
				}

				else
				{
					fileName = currentFile;
				}
			}

			loadCache(fileName);
		}

		//Set the cache item static state
		else if(action.equals("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.AudioCache.action.SET_ITEM"))
		{
			//Nothing to do here
		}

		//Initiate a download request
		else if(action.equals("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.AudioCache.action.DOWNLOAD"))
		{
			//Request the selected file for download
			String fileName = intent.getStringExtra("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.extra.AUTOPLAY_INTENT");
			download(fileName, overwrite, autoplay, autoplayIntent);
		}

		//Initiate a delete request
		else if(action.equals("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.AudioCache.action.DELETE"))
		{
			//Request the file for delete
			String fileName = intent.getStringExtra("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.extra.FROM_URI");
			deleteCache(fileName);
		}

		// The service is not recreated after being killed. Pending work is requested again through
		// new start commands.
		return START_NOT_STICKY;
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onDestroy()
	{
		//Unregister the local downloader receiver
		if(downloaderReceiver != null)
		{
			// Receivers are removed before the listeners are cleared, so no broadcast reaches a
			// half-torn-down service.
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		//Unregister the local saver receiver
		if(saverReceiver != null)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}

		//Unregister the local loader receiver
		if(loaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}

		//Unregister the local updater receiver
		if(updaterReceiver != null)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		//Save the current file if it has changed
		saveIfChanged();

		//Clear the current cache reference before exiting
		if(currentCache != null)
		{
			// The map can stay in the static registry after this service is gone. Clearing the
			// listeners stops it calling back into a destroyed service.
			currentCache.statusListener = null;
			currentCache.deleteListener = null;
		}

		currentCache = null;

		super.onDestroy();
	}

	//*****************************************************
	//
	// Cache Management Helpers
	//
	//*****************************************************

	// Only save to disk if the cache has changed since last saved
	private void saveIfChanged()
	{
		if(isChangedSinceSave())
		{
			// Only currentFile is saved. An empty currentFile makes startSaver do nothing.
			startSaver(currentFile, currentCache);
		}
	}

	// Check if the cache state has changed since last save
	private boolean isChangedSinceSave()
	{
		// Example: load at 1000 ms and save at 900 ms means changed; a save at 1200 ms means
		// unchanged. Equal times count as unchanged.
		return (lastLoadTime > lastSaveTime);
	}

	// See if a cache file was previously marked as not found.
	// This is used to prevent repeated attempts to load or
	// merge from files that no longer exist.
	static boolean isNotFound(Context context, String wallpaperKey)
	{
		boolean result = false;

		// An empty key returns false without reading preferences. Flags are stored as "notfound_"
		// plus the key in the "AudioCacheService" preferences file.
		if(wallpaperKey.length() > 0)
		{
			SharedPreferences preferences = context.getSharedPreferences("AudioCacheService",
					MODE_PRIVATE);

			if(preferences != null)
			{
				result = preferences.getBoolean("notfound_" + wallpaperKey, false);
			}
		}

		return result;
	}

	// Note that a particular file cannot be loaded from disk
	private static void markNotFound(Context context, String wallpaperKey)
	{
		if(wallpaperKey != null && wallpaperKey.length() > 0)
		{
			SharedPreferences preferences = context.getSharedPreferences("AudioCacheService",
					MODE_PRIVATE);

			if(preferences != null)
			{
				SharedPreferences.Editor preferencesEditor = preferences.edit();

				if(preferencesEditor != null)
				{
					//Mark the file as having been previously not found
					preferencesEditor.putBoolean("notfound_" + wallpaperKey, true);

					//Apply the change
					preferencesEditor.apply();
				}
			}
		}
	}

	//*****************************************************
	//
	// Public Helpers
	//
	//*****************************************************

	// Handle opening a cache file
	final void selectCache(String wallpaperKey, boolean merge)
	{
		// See if a cache is already registered
		AudioCacheMap cacheMap = getCache(wallpaperKey);

		// The new map is registered before the load starts, so getCache returns it while the load
		// runs.
		if(cacheMap == null)
		{
			//Create a new cache map
			currentCache = new AudioCacheMap(mapListener);
			currentCache.statusListener = cacheListener;

			//Register the new map
			registerCache(wallpaperKey, currentCache);

			//Load the cache file
			loadCache(wallpaperKey);
		}

		//Use the existing map as the cache
		else
		{
			//Set the listeners
			cacheMap.deleteListener = mapListener;
			cacheMap.statusListener = cacheListener;

			//Add items from the previous cache
			if(merge && currentCache != null && cacheMap != currentCache)
			{
				cacheMap.merge(currentCache);
			}

			currentCache = cacheMap;
		}

		//Save the current file name
		currentFile = wallpaperKey;
	}

	// Save the current cache to the given file
	final void saveCache(String fileName)
	{
		//Save the cache for the specified file
		startSaver(fileName, currentCache);
	}

	// Start loading the given cache file
	final void loadCache(String fileName)
	{
		// Null or empty names are ignored. A request for the name already loading is dropped, not
		// queued.
		if(fileName != null && fileName.length() > 0)
		{
			//Make sure that a file is only loaded once at a time
			if(!fileName.equals(loadingFile))
			{
				//Start the loader to load the file
				Intent loadIntent = new Intent(this, AudioCacheLoader.class);

				//Add the filename to load
				loadIntent.putExtra("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.extra.FILENAME", fileName);

				//Update the loading file
				loadingFile = fileName;

				//Start the loader service
				startService(loadIntent);

				//If this is the queued file then it is no longer queued
				if(fileName.equals(queuedFile))
				{
					//No longer queued
					queuedFile = "";
				}

				return;
			}
		}
	}

	// Start the saver service unless this file is already being saved
	private void startSaver(String fileName, AudioCacheMap cacheMap)
	{
		// Null or empty names and null maps are ignored. A request for the name already saving is
		// dropped.
		if(fileName != null && fileName.length() > 0)
		{
			//Make sure that a file is only saved once at a time
			if(cacheMap != null && !fileName.equals(savingFile))
			{
				//Start the saver to save the file
				Intent saveIntent = new Intent(this, AudioCacheSaver.class);

				// Make sure this cache is registered to save
				registerCache(fileName, cacheMap);

				//Add the filename to save
				saveIntent.putExtra("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.extra.FILENAME", fileName);

				//Update the saving file
				savingFile = fileName;

				//Start the saver service
				ContextCompat.startForegroundService(this, saveIntent);
			}
		}
	}

	/**
	 * Returns true only when online and the item is cached. True means the delete was started or
	 * the missing file was cleared, not that deletion succeeded; DELETED or ERROR reports the
	 * outcome. With an empty stored path it returns true and changes nothing.
	 */
	public final boolean deleteCache(final String filePath)
	{
		String path;
		boolean result = false;

		//Make sure the cache and file path are valid
		if(currentCache != null && filePath != null && filePath.length() > 0)
		{
			if(NetworkChecker.isOnline())
			{
				if(currentCache.isCached(filePath))
				{
					result = true;

					//Get the cached file path
					path = currentCache.getFilePath(filePath);

					if(path != null && path.length() > 0)
					{
						File outputFile = new File(path);

						// A missing file is treated as deleted, but no DELETED broadcast is sent.
						if(outputFile.exists())
						{
							//Delete the specified file
							new FileDeleteTask(new FileDeleteTask.ResultCallback()
							{
								@Override
								public void onResult(boolean success)
								{
									if(success)
									{
										currentCache.setItemFlag(filePath, false);
										currentCache.setItemStatus(filePath, CacheItem.Status.READY);
										broadcastDeleted(filePath, path);
									}

									else
									{
										//Could not delete the file
										broadcastErrorMessage(filePath,
												getString(R.string.unable_to_delete_file, path));
									}
								}
							}).execute(path);
						}

						else
						{
							//If the file does not exist, just treat it as having been deleted
							currentCache.setItemFlag(filePath, false);
							currentCache.setItemStatus(filePath, CacheItem.Status.READY);
						}
					}
				}
			}
		}

		return result;
	}

	//*****************************************************
	//
	// AudioCacheService Implementation
	//
	//*****************************************************

	final void broadcastSaved(String fileName)
	{
		Intent broadcastIntent = new Intent();

		//Add bundle extras
		broadcastIntent.setAction("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.AudioCache.broadcast.SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.extra.FILENAME", fileName);
		//Broadcast the intent
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	public final boolean requestDownload(String fileName)
	{
		//Start a download of the specified file name
		return download(fileName, false, false, null);
	}

	public final boolean download(final String fileName, final boolean overwrite,
						   final boolean autoplay, PendingIntent autoplayIntent)
	{
		//Don't start the same download again if it is pending
		if(isPending(fileName))
		{
			return true;
		}

		//See if this needs to be downloaded
		if(currentCache != null && fileName != null && fileName.length() > 0)
		{
			//Unless overwriting, see if it is already cached
			if(!overwrite)
			{
				//See if it is in the cache
				if(currentCache.isCached(fileName))
				{
					//Get the cached file path
					String cachedFile = currentCache.getFilePath(fileName);

					//See if the file exists
					File outputFile = new File(cachedFile);

					// The cached flag alone is not enough: the file must still exist on disk, or
					// it is downloaded again.
					if(outputFile != null && outputFile.exists())
					{
						//If so, then insure that this is shown as cached
						currentCache.setItemStatus(fileName, CacheItem.Status.READY);

						//Report back that this file was already in the cache
						broadcastAlreadyInCache(fileName, cachedFile);
						return true;
					}
				}
			}

			//Make sure an item cannot be downloaded when offline
			if(NetworkChecker.isOnline())
			{
				//Show as queued for transfer
				currentCache.setItemStatus(fileName, CacheItem.Status.QUEUED);

				//Create the cache directory if necessary
				File directoryFile = new File(currentCache.getDirectory());
				// The mkdirs result is ignored; the downloader still receives the target path.
				directoryFile.mkdirs();

				//Record the target path for this item
				String targetPath = currentCache.getTargetPath(fileName);
				// The target path is stored in the map first, so TO_PATH below reads it back.
				currentCache.setFilePath(fileName, targetPath);

				//Start the download in a separate service
				Intent downloadIntent = new Intent(this, FileDownloader.class);

				//Add the input and output file parameters
				downloadIntent.putExtra("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.extra.FROM_URI", fileName);
				downloadIntent.putExtra("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.extra.TO_PATH", currentCache.getFilePath(fileName));
				downloadIntent.putExtra("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.extra.ACCEPT_HEADER", "audio/*");
				downloadIntent.putExtra("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.extra.AUTOPLAY", autoplay);
				// Tags the download with the cache file that is current now. Later events compare
				// this tag with currentFile or pass it on to AudioCacheUpdater.
				downloadIntent.putExtra("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.extra.AUDIO_CACHE_FILENAME", currentFile);
				downloadIntent.putExtra("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.extra.TIMESTAMP", System.currentTimeMillis());

				if(autoplayIntent != null)
				{
					downloadIntent.putExtra("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.extra.AUTOPLAY_INTENT", autoplayIntent);
				}

				downloadIntent.putExtra("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.extra.OVERWRITE", overwrite);

				//Reject HTML responses
				ArrayList<String> UnacceptableValues = new ArrayList<>();
				// Rejecting text/html keeps an HTML page from being stored as audio.
				UnacceptableValues.add("text/html");

				downloadIntent.putStringArrayListExtra("com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.extra.UNACCEPTABLE_MIME_TYPES", UnacceptableValues);

				//Show the download notification
				Notification notification = createNotificationBuilder()
						.setContentText("")
						.build();

				//Keep track of how many downloads are currently pending
				activeDownloads++;

				//Run in the foreground while downloading
				startForeground(R.id.audio_download_notification, notification);

				startService(downloadIntent);

				//Keep track of pending downloads
				addPendingDownload(fileName);

				return true;
			}
		}

		return false;
	}

	@Override
	public final CacheItem getItem(String key)
	{
		if(currentCache != null)
		{
			return currentCache.getItem(key);
		}

		// Without a cache, an empty item is returned instead of null.
		return CacheItem.empty();
	}

	@Override
	public final boolean hasItem(String key)
	{
		return (currentCache != null && currentCache.hasItem(key));
	}

	@Override
	public final boolean isCached(String key)
	{
		return (currentCache != null && currentCache.isCached(key));
	}

	@Override
	public final String getFilePath(String key)
	{
		if(currentCache != null)
		{
			return currentCache.getFilePath(key);
		}

		// Without a cache, an empty path is returned instead of null.
		return "";
	}

	@Override
	public final void setItemStatus(final String key, final CacheItem.Status status)
	{
		if(currentCache != null)
		{
			currentCache.setItemStatus(key, status);
		}
	}

	@Override
	public final void setItemFlag(final String key, final boolean downloaded)
	{
		if(currentCache != null)
		{
			currentCache.setItemFlag(key, downloaded);
		}
	}

	@Override
	public final void updateProgress(final String key, final int progress)
	{
		if(currentCache != null)
		{
			currentCache.updateProgress(key, progress);
		}
	}
}
