/*
 * Runs AudioCacheService under Robolectric against a local HTTP server and checks downloads,
 * deletes, cache save and load, and AudioCacheMap eviction. setUp starts the server and registers
 * a local receiver for the service's result broadcasts before the service is created. Each test
 * sends commands with start and then calls await. await plays Android's part: it creates and runs
 * every service the cache service asked to start, and drains the main looper until the expected
 * broadcast arrives. Real files are written under Robolectric's external storage and the app's
 * files directory.
 */
package com.renverix.ROCKSTAR.DaBaby;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * AudioCacheService started and bound as Android does it; the services that it starts run as they
 * would on a device, and downloads come from an HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The prefix of every extra key. The services read extras under these full names and echo them
     * back.
     */
    private static final String EXTRA = "com.renverix.ROCKSTAR.DaBaby.extra.";
    /**
     * Only the cache service's broadcasts with these results are collected. The workers' own
     * replies use other action names and are never received.
     */
    private static final String[] RESULTS = {"ALREADY_IN_CACHE", "DOWNLOADED", "DELETED", "ERROR",
            "LOADED", "SAVED"};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled on the main looper by the receiver and drained by await. await removes each broadcast
     * it returns, so a later wait for the same result needs a new broadcast.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system choose a free port. url() reads the port back from getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers every path with the body "bytes of " plus the path, for example "bytes of
        // /first.mp3". Paths ending in .html are typed text/html, and paths starting with /missing
        // get a 404; these drive the error tests.
        server.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath();
            byte[] body = ("bytes of " + name).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type",
                    name.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // Passing body.length sends a Content-Length header, so the download's total size is
            // known.
            exchange.sendResponseHeaders(name.startsWith("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String result : RESULTS) {
            filter.addAction("com.renverix.ROCKSTAR.DaBaby.AudioCache.broadcast." + result);
        }
        // Added because an intent carrying CATEGORY_DEFAULT matches only filters that list that
        // category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The service is created only after the receiver is registered, so no early broadcast is
        // lost.
        startService();
    }

    @After
    public void tearDown() {
        // Destroys the service after each test. stop(0) shuts the server down without waiting.
        controller.destroy();
        server.stop(0);
    }

    private void startService() {
        // create() runs only onCreate. onBind is then called directly to get the binder, as a
        // bound client would receive it.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private void start(String action, String extra, String value) {
        // Delivers a single command with flags 0 and startId 1. Every command reuses startId 1.
        controller.withIntent(new Intent("com.renverix.ROCKSTAR.DaBaby.AudioCache.action." + action)
                .putExtra(EXTRA + extra, value)).startCommand(0, 1);
    }

    /**
     * Starts each service that was asked for, as Android would, until AudioCacheService broadcasts
     * the result.
     */
    private Intent await(String result) throws Exception {
        // A twenty-second deadline, so a broadcast that never comes fails the test instead of
        // hanging it.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            Intent started;
            // Robolectric records startService calls without running them. Each recorded intent is
            // built into its named service class, with that intent, and started here, so the
            // worker services actually handle their requests.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                Robolectric.buildService(Class.forName(started.getComponent().getClassName())
                        .asSubclass(Service.class), started).create().startCommand(0, 1);
            }
            // Runs the tasks posted to the main looper, which is where LocalBroadcastManager
            // delivers broadcasts.
            shadowOf(Looper.getMainLooper()).idle();
            for (Iterator<Intent> iterator = broadcasts.iterator(); iterator.hasNext(); ) {
                Intent intent = iterator.next();
                // Matched by suffix only, so any action ending in ".broadcast." plus the result is
                // accepted.
                if (intent.getAction().endsWith(".broadcast." + result)) {
                    iterator.remove();
                    return intent;
                }
            }
            // Gives background work time to progress before polling again.
            Thread.sleep(10);
        }
        fail("no " + result + " broadcast, only " + broadcasts);
        return null;
    }

    private String download(String name) throws Exception {
        start("DOWNLOAD", "FROM_URI", url(name));
        // The first DOWNLOADED broadcast must be for this url. The returned url is also the uri
        // the cache is keyed by.
        assertEquals(url(name), await("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        return url(name);
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Two downloads land at their own cache paths with the server's bytes, and no temporary file
     * is left. Asking again for a cached uri answers ALREADY_IN_CACHE, starts no service, and
     * leaves the foreground stopped.
     */
    @Test
    public void downloadFillsTheCacheOnceForEachUri() throws Exception {
        String first = download("first.mp3");
        String second = download("second.mp3");
        assertEquals("bytes of /first.mp3", read(service.getCachePath(first)));
        assertEquals("bytes of /second.mp3", read(service.getCachePath(second)));
        assertTrue(service.isCached(first));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(second).status);
        // The temporary path is the cache path plus .tmp, and the rename must have removed it.
        assertFalse(new File(service.getTempPath(first)).exists());

        start("DOWNLOAD", "FROM_URI", first);
        assertEquals(service.getCachePath(first), await("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        // No worker was asked to start, so the service answered from its own map.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }

    /**
     * missing.mp3 gets a 404 and page.html a text/html type, and both end in ERROR. An empty uri
     * starts no worker at all.
     */
    @Test
    public void failedDownloadsEndInErrorAndAnEmptyUriStartsNothing() throws Exception {
        start("DOWNLOAD", "FROM_URI", url("missing.mp3"));
        // The ERROR broadcast carries the reason in FILE, and here that reason contains the 404
        // code.
        assertTrue(await("ERROR").getStringExtra(EXTRA + "FILE").contains("404"));
        assertEquals(CacheItem.Status.ERROR, service.getItem(url("missing.mp3")).status);

        start("DOWNLOAD", "FROM_URI", url("page.html"));
        // The server answered 200 here, so the error can only come from the content-type check.
        assertTrue(await("ERROR").getStringExtra(EXTRA + "FILE").contains("text/html"));
        assertFalse(service.isCached(url("page.html")));
        // No file at the cache path shows that the temporary file was never renamed over it.
        assertFalse(new File(service.getCachePath(url("page.html"))).exists());

        start("DOWNLOAD", "FROM_URI", "");
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }

    /**
     * Deleting a downloaded uri reports its path in TO_PATH and removes both the file and the
     * cached flag.
     */
    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String uri = download("song.mp3");
        String path = service.getCachePath(uri);
        start("DELETE", "FROM_URI", uri);
        assertEquals(path, await("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
    }

    /**
     * A cache selected and saved under a file name comes back after the service is destroyed and
     * recreated. The test also covers loading a missing file and loading a file that is no longer
     * current.
     */
    @Test
    public void savedCacheComesBackAfterARestart() throws Exception {
        service.selectCache("saved.cache", true);
        await("ERROR"); // no such file yet
        String uri = download("kept.mp3");
        String path = service.getCachePath(uri);
        // An empty FILENAME saves the currently selected cache, as the FILENAME in the SAVED reply
        // shows.
        start("SAVE_CACHE", "FILENAME", "");
        assertEquals("saved.cache", await("SAVED").getStringExtra(EXTRA + "FILENAME"));

        controller.destroy();
        // Clears the registration under that name, so the LOADED below has to come from reading
        // the file.
        AudioCacheService.registerCache("saved.cache", null);
        startService();
        service.selectCache("saved.cache", true);
        assertEquals("saved.cache", await("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached(uri));
        assertEquals(path, service.getCachePath(uri));

        // Loading a file that does not exist answers ERROR.
        start("LOAD_CACHE", "FILENAME", "missing.cache");
        await("ERROR");

        // a load of a file that is not current changes nothing, and a later load of it still runs
        service.selectCache("other.cache", true);
        await("ERROR");
        start("LOAD_CACHE", "FILENAME", "saved.cache");
        // The loader is built and run by hand, so its reply arrives while other.cache is current.
        // containsItem then checks that the current map did not gain the uri.
        Robolectric.buildService(AudioCacheLoader.class).create().get()
                .onHandleIntent(shadowOf(app).getNextStartedService());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(service.containsItem(uri));
        // Cleared again so that this selectCache reads the file instead of finding the map
        // registered.
        AudioCacheService.registerCache("saved.cache", null);
        service.selectCache("saved.cache", true);
        assertEquals("saved.cache", await("LOADED").getStringExtra(EXTRA + "FILENAME"));
    }

    /**
     * A download started while first.cache is current, and finished after second.cache is
     * selected, is recorded in first.cache's file and not in the map that is now current.
     */
    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        service.selectCache("first.cache", true);
        await("ERROR"); // no such file yet
        String uri = url("other.mp3");
        start("DOWNLOAD", "FROM_URI", uri);
        service.selectCache("second.cache", true);
        assertEquals(uri, await("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(service.containsItem(uri));

        // A separate map reads the file straight from the app's files directory, without going
        // through the service.
        AudioCacheMap recorded = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        recorded.load(app, "first.cache");
        assertTrue(recorded.isCached(uri));
        assertEquals("bytes of /other.mp3", read(recorded.getPath(uri)));
    }

    /**
     * A size-2 map with a delete listener and real temporary files shows that eviction picks the
     * least recently used entry, deletes its file, and reports the deletion.
     */
    @Test
    public void mapPastItsSizeDropsTheLeastRecentlyUsedEntryAndItsFile() throws Exception {
        final List<String> deleted = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(2, (fromUri, toPath, deleteSuccess) ->
                deleted.add(fromUri + " " + toPath + " " + deleteSuccess));
        String[] paths = new String[3];
        for (int index = 0; index < 3; index++) {
            paths[index] = folder.newFile("file" + index).getPath();
            map.setPath("uri" + index, paths[index]);
            map.setCached("uri" + index, true);
            // Trace: after uri0 and uri1 are added, uri0 is read last. Adding uri2 makes three
            // entries, so the eldest, uri1, is evicted. Without this read, uri0 would be evicted
            // instead.
            map.isCached("uri0"); // uri0 stays the most recently used
        }
        // Exactly one eviction happened, and it reports a successful delete.
        assertArrayEquals(new Object[]{"uri1 " + paths[1] + " true"}, deleted.toArray());
        assertFalse(new File(paths[1]).exists());
        assertFalse(map.contains("uri1"));
        assertTrue(map.contains("uri0") && map.contains("uri2"));
    }
}
