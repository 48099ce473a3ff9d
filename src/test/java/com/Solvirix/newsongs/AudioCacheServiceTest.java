/*
 * Exercises AudioCacheService and its helper services under Robolectric against a stub song
 * server. It covers download, refusal of an HTML page, forced replacement, deletion and its
 * failure, and saving only on change. It also covers loading and merging saved cache maps,
 * downloads that finish after the current cache file has changed, and direct use through the bound
 * interface. Each test starts services or calls the service and calls host.run() to let them work.
 * It then checks the cache map, the files and the broadcasts that Broadcasts recorded.
 */
package com.Solvirix.newsongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import songserver.SongServer;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of every extra key the services read or send; CACHE prefixes the service's actions
     * and broadcasts.
     */
    private static final String EXTRA = "com.example.newsongs.extra.";
    private static final String CACHE = "com.example.newsongs.AudioCache.";

    private Host host;
    private SongServer server;
    private Broadcasts broadcasts;
    private String song;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // Port 0 is enough here, since every song URL comes from server.url.
        server = new SongServer(new File("stubs/songs"), 0);
        song = server.url("/first-song.mp3");
        // Records these broadcasts so a test can read the last one of an action, or all that were
        // received.
        broadcasts = new Broadcasts(CACHE + "broadcast.DOWNLOADED", CACHE + "broadcast.ERROR",
                CACHE + "broadcast.ALREADY_IN_CACHE", CACHE + "broadcast.DELETED", CACHE + "broadcast.SAVED",
                CACHE + "broadcast.LOADED", CACHE + "broadcast.STATUS_CHANGE",
                "com.example.newsongs.FileDownloader.broadcast.PROGRESS",
                "com.example.newsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND",
                "com.example.newsongs.AudioCacheUpdater.broadcast.SAVED");
    }

    @After
    public void tearDown() {
        server.close();
    }

    private Intent action(String name) {
        // An explicit intent to AudioCacheService whose action is CACHE + "action." + name, e.g.
        // "com.example.newsongs.AudioCache.action.DOWNLOAD".
        return new Intent(CACHE + "action." + name, null, host.app, AudioCacheService.class);
    }

    /** The cache "cache" made current, with the song downloaded into it. */
    private File download() throws Exception {
        // The current file is set first, so the saved map to check afterwards is "cache".
        host.cache.setCurrentFile("cache", false);
        host.app.startService(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", song));
        host.run();
        return new File(host.cache.getFilePath(song));
    }

    @Test
    public void downloadsASongShowsItsProgressAndSavesTheCache() throws Exception {
        final NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        final List<String> shown = new ArrayList<String>();
        // Each PROGRESS broadcast copies the notification's current text, so the list gets one
        // entry per progress report.
        new Broadcasts("com.example.newsongs.FileDownloader.broadcast.PROGRESS") {
            @Override
            public void onReceive(Context context, Intent intent) {
                shown.add(shadowOf(notifications).getNotification(R.id.audio_download_notification)
                        .extras.getCharSequence("android.text").toString());
            }
        };
        File file = download();

        assertArrayEquals(Files.readAllBytes(new File("stubs/songs/first-song.mp3").toPath()), Files.readAllBytes(file.toPath()));
        assertTrue(host.cache.isCached(song));
        assertEquals(CacheItem.CacheState.DOWNLOADED, host.cache.getItem(song).status);
        assertEquals(file.getPath(), broadcasts.last(CACHE + "broadcast.DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        Intent progress = broadcasts.last("com.example.newsongs.FileDownloader.broadcast.PROGRESS");
        // The last progress report's total must equal the finished file's size.
        assertEquals(file.length(), progress.getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        assertEquals("cache", progress.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        // Exactly one progress report, naming the song's file name.
        assertEquals(Arrays.asList("first-song.mp3"), shown);
        // Once the download ends, the service must have left the foreground.
        assertTrue(shadowOf(host.cache).isForegroundStopped());
        assertEquals("cache", broadcasts.last(CACHE + "broadcast.SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(AudioCacheMap.load(host.app, "cache").contains(song));
    }

    @Test
    public void aSongAlreadyCachedIsNotFetchedAgain() throws Exception {
        File file = download();
        // Kept to prove later that the cached file was not rewritten.
        long modified = file.lastModified();

        // enqueue still reports true for a cached song, yet no service is started; the answer
        // comes as ALREADY_IN_CACHE after run.
        assertTrue(host.cache.enqueue(song));

        assertNull(shadowOf(host.app).getNextStartedService());
        host.run();
        assertEquals(file.getPath(), broadcasts.last(CACHE + "broadcast.ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(modified, file.lastModified());
        assertTrue(shadowOf(host.cache).isForegroundStopped());
    }

    @Test
    public void anHtmlPageIsRefusedAndLeavesNoFile() throws Exception {
        // The status page is served as text/html, so its download must be refused.
        String page = server.url("/7.html");
        host.cache.setCurrentFile("cache", false);
        host.cache.enqueue(page);
        host.run();

        assertEquals(CacheItem.CacheState.ERROR, host.cache.getItem(page).status);
        assertFalse(host.cache.isCached(page));
        // The error names the content type it refused.
        assertTrue(broadcasts.last(CACHE + "broadcast.ERROR").getStringExtra(EXTRA + "FILE").contains("text/html"));
        assertFalse(new File(host.cache.getFilePath(page)).exists());
        // Neither the final file nor its ".part" download file may remain.
        assertFalse(new File(host.cache.getFilePath(page) + ".part").exists());
    }

    @Test
    public void aForcedDownloadReplacesTheCachedFile() throws Exception {
        File file = download();
        // A one-byte file in place of the song shows whether the forced download wrote it again.
        Files.write(file.toPath(), new byte[] { 1 });

        host.app.startService(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", song).putExtra(EXTRA + "OVERWRITE", true));
        host.run();

        assertArrayEquals(Files.readAllBytes(new File("stubs/songs/first-song.mp3").toPath()), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void deletesACachedSong() throws Exception {
        File file = download();

        host.app.startService(action("DELETE").putExtra(EXTRA + "FROM_URI", song));
        host.run();

        assertFalse(file.exists());
        assertFalse(host.cache.isCached(song));
        assertEquals(song, broadcasts.last(CACHE + "broadcast.DELETED").getStringExtra(EXTRA + "FROM_URI"));
    }

    @Test
    public void aFileThatCannotBeDeletedIsReported() throws Exception {
        // A non-empty folder at the song's path can't be removed by File.delete, so the deletion
        // must fail.
        File folder = new File(host.app.getCacheDir(), "song.mp3");
        assertTrue(new File(folder, "inside").mkdirs());
        // The map is pointed at the folder and the song is flagged as cached without any download.
        host.cache.currentMap.setPath(song, folder.getPath());
        host.cache.setItemFlag(song, true);

        host.app.startService(action("DELETE").putExtra(EXTRA + "FROM_URI", song));
        host.run();

        assertTrue(host.cache.isCached(song));
        Intent error = broadcasts.last(CACHE + "broadcast.ERROR");
        assertEquals(song, error.getStringExtra(EXTRA + "FILE"));
        // The message names the path that could not be removed.
        assertEquals("Unable to delete " + folder.getPath(), error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void savesTheCacheOnlyWhenItChanged() throws Exception {
        // A status change is the only change made before the first save.
        host.cache.setItemStatus(song, CacheItem.CacheState.QUEUED);
        host.app.startService(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "other"));
        host.run();

        File file = host.app.getFileStreamPath("other");
        assertEquals("other", broadcasts.last(CACHE + "broadcast.SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(AudioCacheMap.load(host.app, "other").hasEntry(song));

        // With the file gone, a second save asked for only if changed must write nothing, since
        // nothing changed after the first.
        assertTrue(file.delete());
        host.app.startService(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "other")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        host.run();
        assertFalse(file.exists());
    }

    @Test
    public void aChangeMadeWhileTheCacheIsBeingSavedIsSavedNextTime() throws Exception {
        String other = server.url("/second-song.mp3");
        host.cache.setCurrentFile("cache", false);
        host.cache.setItemStatus(song, CacheItem.CacheState.QUEUED);
        host.run();
        host.cache.saveCache("cache");
        // The saver writes, and its answer waits on the main looper while the next change is made.
        Intent save = shadowOf(host.app).getNextStartedService();
        // onHandleIntent is called directly instead of letting the started service run.
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        // Two milliseconds of sleep put the next change after the save's write in clock time.
        Thread.sleep(2);
        host.cache.setItemStatus(other, CacheItem.CacheState.QUEUED);
        host.run();

        host.app.startService(action("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        host.run();
        // The second song, changed during the save, must be in the later save.
        assertTrue(AudioCacheMap.load(host.app, "cache").hasEntry(other));
    }

    @Test
    public void loadsASavedCacheAndMakesItCurrent() throws Exception {
        // A map written straight to the file "cache", with a path that doesn't exist on disk.
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.setPath(song, "/music/first-song.mp3");
        saved.setFlag(song, true);
        saved.save(host.app, "cache");

        // Making "cache" current loads that file once host.run() runs.
        host.cache.setCurrentFile("cache", false);
        host.run();

        assertTrue(host.cache.isCached(song));
        // The path comes back exactly as saved.
        assertEquals("/music/first-song.mp3", host.cache.getFilePath(song));
        assertEquals("cache", broadcasts.last(CACHE + "broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void loadsAnotherCacheEachTimeItIsAskedFor() throws Exception {
        String other = server.url("/second-song.mp3");
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.setFlag(song, true);
        saved.save(host.app, "other");
        host.app.startService(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "other"));
        host.run();
        // The file changes after the first load, so only a fresh read of it knows the second song.
        saved.setFlag(other, true);
        saved.save(host.app, "other");

        host.app.startService(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "other"));
        host.run();
        assertTrue(AudioCacheService.getCacheMap("other").hasEntry(other));
    }

    @Test
    public void aMissingCacheFileIsAnError() throws Exception {
        host.cache.setCurrentFile("cache", false);
        // There is no FILENAME extra; the test expects the current file "cache" to be used.
        host.app.startService(action("LOAD_CACHE"));
        host.run();

        Intent notFound = broadcasts.last("com.example.newsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        assertEquals("cache", notFound.getStringExtra(EXTRA + "FILENAME"));
        // The read defaults to true, so false proves the extra was sent as false rather than left
        // out.
        assertFalse(notFound.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", true));
        assertNotNull(broadcasts.last(CACHE + "broadcast.ERROR"));
        // A failed load must add nothing to the map.
        assertFalse(host.cache.hasItem(song));
    }

    @Test
    public void mergesAnOldCacheIntoTheCurrentOneAndDeletesIt() throws Exception {
        // Two real files: kept is the current map's copy of the song, and replaced is the old
        // map's.
        File kept = new File(host.app.getCacheDir(), "kept.mp3");
        File replaced = new File(host.app.getCacheDir(), "replaced.mp3");
        assertTrue(kept.createNewFile() && replaced.createNewFile());
        String other = server.url("/second-song.mp3");
        AudioCacheMap old = new AudioCacheMap(null);
        old.setPath(other, "/music/second-song.mp3");
        old.setFlag(other, true);
        // The old map points the same song at a different file, which the merge must drop.
        old.setPath(song, replaced.getPath());
        old.setFlag(song, true);
        old.save(host.app, "old");
        host.cache.setCurrentFile("cache", false);
        host.cache.currentMap.setPath(song, kept.getPath());
        host.cache.setItemFlag(song, true);

        // Starts AudioCacheLoader directly with merge-and-delete, instead of going through an
        // AudioCacheService action.
        host.app.startService(new Intent(host.app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "old").putExtra(EXTRA + "MERGE_AND_DELETE", true));
        host.run();

        assertTrue(host.cache.isCached(other));
        // For a song in both maps the current path wins; the old map's other song is added.
        assertEquals(kept.getPath(), host.cache.getFilePath(song));
        // The losing file is deleted and reported with its path.
        assertFalse(replaced.exists());
        assertTrue(kept.exists());
        assertEquals(replaced.getPath(), broadcasts.last(CACHE + "broadcast.DELETED").getStringExtra(EXTRA + "TO_PATH"));
        // The old cache file is removed and afterwards counts as not found.
        assertFalse(host.app.getFileStreamPath("old").exists());
        assertTrue(AudioCacheService.wasNotFound(host.app, "old"));
        // Merging changes the current map in place, so it stays the one registered under "cache".
        assertSame(host.cache.currentMap, AudioCacheService.getCacheMap("cache"));
        assertEquals("old", broadcasts.last(CACHE + "broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
    }

    /** The song's download, with autoplay, queued for the cache "cache" before "other" becomes current. */
    private void downloadForCacheThenOpenOther() {
        // The broadcast action "autoplay" is what the tests later look for among the app's
        // broadcasts.
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        host.cache.setCurrentFile("cache", false);
        host.cache.download(song, false, true, autoplay);
        // Switching to "other" before host.run() means the download finishes while another map is
        // current.
        host.cache.setCurrentFile("other", false);
    }

    @Test
    public void recordsADownloadInTheCacheItWasStartedFor() throws Exception {
        downloadForCacheThenOpenOther();
        host.run();

        // The current map "other" never gets the song; the file "cache" it was started for does.
        assertFalse(host.cache.hasItem(song));
        assertTrue(AudioCacheMap.load(host.app, "cache").contains(song));
        Intent saved = broadcasts.last("com.example.newsongs.AudioCacheUpdater.broadcast.SAVED");
        assertEquals(song, saved.getStringExtra(EXTRA + "KEY"));
        assertTrue(saved.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        assertEquals(song, broadcasts.last(CACHE + "broadcast.DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        // The autoplay PendingIntent must have fired, as the first broadcast the app sent.
        assertEquals("autoplay", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(host.cache).isForegroundStopped());
    }

    @Test
    public void aDownloadForAnotherCacheThatTheCurrentOneHoldsIsReportedOnce() throws Exception {
        downloadForCacheThenOpenOther();
        // This time the current map also has the song, as QUEUED.
        host.cache.setItemStatus(song, CacheItem.CacheState.QUEUED);
        host.run();

        assertTrue(host.cache.isCached(song));
        // Though both maps record the song, DOWNLOADED and autoplay are each sent only once.
        assertEquals(1, count(broadcasts.received, CACHE + "broadcast.DOWNLOADED"));
        assertEquals(1, count(shadowOf(host.app).getBroadcastIntents(), "autoplay"));
        assertTrue(shadowOf(host.cache).isForegroundStopped());
    }

    /**
     * Counts the intents in the list with exactly this action.
     */
    private static int count(List<Intent> intents, String action) {
        int count = 0;
        for (Intent intent : intents) {
            if (action.equals(intent.getAction())) {
                count++;
            }
        }
        return count;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundClientsReadAndChangeTheCurrentMap() {
        // onBind returns the ServiceBinder, whose getService gives the service itself; the cast is
        // unchecked because of the generic type.
        AudioCacheOperations operations = ((ServiceBinder<AudioCacheService>) host.cache.onBind(null)).getService();

        operations.setItemStatus(song, CacheItem.CacheState.QUEUED);
        operations.setItemFlag(song, true);
        operations.setItemSize(song, 42);
        // Runs the main looper's queue so the broadcasts from these changes are delivered before
        // the checks.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertTrue(operations.hasItem(song) && operations.isCached(song));
        assertEquals(42, operations.getItem(song).size);
        Intent change = broadcasts.last(CACHE + "broadcast.STATUS_CHANGE");
        assertEquals(song, change.getStringExtra(EXTRA + "FILE"));
        // The status arrives as the enum constant's name.
        assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));
    }
}
