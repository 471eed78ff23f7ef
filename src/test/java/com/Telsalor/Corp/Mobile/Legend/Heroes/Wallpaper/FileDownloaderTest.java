/*
 * Robolectric tests that run FileDownloader against the base class's HTTP server. They cover a
 * full download with progress, a cancel sent after the download finished, and error cases: an HTML
 * answer, a 404, a cut body and missing parameters. A last test cancels a download while it runs.
 * Each test builds its intent with download(), starts it with run(), and checks the downloader's
 * broadcasts in order through await() and names().
 */
package com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest extends AudioTestBase {
	Intent download(String path, File to) {
		return new Intent(app, FileDownloader.class).putExtra(x("FROM_URI"), url(path))
				.putExtra(x("TO_PATH"), to.getPath()).putExtra(x("ACCEPT_HEADER"), "audio/*")
				.putStringArrayListExtra(x("UNACCEPTABLE_MIME_TYPES"), new ArrayList<>(asList("text/html")));
	}

	@Test
	public void downloadBroadcastsProgressAndWritesTheServedBytes() throws Exception {
		File file = new File(app.getCacheDir(), "song.mp3");
		run(download("/big.mp3", file));

		assertEquals(file.getAbsolutePath(), await("FileDownloader.DOWNLOADED").getStringExtra(x("TO_PATH")));
		// 5 MiB in 2 MiB chunks
		assertEquals(asList("DOWNLOADING", "PROGRESS", "PROGRESS", "PROGRESS", "DOWNLOADED"), names("FileDownloader."));
		// Index 3 is the last PROGRESS, and its progress equals the total of 5 << 20 bytes.
		Intent last = got.get(3);
		assertEquals(5 << 20, last.getLongExtra(x("PROGRESS_BYTES"), 0));
		assertEquals(5 << 20, last.getLongExtra(x("TOTAL_BYTES"), 0));
		assertArrayEquals(body("/big.mp3"), Files.readAllBytes(file.toPath()));
		assertEquals("audio/*", accept);
	}

	@Test
	public void staleCancelAfterAFinishedDownloadSendsNoError() throws Exception {
		File file = new File(app.getCacheDir(), "done.mp3");
		// The later cancel names the same URI but carries an older timestamp, 900 against this
		// download's 1000.
		FileDownloader downloader = run(download("/done.mp3", file).putExtra(x("TIMESTAMP"), 1000L));
		await("FileDownloader.DOWNLOADED");
		downloader.onStartCommand(new Intent(app, FileDownloader.class).setAction(FileDownloader.ACTION_CANCEL)
				.putExtra(x("FROM_URI"), url("/done.mp3")).putExtra(x("TIMESTAMP"), 900L), 0, 2);
		// a download queued behind the cancel shows that the worker has passed it
		downloader.onStartCommand(download("/done.mp3", file), 0, 3);

		await("FileDownloader.DOWNLOADED", 2);
		// The expected list has no CANCELLED and no ERROR, so the stale cancel changed nothing.
		assertEquals(asList("DOWNLOADING", "PROGRESS", "DOWNLOADED", "DOWNLOADING", "PROGRESS", "DOWNLOADED"),
				names("FileDownloader."));
	}

	@Test
	public void htmlAnswerErrorStatusCutBodyAndMissingPathEndInError() throws Exception {
		File file = new File(app.getCacheDir(), "page.mp3");
		run(download("/page.html", file));
		assertTrue(await("FileDownloader.ERROR").getStringExtra(x("ERROR_MESSAGE")).contains("text/html"));
		// A rejected download leaves no file behind.
		assertFalse(file.exists());

		got.clear();
		run(download("/missing.mp3", file));
		await("FileDownloader.ERROR");
		assertFalse(file.exists());

		got.clear();
		run(download("/cut.mp3", file));
		await("FileDownloader.ERROR");
		assertFalse(file.exists());

		got.clear();
		Intent noPath = download("/a.mp3", file);
		noPath.removeExtra(x("TO_PATH"));
		run(noPath);
		// A missing TO_PATH fails before any request, and the next assertion shows that ERROR is
		// the only broadcast.
		assertEquals(app.getString(R.string.error_invalid_parameters),
				await("FileDownloader.ERROR").getStringExtra(x("ERROR_MESSAGE")));
		assertEquals(asList("ERROR"), names("FileDownloader."));

		got.clear();
		// An intent with no extras at all gives the same parameters error.
		run(new Intent(app, FileDownloader.class));
		assertEquals(app.getString(R.string.error_invalid_parameters),
				await("FileDownloader.ERROR").getStringExtra(x("ERROR_MESSAGE")));
	}

	@Test
	public void cancelEndsInCancelledWithoutTheFile() throws Exception {
		// The gate holds the /big answer, so the download is still running when the cancel comes.
		gate = new CountDownLatch(1);
		File file = new File(app.getCacheDir(), "big.mp3");
		FileDownloader downloader = run(download("/big.mp3", file));
		// Waits until the request has reached the server, so the cancel meets a started download.
		assertTrue(arrived.await(20, TimeUnit.SECONDS));
		downloader.onStartCommand(new Intent(app, FileDownloader.class).setAction(FileDownloader.ACTION_CANCEL)
				.putExtra(x("FROM_URI"), url("/big.mp3")), 0, 2);
		gate.countDown();

		// one from the cancel, one from the worker as its download stops
		await("FileDownloader.CANCELLED", 2);
		assertFalse(names("FileDownloader.").contains("DOWNLOADED"));
		// no partial file: the cache downloads with OVERWRITE off, so a leftover would pass for the song
		assertFalse(file.exists());

		// a cancel with only its action cancels whatever runs
		downloader.onStartCommand(new Intent(app, FileDownloader.class).setAction(FileDownloader.ACTION_CANCEL), 0, 3);
		// The third CANCELLED names the URI that was running, although the cancel itself carried
		// none.
		assertEquals(url("/big.mp3"), await("FileDownloader.CANCELLED", 3).getStringExtra(x("FROM_URI")));
	}
}
