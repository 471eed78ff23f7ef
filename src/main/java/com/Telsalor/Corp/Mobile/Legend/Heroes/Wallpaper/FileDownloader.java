/*
 * Runs queued file downloads on the IntentService worker thread and reports each stage through
 * app-local broadcasts. onHandleIntent reads the request extras. downloadFile then resolves the
 * target file, holds a Wi-Fi lock, and hands the transfer to HttpDownloader with a
 * ProgressBroadcaster as its listener. Afterwards a downloaded, cancelled or error broadcast is
 * sent. Each broadcast first copies the request's extras and then sets its own, so receivers can
 * match it to their request. Cancel intents are acted on in onStartCommand, on the main thread, by
 * setting volatile flags that the worker thread checks.
 */
package com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	public FileDownloader() {
		super("FileDownloader");
	}

	public static final String ACTION_CANCEL = "com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.FileDownloader.action.CANCEL";

	public static final String INTENT_BROADCAST_CANCELLED = "com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.FileDownloader.broadcast.CANCELLED";
	public static final String INTENT_BROADCAST_DOWNLOADING = "com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.FileDownloader.broadcast.DOWNLOADING";
	public static final String INTENT_BROADCAST_DOWNLOADED = "com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.FileDownloader.broadcast.DOWNLOADED";
	public static final String INTENT_BROADCAST_ERROR = "com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.FileDownloader.broadcast.ERROR";
	public static final String INTENT_BROADCAST_PROGRESS = "com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.FileDownloader.broadcast.PROGRESS";

	public static final String EXTRA_FROM_URI = "com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.extra.TO_PATH";
	public static final String EXTRA_ACCEPT_HEADER = "com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_OVERWRITE = "com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.extra.OVERWRITE";
	public static final String EXTRA_ERROR_MESSAGE = "com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.extra.ERROR_MESSAGE";
	public static final String EXTRA_PROGRESS_BYTES = "com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.extra.TOTAL_BYTES";
	public static final String EXTRA_TIMESTAMP = "com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.extra.TIMESTAMP";

	/**
	 * Written by onStartCommand and onDestroy on the main thread and read by the worker thread,
	 * hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * URL and timestamp of the request now being handled; a cancel intent is compared against
	 * these two.
	 */
	private volatile String sourceUrl;
	private volatile long timestamp;
	android.support.v4.content.LocalBroadcastManager broadcastManager;
	ProgressBroadcaster progressBroadcaster;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Flags the listener too, so the running transfer's next onProgress call returns true.
		cancelled = true;
		if (progressBroadcaster != null) {
			progressBroadcaster.cancelled = true;
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL)) {
				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				final long ts = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
				// A timestamp of 0 counts as unknown and matches anything. Otherwise the cancel
				// must be no older than the running request: a cancel at 1000 against a request at
				// 900 matches, while one at 800 does not.
				final boolean isLatest = (ts == 0 || timestamp == 0 || ts >= timestamp);
				// A cancel without a URL stops whatever is running. A cancel with a URL acts only
				// when that URL equals the current source and the timestamps match; an empty URL
				// never does.
				if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(sourceUrl) && isLatest)) {
					cancelled = true;
					if (progressBroadcaster != null) {
						progressBroadcaster.cancelled = true;
					}
					broadcastCancelled(sourceUrl, intent);
					stopSelf();
				}
			}
		}

		// Every intent, including a cancel, still goes on to the base class; onHandleIntent
		// ignores cancels.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Cancel intents were already handled in onStartCommand, so here they are only skipped.
		if (ACTION_CANCEL.equals(intent.getAction()))
			return;
		// Stored before any checks so that a cancel arriving during the transfer can match this
		// request.
		sourceUrl = intent.getStringExtra(EXTRA_FROM_URI);
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
		final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

		// The error broadcast still carries the request's extras, so a receiver can tell which
		// request failed even when the URL is null.
		if (sourceUrl == null || toPath == null) {
			broadcastError(sourceUrl, getString(R.string.error_invalid_parameters), intent);
			return;
		}

		final File file = downloadFile(sourceUrl, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

		// A null file means an error was already broadcast, so nothing more is sent.
		if (cancelled) {
			broadcastCancelled(sourceUrl, intent);
		} else if (file != null) {
			broadcastDownloaded(sourceUrl, file.getAbsolutePath(), intent);
		}
	}

	private File downloadFile(String fromUrl, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent requestIntent) {
		if (fromUrl == null || toPath == null)
			return null;

		File file = new File(toPath);

		// A directory target gets a file name guessed from the URL. For example, a URL ending in
		// /img/a.jpg with the path /sdcard/Pictures gives /sdcard/Pictures/a.jpg.
		if (file.isDirectory()) {
			String filename = URLUtil.guessFileName(fromUrl, null, null);
			if (filename == null)
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			file = new File(file, filename);
		}

		// With overwrite off, an existing file counts as done: no request is made, no downloading
		// broadcast is sent, and onHandleIntent reports the file as downloaded.
		if (!overwrite && file.exists())
			return file;

		WifiManager.WifiLock wlock = null;

		try {
			final WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			// Keeps Wi-Fi awake during the transfer. Because the lock is not reference-counted,
			// the single release in finally frees it however often acquire ran.
			wlock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
			if (wlock != null) {
				wlock.setReferenceCounted(false);
				try {
					// acquire can throw UnsupportedOperationException; the download then goes
					// ahead without the lock.
					wlock.acquire();
				} catch (UnsupportedOperationException ex) {
					ex.printStackTrace();
				}
			}

			final String filepath = file.getAbsolutePath();

			broadcastStartingDownload(fromUrl, filepath, requestIntent);

			// Kept in a field so onStartCommand and onDestroy can set its flag. It gets its own
			// copy of the request intent.
			progressBroadcaster = new ProgressBroadcaster(fromUrl, new Intent(requestIntent));

			HttpDownloader.download(fromUrl, file, acceptHeader, unacceptableMimeTypes,
					progressBroadcaster);
		} catch (IOException e) {
			e.printStackTrace();
			broadcastError(fromUrl, e.getMessage(), requestIntent);
			return null;
		} finally {
			if (wlock != null && wlock.isHeld())
				wlock.release();
		}

		return file;
	}

	private void broadcastStartingDownload(String from, String to, Intent requestIntent) {
		final Intent intent = new Intent();
		intent.setAction(INTENT_BROADCAST_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		if (requestIntent != null)
			intent.putExtras(requestIntent.getExtras());

		// Set after the copied extras, so these override the request's own FROM_URI and TO_PATH
		// values; TO_PATH is now the resolved absolute path.
		intent.putExtra(EXTRA_FROM_URI, from);
		intent.putExtra(EXTRA_TO_PATH, to);

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastDownloaded(String from, String to, Intent requestIntent) {
		final Intent intent = new Intent();
		intent.setAction(INTENT_BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		if (requestIntent != null)
			intent.putExtras(requestIntent.getExtras());

		intent.putExtra(EXTRA_FROM_URI, from);
		intent.putExtra(EXTRA_TO_PATH, to);

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String from, String message, Intent requestIntent) {
		final Intent intent = new Intent();
		intent.setAction(INTENT_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		if (requestIntent != null && requestIntent.getExtras() != null)
			intent.putExtras(requestIntent.getExtras());

		intent.putExtra(EXTRA_FROM_URI, from);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastCancelled(String from, Intent requestIntent) {
		final Intent intent = new Intent();
		intent.setAction(INTENT_BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		if (requestIntent != null && requestIntent.getExtras() != null)
			intent.putExtras(requestIntent.getExtras());

		intent.putExtra(EXTRA_FROM_URI, from);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * HttpDownloader calls this listener during the transfer. onProgress returns its cancelled
	 * flag, which is how a cancel reaches the transfer.
	 */
	private final class ProgressBroadcaster implements HttpDownloader.ProgressListener {
		private String fromUri;
		private long totalBytes;
		private Intent requestIntent;
		boolean cancelled;

		ProgressBroadcaster(String fromUri, Intent requestIntent) {
			this.fromUri = fromUri;
			this.requestIntent = requestIntent;
		}

		@Override
		public final boolean onProgress(long progressBytes) {
			if (!cancelled) {
				FileDownloader.this.broadcastProgress(fromUri, progressBytes, totalBytes, requestIntent);
			}
			// Once cancelled, no further progress broadcast is sent and true is returned on every
			// call.
			return cancelled;
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}

		@Override
		public final int getBufferSize() {
			// Gives 5% of the total, with a floor of 2 MiB. A total of 100,000,000 bytes gives
			// 5,000,000; a total of 10,000,000 gives 500,000, so 2,097,152 is used. Before
			// setTotalBytes is called, the total is 0 and the floor applies.
			return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
		}
	}

	private void broadcastProgress(String from, long progressBytes, long totalBytes, Intent requestIntent) {
		final Intent intent = new Intent();
		intent.setAction(INTENT_BROADCAST_PROGRESS);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		if (requestIntent != null)
			intent.putExtras(requestIntent.getExtras());

		intent.putExtra(EXTRA_FROM_URI, from);
		intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
		// This is whatever setTotalBytes last stored, or 0 if it was never called.
		intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
		broadcastManager.sendBroadcast(intent);
	}
}
