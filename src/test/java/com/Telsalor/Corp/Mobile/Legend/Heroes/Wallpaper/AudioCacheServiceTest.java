/*
 * Robolectric tests that drive AudioCacheService through its start commands and check the local
 * broadcasts it sends and the helper services it starts. Each helper service (FileDownloader,
 * AudioCacheLoader, AudioCacheSaver, AudioCacheUpdater) runs only when a test takes its intent
 * with next() and hands it to run(), so the test controls the order of the work. await() then
 * pumps the main looper until the expected broadcast arrives. Downloads go to the base class's
 * loopback HTTP server, and cache files live in the app's private file storage.
 */
package com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

// Cache names are unique per test: the service's registry is static.
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest extends AudioTestBase {
	Intent act(String action) {
		// The action is the package prefix plus "AudioCache.action." and the name, so "DOWNLOAD"
		// gives P + "AudioCache.action.DOWNLOAD".
		return new Intent(app, AudioCacheService.class).setAction(P + "AudioCache.action." + action);
	}

	/** DOWNLOAD run through FileDownloader; gives the DOWNLOADED broadcast's path. */
	String download(AudioCacheService service, String key) throws Exception {
		// Start ids continue after the 1 that run() used for START. The service answers by
		// starting FileDownloader, which next() checks and run() executes, so the bytes are really
		// fetched.
		service.onStartCommand(act("DOWNLOAD").putExtra(x("FROM_URI"), key), 0, 2);
		run(next(FileDownloader.class));
		return await("AudioCache.DOWNLOADED").getStringExtra(x("TO_PATH"));
	}

	/** Loads a cache file through AudioCacheLoader and gives the map it registered. */
	AudioCacheMap load(String fileName) throws Exception {
		// Clearing the record lets await() find this load's LOADED broadcast rather than an
		// earlier one.
		got.clear();
		run(new Intent(app, AudioCacheLoader.class).putExtra(x("FILENAME"), fileName));
		await("AudioCacheLoader.LOADED");
		// Reads the map back from the service's static registry under the same file name.
		return AudioCacheService.getCache(fileName);
	}

	@Test
	public void downloadCachesTheItemAndASecondDownloadAnswersAlreadyInCache() throws Exception {
		AudioCacheService service = run(act("START"));
		String key = url("/song.mp3");
		String path = download(service, key);

		assertTrue(service.isCached(key));
		assertEquals(service.getFilePath(key), path);
		assertArrayEquals(body("/song.mp3"), Files.readAllBytes(Paths.get(path)));

		// Without OVERWRITE a key that is already cached is answered straight away, and the
		// assertion after it shows that no downloader was started.
		service.onStartCommand(act("DOWNLOAD").putExtra(x("FROM_URI"), key), 0, 3);
		assertEquals(path, await("AudioCache.ALREADY_IN_CACHE").getStringExtra(x("TO_PATH")));
		assertNull(shadowOf(app).getNextStartedService());

		// Spoils the cached file so that only a real re-download under OVERWRITE can bring the
		// served bytes back.
		Files.write(Paths.get(path), new byte[] {1});
		service.onStartCommand(act("DOWNLOAD").putExtra(x("FROM_URI"), key).putExtra(x("OVERWRITE"), true), 0, 4);
		run(next(FileDownloader.class));
		// Count 2, because the first DOWNLOADED broadcast is still in the record.
		await("AudioCache.DOWNLOADED", 2);
		assertArrayEquals(body("/song.mp3"), Files.readAllBytes(Paths.get(path)));
	}

	@Test
	public void afterAlreadyInCacheTheNextDownloadLeavesTheForegroundAndSaves() throws Exception {
		AudioCacheService service = run(act("START"));
		service.selectCache("fg-cache", false);
		// The loader intent is taken off the queue without running it, so the selected cache stays
		// empty apart from what the test adds.
		next(AudioCacheLoader.class);
		File cached = new File(app.getCacheDir(), "cached.mp3");
		// A real file plus the cached flag and its path make the next DOWNLOAD of "cached" answer
		// ALREADY_IN_CACHE.
		Files.write(cached.toPath(), new byte[] {1});
		service.setItemFlag("cached", true);
		service.currentCache.setFilePath("cached", cached.getPath());
		service.onStartCommand(act("DOWNLOAD").putExtra(x("FROM_URI"), "cached"), 0, 2);
		await("AudioCache.ALREADY_IN_CACHE");

		download(service, url("/after.mp3"));
		// After the real download that follows, the service has left the foreground and started an
		// AudioCacheSaver.
		assertTrue(shadowOf(service).isForegroundStopped());
		next(AudioCacheSaver.class);
	}

	@Test
	public void saveCacheThenLoadCacheRoundTrips() throws Exception {
		AudioCacheService service = run(act("START"));
		service.selectCache("trip", false);
		run(next(AudioCacheLoader.class));
		// The loader fails here because no file named "trip" exists yet.
		await("AudioCache.ERROR"); // no file yet
		// The key has a space, quotes, an ampersand and a non-ASCII letter, so the save-then-load
		// trip checks that such characters survive.
		String key = "http://127.0.0.1/a b.mp3?id=1&t=\"é\"";
		service.setItemFlag(key, true);
		service.currentCache.setFilePath(key, "/music/a.mp3");

		service.onStartCommand(act("SAVE_CACHE"), 0, 2);
		run(next(AudioCacheSaver.class));
		await("AudioCache.SAVED");
		service.setItemFlag(key, false); // the load brings back the saved state
		service.onStartCommand(act("LOAD_CACHE"), 0, 3);
		run(next(AudioCacheLoader.class));

		assertEquals("trip", await("AudioCache.LOADED").getStringExtra(x("FILENAME")));
		assertTrue(service.isCached(key));
		assertEquals("/music/a.mp3", service.getFilePath(key));
	}

	@Test
	public void loadCacheOfAFileThatIsNotCurrentCanBeRepeated() throws Exception {
		AudioCacheService service = run(act("START"));
		try (OutputStream out = app.openFileOutput("side-cache", 0)) {
			// An empty JSON array is a valid cache file with no items.
			out.write("[]".getBytes());
		}
		service.onStartCommand(act("LOAD_CACHE").putExtra(x("FILENAME"), "side-cache"), 0, 2);
		run(next(AudioCacheLoader.class));
		await("AudioCacheLoader.LOADED");

		service.onStartCommand(act("LOAD_CACHE").putExtra(x("FILENAME"), "side-cache"), 0, 3);
		// The second LOAD_CACHE of the same non-current file must still start a loader, which
		// next() asserts.
		next(AudioCacheLoader.class);
	}

	@Test
	public void deleteRemovesTheFileAndBroadcastsDeleted() throws Exception {
		AudioCacheService service = run(act("START"));
		String key = url("/gone.mp3");
		String path = download(service, key);

		service.onStartCommand(act("DELETE").putExtra(x("FROM_URI"), key), 0, 3);

		assertEquals(path, await("AudioCache.DELETED").getStringExtra(x("TO_PATH")));
		assertFalse(new File(path).exists());
		assertFalse(service.isCached(key));
	}

	@Test
	public void downloadForAnotherCacheIsWrittenIntoItsFileByTheUpdater() throws Exception {
		AudioCacheService service = run(act("START"));
		service.selectCache("upd-other", false);
		next(AudioCacheLoader.class);
		String key = url("/other.mp3");
		service.onStartCommand(act("DOWNLOAD").putExtra(x("FROM_URI"), key), 0, 2);
		// The download intent is held back while the current cache changes, so it finishes for a
		// cache that is no longer current.
		Intent download = next(FileDownloader.class);
		service.selectCache("upd-current", false);
		next(AudioCacheLoader.class);

		run(download);
		await("FileDownloader.DOWNLOADED");
		// Because "upd-other" is no longer current, the result goes through AudioCacheUpdater, and
		// the service's current map never gets the key.
		run(next(AudioCacheUpdater.class));
		String path = await("AudioCache.DOWNLOADED").getStringExtra(x("TO_PATH"));
		assertFalse(service.hasItem(key));

		// Clearing the registry entry means that whatever getCache returns after load() was
		// registered by that load from the file.
		AudioCacheService.registerCache("upd-other", null);
		AudioCacheMap other = load("upd-other");
		assertTrue(other.isCached(key));
		assertEquals(path, other.getFilePath(key));
	}

	@Test
	public void mergeAndDeleteLoadFoldsAnotherCacheFileIntoTheCurrentOne() throws Exception {
		AudioCacheService service = run(act("START"));
		service.selectCache("merge-old", false);
		next(AudioCacheLoader.class);
		service.setItemFlag("old", true);
		service.onStartCommand(act("SAVE_CACHE"), 0, 2);
		run(next(AudioCacheSaver.class));
		await("AudioCache.SAVED");
		service.selectCache("merge-current", false);
		next(AudioCacheLoader.class);
		service.setItemFlag("current", true);

		// Folds the saved "merge-old" file into the current cache, so the answer comes as
		// AudioCache.LOADED rather than the loader's own broadcast.
		run(new Intent(app, AudioCacheLoader.class).putExtra(x("FILENAME"), "merge-old")
				.putExtra(x("MERGE_AND_DELETE"), true));
		await("AudioCache.LOADED");

		AudioCacheMap current = AudioCacheService.getCache("merge-current");
		assertTrue(current.isCached("old") && current.isCached("current") && service.isCached("old"));
		assertNull(AudioCacheService.getCache("merge-old"));
		assertTrue(AudioCacheService.isNotFound(app, "merge-old"));
		File old = app.getFileStreamPath("merge-old");
		// The old file is removed asynchronously, so this polls for up to 2000 × 5 ms, about 10 s,
		// idling the main looper on each pass.
		for (int i = 0; i < 2000 && old.exists(); i++) {
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(old.exists());
	}

	@Test
	public void boundCallerReachesTheCacheThroughLocalBinder() throws Exception {
		AudioCacheService service = run(act("START"));
		// onBind's LocalBinder hands out the service itself, used here through the CacheApi
		// interface.
		CacheApi api = (CacheApi) ((LocalBinder<?>) service.onBind(act("START"))).getService();

		api.setItemStatus("key", CacheItem.Status.QUEUED);

		// A status change creates the item if needed and broadcasts its key and the status name.
		Intent change = await("AudioCache.STATUS_CHANGE");
		assertEquals("key", change.getStringExtra(x("FILE")));
		assertEquals("QUEUED", change.getStringExtra(x("STATUS")));
		assertTrue(service.hasItem("key"));
	}

	@Test
	public void htmlDownloadAndBadCacheFileEndInError() throws Exception {
		AudioCacheService service = run(act("START"));
		// The server labels *.html as text/html, which the downloader rejects, so the error
		// message names that type.
		String key = url("/page.html");
		service.onStartCommand(act("DOWNLOAD").putExtra(x("FROM_URI"), key), 0, 2);
		run(next(FileDownloader.class));
		Intent error = await("AudioCache.ERROR");
		assertEquals(key, error.getStringExtra(x("FILE")));
		assertTrue(error.getStringExtra(x("ERROR_MESSAGE")).contains("text/html"));
		// The item stays with status ERROR and is not marked cached.
		assertEquals(CacheItem.Status.ERROR, service.getItem(key).status);
		assertFalse(service.isCached(key));

		// Clearing the record lets the next await() see the new ERROR rather than the download's.
		got.clear();
		try (OutputStream out = app.openFileOutput("bad-cache", 0)) {
			// A truncated JSON array, so the load has to fail with an error.
			out.write("[{\"key\":".getBytes());
		}
		service.onStartCommand(act("LOAD_CACHE").putExtra(x("FILENAME"), "bad-cache"), 0, 3);
		run(next(AudioCacheLoader.class));
		await("AudioCache.ERROR");
	}

	@Test
	public void updaterWithoutARegisteredMapKeepsTheFileItems() throws Exception {
		// The map is saved to "upd-file" and then unregistered, so the updater has only the file
		// to work from.
		AudioCacheMap map = new AudioCacheMap(null);
		map.setItemFlag("kept", true);
		AudioCacheService.registerCache("upd-file", map);
		run(new Intent(app, AudioCacheSaver.class).putExtra(x("FILENAME"), "upd-file"));
		await("AudioCacheSaver.SAVED");
		AudioCacheService.registerCache("upd-file", null);

		// The updater must read the file, add "new" with its path and write it back while keeping
		// "kept".
		run(new Intent(P + "AudioCacheUpdater.action.SET_DOWNLOADED", null, app, AudioCacheUpdater.class)
				.putExtra(x("AUDIO_CACHE_FILENAME"), "upd-file").putExtra(x("KEY"), "new").putExtra(x("PATH"), "/p.mp3"));
		await("AudioCacheUpdater.SAVED");

		AudioCacheMap saved = load("upd-file");
		assertTrue(saved.isCached("kept") && saved.isCached("new"));
		assertEquals("/p.mp3", saved.getFilePath("new"));
	}
}
