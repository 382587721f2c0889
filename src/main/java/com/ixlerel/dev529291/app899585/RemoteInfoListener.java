/*
 * Gets a live stream's status once a RemoteInfoTask finishes.
 */
package com.ixlerel.dev529291.app899585;

public interface RemoteInfoListener {
	void onFinished(StreamMetadata metadata);
}
