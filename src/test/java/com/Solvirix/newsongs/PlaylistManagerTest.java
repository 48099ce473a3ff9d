/*
 * Exercises the playlist manager service end to end: saving the current playlist to a file,
 * loading it back, refusing stale, missing or blank-named files, expanding it from resource
 * arrays, cancelling, and reading the stored status. Each test gets a fresh Host, a Broadcasts
 * recorder and a one-track base playlist set as current. A request goes out as a started intent,
 * and Host.run() carries it and anything it starts through to the end. The test then checks the
 * status the manager keeps in shared preferences, the current playlist and the last broadcast of
 * each kind.
 */
package com.Solvirix.newsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Actions and broadcasts are named as this prefix plus "action." or "broadcast." and the name,
     * while extras use EXTRA, whose prefix is different.
     */
    private static final String PREFIX = "com.Solvirix.newsongs.Audio542862.PlaylistManager.";
    private static final String EXTRA = "com.Solvirix.newsongs.PlaylistManager.extra.";

    private Host host;
    private Broadcasts broadcasts;
    private Playlist base;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // Registered before any request is sent, so every broadcast of these five actions during
        // the test is recorded.
        broadcasts = new Broadcasts(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
                PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "Title");
        builder.author = "Author";
        builder.genre = "Genre";
        builder.category = "Category";
        builder.language = "en";
        // The four arrays are parallel, giving one track with its URL, title, description and
        // type.
        base = builder.addTracks(new String[] { "http://localhost/a.mp3" }, new String[] { "A" },
                new String[] { "The A" }, new String[] { "file" }).build();
        // This runs after Host has cleared the current playlist, so every test starts with base
        // unless it clears it again.
        Audio542862_PlaylistManager.setCurrentPlaylist(base);
    }

    private Intent action(String name) {
        // The explicit component is what lets Host.run() find the manager's class and run it.
        return new Intent(PREFIX + "action." + name, null, host.app, Audio542862_PlaylistManager.class);
    }

    private PlaylistStatus run(Intent intent) throws Exception {
        // Under Robolectric startService only records the intent, and run() does the work, so
        // readStatus sees the final status and not an intermediate one.
        host.app.startService(intent);
        host.run();
        return Audio542862_PlaylistManager.readStatus(host.app);
    }

    private Intent expand() {
        // Names the four string-array resources that the manager reads to expand the playlist.
        return action("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
    }

    @Test
    public void savesTheCurrentPlaylist() throws Exception {
        assertEquals(PlaylistStatus.SAVED, run(action("SAVE").putExtra(EXTRA + "FILENAME", "list")));

        // A non-empty file of that name in the app's private files folder shows that the playlist
        // was written.
        assertTrue(host.app.getFileStreamPath("list").length() > 0);
        assertEquals("list", broadcasts.last(PREFIX + "broadcast.PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void loadsASavedPlaylist() throws Exception {
        run(action("SAVE").putExtra(EXTRA + "FILENAME", "list"));
        // Clearing the current playlist means the load has to rebuild it from the file instead of
        // keeping base.
        Audio542862_PlaylistManager.setCurrentPlaylist(null);

        assertEquals(PlaylistStatus.FRESH, run(Audio542862_PlaylistManager.createLoadIntent(host.app, "list")));

        Playlist loaded = Audio542862_PlaylistManager.getCurrentPlaylist();
        // The fields are joined so that one assertion compares them all at once.
        assertEquals(base.id + base.title + base.author + base.genre + base.category + base.language,
                loaded.id + loaded.title + loaded.author + loaded.genre + loaded.category + loaded.language);
        AudioItem track = loaded.tracks.get(0);
        assertEquals("http://localhost/a.mp3 A The A file", track.fileUrl + " " + track.title + " " + track.description + " " + track.trackType);
        assertEquals(1, loaded.tracks.size());
        // The loaded playlist is also handed to AudioService, as the very same object.
        assertSame(loaded, AudioService.playlist);
        Intent intent = broadcasts.last(PREFIX + "broadcast.PLAYLIST_LOADED");
        assertEquals("list", intent.getStringExtra(EXTRA + "FILENAME"));
        assertEquals("id", intent.getStringExtra(EXTRA + "PLAYLIST_ID"));
    }

    @Test
    public void aStaleOrMissingPlaylistIsNotLoaded() throws Exception {
        run(action("SAVE").putExtra(EXTRA + "FILENAME", "list"));
        // Sleeping 20 ms and then allowing a maximum age of 10 ms makes the saved file older than
        // the limit, so the load gives STALE.
        Thread.sleep(20);

        assertEquals(PlaylistStatus.STALE, run(action("LOAD").putExtra(EXTRA + "FILENAME", "list")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L)));
        assertEquals("STALE", broadcasts.last(PREFIX + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // A file that was never saved gives NOT_FOUND, and neither failed load replaces the
        // current playlist, as the assertSame below checks.
        assertEquals(PlaylistStatus.NOT_FOUND, run(Audio542862_PlaylistManager.createLoadIntent(host.app, "none")));
        assertEquals("NOT_FOUND", broadcasts.last(PREFIX + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertSame(base, Audio542862_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void aBlankFileNameIsAnError() throws Exception {
        // An empty name gives an error status broadcast under ERROR, not NOT_FOUND, both when
        // loading and when saving.
        assertEquals(PlaylistStatus.ERROR_LOADING, run(Audio542862_PlaylistManager.createLoadIntent(host.app, "")));
        assertEquals("ERROR_LOADING", broadcasts.last(PREFIX + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));

        assertEquals(PlaylistStatus.ERROR_SAVING, run(action("SAVE").putExtra(EXTRA + "FILENAME", "")));
        assertEquals("ERROR_SAVING", broadcasts.last(PREFIX + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandsTheCurrentPlaylistFromTheArraysAndSavesIt() throws Exception {
        // With SAVE_AFTER_EXPANDING set, the status that is finally stored is SAVED rather than an
        // expanding one.
        assertEquals(PlaylistStatus.SAVED, run(expand().putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILENAME", "list")));

        Playlist expanded = Audio542862_PlaylistManager.getCurrentPlaylist();
        // Expansion keeps base's metadata unchanged and only rebuilds the tracks.
        assertEquals("id Title Author Genre Category en", expanded.id + " " + expanded.title + " " + expanded.author
                + " " + expanded.genre + " " + expanded.category + " " + expanded.language);
        String[] files = host.app.getResources().getStringArray(R.array.playlist_files);
        // The track count equals the length of the files array, and the last track takes the
        // array's last URL.
        assertEquals(files.length, expanded.tracks.size());
        AudioItem last = expanded.tracks.get(files.length - 1);
        assertEquals(files[files.length - 1], last.fileUrl);
        assertEquals("Second Song", last.title);
        assertEquals("id", broadcasts.last(PREFIX + "broadcast.PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertTrue(host.app.getFileStreamPath("list").exists());
    }

    @Test
    public void nothingToExpandWithoutACurrentPlaylist() throws Exception {
        Audio542862_PlaylistManager.setCurrentPlaylist(null);

        assertEquals(PlaylistStatus.ERROR_EXPANDING, run(expand()));

        // A failed expansion leaves the current playlist null.
        assertNull(Audio542862_PlaylistManager.getCurrentPlaylist());
        assertEquals("ERROR_EXPANDING", broadcasts.last(PREFIX + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelStopsLoadingAndExpanding() throws Exception {
        run(action("SAVE").putExtra(EXTRA + "FILENAME", "list"));
        // The service is built directly rather than through Host, so the cancel and the two
        // requests after it all reach this one instance and run in order on this thread.
        Audio542862_PlaylistManager service = Robolectric.buildService(Audio542862_PlaylistManager.class).create().get();
        service.onStartCommand(action("CANCEL"), 0, 1);

        // onHandleIntent is protected but reachable here because the test is in the same package.
        // The status is stored as soon as the call returns.
        service.onHandleIntent(Audio542862_PlaylistManager.createLoadIntent(host.app, "list"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio542862_PlaylistManager.readStatus(host.app));
        service.onHandleIntent(expand());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio542862_PlaylistManager.readStatus(host.app));
        // Broadcasts are delivered through the main looper, so it must be idled before the ERROR
        // broadcast can be read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("CANCELLED_EXPANDING", broadcasts.last(PREFIX + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "Title");
        // A builder cancelled before addTracks builds a playlist with no tracks.
        builder.cancel();
        assertTrue(builder.addTracks(new String[] { "a" }, new String[] { "A" }, new String[] { "" }, new String[] { "file" })
                .build().tracks.isEmpty());
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        // A PlaylistFile already marked CANCELLED reads nothing on load, so its timestamp stays 0.
        file.state = Playlist.PlaylistFile.FileStatus.CANCELLED;
        file.load(host.app, "list");
        assertEquals(0L, file.timestamp);
    }

    @Test
    public void otherPartsReadTheStoredStatus() {
        PlaylistStatus[] stored = { PlaylistStatus.EXPANDING, PlaylistStatus.LOADING, PlaylistStatus.SAVING, PlaylistStatus.SAVED };
        // Each string gives isExpanding, isLoadingOrExpanding and isSavingOrExpanding in turn. For
        // example, EXPANDING makes all three true, LOADING only the second, SAVING only the third,
        // and SAVED none.
        String[] expected = { "true true true", "false true false", "false false true", "false false false" };
        for (int i = 0; i < stored.length; i++) {
            // Writes the enum's name straight into the manager's preferences file (mode 0 is
            // MODE_PRIVATE). commit() finishes before it returns, so the read that follows sees
            // the new value.
            host.app.getSharedPreferences("com.Solvirix.newsongs.Audio542862.PlaylistManager", 0).edit()
                    .putString("STATUS", stored[i].name()).commit();
            assertEquals(stored[i], Audio542862_PlaylistManager.readStatus(host.app));
            assertEquals(expected[i], Audio542862_PlaylistManager.isExpanding(host.app) + " "
                    + Audio542862_PlaylistManager.isLoadingOrExpanding(host.app) + " "
                    + Audio542862_PlaylistManager.isSavingOrExpanding(host.app));
        }
    }
}
