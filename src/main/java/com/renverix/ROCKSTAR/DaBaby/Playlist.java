/*
 * Holds a playlist's fields and tracks. PlaylistLoader reads and writes its key=value file in the
 * app's private files, and PlaylistExpander builds a playlist from parallel arrays. Both keep a
 * volatile state that another thread can read or set to cancel. The constructor that takes a
 * loader copies the fields and track list out of the loader's playlist. Fields default to "", so
 * lines missing from the file leave empty strings rather than nulls.
 */
package com.renverix.ROCKSTAR.DaBaby;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistLoader keeps it in a text file that a person can write by
 * hand, one "key=value" line each: timestamp (when it was saved, in milliseconds since 1970), id,
 * name, artist, album, artwork and genre, then for each track a "file" line followed by its
 * "title", "description" and "type" lines.
 */
public class Playlist
{
  String id = "";
  String name = "";
  String artist = "";
  String album = "";
  String artwork = "";
  String genre = "";
  /**
   * final, so the list is filled in place and never replaced.
   */
  final List<Track> tracks = new ArrayList<>();

  static class Track
  {
    String file = "";
    String title = "";
    String description = "";
    String trackType = "";
  }

  /**
   * Private so that code outside this class gets a Playlist only from a loader or an expander.
   */
  private Playlist()
  {
  }

  /**
   * The playlist that the loader read.
   */
  Playlist(PlaylistLoader loader, Context context)
  {
    // Requires the loader to hold a playlist, from load or its constructor. The loader's state is
    // not checked, so a cancelled load yields the lines read so far. The Track objects are shared
    // with the loader's playlist, not copied.
    Playlist loaded = loader.playlist;
    id = loaded.id;
    name = loaded.name;
    artist = loaded.artist;
    album = loaded.album;
    artwork = loaded.artwork;
    genre = loaded.genre;
    tracks.addAll(loaded.tracks);
  }

  static class PlaylistLoader
  {
    enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

    /**
     * volatile so that the loading thread sees a CANCELLED state set from another thread. Nothing
     * in the loader sets CANCELLED itself.
     */
    volatile LoaderState state = LoaderState.PENDING;
    /**
     * Set by load from the timestamp line, or by save. It stays unchanged when a file has no
     * timestamp line.
     */
    long timestamp;
    private Playlist playlist;

    PlaylistLoader()
    {
    }

    PlaylistLoader(Playlist playlist)
    {
      this.playlist = playlist;
    }

    boolean isCancelled()
    {
      return state == LoaderState.CANCELLED;
    }

    /**
     * Reads the playlist and its timestamp from the app's file of that name, until cancelled.
     */
    void load(Context context, String fileName) throws IOException
    {
      state = LoaderState.RUNNING;
      // Each load starts a new playlist, so a reload never appends to earlier tracks. Even a
      // failed load replaces the previous playlist.
      playlist = new Playlist();
      // This stays null until the first file line. A title, description or type line before any
      // file line is therefore rejected as an unknown line.
      Track track = null;
      // try-with-resources closes the reader on every path, including the exception thrown for a
      // bad line.
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(fileName), StandardCharsets.UTF_8)))
      {
        String line;
        // Checked before each line. A cancel keeps the lines read so far and leaves the state
        // CANCELLED.
        while (!isCancelled() && (line = reader.readLine()) != null)
        {
          if (line.trim().isEmpty())
            continue;
          // Splits at the first '=', so values may contain '='. For example, "name = A=B " gives
          // the key "name" and the value "A=B". A line without '=' becomes a key with an empty
          // value.
          int separator = line.indexOf('=');
          String key = separator < 0 ? line : line.substring(0, separator).trim();
          String value = separator < 0 ? "" : line.substring(separator + 1).trim();
          // Each file line starts a new track. The title, description and type lines that follow
          // belong to it until the next file line.
          if (key.equals("file"))
          {
            track = new Track();
            track.file = value;
            playlist.tracks.add(track);
          }
          else if (key.equals("timestamp"))
            timestamp = Long.parseLong(value);
          else if (key.equals("id"))
            playlist.id = value;
          else if (key.equals("name"))
            playlist.name = value;
          else if (key.equals("artist"))
            playlist.artist = value;
          else if (key.equals("album"))
            playlist.album = value;
          else if (key.equals("artwork"))
            playlist.artwork = value;
          else if (key.equals("genre"))
            playlist.genre = value;
          else if (track != null && key.equals("title"))
            track.title = value;
          else if (track != null && key.equals("description"))
            track.description = value;
          else if (track != null && key.equals("type"))
            track.trackType = value;
          else
            throw new IOException(fileName + ": not a playlist line: " + line);
        }
      }
      catch (IOException | NumberFormatException exception)
      {
        // A NumberFormatException comes from a timestamp that is not a long. Both kinds of failure
        // set FAILED and reach the caller as an IOException.
        state = LoaderState.FAILED;
        // Wrapping keeps the method's IOException-only signature. For example, "timestamp=abc"
        // surfaces as an IOException whose cause is the NumberFormatException.
        throw exception instanceof IOException ? (IOException)exception : new IOException(exception);
      }
      // Only RUNNING becomes FINISHED, so a CANCELLED set during the read is kept.
      if (state == LoaderState.RUNNING)
        state = LoaderState.FINISHED;
    }

    /**
     * Writes the playlist to the app's file of that name, with the current time.
     */
    void save(Context context, String fileName) throws IOException
    {
      // Requires a playlist, from the constructor or an earlier load.
      state = LoaderState.RUNNING;
      // The timestamp is set even if the write below then fails.
      timestamp = System.currentTimeMillis();
      // load trims keys and values, so leading or trailing spaces in a field do not survive a
      // save-and-load round trip.
      StringBuilder text = new StringBuilder();
      text.append("timestamp=").append(timestamp).append('\n');
      text.append("id=").append(playlist.id).append('\n');
      text.append("name=").append(playlist.name).append('\n');
      text.append("artist=").append(playlist.artist).append('\n');
      text.append("album=").append(playlist.album).append('\n');
      text.append("artwork=").append(playlist.artwork).append('\n');
      text.append("genre=").append(playlist.genre).append('\n');
      // Each track writes its file line first, because that line makes load start a new track. Its
      // other fields follow.
      for (Track track : playlist.tracks)
      {
        text.append("file=").append(track.file).append('\n');
        text.append("title=").append(track.title).append('\n');
        text.append("description=").append(track.description).append('\n');
        text.append("type=").append(track.trackType).append('\n');
      }
      try (Writer writer = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE), StandardCharsets.UTF_8))
      {
        writer.write(text.toString());
      }
      catch (IOException exception)
      {
        state = LoaderState.FAILED;
        throw exception;
      }
      // This reaches FINISHED even if the state was set to CANCELLED meanwhile, because save never
      // checks the state.
      state = LoaderState.FINISHED;
    }
  }

  static class PlaylistExpander
  {
    enum ExpanderState { PENDING, RUNNING, FINISHED, CANCELLED }

    volatile ExpanderState state = ExpanderState.PENDING;
    String artist = "";
    String album = "";
    String artwork = "";
    String genre = "";
    /**
     * Created up front with the id and name. toPlaylist copies artist, album, artwork and genre in
     * later.
     */
    private final Playlist playlist = new Playlist();

    PlaylistExpander(String id, String name)
    {
      playlist.id = id;
      playlist.name = name;
    }

    void cancel()
    {
      state = ExpanderState.CANCELLED;
    }

    boolean isCancelled()
    {
      return state == ExpanderState.CANCELLED;
    }

    /**
     * One track for each file, with the title, description and type at the same index, until
     * cancelled.
     */
    PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
    {
      // Only a PENDING expander moves to RUNNING. A finished expander can call expand again to add
      // more tracks, and a cancelled one stays cancelled and adds nothing.
      if (state == ExpanderState.PENDING)
        state = ExpanderState.RUNNING;
      // The arrays are read at the same index, so titles, descriptions and trackTypes each need at
      // least files.length entries. For example, 3 files with 2 titles throws
      // ArrayIndexOutOfBoundsException on the third.
      for (int index = 0; index < files.length && !isCancelled(); index++)
      {
        Track track = new Track();
        track.file = files[index];
        track.title = titles[index];
        track.description = descriptions[index];
        track.trackType = trackTypes[index];
        playlist.tracks.add(track);
      }
      // A cancel during the loop leaves the state CANCELLED instead of FINISHED.
      if (state == ExpanderState.RUNNING)
        state = ExpanderState.FINISHED;
      // Returns this so that toPlaylist can be chained after expand.
      return this;
    }

    Playlist toPlaylist()
    {
      // Copies the four fields at the moment of the call, so set them first. Every call returns
      // the same Playlist object.
      playlist.artist = artist;
      playlist.album = album;
      playlist.artwork = artwork;
      playlist.genre = genre;
      return playlist;
    }
  }
}
