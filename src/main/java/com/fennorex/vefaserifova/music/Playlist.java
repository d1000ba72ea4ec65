/*
 * Models a playlist and moves it between JSON files and memory. FileHandler.load reads a file into
 * a JSONObject, and the public constructor turns that object into a Playlist. FileHandler.save
 * writes a Playlist back in the same shape, and Builder assembles one from parallel string arrays.
 * FileHandler and Builder extend Task, whose volatile state lets another thread cancel them
 * mid-run, and each of their methods moves that state forward.
 */
package com.fennorex.vefaserifova.music;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. A playlist file is one JSON object: id, name, title, subtitle,
 * description, artwork and tracks, an array of {file, title, description, type}.
 */
public class Playlist
{
	public static final class Track
	{
		public final String file, title, description, type;

		Track(String file, String title, String description, String type)
		{
			this.file = file;
			this.title = title;
			this.description = description;
			this.type = type;
		}
	}

	/**
	 * Work that another thread may cancel: PENDING, RUNNING, then FINISHED, FAILED or CANCELLED.
	 */
	abstract static class Task
	{
		enum State
		{
			PENDING, RUNNING, FINISHED, FAILED, CANCELLED
		}

		/**
		 * Volatile because cancel is called from another thread while the owning thread checks
		 * isCancelled.
		 */
		volatile State state = State.PENDING;

		void cancel()
		{
			// A plain write, so it replaces any state, even FINISHED.
			this.state = State.CANCELLED;
		}

		boolean isCancelled()
		{
			return this.state == State.CANCELLED;
		}
	}

	public final String id, name, title, subtitle, description, artwork;
	public final List<Track> tracks;

	private Playlist(String id, String name, String title, String subtitle, String description, String artwork, List<Track> tracks)
	{
		this.id = id;
		this.name = name;
		this.title = title;
		this.subtitle = subtitle;
		this.description = description;
		this.artwork = artwork;
		this.tracks = tracks;
	}

	/**
	 * The playlist that fileHandler read.
	 */
	public Playlist(FileHandler fileHandler, Context context)
	{
		// Needs a handler whose load succeeded, since json is set only then. Missing header fields
		// become empty strings.
		this(fileHandler.json.optString("id"), fileHandler.json.optString("name"), fileHandler.json.optString("title"),
				fileHandler.json.optString("subtitle"), fileHandler.json.optString("description"), fileHandler.json.optString("artwork"),
				new ArrayList<Track>());

		final JSONArray array = fileHandler.json.optJSONArray("tracks");
		// A missing tracks array gives an empty track list.
		for (int i = 0; (array != null) && (i < array.length()); i++)
		{
			final JSONObject track = array.optJSONObject(i);
			// Track fields missing from an entry become empty strings.
			this.tracks.add(new Track(track.optString("file"), track.optString("title"), track.optString("description"), track.optString("type")));
		}
	}

	/**
	 * Reads a playlist file from the app's files, or writes one there.
	 */
	public static final class FileHandler extends Task
	{
		private final Playlist playlist;
		/**
		 * Set only by a successful load; it stays null for a handler made for saving.
		 */
		private JSONObject json;

		// When the file read was last modified, in milliseconds since the epoch
		long lastModified;

		public FileHandler()
		{
			this(null);
		}

		public FileHandler(Playlist playlist)
		{
			this.playlist = playlist;
		}

		/**
		 * Throws FileNotFoundException when the file is missing, IOException when it is unreadable.
		 */
		public void load(Context context, String filename) throws IOException
		{
			// A handler cancelled before the call keeps CANCELLED, but the file is still read.
			if (!this.isCancelled())
				this.state = State.RUNNING;
			try
			{
				final File file = context.getFileStreamPath(filename);
				// Taken before reading. File.lastModified returns 0 for a missing file, and the
				// open that follows then throws FileNotFoundException.
				this.lastModified = file.lastModified();
				final byte[] bytes = new byte[(int) file.length()];
				try (DataInputStream in = new DataInputStream(context.openFileInput(filename)))
				{
					in.readFully(bytes);
				}
				this.json = new JSONObject(new String(bytes, "UTF-8"));
			}
			catch (IOException | JSONException e)
			{
				this.state = State.FAILED;
				// JSON errors are wrapped so callers catch a single type. FileNotFoundException
				// passes through unchanged, so a missing file can still be told apart.
				throw (e instanceof IOException) ? (IOException) e : new IOException(e);
			}
			// A cancel that arrived during the read is kept.
			if (!this.isCancelled())
				this.state = State.FINISHED;
		}

		public void save(Context context, String filename) throws IOException
		{
			// Unlike load, this overwrites CANCELLED with RUNNING, so a cancel made before the
			// call has no effect.
			this.state = State.RUNNING;
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
			{
				final JSONArray tracks = new JSONArray();
				for (Track track : this.playlist.tracks)
					tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
							.put("description", track.description).put("type", track.type));

				// Writes the same keys the public constructor reads, so save, load and new
				// Playlist round-trip every field.
				out.write(new JSONObject().put("id", this.playlist.id).put("name", this.playlist.name)
						.put("title", this.playlist.title).put("subtitle", this.playlist.subtitle)
						.put("description", this.playlist.description).put("artwork", this.playlist.artwork)
						.put("tracks", tracks).toString().getBytes("UTF-8"));
			}
			catch (IOException | JSONException e)
			{
				this.state = State.FAILED;
				throw (e instanceof IOException) ? (IOException) e : new IOException(e);
			}
			// Reached only after a successful write, and it replaces a CANCELLED state set during
			// the write.
			this.state = State.FINISHED;
		}
	}

	public static final class Builder extends Task
	{
		/**
		 * id and name are fixed here; the other header fields are public and are set directly
		 * before build.
		 */
		private final String id, name;
		private final List<Track> tracks = new ArrayList<>();

		public String title, subtitle, description, artwork;

		public Builder(String id, String name)
		{
			this.id = id;
			this.name = name;
		}

		/**
		 * Adds a track for each file. A title, description or type missing for a file is empty.
		 */
		public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			if (!this.isCancelled())
				this.state = State.RUNNING;
			// Cancellation is checked before each track, so a cancel stops adding partway and
			// build then returns null.
			for (int i = 0; (i < files.length) && !this.isCancelled(); i++)
				this.tracks.add(new Track(files[i], entry(titles, i), entry(descriptions, i), entry(types, i)));
			return this;
		}

		/**
		 * Null once cancelled.
		 */
		public Playlist build()
		{
			if (this.isCancelled())
				return null;
			this.state = State.FINISHED;
			// The list is copied, so later addTracks calls do not change a Playlist already built.
			return new Playlist(this.id, this.name, this.title, this.subtitle, this.description, this.artwork, new ArrayList<>(this.tracks));
		}

		private static String entry(String[] entries, int index)
		{
			// With three files and two titles, the third track's title is empty.
			return (entries != null) && (index < entries.length) ? entries[index] : "";
		}
	}
}
