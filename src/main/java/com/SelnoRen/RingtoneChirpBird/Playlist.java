/*
 * Holds one screen's track rows with a cursor on the current row and a play order that is either
 * the rows in sequence or a drawn permutation of them. PlaylistExpander builds a list from
 * resource string arrays. PlaylistLoader writes the list, with its modes, state, order and current
 * row, to a JSON file in private storage and reads it back. next and previous look up where the
 * current row sits in the play order and step from there, so a row index and an order position are
 * different numbers.
 */
package com.SelnoRen.RingtoneChirpBird;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen, with the current track, the play order and the repeat and shuffle
 * modes. Row indexes are the order of the resource arrays; shuffling changes only the play order.
 */
public class Playlist {

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/**
	 * MANUAL moves on even from the last track; TRACK_ENDED stops there unless all tracks repeat.
	 */
	public enum AdvanceReason { MANUAL, TRACK_ENDED }

	public enum PlaylistSource { AUTOMATIC }

	/** The owner screen's class name. */
	public String id;
	/** The playlist key, "AudioNNN/playlist_..."; its folder part is the asset folder. */
	public String name;
	public String folder;
	public PlaylistSource source = PlaylistSource.AUTOMATIC;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	/**
	 * Stored by name in the saved file; load fails on a name that is not a PlaybackState constant.
	 */
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
	public String description;
	public String author;
	public String category;
	public String version;

	/**
	 * Row order never changes after construction; shuffling only rearranges order.
	 */
	private final List<AudioItem> items;
	/**
	 * A permutation of row indexes that is used only in SHUFFLE mode, because playOrder builds a
	 * fresh sequential array otherwise.
	 */
	private int[] order;
	/** False until a play order is drawn, so a mode set to SHUFFLE directly draws one when first played. */
	private boolean orderDrawn;
	/**
	 * Starts at 0, or -1 for an empty list; setCurrentIndex never stores an index outside the
	 * list.
	 */
	private int currentIndex;

	Playlist(String id, String name, List<AudioItem> items) {
		this.id = id;
		this.name = name;
		// For "Audio001/playlist_x" the folder is "Audio001"; a null name or one without a slash
		// gives an empty folder.
		this.folder = name == null || name.indexOf('/') < 0 ? "" : name.substring(0, name.indexOf('/'));
		this.items = items;
		this.order = new int[items.size()];
		// Starts as the identity order 0,1,2,… so an unshuffled list plays its rows in sequence.
		for (int i = 0; i < order.length; i++) order[i] = i;
		this.currentIndex = items.isEmpty() ? -1 : 0;
	}

	/**
	 * A playlist of bundled tracks is kept by its screen's playlist manager: expanded there from
	 * the resource arrays, saved with its current track, and loaded from that file later. A list
	 * of remote tracks only is built by the screen at once.
	 */
	public static boolean isExpandable(Context context, int typesRes, int filesRes) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesRes);
		String[] files = res.getStringArray(filesRes);
		// Stops at the shorter array. One ASSET entry is enough to answer true, and empty arrays
		// answer false.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.StreamType.fromToken(types[i]) == AudioItem.StreamType.ASSET) return true;
		}
		return false;
	}

	/**
	 * Called before comparing playlists; there are no counters kept between comparisons.
	 */
	public static void resetCounters() {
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

	public String getUrl(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	/**
	 * An index outside the list is ignored.
	 */
	public void setCurrentIndex(int index) {
		if (isValidIndex(index)) currentIndex = index;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isCurrent(int index) {
		// -1 never counts as current, even on an empty list where currentIndex is also -1.
		return index != -1 && index == currentIndex;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			// Returns the first row that AudioItem.matches accepts, or -1.
			if (items.get(i).matches(item)) return i;
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			String itemUri = items.get(i).uri;
			// Rows without a uri never match; when a uri appears twice, the first row wins.
			if (itemUri != null && itemUri.equals(uri)) return i;
		}
		return -1;
	}

	/**
	 * A new random play order that starts with the current track.
	 */
	public void shuffle() {
		List<Integer> rest = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++) {
			// The current row is left out here and placed first below, so play continues from it.
			// Example: with 4 rows and row 2 current, a result could be [2,0,3,1].
			if (i != currentIndex) rest.add(i);
		}
		Collections.shuffle(rest, new Random());
		int[] newOrder = new int[items.size()];
		int n = 0;
		// With an empty list currentIndex is -1, nothing is placed and newOrder stays empty.
		if (currentIndex != -1) newOrder[n++] = currentIndex;
		for (int i : rest) newOrder[n++] = i;
		order = newOrder;
		// Marks the order as drawn so that playOrder does not draw again and replace it.
		orderDrawn = true;
	}

	private int[] playOrder() {
		// In SHUFFLE the stored array itself is returned. In SEQUENTIAL a new identity array is
		// made on each call, so a drawn order survives a switch to SEQUENTIAL and back.
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			if (!orderDrawn) shuffle();
			return order;
		}
		int[] sequential = new int[items.size()];
		for (int i = 0; i < sequential.length; i++) sequential[i] = i;
		return sequential;
	}

	/**
	 * Returns -1 when the current row is not in the order; next then starts from position 0 and
	 * previous from the last position.
	 */
	private int orderPosition(int[] playOrder) {
		for (int i = 0; i < playOrder.length; i++) {
			if (playOrder[i] == currentIndex) return i;
		}
		return -1;
	}

	/**
	 * Moves to the next track in play order. Returns false, staying put, when the list ended and
	 * the reason does not go round.
	 */
	public boolean next(AdvanceReason reason) {
		if (items.isEmpty()) return false;
		int[] playOrder = playOrder();
		// Example: order [2,0,3,1] with row 1 current gives position 4, past the end. TRACK_ENDED
		// with repeat OFF returns false, while MANUAL or ALL_TRACKS wraps to row 2. ONE_TRACK is
		// not checked here, so it advances like OFF.
		int position = orderPosition(playOrder) + 1;
		if (position >= playOrder.length) {
			if (reason != AdvanceReason.MANUAL && repeatMode != RepeatMode.ALL_TRACKS) return false;
			position = 0;
		}
		currentIndex = playOrder[position];
		return true;
	}

	/**
	 * Moves to the previous track in play order, going round from the first to the last.
	 */
	public void previous() {
		if (items.isEmpty()) return;
		int[] playOrder = playOrder();
		int position = orderPosition(playOrder) - 1;
		// From the first position, or when the current row is missing from the order, this wraps
		// to the last position.
		if (position < 0) position = playOrder.length - 1;
		currentIndex = playOrder[position];
	}

	/**
	 * The same list: same owner and the same tracks in the same rows.
	 */
	public boolean matches(Playlist other) {
		// Compares owner ids (both may be null), then each row in row order with
		// AudioItem.matches. Play order, modes and current row are not compared.
		if (other == null || items.size() != other.items.size()) return false;
		if (id == null ? other.id != null : !id.equals(other.id)) return false;
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).matches(other.items.get(i))) return false;
		}
		return true;
	}

	/**
	 * The very same object.
	 */
	public boolean matches(Object other) {
		return this == other;
	}

	/**
	 * True when both lists play in one shared order, so shuffling one shuffles both.
	 */
	public boolean sharesOrderWith(Playlist other) {
		// Compares array references, so two separate arrays with equal contents do not count as
		// shared.
		return other != null && order == other.order;
	}

	/**
	 * Builds a playlist from the four track arrays: file names or URLs, titles, descriptions and
	 * types ("asset", "file", "stream"). Missing titles and descriptions are left null.
	 */
	public static class PlaylistExpander {
		public String key;
		public String id;
		public PlaylistSource source = PlaylistSource.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String description;
		public String author;
		public String category;
		public String version;

		/**
		 * Rows collected so far; build copies them, so adding more later does not change a
		 * playlist that was already built.
		 */
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * These flags are volatile so another thread can watch progress and set cancel while
		 * addTracks runs.
		 */
		private volatile boolean started;
		private volatile boolean running;
		private volatile boolean cancelled;

		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.key = name;
		}

		public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			Resources res = context.getResources();
			return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
					res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
		}

		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			started = true;
			running = true;
			// cancelled is checked before each row, so a cancel keeps the rows added so far. files
			// sets the row count; shorter title or description arrays give null for the remaining
			// rows, and a missing type passes null to fromToken.
			for (int i = 0; i < files.length && !cancelled; i++) {
				items.add(new AudioItem(files[i], i < titles.length ? titles[i] : null,
						i < descriptions.length ? descriptions[i] : null,
						AudioItem.StreamType.fromToken(i < types.length ? types[i] : null)));
			}
			running = false;
			return this;
		}

		public Playlist build() {
			// The rows are copied, so later addTracks calls do not change this playlist.
			Playlist playlist = new Playlist(id, key, new ArrayList<AudioItem>(items));
			playlist.source = source;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.description = description;
			playlist.author = author;
			playlist.category = category;
			playlist.version = version;
			// A shuffled list draws its order at once, with row 0 as the current row placed first.
			if (shuffleMode == ShuffleMode.SHUFFLE) playlist.shuffle();
			return playlist;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isStarted() {
			return started;
		}

		public boolean isRunning() {
			return running;
		}
	}

	/**
	 * Reads and writes a playlist as JSON in the app's private files. readHeader reads the file and
	 * its timestamp; load then makes the playlist.
	 */
	public static class PlaylistLoader {
		public enum LoadMode { CANCELLED }

		/**
		 * Set to CANCELLED from another thread to stop readHeader between buffer reads.
		 */
		public volatile LoadMode mode;
		public long timestamp;

		private final Playlist playlist;
		private JSONObject json;
		/**
		 * Stays true until readHeader or save is first called; running then covers the call
		 * itself.
		 */
		private volatile boolean pending = true;
		private volatile boolean running;
		private boolean failed;

		/**
		 * save needs a playlist, so this form is for readHeader and load only.
		 */
		public PlaylistLoader() {
			this(null);
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public void readHeader(Context context, String filename) throws IOException {
			pending = false;
			running = true;
			try {
				InputStream in = context.openFileInput(filename);
				try {
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					byte[] buffer = new byte[4096];
					// A cancel stops the reading early, and whatever text was read is still
					// parsed.
					for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) bytes.write(buffer, 0, n);
					json = new JSONObject(bytes.toString("UTF-8"));
					timestamp = json.getLong("timestamp");
				} finally {
					in.close();
				}
			} catch (JSONException e) {
				failed = true;
			} finally {
				running = false;
			}
		}

		/**
		 * Null when nothing was read.
		 */
		public Playlist load(Context context) {
			if (json == null) return null;
			try {
				JSONArray tracks = json.getJSONArray("tracks");
				List<AudioItem> items = new ArrayList<AudioItem>();
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject t = tracks.getJSONObject(i);
					// optString with a null fallback keeps absent keys null. The stream name must
					// match a StreamType constant, or valueOf throws IllegalArgumentException,
					// which is caught below.
					AudioItem item = new AudioItem(t.optString("uri", null), t.optString("title", null),
							t.optString("description", null), AudioItem.StreamType.valueOf(t.getString("stream")));
					item.artist = t.optString("artist", null);
					item.album = t.optString("album", null);
					item.year = t.optString("year", null);
					item.genre = t.optString("genre", null);
					items.add(item);
				}
				Playlist p = new Playlist(json.optString("id", null), json.optString("name", null), items);
				// A stored folder wins over the one derived from the name.
				p.folder = json.optString("folder", p.folder);
				p.source = PlaylistSource.valueOf(json.getString("source"));
				p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				p.playerState = AudioService.PlaybackState.valueOf(json.getString("playerState"));
				p.description = json.optString("description", null);
				p.author = json.optString("author", null);
				p.category = json.optString("category", null);
				p.version = json.optString("version", null);
				JSONArray order = json.getJSONArray("order");
				// Copies at most one entry per row; if the stored order is shorter, the remaining
				// entries keep the constructor's identity values.
				for (int i = 0; i < order.length() && i < p.order.length; i++) p.order[i] = order.getInt(i);
				// A loaded SHUFFLE list keeps its stored order instead of drawing a new one on
				// first play.
				p.orderDrawn = p.shuffleMode == ShuffleMode.SHUFFLE;
				// An out-of-range stored index is ignored, which leaves row 0, or -1 for an empty
				// list.
				p.setCurrentIndex(json.getInt("currentIndex"));
				return p;
			} catch (JSONException | IllegalArgumentException e) {
				failed = true;
				return null;
			}
		}

		public void save(Context context, String filename) throws IOException {
			pending = false;
			running = true;
			try {
				JSONObject out = new JSONObject();
				// readHeader reads this key with getLong, so a file without it fails there.
				out.put("timestamp", System.currentTimeMillis());
				out.put("id", playlist.id);
				out.put("name", playlist.name);
				out.put("folder", playlist.folder);
				out.put("source", playlist.source.name());
				out.put("shuffleMode", playlist.shuffleMode.name());
				out.put("repeatMode", playlist.repeatMode.name());
				out.put("playerState", playlist.playerState.name());
				// In org.json, put with a null value removes the key, so null fields are left out
				// and read back as null by optString.
				out.put("description", playlist.description);
				out.put("author", playlist.author);
				out.put("category", playlist.category);
				out.put("version", playlist.version);
				out.put("currentIndex", playlist.currentIndex);
				JSONArray order = new JSONArray();
				// playOrder writes the sequential order for a SEQUENTIAL list; in SHUFFLE it first
				// draws an order if none was drawn yet, which changes the playlist being saved.
				for (int i : playlist.playOrder()) order.put(i);
				out.put("order", order);
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					JSONObject t = new JSONObject();
					t.put("uri", item.uri);
					t.put("title", item.title);
					t.put("description", item.description);
					t.put("stream", item.stream.name());
					t.put("artist", item.artist);
					t.put("album", item.album);
					t.put("year", item.year);
					t.put("genre", item.genre);
					tracks.put(t);
				}
				out.put("tracks", tracks);
				// MODE_PRIVATE replaces any earlier file of that name.
				OutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					stream.write(out.toString().getBytes("UTF-8"));
				} finally {
					stream.close();
				}
			} catch (JSONException e) {
				// JSON errors reach the caller as IOException, the same as a failed write.
				throw new IOException(e);
			} finally {
				running = false;
			}
		}

		public boolean isCancelled() {
			return mode == LoadMode.CANCELLED;
		}

		public boolean hasFailed() {
			return failed;
		}

		public boolean isPending() {
			return pending;
		}

		public boolean isRunning() {
			return running;
		}
	}
}
