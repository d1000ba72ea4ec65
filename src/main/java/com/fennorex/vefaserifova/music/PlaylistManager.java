/*
 * Loads, expands and saves the current playlist on an IntentService worker thread, one queued
 * intent at a time. LOAD reads a file through Playlist.FileHandler and, if the file is fresh,
 * stores it in the static currentPlaylist. EXPAND rebuilds that playlist from string-array
 * resources with Playlist.Builder and can then save it, and SAVE writes currentPlaylist to a file.
 * Every step goes through setStatus, which also stores the status in shared preferences for
 * getStatus and the isLoading, isExpanding and isSaving helpers. CANCEL is handled on the main
 * thread in onStartCommand, which flags loader and expander so the running work and its final
 * broadcast stop.
 */
package com.fennorex.vefaserifova.music;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs load, expand and save requests one at a time on a worker thread. Results go out as local
 * broadcasts, and the status is also written to shared preferences.
 */
public class PlaylistManager extends IntentService
{
	/**
	 * Also the base of the action and broadcast names. Changing it renames them and orphans the
	 * stored status.
	 */
	private static final String preferencesName = "com.example.music.Audioplayer_1578051215_b63f9f9bd2.PlaylistManager";

	/**
	 * The base of the action and broadcast names below; getPrefix exposes it so other components
	 * can build the same names.
	 */
	private static final String prefix = preferencesName + ".";

	// Key of the stored status in the shared preferences
	private static final String statusKey = "STATUS";

	/**
	 * Every broadcast carries CATEGORY_DEFAULT. ERROR also carries the current status name, plus
	 * the filename or playlist id when known.
	 */
	private static final String
		BROADCAST_PLAYLIST_LOADED = prefix + "broadcast.PLAYLIST_LOADED",
		BROADCAST_PLAYLIST_NOT_LOADED = prefix + "broadcast.PLAYLIST_NOT_LOADED",
		BROADCAST_PLAYLIST_EXPANDED = prefix + "broadcast.PLAYLIST_EXPANDED",
		BROADCAST_PLAYLIST_SAVED = prefix + "broadcast.PLAYLIST_SAVED",
		BROADCAST_ERROR = prefix + "broadcast.ERROR";

	/**
	 * CANCEL is acted on in onStartCommand and ignored in onHandleIntent.
	 */
	private static final String
		ACTION_CANCEL = prefix + "action.CANCEL",
		ACTION_LOAD = prefix + "action.LOAD",
		ACTION_EXPAND = prefix + "action.EXPAND",
		ACTION_SAVE = prefix + "action.SAVE";

	/**
	 * Static so the loaded playlist outlives each service instance. Later EXPAND and SAVE intents
	 * read it from here.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Set in onCreate, before any intent is handled.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * loader holds the handler of the current load or save, and expander the builder of the
	 * current expansion. Each request replaces them, and the main thread reads them when
	 * cancelling.
	 */
	private volatile Playlist.FileHandler loader;
	private volatile Playlist.Builder expander;
	/**
	 * Set by CANCEL and never cleared, so in this instance every later LOAD or EXPAND reports a
	 * cancel.
	 */
	private volatile boolean cancelled;

	private static final class ExtrasNames
	{
		private ExtrasNames() { }

		/**
		 * Extra names use their own base, so they do not change when preferencesName does.
		 */
		private static final String
			prefix = "com.example.music.PlaylistManager.extra.",

			filename = prefix + "FILENAME",
			status = prefix + "STATUS",
			maxAgeMillisecs = prefix + "MAX_AGE_MILLISECS",
			playlistId = prefix + "PLAYLIST_ID",
			filesResId = prefix + "FILES_RES_ID",
			titlesResId = prefix + "TITLES_RES_ID",
			descriptionsResId = prefix + "DESCRIPTIONS_RES_ID",
			trackTypesResId = prefix + "TRACK_TYPES_RES_ID",
			saveAfterExpanding = prefix + "SAVE_AFTER_EXPANDING";

		public static String Filename()
		{
			return filename;
		}

		public static String Status()
		{
			return status;
		}

		public static String MaxAgeMillisecs()
		{
			return maxAgeMillisecs;
		}

		public static String PlaylistId()
		{
			return playlistId;
		}

		public static String FilesResId()
		{
			return filesResId;
		}

		public static String TitlesResId()
		{
			return titlesResId;
		}

		public static String DescriptionsResId()
		{
			return descriptionsResId;
		}

		public static String TrackTypesResId()
		{
			return trackTypesResId;
		}

		public static String SaveAfterExpanding()
		{
			return saveAfterExpanding;
		}
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		// An explicit intent for this service with ACTION_LOAD; the caller still has to start the
		// service with it.
		Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);

		intent.putExtra(ExtrasNames.Filename(), filename);
		// A max age of 0 turns off the staleness check in load, so any file age is accepted.
		intent.putExtra(ExtrasNames.MaxAgeMillisecs(), 0L);

		return intent;
	}

	public PlaylistManager()
	{
		super("PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Leaves a save in progress alone, since loader then holds the save handler.
		if (this.status != PlaylistStatus.SAVING)
		{
			// Only an unfinished load is cancelled, so a finished handler keeps FINISHED.
			if ((this.loader != null) &&
					((this.loader.state == Playlist.FileHandler.State.PENDING) || (this.loader.state == Playlist.FileHandler.State.RUNNING)))
				this.loader.state = Playlist.FileHandler.State.CANCELLED;
		}

		if (expander != null)
		{
			// Likewise, only a PENDING or RUNNING builder is cancelled.
			if ((this.expander.state == Playlist.Builder.State.PENDING) || (this.expander.state == Playlist.Builder.State.RUNNING))
				this.expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is stored before the filename is checked, so an empty name goes from
				// LOADING to ERROR_LOADING.
				this.setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(ExtrasNames.Filename());
				// Without the extra, files older than one day are treated as stale.
				long maxAgeMillisecs = intent.getLongExtra(ExtrasNames.MaxAgeMillisecs(), DateUtils.DAY_IN_MILLIS); // 1 day
				if ((filename != null) && !"".equals(filename))
				{
					// load records its own status and returns null on every failure, so the
					// branches below only choose the broadcast.
					Playlist playlist = this.load(filename, maxAgeMillisecs);

					// A cancel overrides any result, so neither LOADED nor NOT_LOADED is sent
					// after one.
					if (!this.cancelled &&
							((this.loader == null) || !this.loader.isCancelled()) &&
							((this.expander == null) || !this.expander.isCancelled()))
						if (playlist == null)
						{
							// NOT_LOADED leaves currentPlaylist untouched, so an earlier playlist
							// stays current.
							Intent intentBroadcast = new Intent();
							intentBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// Carries the reason load recorded, such as STALE, NOT_FOUND or
							// ERROR_LOADING.
							intentBroadcast.putExtra(ExtrasNames.Status(), this.status.name());

							intentBroadcast.putExtra(ExtrasNames.Filename(), filename);

							this.broadcastManager.sendBroadcast(intentBroadcast);
						}
						else
						{
							if (playlist != null)
							{
								Intent intentBroadcast = new Intent();
								intentBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

								// currentPlaylist changes only on success; the status stays FRESH,
								// as load set it.
								currentPlaylist = playlist;

								intentBroadcast.putExtra(ExtrasNames.Filename(), filename);

								intentBroadcast.putExtra(ExtrasNames.PlaylistId(), playlist.id);

								this.broadcastManager.sendBroadcast(intentBroadcast);
							}
						}
					else
					{
						// A cancel is reported as an ERROR broadcast with status
						// CANCELLED_LOADING, replacing the status load recorded. expander survives
						// between requests, so a builder cancelled during an earlier expansion
						// also leads here.
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);

						this.broadcastError(filename, null);
					}
				}
				else
				{
					// A null or empty filename gets ERROR_LOADING without touching any file.
					this.setStatus(PlaylistStatus.ERROR_LOADING);

					this.broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				this.setStatus(PlaylistStatus.EXPANDING);

				// Expansion works on whatever currentPlaylist holds now. Without one, the result
				// is ERROR_EXPANDING with neither filename nor id.
				Playlist playlist = currentPlaylist, newPlaylist = null;
				if (playlist != null)
				{
					String playlistId = playlist.id;

					// All four array ids are required. A missing extra yields 0, which is not a
					// resource id, and getStringArray then throws Resources.NotFoundException.
					int filesResId = intent.getIntExtra(ExtrasNames.FilesResId(), 0);
					int titlesResId = intent.getIntExtra(ExtrasNames.TitlesResId(), 0);
					int descriptionsResId = intent.getIntExtra(ExtrasNames.DescriptionsResId(), 0);
					int trackTypesResId = intent.getIntExtra(ExtrasNames.TrackTypesResId(), 0);

					String filename = intent.getStringExtra(ExtrasNames.Filename());

					// Only an empty filename disables saving here. A null filename still reaches
					// save, which reports ERROR_SAVING.
					boolean
						saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(ExtrasNames.SaveAfterExpanding(), false);

					// A cancel before building skips reading the resources altogether.
					if (this.cancelled)
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						this.broadcastError(null, playlist.id);
					}
					else
					{
						if (playlist != null)
						{
							Resources resources = this.getResources();
							if (resources != null)
							{
								// A new builder takes the header fields but none of the old
								// tracks, so the expanded playlist's tracks come only from the
								// resource arrays.
								this.expander = new Playlist.Builder(playlist.id, playlist.name);
								if (this.expander != null)
								{
									String[] files = null, titles = null, descriptions = null, extras = null;

									files = resources.getStringArray(filesResId);
									titles = resources.getStringArray(titlesResId);
									descriptions = resources.getStringArray(descriptionsResId);
									extras = resources.getStringArray(trackTypesResId);

									this.expander.title = playlist.title;
									this.expander.subtitle = playlist.subtitle;
									this.expander.description = playlist.description;
									this.expander.artwork = playlist.artwork;

									// addTracks sets the builder RUNNING and build sets it
									// FINISHED, or build returns null if a cancel arrived in
									// between.
									newPlaylist = this.expander.addTracks(files, titles, descriptions, extras).build();
								}
							}
						}
					}

					// Cancellation during building takes precedence over a built playlist.
					if ((this.expander != null) && this.expander.isCancelled())
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						this.broadcastError(null, playlistId);
					}
					else
					{
						// newPlaylist is null here only if build saw a cancel or no builder was
						// made.
						if (newPlaylist != null)
						{
							this.setStatus(PlaylistStatus.EXPANDED);

							// AudioService is notified before currentPlaylist switches to the
							// expanded playlist.
							AudioService.onPlaylistExpanded(newPlaylist);

							if (newPlaylist != null)
							{
								Intent intentBroadcast = new Intent();
								intentBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
								intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

								// Later EXPAND and SAVE requests now use the expanded playlist.
								currentPlaylist = newPlaylist;

								intentBroadcast.putExtra(ExtrasNames.PlaylistId(), newPlaylist.id);

								this.broadcastManager.sendBroadcast(intentBroadcast);
							}

							// Runs synchronously on this worker thread, so SAVED or ERROR_SAVING
							// replaces EXPANDED.
							if (saveAfterExpanding)
								save(newPlaylist, filename);
						}
						else if (!this.cancelled)
						{
							// When cancelled is set, the null result was already reported in the
							// branch above, so this error is not sent again.
							this.setStatus(PlaylistStatus.ERROR_EXPANDING);

							this.broadcastError(null, playlistId);
						}
					}
				}
				else
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);

					this.broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// SAVING is set here and again inside save. A null currentPlaylist or filename
				// ends in ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(ExtrasNames.Filename());

				this.save(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as soon as the intent arrives, so a cancel reaches work already
	 * running in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				// The flag covers work that has not yet created a loader or expander; the two
				// flags below cover work already running.
				this.cancelled = true;

				// A plain write, so even a FINISHED handler becomes CANCELLED, and the LOAD branch
				// then reports a cancel instead of a result.
				if (this.loader != null)
					this.loader.state = Playlist.FileHandler.State.CANCELLED;

				if (this.expander != null)
					this.expander.cancel();

				// stopSelf stops the service, and onDestroy then cancels any unfinished loader or
				// expander; work already inside onHandleIntent runs until it checks the flags.
				this.stopSelf();
			}
		}

		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns null when the file is missing, unreadable, failed, cancelled or stale. The status
	 * set here tells which.
	 */
	private Playlist load(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;

		// A new handler per load is stored in loader, so a cancel from onStartCommand reaches this
		// read.
		this.loader = new Playlist.FileHandler();
		if (this.loader != null)
			try
			{
				// Age is measured from before the read starts. Example: with a max age of
				// 86,400,000 ms and a file modified 2 h earlier, the age is 7,200,000 ms and the
				// file is accepted. A negative age is rejected unless the check is off.
				long currentTime = System.currentTimeMillis();

				this.loader.load(this, filename);

				// A failed load throws into the catches below. A cancelled one sets no status
				// here, so the status stays LOADING until onHandleIntent records
				// CANCELLED_LOADING.
				if (!this.loader.isCancelled() &&
						(this.loader.state != Playlist.FileHandler.State.FAILED))
				{
					final long age = currentTime - this.loader.lastModified;
					// With the default of one day, a file modified 25 h earlier has an age of
					// 90,000,000 ms, which exceeds 86,400,000 ms, so the file is STALE.
					if ((maxAgeMillisecs <= 0) ||
							((age >= 0) && (age <= maxAgeMillisecs)))
					{
						//noinspection ConstantConditions
						playlist = new Playlist(loader, this);
						this.setStatus(PlaylistStatus.FRESH);

						// AudioService is told before onHandleIntent sends the LOADED broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
						this.setStatus(PlaylistStatus.STALE);
				}
			}
			catch (FileNotFoundException e)
			{
				// Caught before IOException because it is a subclass. NOT_FOUND then rides on the
				// NOT_LOADED broadcast.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();

				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}

		return playlist;
	}

	private void save(Playlist playlist, String filename)
	{
		// Checked before loader is touched, so an invalid request leaves the previous handler in
		// place.
		if ((playlist == null) || (filename == null) || "".equals(filename))
		{
			this.setStatus(PlaylistStatus.ERROR_SAVING);

			this.broadcastError(filename, null);
		}
		else
		{
			this.setStatus(PlaylistStatus.SAVING);

			// Kept in loader so a cancel from onStartCommand can reach the save.
			this.loader = new Playlist.FileHandler(playlist);
			if (this.loader != null)
				try
				{
					// The handler's own state moves from RUNNING to FINISHED. Any IOException,
					// including wrapped JSON errors, becomes ERROR_SAVING.
					this.loader.save(this, filename);

					this.setStatus(PlaylistStatus.SAVED);

					// SAVED is broadcast only after the file is written and the status stored.
					this.broadcastSaved(filename);
				}
				catch (IOException e)
				{
					e.printStackTrace();

					this.setStatus(PlaylistStatus.ERROR_SAVING);

					this.broadcastError(filename, null);
				}
		}
	}

	/**
	 * Always sends the current status name, so callers set the status before calling. A null
	 * filename or id is left off the broadcast.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intentBroadcast = new Intent();
		intentBroadcast.setAction(BROADCAST_ERROR);
		intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

		intentBroadcast.putExtra(ExtrasNames.Status(), this.status.name());
		if (filename != null)
			intentBroadcast.putExtra(ExtrasNames.Filename(), filename);
		if (playlistId != null)
			intentBroadcast.putExtra(ExtrasNames.PlaylistId(), playlistId);
		this.broadcastManager.sendBroadcast(intentBroadcast);
	}

	private void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(ExtrasNames.Filename(), filename);

		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Other components read the status through getStatus, without a reference to the service.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		this.saveStatus(statusKey, status);
	}

	private void saveStatus(String key, PlaylistStatus status)
	{
		// One preferences file named after preferencesName serves every service instance and
		// getStatus, so all of them share one stored status.
		final SharedPreferences preferences = this.getSharedPreferences(preferencesName, MODE_PRIVATE);
		if (preferences != null)
		{
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());

				// commit writes synchronously, so the status is stored before setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * Stored names must match a PlaylistStatus constant, or valueOf throws
	 * IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		// UNKNOWN is returned when no status has been stored yet, such as before the first
		// request.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences preferences = contextWrapper.getSharedPreferences(preferencesName, MODE_PRIVATE);
		if ((preferences != null) && preferences.contains(statusKey))
			status = PlaylistStatus.valueOf(preferences.getString(statusKey, PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = getStatus(contextWrapper);

		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = getStatus(contextWrapper);

		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = getStatus(contextWrapper);

		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	public static String getPrefix()
	{
		return prefix;
	}

	/**
	 * Replaces the playlist that later EXPAND and SAVE requests use.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
}
