/*
 * Tests that drive the playlist manager service through Robolectric's ServiceController. Each
 * request is an intent named NAMESPACE + "action." + a verb, with a FILENAME extra. The reply is
 * picked off a receiver-filled queue by send, which checks its action, its optional STATUS extra
 * and the status from getStatus(app). Playlist files are written into the app's private storage as
 * key=value lines. They hold a timestamp, id and name header, then file/title/description/type
 * lines per track. setUp clears the shared static playlist so no test inherits another's, and
 * tests check that AudioService.playlist receives the very object the manager holds.
 */
package com.renverix.ROCKSTAR.DaBaby;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The playlist manager started by intent as Android starts it, its replies heard through
 * LocalBroadcastManager.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
  /**
   * Taken from the manager itself, so action and broadcast names follow any change to its
   * namespace.
   */
  private static final String NAMESPACE = Audioplayer_1594058138_a574f470ee_PlaylistManager.getNamespace();
  /**
   * Unlike the action names, the extra keys are a fixed literal here, so they must be kept equal
   * to the keys the manager reads and writes.
   */
  private static final String EXTRA = "com.example.ROCKSTAR.DaBaby.PlaylistManager.extra.";
  /**
   * Only replies with these five suffixes are heard. Any other reply is never queued, so send
   * waits its full 10 seconds and fails.
   */
  private static final String[] REPLIES = {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"};

  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Filled by the receiver as broadcasts are delivered, and drained oldest first by send.
   */
  private final List<Intent> replies = new ArrayList<>();
  private ServiceController<Audioplayer_1594058138_a574f470ee_PlaylistManager> controller;

  @Before
  public void setUp()
  {
    // The manager's playlist is static, so without this reset a playlist loaded in one test would
    // still be present in the next.
    Audioplayer_1594058138_a574f470ee_PlaylistManager.setPlaylist(null);
    IntentFilter filter = new IntentFilter();
    for (String reply : REPLIES)
      filter.addAction(NAMESPACE + "broadcast." + reply);
    // IntentFilter matching lets an intent through only if every category it carries is in the
    // filter, so replies marked with the default category still match.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
    {
      @Override
      public void onReceive(Context context, Intent intent)
      {
        replies.add(intent);
      }
    }, filter);
    // create() runs only onCreate; each test starts requests later through
    // withIntent(...).startCommand.
    controller = Robolectric.buildService(Audioplayer_1594058138_a574f470ee_PlaylistManager.class).create();
  }

  private Intent request(String action, String fileName)
  {
    // fileName may be null (the CANCEL and second EXPAND requests) or empty; putExtra stores
    // either as given.
    return new Intent(NAMESPACE + "action." + action).putExtra(EXTRA + "FILENAME", fileName);
  }

  /**
   * Starts the request and waits for the reply; returns it after checking its name and status.
   */
  private Intent send(Intent request, String reply, PlaylistManagerStatus status) throws Exception
  {
    // Every request uses startId 1 and flags 0.
    controller.withIntent(request).startCommand(0, 1);
    // This polls for up to 10 seconds. Each pass idles the main looper so queued local broadcasts
    // are delivered, then sleeps 10 ms to give work finishing elsewhere time to post its reply.
    long end = System.currentTimeMillis() + 10000;
    while (replies.isEmpty() && System.currentTimeMillis() < end)
    {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    if (replies.isEmpty())
      fail("no reply to " + request.getAction());
    // Only the oldest reply is consumed. A second reply to the same request stays queued and
    // becomes the reply the next send reads.
    Intent intent = replies.remove(0);
    assertEquals(NAMESPACE + "broadcast." + reply, intent.getAction());
    // STATUS is checked only when present, but getStatus(app) is checked on every reply.
    if (intent.hasExtra(EXTRA + "STATUS"))
      assertEquals(status.name(), intent.getStringExtra(EXTRA + "STATUS"));
    assertEquals(status, Audioplayer_1594058138_a574f470ee_PlaylistManager.getStatus(app));
    return intent;
  }

  private void write(String fileName, long timestamp, String rest) throws Exception
  {
    try (FileOutputStream out = app.openFileOutput(fileName, Context.MODE_PRIVATE))
    {
      // The header is always the same three lines, so every test file has id "trip" and name "Road
      // trip" ahead of its track lines.
      out.write(("timestamp=" + timestamp + "\nid=trip\nname=Road trip\n" + rest).getBytes(StandardCharsets.UTF_8));
    }
  }

  @Test
  public void loadTakesAFileNoOlderThanTheMaximumAge() throws Exception
  {
    // Each file= line starts a new track, so this gives two tracks; the second has a file and
    // nothing else.
    write("fresh.playlist", System.currentTimeMillis(), "file=one.mp3\ntitle=One\ndescription=First\ntype=audio\nfile=two.mp3\n");
    assertEquals("trip", send(request("LOAD", "fresh.playlist"), "PLAYLIST_LOADED", PlaylistManagerStatus.FRESH).getStringExtra(EXTRA + "PLAYLIST_ID"));
    Playlist playlist = Audioplayer_1594058138_a574f470ee_PlaylistManager.getPlaylist();
    assertEquals("Road trip", playlist.name);
    assertEquals(2, playlist.tracks.size());
    assertEquals("One", playlist.tracks.get(0).title);
    assertEquals("audio", playlist.tracks.get(0).trackType);
    assertEquals("two.mp3", playlist.tracks.get(1).file);
    assertSame(playlist, AudioService.playlist);

    // At 90,000,000 ms, i.e. 25 hours, this file is old enough to be refused as STALE, while a
    // timestamp of now is FRESH. So the maximum age lies between the two.
    write("old.playlist", System.currentTimeMillis() - 90000000L, "");
    send(request("LOAD", "old.playlist"), "PLAYLIST_NOT_LOADED", PlaylistManagerStatus.STALE);
    // createLoadIntent accepts any age
    send(Audioplayer_1594058138_a574f470ee_PlaylistManager.createLoadIntent(app, "old.playlist"), "PLAYLIST_LOADED", PlaylistManagerStatus.FRESH);
  }

  @Test
  public void loadFailsForAMissingUnreadableOrUnnamedFile() throws Exception
  {
    // A missing file and an unparsable one both answer PLAYLIST_NOT_LOADED, with different
    // statuses. An empty file name gets the generic ERROR reply instead.
    send(request("LOAD", "missing.playlist"), "PLAYLIST_NOT_LOADED", PlaylistManagerStatus.NOT_FOUND);
    write("broken.playlist", System.currentTimeMillis(), "not a playlist line\n");
    send(request("LOAD", "broken.playlist"), "PLAYLIST_NOT_LOADED", PlaylistManagerStatus.ERROR_LOADING);
    send(request("LOAD", ""), "ERROR", PlaylistManagerStatus.ERROR_LOADING);
    // None of the failed loads may leave a playlist behind.
    assertNull(Audioplayer_1594058138_a574f470ee_PlaylistManager.getPlaylist());
  }

  @Test
  public void expandedPlaylistIsSavedAndLoadsBack() throws Exception
  {
    write("short.playlist", System.currentTimeMillis(), "");
    send(request("LOAD", "short.playlist"), "PLAYLIST_LOADED", PlaylistManagerStatus.FRESH);
    // The four array resources supply the tracks to add. With SAVE_AFTER_EXPANDING set, the status
    // after expanding is SAVED rather than a loaded status, and expanded.playlist is written.
    Intent expand = request("EXPAND", "expanded.playlist")
      .putExtra(EXTRA + "FILES_RES_ID", R.array.audioplayer_1594058138_a574f470ee_files)
      .putExtra(EXTRA + "TITLES_RES_ID", R.array.audioplayer_1594058138_a574f470ee_titles)
      .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.audioplayer_1594058138_a574f470ee_descriptions)
      .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.audioplayer_1594058138_a574f470ee_track_types)
      .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    assertEquals("trip", send(expand, "PLAYLIST_EXPANDED", PlaylistManagerStatus.SAVED).getStringExtra(EXTRA + "PLAYLIST_ID"));
    Playlist expanded = Audioplayer_1594058138_a574f470ee_PlaylistManager.getPlaylist();
    assertEquals(3, expanded.tracks.size());
    assertSame(expanded, AudioService.playlist);
    // send reads the oldest queued reply first. So if the save after expanding already queued
    // PLAYLIST_SAVED, that is the reply this action-less intent's check reads.
    send(new Intent(), "PLAYLIST_SAVED", PlaylistManagerStatus.SAVED);

    // Clearing the in-memory playlist makes the next load come from the file the expand step
    // saved.
    Audioplayer_1594058138_a574f470ee_PlaylistManager.setPlaylist(null);
    send(request("LOAD", "expanded.playlist"), "PLAYLIST_LOADED", PlaylistManagerStatus.FRESH);
    Playlist loaded = Audioplayer_1594058138_a574f470ee_PlaylistManager.getPlaylist();
    assertEquals("Road trip", loaded.name);
    assertEquals(3, loaded.tracks.size());
    // The third track comes only from the expansion arrays, so reading it back shows they were
    // written to the file.
    assertEquals("track3.mp3", loaded.tracks.get(2).file);
    assertEquals("Third track", loaded.tracks.get(2).description);
  }

  @Test
  public void expandAndSaveNeedAPlaylist() throws Exception
  {
    // setUp left no playlist, so EXPAND and SAVE are refused, each with its own error status.
    send(request("EXPAND", "none.playlist"), "ERROR", PlaylistManagerStatus.ERROR_EXPANDING);
    send(request("SAVE", "none.playlist"), "ERROR", PlaylistManagerStatus.ERROR_SAVING);
  }

  @Test
  public void requestsAfterCancelEndCancelled() throws Exception
  {
    write("cancel.playlist", System.currentTimeMillis(), "");
    send(request("LOAD", "cancel.playlist"), "PLAYLIST_LOADED", PlaylistManagerStatus.FRESH);
    // Started without send, so no reply is awaited. Any reply it did broadcast would be the one
    // the next send reads.
    controller.withIntent(request("CANCEL", null)).startCommand(0, 1);
    // After CANCEL, even a valid, fresh file is refused with a cancelled status for that kind of
    // request.
    send(request("LOAD", "cancel.playlist"), "ERROR", PlaylistManagerStatus.CANCELLED_LOADING);
    send(request("EXPAND", null), "ERROR", PlaylistManagerStatus.CANCELLED_EXPANDING);
  }
}
