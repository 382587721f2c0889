/*
 * Callback interface with a single method that passes a FileMetadata result to its implementer.
 */
package com.ixlerel.dev529291.app899585;

public interface FileInfoListener {
	void onFinished(FileMetadata metadata);
}
