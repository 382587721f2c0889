/*
 * Downloads a URL into a file on the caller's thread. fetch checks the status and content type,
 * tells the listener the total length, then streams the body into a ".part" file next to the
 * destination. Progress is reported once per listener chunk, and the listener can stop the fetch
 * at each report. Only a complete, unstopped body is renamed to the destination, and the finally
 * step removes whatever part file is left.
 */
package com.ixlerel.dev529291.app899585;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL into a file on the caller's thread. The bytes go to a ".part" file that becomes the
 * destination only when the whole body has arrived, so a failed or stopped fetch leaves no file.
 */
final class FileFetcher {
	interface FetchListener {
		int getChunkSize();

		/**
		 * Returns true to stop the fetch.
		 */
		boolean onProgress(long progressBytes);

		/**
		 * 0 when the server gives no length.
		 */
		void setTotalBytes(long totalBytes);
	}

	private FileFetcher() {
	}

	/**
	 * Returns the destination, or null when the listener stopped the fetch.
	 *
	 * @throws IOException for a status other than 2xx, a content type in unacceptableMimeTypes, or a
	 *                     failed transfer.
	 */
	static File fetch(String fromUri, File destination, String acceptHeader,
	                  Collection<String> unacceptableMimeTypes, FetchListener listener) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(30000);
		if (acceptHeader != null) {
			connection.setRequestProperty("Accept", acceptHeader);
		}
		// The part file sits beside the destination, so the final renameTo stays within one
		// directory.
		File part = new File(destination.getPath() + ".part");
		try {
			int status = connection.getResponseCode();
			if (status < 200 || status > 299) {
				throw new IOException("HTTP " + status + " " + connection.getResponseMessage());
			}
			String type = connection.getContentType();
			if (type != null && unacceptableMimeTypes != null) {
				String mimeType = type.split(";")[0].trim();
				for (String unacceptable : unacceptableMimeTypes) {
					if (mimeType.equalsIgnoreCase(unacceptable)) {
						throw new IOException("Unacceptable content type " + mimeType);
					}
				}
			}
			// getContentLength gives -1 when the length is unknown, and max turns that into the 0
			// the listener expects.
			listener.setTotalBytes(Math.max(connection.getContentLength(), 0));

			// Creates missing parent folders; mkdirs failing here surfaces later as a
			// FileNotFoundException when the part file is opened.
			File parent = destination.getAbsoluteFile().getParentFile();
			if (parent != null) {
				parent.mkdirs();
			}
			boolean stopped = false;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				byte[] buffer = new byte[8192];
				long total = 0;
				long reported = 0;
				int read;
				// The stopped check comes first, so once the listener asks to stop, no further
				// bytes are read.
				while (!stopped && (read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
					total += read;
					// Reports once a whole chunk has built up since the last report: with a
					// 65536-byte chunk and full 8192-byte reads, reports come at 65536, 131072 and
					// so on; a chunk size of 0 reports after every read.
					if (total - reported >= listener.getChunkSize()) {
						stopped = listener.onProgress(total);
						reported = total;
					}
				}
				// the last, shorter chunk
				if (!stopped && total > reported) {
					stopped = listener.onProgress(total);
				}
			}
			if (stopped) {
				return null;
			}
			// Runs only after the try-with-resources has closed the output stream, so the renamed
			// file is complete.
			if (!part.renameTo(destination)) {
				throw new IOException("Unable to write " + destination);
			}
			return destination;
		} finally {
			// After a successful rename the part file no longer exists, so this only removes
			// leftovers from a stopped or failed fetch.
			part.delete();
			connection.disconnect();
		}
	}
}
