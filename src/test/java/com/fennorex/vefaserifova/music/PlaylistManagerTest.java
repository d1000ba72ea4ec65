/*
 * Drives the playlist manager intent service through load, expand, save and cancel requests under
 * Robolectric. Each request is handled by a freshly built manager on the test thread, then the
 * main looper is idled. The test checks the local broadcasts sent, the status read back from the
 * manager's preferences and the current playlist shared with AudioService. setUp clears the
 * current playlist so that no test sees one left by another.
 */
package com.fennorex.vefaserifova.music;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	/**
	 * Action and broadcast names are built from the manager's own prefix, while extras use a
	 * separate fixed prefix.
	 */
	private static final String PM = PlaylistManager.getPrefix();
	private static final String PX = "com.example.music.PlaylistManager.extra.";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> received = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			received.add(intent);
		}
	};

	@Before
	public void setUp()
	{
		final IntentFilter filter = new IntentFilter();
		for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" })
			filter.addAction(PM + "broadcast." + name);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		PlaylistManager.setCurrentPlaylist(null);
	}

	@After
	public void tearDown()
	{
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
	}

	private Intent intent(String action)
	{
		// An explicit intent aimed at PlaylistManager, with no data URI.
		return new Intent(PM + "action." + action, null, app, PlaylistManager.class);
	}

	/** Runs the intent through a new manager as the host would, and returns the last broadcast. */
	private Intent handle(Intent intent)
	{
		// Clearing first makes the returned broadcast belong to this request; the result is null
		// when it sent none.
		received.clear();
		Robolectric.buildIntentService(PlaylistManager.class, intent).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
		return received.isEmpty() ? null : received.get(received.size() - 1);
	}

	private PlaylistStatus status()
	{
		return PlaylistManager.getStatus(app);
	}

	private File writePlaylist(String filename) throws IOException
	{
		final File file = app.getFileStreamPath(filename);
		// A minimal playlist, id list-1 with one track a.mp3; the load and expand tests check
		// these values.
		Files.write(file.toPath(), ("{\"id\":\"list-1\",\"name\":\"List\",\"title\":\"Title\",\"tracks\":"
				+ "[{\"file\":\"a.mp3\",\"title\":\"A\",\"description\":\"\",\"type\":\"music\"}]}").getBytes(StandardCharsets.UTF_8));
		return file;
	}

	@Test
	public void loadReportsFreshStaleMissingAndUnreadableFiles() throws IOException
	{
		writePlaylist("fresh.json");
		Intent broadcast = handle(PlaylistManager.createLoadIntent(app, "fresh.json"));
		assertEquals(PlaylistStatus.FRESH, status());
		assertEquals(PM + "broadcast.PLAYLIST_LOADED", broadcast.getAction());
		assertEquals("list-1", broadcast.getStringExtra(PX + "PLAYLIST_ID"));
		// Loading hands the very same playlist object to AudioService.
		assertSame(PlaylistManager.getCurrentPlaylist(), AudioService.playlist);
		assertEquals("a.mp3", AudioService.playlist.tracks.get(0).file);

		// A file modified an hour ago is fresh for a day, one modified two days ago is stale.
		ShadowSystemClock.advanceBy(Duration.ofDays(3));
		final File file = writePlaylist("aged.json");
		file.setLastModified(System.currentTimeMillis() - Duration.ofHours(1).toMillis());
		// A one-day MAX_AGE_MILLISECS is the limit that the one-hour and two-day modified times
		// are measured against.
		final Intent load = intent("LOAD").putExtra(PX + "FILENAME", "aged.json").putExtra(PX + "MAX_AGE_MILLISECS", Duration.ofDays(1).toMillis());
		handle(load);
		assertEquals(PlaylistStatus.FRESH, status());
		file.setLastModified(System.currentTimeMillis() - Duration.ofDays(2).toMillis());
		broadcast = handle(load);
		assertEquals(PlaylistStatus.STALE, status());
		// A stale file is reported through PLAYLIST_NOT_LOADED, with the status name as an extra,
		// not through ERROR.
		assertEquals(PM + "broadcast.PLAYLIST_NOT_LOADED", broadcast.getAction());
		assertEquals("STALE", broadcast.getStringExtra(PX + "STATUS"));

		// A missing file and a file holding only "{" are told apart by the STATUS extra, NOT_FOUND
		// versus ERROR_LOADING.
		assertEquals("NOT_FOUND", handle(intent("LOAD").putExtra(PX + "FILENAME", "missing.json")).getStringExtra(PX + "STATUS"));

		Files.write(app.getFileStreamPath("broken.json").toPath(), "{".getBytes(StandardCharsets.UTF_8));
		assertEquals("ERROR_LOADING", handle(intent("LOAD").putExtra(PX + "FILENAME", "broken.json")).getStringExtra(PX + "STATUS"));

		// A LOAD with no file name sends the generic ERROR broadcast and stores ERROR_LOADING.
		assertEquals(PM + "broadcast.ERROR", handle(intent("LOAD")).getAction());
		assertEquals(PlaylistStatus.ERROR_LOADING, status());
	}

	@Test
	public void expandAddsResourceTracksHandsThemToThePlayerAndSaves() throws IOException
	{
		// Expansion takes four parallel string-array resources and asks to save to expanded.json
		// afterwards.
		final Intent expand = intent("EXPAND")
				.putExtra(PX + "FILES_RES_ID", R.array.playlist_files)
				.putExtra(PX + "TITLES_RES_ID", R.array.playlist_titles)
				.putExtra(PX + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
				.putExtra(PX + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
				.putExtra(PX + "FILENAME", "expanded.json")
				.putExtra(PX + "SAVE_AFTER_EXPANDING", true);
		// With no current playlist, because setUp cleared it, expansion fails with ERROR and
		// stores ERROR_EXPANDING.
		assertEquals(PM + "broadcast.ERROR", handle(expand).getAction());
		assertEquals(PlaylistStatus.ERROR_EXPANDING, status());

		writePlaylist("base.json");
		handle(PlaylistManager.createLoadIntent(app, "base.json"));
		// After base.json is loaded, expansion sends PLAYLIST_EXPANDED and then PLAYLIST_SAVED, in
		// that order, and ends in SAVED.
		handle(expand);
		assertEquals(PM + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
		assertEquals("list-1", received.get(0).getStringExtra(PX + "PLAYLIST_ID"));
		assertEquals(PM + "broadcast.PLAYLIST_SAVED", received.get(1).getAction());
		assertEquals(PlaylistStatus.SAVED, status());

		final Playlist expanded = PlaylistManager.getCurrentPlaylist();
		assertSame(expanded, AudioService.playlist);
		assertEquals("Title", expanded.title);
		// The expanded list holds two tracks and keeps the loaded title; the second track's fields
		// come from the resource arrays.
		assertEquals(2, expanded.tracks.size());
		assertEquals("track2.mp3", expanded.tracks.get(1).file);
		assertEquals("Track 2", expanded.tracks.get(1).title);
		assertEquals("The second track", expanded.tracks.get(1).description);
		assertEquals("music", expanded.tracks.get(1).type);
		assertTrue(app.getFileStreamPath("expanded.json").exists());
	}

	@Test
	public void saveWritesThePlaylistThatLoadReadsBack()
	{
		// Saving fails with no current playlist, and again with a playlist but no FILENAME extra.
		assertEquals(PM + "broadcast.ERROR", handle(intent("SAVE").putExtra(PX + "FILENAME", "saved.json")).getAction());
		assertEquals(PlaylistStatus.ERROR_SAVING, status());

		final Playlist.Builder builder = new Playlist.Builder("list-2", "Saved");
		builder.subtitle = "Subtitle";
		PlaylistManager.setCurrentPlaylist(
				builder.addTracks(new String[] { "b.mp3" }, new String[] { "B" }, null, null).build());
		assertEquals(PM + "broadcast.ERROR", handle(intent("SAVE")).getAction());
		assertEquals(PlaylistStatus.ERROR_SAVING, status());

		final Intent broadcast = handle(intent("SAVE").putExtra(PX + "FILENAME", "saved.json"));
		assertEquals(PM + "broadcast.PLAYLIST_SAVED", broadcast.getAction());
		assertEquals(PlaylistStatus.SAVED, status());

		// Clearing the current playlist means the one checked next can only have come from the
		// saved file.
		PlaylistManager.setCurrentPlaylist(null);
		assertEquals("list-2", handle(PlaylistManager.createLoadIntent(app, "saved.json"))
				.getStringExtra(PX + "PLAYLIST_ID"));
		final Playlist loaded = PlaylistManager.getCurrentPlaylist();
		assertEquals("Subtitle", loaded.subtitle);
		assertEquals("B", loaded.tracks.get(0).title);
		assertEquals("", loaded.tracks.get(0).description);
	}

	@Test
	public void cancelStopsLoadAndExpand() throws IOException
	{
		writePlaylist("cancel.json");
		handle(PlaylistManager.createLoadIntent(app, "cancel.json"));
		for (String action : new String[] { "LOAD", "EXPAND" })
		{
			// The LOAD or EXPAND request is built but not yet handled when CANCEL arrives.
			final IntentServiceController<PlaylistManager> manager = Robolectric.buildIntentService(
					PlaylistManager.class, intent(action).putExtra(PX + "FILENAME", "cancel.json")).create();
			// The host hands CANCEL to onStartCommand while the request waits or runs.
			manager.get().onStartCommand(intent("CANCEL"), 0, 2);
			received.clear();
			manager.handleIntent();
			shadowOf(Looper.getMainLooper()).idle();
			// Exactly one broadcast, ERROR, must follow. The status is built from the action name,
			// so LOAD gives CANCELLED_LOADING and EXPAND gives CANCELLED_EXPANDING.
			assertEquals(1, received.size());
			assertEquals(PM + "broadcast.ERROR", received.get(0).getAction());
			assertEquals(PlaylistStatus.valueOf("CANCELLED_" + action + "ING"), status());
		}
	}

	@Test
	public void statusHelpersReadTheStoredStatus()
	{
		assertFalse(PlaylistManager.isLoading(app));
		// A save with no playlist stores ERROR_SAVING, so isSaving stays false.
		handle(intent("SAVE"));
		assertFalse(PlaylistManager.isSaving(app));

		// Writing EXPANDING straight into the manager's preferences under STATUS makes all three
		// helpers report true. The helpers read that stored value, and EXPANDING counts as
		// loading, expanding and saving at once.
		app.getSharedPreferences("com.example.music.Audioplayer_1578051215_b63f9f9bd2.PlaylistManager", Context.MODE_PRIVATE)
				.edit().putString("STATUS", "EXPANDING").commit();
		assertTrue(PlaylistManager.isLoading(app));
		assertTrue(PlaylistManager.isExpanding(app));
		assertTrue(PlaylistManager.isSaving(app));
		assertEquals(PlaylistStatus.EXPANDING, status());
	}
}
