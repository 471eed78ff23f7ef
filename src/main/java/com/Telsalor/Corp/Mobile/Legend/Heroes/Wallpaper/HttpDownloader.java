/*
 * Copies an HTTP response body into a file in fixed-size chunks, after checking the status code
 * and the MIME type and before any byte is written. The listener gets the announced length first,
 * then a running byte count after each chunk, and can stop the copy by returning true. A failure,
 * a short body or a stop deletes the file, and the connection is always disconnected.
 */
package com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

public final class HttpDownloader {
	public interface ProgressListener {
		/**
		 * Called after each chunk is written, with the bytes written so far. Returning true stops
		 * the download.
		 */
		boolean onProgress(long progressBytes);

		/** The response's length, -1 when the server does not give it. */
		void setTotalBytes(long totalBytes);

		int getBufferSize();
	}

	private HttpDownloader() {
	}

	public static void download(String fromUrl, File file, String acceptHeader,
			Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
		final HttpURLConnection connection = (HttpURLConnection) new URL(fromUrl).openConnection();
		try {
			if (acceptHeader != null)
				connection.setRequestProperty("Accept", acceptHeader);

			// getResponseCode sends the request, so the Accept header has to be set before this
			// call.
			final int status = connection.getResponseCode();
			// Only 2xx is accepted. A 404, for example, throws before the output file is opened,
			// so no file is created.
			if (status < 200 || status >= 300)
				throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + fromUrl);

			// "text/html; charset=utf-8" is compared as "text/html".
			String mimeType = connection.getContentType();
			if (mimeType != null && unacceptableMimeTypes != null) {
				final int paramIndex = mimeType.indexOf(';');
				if (paramIndex >= 0)
					mimeType = mimeType.substring(0, paramIndex);
				// Lowercased with a fixed locale, so the device language's case rules cannot
				// change the type string.
				mimeType = mimeType.trim().toLowerCase(Locale.US);
				for (String unacceptable : unacceptableMimeTypes) {
					if (mimeType.equalsIgnoreCase(unacceptable))
						throw new IOException("Unacceptable MIME type " + mimeType + ": " + fromUrl);
				}
			}

			// getContentLength gives -1 when the header is absent or beyond int range, and the
			// short-body check is then skipped.
			final long totalBytes = connection.getContentLength();
			listener.setTotalBytes(totalBytes);

			// The listener chooses the chunk size, so every progress count is a multiple of it
			// except the last.
			final byte[] buffer = new byte[listener.getBufferSize()];
			boolean complete = false;
			final InputStream in = connection.getInputStream();
			final OutputStream out = new FileOutputStream(file);
			try {
				long bytesSoFar = 0;
				boolean stopped = false;
				while (!stopped) {
					// Fill a whole chunk (or up to the end) before it is written and reported.
					int filled = 0;
					int count = 0;
					// read may return fewer bytes than asked, so the loop runs until the buffer is
					// full or the stream ends. With an 8192-byte buffer and reads of 3000, 3000
					// and 2192 bytes, one chunk is written and reported.
					while (filled < buffer.length && (count = in.read(buffer, filled, buffer.length - filled)) != -1)
						filled += count;
					if (filled > 0) {
						out.write(buffer, 0, filled);
						bytesSoFar += filled;
						stopped = listener.onProgress(bytesSoFar);
					}
					// count is -1 only when the inner loop reached the end of the stream, so a
					// full buffer with more data waiting loops again.
					if (count == -1)
						break;
				}
				// A body that ends before its announced length was cut off.
				if (!stopped && totalBytes >= 0 && bytesSoFar < totalBytes)
					throw new IOException("Download ended after " + bytesSoFar + " of " + totalBytes + " bytes: " + fromUrl);
				// Reached only if the short-body check passed: with totalBytes 10000, a stream
				// ending at 8192 throws first and the file is deleted. A stopped download is
				// marked incomplete and its file is deleted too, though no exception is thrown.
				complete = !stopped;
			} finally {
				in.close();
				out.close();
				// A failed or stopped download leaves no partial file behind.
				if (!complete)
					file.delete();
			}
		} finally {
			connection.disconnect();
		}
	}
}
