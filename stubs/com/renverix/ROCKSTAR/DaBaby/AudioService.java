/*
 * Stand-in for the app's playback service, which is not part of this project's code: it only
 * keeps the playlist that the playlist manager hands over as the one to play.
 */
package com.renverix.ROCKSTAR.DaBaby;

final class AudioService
{
  static volatile Playlist playlist;

  static void notifyPlaylistLoaded(Playlist loaded)
  {
    playlist = loaded;
  }

  static void notifyPlaylistExpanded(Playlist expanded)
  {
    playlist = expanded;
  }
}
