/*
 * Holds the per-URL state of one cache file: status, whether the file is cached, its path, its
 * track number and its playback position. Every method that touches items holds the map's lock,
 * and status listeners are called after that lock is released. save and load write and read the
 * same binary layout. mergeFrom folds a newer map into this one.
 */
package com.ixlerel.dev529291.app899585;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The items of one cache file, keyed by URL. Used from the main thread and from worker threads: every
 * method locks the map, and the listeners are called outside the lock.
 */
public class AudioCacheMap {
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public interface FileDeleteListener {
		void onFileDeleted(String from, String to, boolean success);
	}

	/**
	 * Volatile so a listener set on one thread is seen by the others without locking; changed
	 * reads it once, so the null check and the call use the same value.
	 */
	volatile AudioCacheApi.StatusListener statusListener;
	volatile FileDeleteListener deleteListener;

	/**
	 * Guarded by this map's lock.
	 */
	private final Map<String, CacheItem> items = new HashMap<>();

	/**
	 * @param thresholdKilobytes the size budget of the cache; the map itself never deletes files.
	 */
	public AudioCacheMap(int thresholdKilobytes, FileDeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	/**
	 * Callers must hold the lock; an unknown URL gets a new item keyed by it, so setters never
	 * fail on a new URL.
	 */
	private CacheItem item(String url) {
		CacheItem item = items.get(url);
		if (item == null) {
			item = new CacheItem();
			item.key = url;
			items.put(url, item);
		}
		return item;
	}

	private void changed(String url, CacheItem.CacheStatus status) {
		AudioCacheApi.StatusListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(url, status);
		}
	}

	/**
	 * Adds the item when it is missing.
	 */
	public void setStatus(String url, CacheItem.CacheStatus status) {
		// The listener is called after the lock is released, so a listener that calls back into
		// this map or another cannot deadlock on it.
		synchronized (this) {
			item(url).status = status;
		}
		changed(url, status);
	}

	public synchronized void setCached(String url, boolean cached) {
		item(url).cached = cached;
	}

	public synchronized boolean isCached(String url) {
		CacheItem item = items.get(url);
		return item != null && item.cached;
	}

	public synchronized boolean containsItem(String url) {
		return items.containsKey(url);
	}

	public synchronized CacheItem.CacheStatus getStatus(String url) {
		CacheItem item = items.get(url);
		return item != null ? item.status : CacheItem.CacheStatus.NONE;
	}

	/**
	 * A copy, so the caller reads one consistent state; an empty item when the URL is not in the map.
	 */
	public synchronized CacheItem getItem(String url) {
		CacheItem item = items.get(url);
		return item != null ? item.copy() : CacheItem.empty();
	}

	public synchronized String getPath(String url) {
		CacheItem item = items.get(url);
		return item != null ? item.path : "";
	}

	public synchronized String getName(String url) {
		CacheItem item = items.get(url);
		return item != null ? item.fileName : "";
	}

	/**
	 * The same file in the cache directory for the same URL, named after the URL's file.
	 */
	public String createPath(String url) {
		String name = Integer.toHexString(url.hashCode()) + "_" + URLUtil.guessFileName(url, null, null);
		return new File(getCacheDirectory(), name).getAbsolutePath();
	}

	public synchronized void setPath(String url, String path) {
		CacheItem item = item(url);
		item.path = path;
		// The name is the path's last segment, e.g. "/dir/1a2b_song.mp3" gives "1a2b_song.mp3"; it
		// is always derived and never stored in the file.
		item.fileName = new File(path).getName();
	}

	/**
	 * The app's folder on the external storage, which holds the cached files of every cache file.
	 */
	public String getCacheDirectory() {
		// The same directory for every map, on shared external storage.
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio").getAbsolutePath();
	}

	public synchronized void setTrackNumber(String url, int trackNumber) {
		item(url).trackNumber = trackNumber;
	}

	public void setTrackNumberAndStatus(String url, int trackNumber, CacheItem.CacheStatus status) {
		synchronized (this) {
			CacheItem item = item(url);
			item.trackNumber = trackNumber;
			item.status = status;
		}
		changed(url, status);
	}

	/**
	 * Where playback of the track resumes; a change to be saved like a status change.
	 */
	public void setPlaybackPosition(String url, int position) {
		CacheItem.CacheStatus status;
		synchronized (this) {
			CacheItem item = item(url);
			item.playbackPosition = position;
			status = item.status;
		}
		// The status is unchanged, but the listener is still told, so the new position is saved
		// the same way a status change is.
		changed(url, status);
	}

	/**
	 * Takes in the items of other, the newer state: for a URL in both, other's status, position and file
	 * win, and the item is cached when either says so.
	 */
	public void mergeFrom(AudioCacheMap other) {
		List<CacheItem> theirs;
		// The other map is copied under its own lock, and only then is this one locked; the two
		// locks are never held together, so two maps merging into each other cannot deadlock.
		synchronized (other) {
			theirs = new ArrayList<>();
			for (CacheItem item : other.items.values()) {
				theirs.add(item.copy());
			}
		}
		synchronized (this) {
			for (CacheItem item : theirs) {
				CacheItem mine = items.get(item.key);
				if (mine != null) {
					// If either side is cached, the result is cached; mine cached and theirs not
					// gives cached.
					item.cached |= mine.cached;
					// Theirs having no path keeps mine's file; a path of "" in theirs over
					// "/dir/a.mp3" in mine leaves "/dir/a.mp3".
					if (item.path.length() == 0) {
						item.path = mine.path;
						item.fileName = mine.fileName;
					}
				}
				// URLs only in this map stay; URLs only in the other map are added as copies.
				items.put(item.key, item);
			}
		}
	}

	/**
	 * Writes the map to the app's private file of that name. The file is written whole and then
	 * renamed, so a reader never sees half of it.
	 */
	public synchronized void save(Context context, String name) throws IOException {
		// The data is written to name.part first, so the real file is replaced only once the write
		// has finished.
		File part = context.getFileStreamPath(name + ".part");
		try (DataOutputStream out = new DataOutputStream(context.openFileOutput(part.getName(), Context.MODE_PRIVATE))) {
			// Layout: item count, then for each item its key, path, cached flag, status name,
			// track number and position; load reads the fields in exactly this order.
			out.writeInt(items.size());
			for (CacheItem item : items.values()) {
				out.writeUTF(item.key);
				out.writeUTF(item.path);
				out.writeBoolean(item.cached);
				out.writeUTF(item.status.name());
				out.writeInt(item.trackNumber);
				out.writeInt(item.playbackPosition);
			}
		}
		// When the rename fails, the file under the real name keeps its old content and the caller
		// gets an IOException.
		if (!part.renameTo(context.getFileStreamPath(name))) {
			throw new IOException("Unable to write " + name);
		}
	}

	/**
	 * Reads the app's private file of that name; a download that was running when it was saved is
	 * queued again.
	 *
	 * @throws java.io.FileNotFoundException when there is no such file.
	 */
	public static AudioCacheMap load(Context context, String name) throws IOException {
		// A fresh map with no listeners, so filling it calls no listener.
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultMapSize(), null);
		try (DataInputStream in = new DataInputStream(context.openFileInput(name))) {
			for (int count = in.readInt(); count > 0; count--) {
				// The map is not shared yet, so item() is used here without taking the lock.
				CacheItem item = map.item(in.readUTF());
				// Going through setPath also derives fileName from the stored path.
				map.setPath(item.key, in.readUTF());
				item.cached = in.readBoolean();
				// An unknown status name makes valueOf throw IllegalArgumentException, which is
				// reported below as a corrupt file.
				item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
				// A download running when the file was saved did not finish in that run, so it is
				// queued again.
				if (item.status == CacheItem.CacheStatus.DOWNLOADING) {
					item.status = CacheItem.CacheStatus.QUEUED;
				}
				item.trackNumber = in.readInt();
				item.playbackPosition = in.readInt();
			}
		} catch (IllegalArgumentException e) {
			throw new IOException("Corrupt cache file " + name, e);
		}
		return map;
	}
}
