/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. LOAD reads a playlist file,
 * rejects it when older than the allowed age, and publishes it as the shared static playlist.
 * EXPAND builds a larger playlist from the current one plus four string-array resources and may
 * then save it, and SAVE writes the current static playlist. Every stage goes through setStatus,
 * which keeps the value in the instance and in shared preferences so static helpers can query it.
 * CANCEL is acted on in onStartCommand by flagging the running loader or expander.
 */
package com.renverix.ROCKSTAR.DaBaby;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1594058138_a574f470ee_PlaylistManager extends IntentService
{
  /**
   * Shared by every caller in the process: LOAD and EXPAND replace it after success, SAVE writes
   * whatever it holds, and it stays null until a load or a setPlaylist call.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because onStartCommand and onDestroy run on the main thread and mark this loader
   * cancelled while the worker thread is using it; savePlaylist also replaces it.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set by a CANCEL intent and never reset, so any later LOAD or EXPAND handled by the same
   * service instance is reported as cancelled.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  /**
   * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast read
   * it to report why work ended.
   */
  private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

  public Audioplayer_1594058138_a574f470ee_PlaylistManager()
  {
    super("Audioplayer_1594058138_a574f470ee_PlaylistManager");
  }

  /**
   * Builds a LOAD intent with a maximum age of 0, which loadPlaylist treats as no limit, so the
   * file is accepted however old its timestamp.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.example.ROCKSTAR.DaBaby.Audioplayer_1594058138_a574f470ee.PlaylistManager.action.LOAD", null, context, Audioplayer_1594058138_a574f470ee_PlaylistManager.class);
    intent.putExtra("com.example.ROCKSTAR.DaBaby.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.example.ROCKSTAR.DaBaby.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns the loaded playlist, or null when the file is stale, missing, unreadable, cancelled or
   * reported FAILED by the loader; only the stale, missing and unreadable cases change the status,
   * while the others leave it at LOADING as set by onHandleIntent.
   */
  private Playlist loadPlaylist(String fileName, long maxAge)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader currentLoader = this.loader;
    Playlist playlist = null;
    if (currentLoader != null)
    {
      PlaylistManagerStatus failureStatus;
      try
      {
        // The clock is read before loading, so the age is measured against the moment loading
        // began rather than when the read finished.
        long now = System.currentTimeMillis();
        this.loader.load(this, fileName);
        if ((!this.loader.isCancelled()) && (this.loader.state != Playlist.PlaylistLoader.LoaderState.FAILED))
        {
          // Example: with maxAge 86400000 (one day) and a saved timestamp 90000000 ms before now,
          // the age exceeds the limit and the result is STALE with a null playlist.
          long age = now - this.loader.timestamp;
          // a limit of 0 or less accepts any age; a negative age means the saved time lies in the future
          if ((maxAge > 0L) && ((age < 0L) || (age > maxAge)))
          {
            setStatus(PlaylistManagerStatus.STALE);
            return playlist;
          }
          // FRESH is recorded and AudioService told here, before onHandleIntent publishes the
          // playlist and broadcasts it.
          playlist = new Playlist(this.loader, this);
          setStatus(PlaylistManagerStatus.FRESH);
          AudioService.notifyPlaylistLoaded(playlist);
        }
        return playlist;
      }
      catch (FileNotFoundException notFound)
      {
        failureStatus = PlaylistManagerStatus.NOT_FOUND;
      }
      catch (IOException exception)
      {
        exception.printStackTrace();
        failureStatus = PlaylistManagerStatus.ERROR_LOADING;
      }
      setStatus(failureStatus);
    }
    return playlist;
  }

  /**
   * Reads the status persisted by saveStatus, so any context can check progress without reaching
   * the running service; with no stored entry the result is UNKNOWN, and the stored string must be
   * a constant name of PlaylistManagerStatus for valueOf to succeed.
   */
  static PlaylistManagerStatus getStatus(ContextWrapper contextWrapper)
  {
    PlaylistManagerStatus result = PlaylistManagerStatus.UNKNOWN;
    SharedPreferences preferences = contextWrapper.getSharedPreferences("com.example.ROCKSTAR.DaBaby.Audioplayer_1594058138_a574f470ee.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      if (preferences.contains("STATUS"))
      {
        result = PlaylistManagerStatus.valueOf(preferences.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));
      }
    }
    return result;
  }

  public static String getNamespace()
  {
    return "com.example.ROCKSTAR.DaBaby.Audioplayer_1594058138_a574f470ee.PlaylistManager.";
  }

  static void setPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist or a null or empty file name skips the write and is reported like a failed
   * write, with ERROR_SAVING plus an error broadcast. A fresh loader wrapping the playlist does
   * the writing, and the SAVING status keeps onDestroy from cancelling it.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistManagerStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      try
      {
        this.loader.save(this, fileName);
        setStatus(PlaylistManagerStatus.SAVED);
        broadcastSaved(fileName);
        return;
      }
      catch (IOException exception)
      {
        exception.printStackTrace();
      }
    }
    setStatus(PlaylistManagerStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  /**
   * Updates the in-memory status and persists it; broadcastError reads the in-memory value, so
   * callers set the status first and broadcast second.
   */
  private void setStatus(PlaylistManagerStatus newStatus)
  {
    this.status = newStatus;
    saveStatus("STATUS", newStatus);
  }

  private void broadcastSaved(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction("com.example.ROCKSTAR.DaBaby.Audioplayer_1594058138_a574f470ee.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.example.ROCKSTAR.DaBaby.PlaylistManager.extra.FILENAME", fileName);
    this.broadcastManager.sendBroadcast(intent);
  }

  /**
   * commit blocks the worker thread until the value is written to storage, and its boolean result
   * is ignored.
   */
  private void saveStatus(String key, PlaylistManagerStatus value)
  {
    SharedPreferences preferences = getSharedPreferences("com.example.ROCKSTAR.DaBaby.Audioplayer_1594058138_a574f470ee.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(key, value.name());
        editor.commit();
      }
    }
  }

  /**
   * Carries the current status name, plus the file name and playlist id only when they are
   * non-null, so receivers must treat both extras as optional.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.example.ROCKSTAR.DaBaby.Audioplayer_1594058138_a574f470ee.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.example.ROCKSTAR.DaBaby.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      intent.putExtra("com.example.ROCKSTAR.DaBaby.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      intent.putExtra("com.example.ROCKSTAR.DaBaby.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(intent);
  }

  static Playlist getPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return getStatus(contextWrapper) == PlaylistManagerStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistManagerStatus currentStatus = getStatus(contextWrapper);
    return (currentStatus == PlaylistManagerStatus.LOADING) || (currentStatus == PlaylistManagerStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistManagerStatus currentStatus = getStatus(contextWrapper);
    return (currentStatus == PlaylistManagerStatus.SAVING) || (currentStatus == PlaylistManagerStatus.EXPANDING);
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
    // A loader that is still pending or running is marked cancelled when the service is torn down,
    // except while the status is SAVING, when the loader is the one writing the file.
    if ((this.status != PlaylistManagerStatus.SAVING) && (this.loader != null) && ((this.loader.state == Playlist.PlaylistLoader.LoaderState.PENDING) || (this.loader.state == Playlist.PlaylistLoader.LoaderState.RUNNING)))
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.expander != null) && ((this.expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING) || (this.expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    // Runs on the IntentService worker thread, one intent at a time in arrival order; an intent
    // whose action matches none of the branches, CANCEL included, is ignored here.
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.example.ROCKSTAR.DaBaby.Audioplayer_1594058138_a574f470ee.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistManagerStatus.LOADING);
        String fileName = intent.getStringExtra("com.example.ROCKSTAR.DaBaby.PlaylistManager.extra.FILENAME");
        // Without the extra the limit is 86400000 ms, one day; intents from createLoadIntent pass
        // 0 and so accept any age.
        long maxAge = intent.getLongExtra("com.example.ROCKSTAR.DaBaby.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((fileName != null) && (!"".equals(fileName)))
        {
          Playlist loadedPlaylist = loadPlaylist(fileName, maxAge);
          // Cancellation can come from the flag, the loader or an expander left from earlier work;
          // any of them turns the outcome into CANCELLED_LOADING even when a playlist was read.
          if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
          {
            if (loadedPlaylist != null)
            {
              Intent loadedIntent = new Intent();
              loadedIntent.setAction("com.example.ROCKSTAR.DaBaby.Audioplayer_1594058138_a574f470ee.PlaylistManager.broadcast.PLAYLIST_LOADED");
              loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The static playlist is set before the broadcast goes out, so receivers that call
              // getPlaylist see the new one.
              setPlaylist(loadedPlaylist);
              loadedIntent.putExtra("com.example.ROCKSTAR.DaBaby.PlaylistManager.extra.FILENAME", fileName);
              loadedIntent.putExtra("com.example.ROCKSTAR.DaBaby.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
              this.broadcastManager.sendBroadcast(loadedIntent);
              return;
            }
            // The status extra tells why nothing was loaded: STALE, NOT_FOUND, ERROR_LOADING, or
            // LOADING when the loader failed without an exception.
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction("com.example.ROCKSTAR.DaBaby.Audioplayer_1594058138_a574f470ee.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            notLoadedIntent.putExtra("com.example.ROCKSTAR.DaBaby.PlaylistManager.extra.STATUS", this.status.name());
            notLoadedIntent.putExtra("com.example.ROCKSTAR.DaBaby.PlaylistManager.extra.FILENAME", fileName);
            this.broadcastManager.sendBroadcast(notLoadedIntent);
            return;
          }
          setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        }
        // A null or empty file name never reaches the loader.
        setStatus(PlaylistManagerStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      if ("com.example.ROCKSTAR.DaBaby.Audioplayer_1594058138_a574f470ee.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistManagerStatus.EXPANDING);
        // Expansion starts from the current static playlist; without one there is nothing to
        // expand and the result is ERROR_EXPANDING with no playlist id.
        Playlist sourcePlaylist = getPlaylist();
        if (sourcePlaylist != null)
        {
          String playlistId = sourcePlaylist.id;
          boolean saveAfterExpanding = false;
          // Resource ids default to 0 when the extras are absent; each must name a string array
          // for getStringArray below to return.
          int filesResId = intent.getIntExtra("com.example.ROCKSTAR.DaBaby.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.example.ROCKSTAR.DaBaby.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.example.ROCKSTAR.DaBaby.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.example.ROCKSTAR.DaBaby.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.example.ROCKSTAR.DaBaby.PlaylistManager.extra.FILENAME");
          // Saving after expansion needs the flag set and a file name other than the empty string;
          // a null name passes this check and is then refused by savePlaylist with ERROR_SAVING.
          if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.example.ROCKSTAR.DaBaby.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
            saveAfterExpanding = true;
          Playlist expandedPlaylist;
          if (this.cancelled)
          {
            setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylist.id);
            return;
          }
          else if (sourcePlaylist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
              if (this.expander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                Playlist.PlaylistExpander currentExpander = this.expander;
                // The expanded playlist keeps the source's id, name, artist, album, artwork and
                // genre, and takes its track data from the four resource arrays.
                currentExpander.artist = sourcePlaylist.artist;
                currentExpander.album = sourcePlaylist.album;
                currentExpander.artwork = sourcePlaylist.artwork;
                currentExpander.genre = sourcePlaylist.genre;
                expandedPlaylist = currentExpander.expand(files, titles, descriptions, trackTypes).toPlaylist();
              }
              else
              {
                expandedPlaylist = null;
              }
            }
            else
            {
              expandedPlaylist = null;
            }
          }
          else
          {
            expandedPlaylist = null;
          }
          // Checked after expanding, so a CANCEL received while expand was running is reported as
          // CANCELLED_EXPANDING even when a playlist was produced.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expandedPlaylist != null)
          {
            // On success the status passes through EXPANDED and, when saving follows, SAVING and
            // then SAVED or ERROR_SAVING.
            setStatus(PlaylistManagerStatus.EXPANDED);
            AudioService.notifyPlaylistExpanded(expandedPlaylist);
            Intent expandedIntent = new Intent();
            expandedIntent.setAction("com.example.ROCKSTAR.DaBaby.Audioplayer_1594058138_a574f470ee.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            setPlaylist(expandedPlaylist);
            expandedIntent.putExtra("com.example.ROCKSTAR.DaBaby.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            this.broadcastManager.sendBroadcast(expandedIntent);
            if (saveAfterExpanding)
            {
              savePlaylist(expandedPlaylist, fileName);
              return;
            }
          }
          else
          {
            setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
          return;
        }
        setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.example.ROCKSTAR.DaBaby.Audioplayer_1594058138_a574f470ee.PlaylistManager.action.SAVE".equals(action))
      {
        // savePlaylist sets SAVING itself as well; a null current playlist or a missing file name
        // ends in ERROR_SAVING.
        setStatus(PlaylistManagerStatus.SAVING);
        savePlaylist(getPlaylist(), intent.getStringExtra("com.example.ROCKSTAR.DaBaby.PlaylistManager.extra.FILENAME"));
        return;
      }
      // cancellation is handled in onStartCommand
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // CANCEL is handled here, on the main thread, because onHandleIntent would only see it after
    // the work it is meant to stop; the intent is still passed to super, which queues it, and
    // onHandleIntent then ignores it.
    if ((intent != null) && ("com.example.ROCKSTAR.DaBaby.Audioplayer_1594058138_a574f470ee.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
