/*
 * Fetches a live stream server's status line on a background thread and hands the parsed
 * StreamMetadata to the listener on the main thread. The page is read whole, stripped of HTML tags
 * and split into seven comma-separated fields, and the last field takes the rest of the line. A
 * bad status, network error or unparsable field all give StreamMetadata.empty() instead of an
 * exception.
 */
package com.ixlerel.dev529291.app899585;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's status from its server's SHOUTcast v1 status page, /7.html on the stream's host and
 * port: "current,status,peak,max,unique,bitrate,title". Executed with the stream's URL; any failure gives
 * StreamMetadata.empty().
 */
public class RemoteInfoTask extends TrackInfoTask<String, StreamMetadata> {
	private final RemoteInfoListener listener;

	public RemoteInfoTask(RemoteInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected StreamMetadata doInBackground(String... urls) {
		HttpURLConnection connection = null;
		try {
			URL stream = new URL(urls[0]);
			// Keeps the stream's protocol, host and port but swaps the path; a URL without a port
			// has port -1, which makes the new URL use the protocol's default port.
			connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			// the status page is served to browsers only
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			if (connection.getResponseCode() / 100 != 2) {
				return StreamMetadata.empty();
			}
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			try (InputStream in = connection.getInputStream()) {
				byte[] buffer = new byte[4096];
				// A cancel stops the read early, and parsing the partial page usually fails and
				// gives the empty result.
				for (int read; (read = in.read(buffer)) != -1 && !isCancelled(); ) {
					page.write(buffer, 0, read);
				}
			}
			// A limit of 7 keeps commas in the title: "<body>12,1,40,100,30,128,Artist - Song,
			// Live</body>" gives 12 listeners, bitrate 128 and title "Artist - Song, Live".
			String[] fields = new String(page.toByteArray(), StandardCharsets.UTF_8).replaceAll("<[^>]*>", "").trim().split(",", 7);
			StreamMetadata metadata = new StreamMetadata();
			metadata.currentListeners = Integer.parseInt(fields[0].trim());
			metadata.onlineStatus = Integer.parseInt(fields[1].trim());
			metadata.peakListeners = Integer.parseInt(fields[2].trim());
			metadata.maxListeners = Integer.parseInt(fields[3].trim());
			metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
			metadata.bitrate = Integer.parseInt(fields[5].trim());
			// the title may hold commas of its own
			metadata.songTitle = fields[6].trim();
			return metadata;
		} catch (Exception e) {
			return StreamMetadata.empty();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(StreamMetadata metadata) {
		listener.onFinished(metadata);
	}
}
