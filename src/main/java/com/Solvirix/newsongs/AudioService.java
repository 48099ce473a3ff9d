/*
 * Holds the one playlist the player uses in a volatile static field, so a write by either callback
 * is seen by every thread; both callbacks simply replace it.
 */
package com.Solvirix.newsongs;

/**
 * The player's side of the playlist: Audio542862_PlaylistManager hands it each playlist that it
 * loads or expands.
 */
final class AudioService
{
  /** The playlist that the player plays from. */
  static volatile Playlist playlist;

  private AudioService()
  {
  }

  static void onPlaylistLoaded(Playlist loaded)
  {
    playlist = loaded;
  }

  static void onPlaylistExpanded(Playlist expanded)
  {
    playlist = expanded;
  }
}
