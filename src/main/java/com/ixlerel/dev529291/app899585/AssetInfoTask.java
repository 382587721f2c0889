/*
 * Reads a track's tags from an asset descriptor in the background and hands the result to the
 * listener given at construction.
 */
package com.ixlerel.dev529291.app899585;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio file in the app's assets, executed with its open descriptor, which it closes.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, FileMetadata> {
	private final FileInfoListener listener;

	public AssetInfoTask(FileInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected FileMetadata doInBackground(AssetFileDescriptor... descriptors) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		// Only the first argument is used; try-with-resources closes the descriptor on every path,
		// including failure.
		try (AssetFileDescriptor descriptor = descriptors[0]) {
			retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
			return MetadataTask.read(retriever, null);
		} catch (IOException | RuntimeException e) {
			// Any read or data-source failure still yields metadata, from MetadataTask.read with
			// no retriever, so the listener is always called.
			return MetadataTask.read(null, null);
		} finally {
			try {
				// Frees the retriever's native resources whether reading worked or not.
				retriever.release();
			} catch (IOException e) {
				// nothing is left to free
			}
		}
	}

	@Override
	protected void onPostExecute(FileMetadata metadata) {
		listener.onFinished(metadata);
	}
}
