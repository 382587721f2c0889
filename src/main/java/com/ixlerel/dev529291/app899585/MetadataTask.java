/*
 * Reads an audio file's tags on a background thread and delivers them to the listener on the main
 * thread. doInBackground opens the path or URL with a MediaMetadataRetriever and passes it to
 * read, which fills a FileMetadata. When the source can't be opened, read is still called without
 * a retriever, so the listener always gets at least a title taken from the file's name.
 */
package com.ixlerel.dev529291.app899585;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of an audio file, executed with its path or URL.
 */
public class MetadataTask extends TrackInfoTask<String, FileMetadata> {
	private final FileInfoListener listener;

	public MetadataTask(FileInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected FileMetadata doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Network URLs go through the overload that takes request headers; every other string
			// is handed over as a local path.
			if (uris[0].startsWith("http:") || uris[0].startsWith("https:")) {
				retriever.setDataSource(uris[0], new HashMap<String, String>());
			} else {
				retriever.setDataSource(uris[0]);
			}
			return read(retriever, Uri.parse(uris[0]).getLastPathSegment());
		} catch (RuntimeException e) {
			return read(null, Uri.parse(uris[0]).getLastPathSegment());
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				// nothing is left to free
			}
		}
	}

	/**
	 * The tags the retriever found (none without one); the title falls back to the file's name.
	 */
	static FileMetadata read(MediaMetadataRetriever retriever, String fileName) {
		FileMetadata metadata = new FileMetadata();
		if (retriever != null) {
			metadata.displayTitle = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			if (year == null) {
				year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
			}
			// Takes the leading four digits, so "1999-05-01" and "1999" both give 1999, while a
			// value like "99" leaves year at 0.
			if (year != null && year.matches("\\d{4}.*")) {
				metadata.year = Integer.parseInt(year.substring(0, 4));
			}
		}
		// Also covers a missing retriever, where no title tag was read at all.
		if (metadata.displayTitle == null || metadata.displayTitle.length() == 0) {
			metadata.displayTitle = fileName;
		}
		return metadata;
	}

	@Override
	protected void onPostExecute(FileMetadata metadata) {
		listener.onFinished(metadata);
	}
}
