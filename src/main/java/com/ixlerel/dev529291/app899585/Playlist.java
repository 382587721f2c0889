/*
 * Holds one player's tracks in row order, together with the current index and the repeat and
 * shuffle modes. next and previous walk a play order: the rows themselves when sequential, or the
 * shuffled order list when shuffling, wrapping only with ALL_TRACKS. PlaylistBuilder makes
 * playlists from resource string arrays, fetching podcast feeds on the caller's thread.
 * PlaylistLoader writes a playlist, its modes, index and order to a private JSON file and reads
 * them back.
 */
package com.ixlerel.dev529291.app899585;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one player, in the order of its rows, with the current track and the play modes. With
 * SHUFFLE, next and previous follow a shuffled play order; the rows keep their order.
 */
public class Playlist {
	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum ShuffleMode {
		SEQUENTIAL, SHUFFLE
	}

	public enum PlaylistSource {
		AUTOMATIC
	}

	/**
	 * Why the player moves on: a user's skip, or the end of the track (which ONE_TRACK repeats).
	 */
	public enum NextReason {
		MANUAL, TRACK_FINISHED
	}

	/**
	 * Compared by isSameAs to tell whether two playlists are versions of the same one.
	 */
	public String id;
	/**
	 * The assets folder of the asset tracks: the playlist's id.
	 */
	public String folder;
	public String title;
	public String creator;
	public String info;
	public String annotation;
	public String image;
	public PlaylistSource source = PlaylistSource.AUTOMATIC;
	public String ownerClassName;
	public volatile RepeatMode repeatMode = RepeatMode.OFF;
	public volatile ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public volatile AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
	/**
	 * When the tracks were last built from the arrays (and feeds).
	 */
	long timestampMillis;

	private final List<AudioItem> items;
	/**
	 * A permutation of the row indices; it starts as 0..n-1 and is replaced by shuffle, or by the
	 * saved order when a loaded order's length matches the tracks.
	 */
	private List<Integer> order;
	/**
	 * -1 means no track is chosen; next then moves to the first entry of the play order.
	 */
	private volatile int currentIndex = -1;

	Playlist(List<AudioItem> items) {
		this.items = items;
		this.order = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			order.add(i);
		}
	}

	/**
	 * Nothing needs setting up before playlists are compared.
	 */
	public static void ensureInitialized() {
	}

	/**
	 * True when a row is a podcast feed, so the tracks come from the playlist manager. Reads the arrays
	 * only.
	 */
	public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
		String[] types = context.getResources().getStringArray(typesArrayId);
		String[] files = context.getResources().getStringArray(filesArrayId);
		// Stops at the shorter of the two arrays; a podcast row with an empty file entry doesn't
		// count as expandable.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.Kind.of(types[i]) == AudioItem.Kind.PODCAST && files[i].length() > 0) {
				return true;
			}
		}
		return false;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getTrackUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isCurrentIndex(int index) {
		return index == currentIndex;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (AudioItem.same(items.get(i), item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// A null uri matches nothing, even a track whose uri is null.
			if (uri != null && uri.equals(items.get(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * A new play order: the current track first, the others in random order.
	 */
	public synchronized void shuffle() {
		// Works on a copy and swaps the field in at the end, so a caller holding the old list
		// doesn't see it reordered.
		List<Integer> shuffled = new ArrayList<>(order);
		Collections.shuffle(shuffled);
		// Integer.valueOf makes this remove the value rather than the element at that position.
		// With no current track (-1) nothing is removed and the whole order stays random.
		if (shuffled.remove(Integer.valueOf(currentIndex))) {
			shuffled.add(0, currentIndex);
		}
		order = shuffled;
	}

	/**
	 * Sequential mode builds a fresh list of the rows each call, so the shuffled order is kept
	 * intact for when shuffle is turned back on.
	 */
	private synchronized List<Integer> playOrder() {
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			return order;
		}
		List<Integer> rows = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			rows.add(i);
		}
		return rows;
	}

	/**
	 * Moves to the next track of the play order. At the end it wraps with ALL_TRACKS and stays
	 * otherwise; a finished track is played again with ONE_TRACK.
	 *
	 * @return false when there is no next track to play.
	 */
	public boolean next(NextReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		// With ONE_TRACK a finished track stays current, while a manual skip still moves on.
		if (reason == NextReason.TRACK_FINISHED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		List<Integer> playOrder = playOrder();
		// Finds where the current row sits in the play order, not its row number: with order [2,
		// 0, 1] and current 0, position is 1 and next moves to row 1; from row 1 (position 2) it
		// wraps to row 2 only with ALL_TRACKS. With current -1, position is -1 and the first entry
		// is chosen.
		int position = playOrder.indexOf(currentIndex);
		if (position + 1 < playOrder.size()) {
			currentIndex = playOrder.get(position + 1);
		} else if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = playOrder.get(0);
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Moves to the previous track of the play order; from the first it wraps with ALL_TRACKS and stays
	 * otherwise.
	 */
	public boolean previous() {
		if (items.isEmpty()) {
			return false;
		}
		List<Integer> playOrder = playOrder();
		// With no current track position is -1, so this either wraps to the last entry with
		// ALL_TRACKS or returns false.
		int position = playOrder.indexOf(currentIndex);
		if (position > 0) {
			currentIndex = playOrder.get(position - 1);
		} else if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = playOrder.get(playOrder.size() - 1);
		} else {
			return false;
		}
		return true;
	}

	/**
	 * The same playlist, perhaps in another version: the same object or the same id.
	 */
	public boolean isSameAs(Playlist other) {
		// Two distinct playlists with null ids are never the same.
		return other != null && (other == this || (id != null && id.equals(other.id)));
	}

	/**
	 * The same playlist with the same tracks in the same rows.
	 */
	public boolean contentEquals(Object other) {
		if (!(other instanceof Playlist) || !isSameAs((Playlist) other)) {
			return false;
		}
		Playlist playlist = (Playlist) other;
		if (playlist.size() != size()) {
			return false;
		}
		for (int i = 0; i < size(); i++) {
			if (!AudioItem.same(getItem(i), playlist.getItem(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Both have the same shuffled order.
	 */
	public boolean sharesOrderWith(Playlist other) {
		// Compares the order lists even in sequential mode, where playback ignores them.
		return other == this || (other != null && order.equals(other.order));
	}

	/**
	 * Builds a playlist from the four parallel arrays of a player, fetching each podcast feed row into
	 * one track per episode.
	 */
	public static class PlaylistBuilder {
		public String id;
		public String title;
		public String creator;
		public String info;
		public String annotation;
		public String image;
		public PlaylistSource source = PlaylistSource.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String ownerClassName;

		/**
		 * Tracks collected so far; build copies the list, so later calls to addTracks don't reach
		 * a playlist already built.
		 */
		private final List<AudioItem> items = new ArrayList<>();
		private volatile boolean cancelled;
		private volatile boolean running;
		/**
		 * Once set, build returns null, although the remaining rows are still read.
		 */
		private boolean failed;

		public PlaylistBuilder(Context context) {
		}

		public PlaylistBuilder(String id, String title) {
			this.id = id;
			this.title = title;
		}

		public PlaylistBuilder fromResources(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
			Resources resources = context.getResources();
			return addTracks(resources.getStringArray(filesId), resources.getStringArray(titlesId),
					resources.getStringArray(descriptionsId), resources.getStringArray(typesId));
		}

		/**
		 * Adds a track for each row; a podcast row is fetched here, on the caller's thread, and adds its
		 * episodes. A feed that can't be read makes build return null.
		 */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			// Lets another thread see through isRunning that rows are being read; the finally
			// clears it also when an exception escapes.
			running = true;
			try {
				// titles, descriptions and types are indexed alongside files, so each needs at
				// least as many entries as files.
				for (int i = 0; i < files.length && !cancelled; i++) {
					AudioItem.Kind kind = AudioItem.Kind.of(types[i]);
					if (kind == AudioItem.Kind.PODCAST) {
						try {
							addEpisodes(files[i]);
						} catch (IOException | XmlPullParserException e) {
							// A failed feed doesn't stop the other rows from being added.
							e.printStackTrace();
							failed = true;
						}
					} else {
						items.add(new AudioItem(files[i], titles[i], descriptions[i], kind));
					}
				}
			} finally {
				running = false;
			}
			return this;
		}

		/**
		 * Reads an RSS feed: each item with an enclosure is a track.
		 */
		private void addEpisodes(String feedUrl) throws IOException, XmlPullParserException {
			HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			try {
				// Any status outside 200..299 fails the feed.
				if (connection.getResponseCode() / 100 != 2) {
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + feedUrl);
				}
				XmlPullParser parser = Xml.newPullParser();
				try (InputStream in = connection.getInputStream()) {
					// A null encoding lets the parser take it from the XML declaration.
					parser.setInput(in, null);
					AudioItem episode = null;
					for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
						// Checked for each parser event, so a cancel takes effect partway through
						// a long feed.
						if (cancelled) {
							return;
						}
						String tag = parser.getName();
						// Only elements inside an item are read; channel-level title and
						// description are skipped because episode is null there.
						if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
							episode = new AudioItem(null, null, null, AudioItem.Kind.FILE);
						} else if (event == XmlPullParser.START_TAG && episode != null) {
							if ("title".equals(tag)) {
								// nextText leaves the parser on the element's end tag, so the
								// loop's next call moves past it.
								episode.title = parser.nextText().trim();
							} else if ("description".equals(tag)) {
								episode.description = parser.nextText().trim();
							} else if ("enclosure".equals(tag)) {
								episode.uri = parser.getAttributeValue(null, "url");
							}
						} else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
							// An item without an enclosure url isn't playable and is dropped.
							if (episode != null && episode.uri != null) {
								items.add(episode);
							}
							episode = null;
						}
					}
				}
			} finally {
				connection.disconnect();
			}
		}

		/**
		 * Null when a feed could not be read or the build was cancelled.
		 */
		public Playlist build() {
			if (failed || cancelled) {
				return null;
			}
			// folder takes the id, so asset tracks are looked up in a folder named after the
			// playlist.
			Playlist playlist = new Playlist(new ArrayList<>(items));
			playlist.id = id;
			playlist.folder = id;
			playlist.title = title;
			playlist.creator = creator;
			playlist.info = info;
			playlist.annotation = annotation;
			playlist.image = image;
			playlist.source = source;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.ownerClassName = ownerClassName;
			playlist.timestampMillis = System.currentTimeMillis();
			// No track is current yet, so this gives a fully random order.
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
			return playlist;
		}

		/**
		 * Stops adding tracks at the next row or feed entry; called from another thread.
		 */
		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isRunning() {
			return running;
		}
	}

	/**
	 * Reads and writes a playlist as JSON in a private file of the app.
	 */
	public static class PlaylistLoader {
		public enum LoaderState {
			IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED
		}

		/**
		 * Set to CANCELLED from another thread to stop a load.
		 */
		public volatile LoaderState state = LoaderState.IDLE;
		/**
		 * When the loaded playlist's tracks were built, not when the file was written.
		 */
		public long timestampMillis;

		private Playlist playlist;
		private JSONObject json;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * @throws FileNotFoundException when there is no such file.
		 */
		public void load(Context context, String name) throws IOException {
			state = LoaderState.LOADING;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// A missing file throws FileNotFoundException from openFileInput and leaves state as
			// LOADING.
			try (InputStream in = context.openFileInput(name)) {
				byte[] buffer = new byte[8192];
				// The cancel check runs between buffers, so a cancel stops the read after the
				// current 8192 bytes at most.
				for (int read; (read = in.read(buffer)) != -1 && state != LoaderState.CANCELLED; ) {
					bytes.write(buffer, 0, read);
				}
			}
			if (state == LoaderState.CANCELLED) {
				return;
			}
			try {
				json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
				// Without a timestampMillis entry the file is treated as unreadable.
				timestampMillis = json.getLong("timestampMillis");
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException("Unreadable playlist " + name, e);
			}
			// A cancel from another thread during parsing keeps CANCELLED rather than being
			// overwritten by DONE.
			if (state != LoaderState.CANCELLED) {
				state = LoaderState.DONE;
			}
		}

		/**
		 * The playlist that load read.
		 */
		public Playlist toPlaylist(Context context) throws IOException {
			// Needs a successful load first, which sets json.
			try {
				JSONArray tracks = json.getJSONArray("tracks");
				List<AudioItem> items = new ArrayList<>();
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					// kind, source, shuffleMode, repeatMode, playerState and currentIndex must be
					// present; the text fields fall back to null when missing.
					AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
							track.optString("description", null), AudioItem.Kind.valueOf(track.getString("kind")));
					item.artist = track.optString("artist", null);
					item.album = track.optString("album", null);
					item.year = track.optString("year", null);
					items.add(item);
				}
				Playlist loaded = new Playlist(items);
				loaded.id = json.optString("id", null);
				loaded.folder = json.optString("folder", null);
				loaded.title = json.optString("title", null);
				loaded.creator = json.optString("creator", null);
				loaded.info = json.optString("info", null);
				loaded.annotation = json.optString("annotation", null);
				loaded.image = json.optString("image", null);
				loaded.ownerClassName = json.optString("ownerClassName", null);
				loaded.source = PlaylistSource.valueOf(json.getString("source"));
				loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				loaded.playerState = AudioService.PlaybackState.valueOf(json.getString("playerState"));
				loaded.currentIndex = json.getInt("currentIndex");
				loaded.timestampMillis = timestampMillis;
				JSONArray order = json.getJSONArray("order");
				// An order whose length doesn't match the tracks is ignored, leaving the row order
				// built by the constructor.
				if (order.length() == items.size()) {
					loaded.order = new ArrayList<>();
					for (int i = 0; i < order.length(); i++) {
						loaded.order.add(order.getInt(i));
					}
				}
				return loaded;
			} catch (JSONException | IllegalArgumentException e) {
				throw new IOException("Unreadable playlist", e);
			}
		}

		/**
		 * Needs the constructor that takes a playlist. The file is replaced as a whole, and the
		 * order is written even in sequential mode.
		 */
		public void save(Context context, String name) throws IOException {
			state = LoaderState.SAVING;
			try {
				JSONObject out = new JSONObject();
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					// org.json drops a key whose value is null, so toPlaylist's null fallbacks
					// restore those fields.
					tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
							.put("description", item.description).put("kind", item.kind.name())
							.put("artist", item.artist).put("album", item.album).put("year", item.year));
				}
				out.put("tracks", tracks).put("id", playlist.id).put("folder", playlist.folder)
						.put("title", playlist.title).put("creator", playlist.creator).put("info", playlist.info)
						.put("annotation", playlist.annotation).put("image", playlist.image)
						.put("ownerClassName", playlist.ownerClassName).put("source", playlist.source.name())
						.put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
						.put("playerState", playlist.playerState.name()).put("currentIndex", playlist.currentIndex)
						.put("order", new JSONArray(playlist.order)).put("timestampMillis", playlist.timestampMillis);
				try (OutputStream stream = context.openFileOutput(name, Context.MODE_PRIVATE)) {
					stream.write(out.toString().getBytes(StandardCharsets.UTF_8));
				}
				state = LoaderState.DONE;
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException("Unable to write playlist " + name, e);
			}
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isLoading() {
			return state == LoaderState.LOADING;
		}

		public boolean isSaving() {
			return state == LoaderState.SAVING;
		}
	}
}
