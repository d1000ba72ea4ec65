package com.fennorex.vefaserifova.music;

/**
 * Stand-in for the app's audio player service, which is not part of this code: it only keeps the
 * playlist the playlist manager hands over as the one the player plays.
 */
public class AudioService
{
	static volatile Playlist playlist;

	static void onPlaylistLoaded(Playlist playlist)
	{
		AudioService.playlist = playlist;
	}

	static void onPlaylistExpanded(Playlist playlist)
	{
		AudioService.playlist = playlist;
	}
}
