/*
 * Drives the main activity under Robolectric against the stub song server. It covers the first and
 * second start, a tap that caches a song, and long-press track info for a stream, a cached song
 * and an uncached one. It also checks the toast shown when the status page can't be fetched.
 */
package com.Solvirix.newsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.net.URI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import songserver.SongServer;

@RunWith(RobolectricTestRunner.class)
public class Audio542862Test {

    private Host host;
    private SongServer server;
    private ActivityController<Audio542862> controller;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        String[] files = host.app.getResources().getStringArray(R.array.playlist_files);
        // Bound to the port in the first playlist URL, because the app's URLs are fixed in
        // resources.
        server = new SongServer(new File("stubs/songs"), URI.create(files[0]).getPort());
        start();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * setup() runs the activity through create, start and resume; host.run() follows before the
     * list is looked up.
     */
    private void start() throws Exception {
        controller = Robolectric.buildActivity(Audio542862.class).setup();
        host.run();
        list = (ListView) controller.get().findViewById(R.id.track_list);
    }

    private String shown() {
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            // Rows are joined with a trailing '|', so three rows read "A|B|C|".
            texts.append(list.getItemAtPosition(i)).append('|');
        }
        return texts.toString();
    }

    /** Long-presses the track and returns what the track info dialog shows. */
    private String trackInfo(int position) throws Exception {
        // Calls the listener directly with no view; the position doubles as the row id.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        host.run();
        // The info must not come through the activity's managed dialog 3; the latest Dialog shown
        // is read instead.
        assertNull(shadowOf(controller.get()).getDialogById(3));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        StringBuilder texts = new StringBuilder();
        // Each field is followed by '|', so an empty field shows as nothing between two bars.
        for (int id : new int[] { R.id.track_info_title, R.id.track_info_artist, R.id.track_info_album,
                R.id.track_info_year, R.id.track_info_shoutcast, R.id.track_info_description }) {
            texts.append(((TextView) dialog.findViewById(id)).getText()).append('|');
        }
        return texts.toString();
    }

    @Test
    public void aFirstStartShowsTheArraysTracksAndSavesThePlaylist() {
        assertEquals("New Songs Radio|First Song|Second Song|", shown());
        assertTrue(host.app.getFileStreamPath(Audio542862.PLAYLIST_FILE).exists());
    }

    @Test
    public void aSecondStartLoadsTheSavedPlaylist() throws Exception {
        // Destroying the first activity and starting another with a new Host makes the playlist
        // come from the file the first start saved.
        controller.destroy();
        host = new Host();
        start();

        assertEquals(PlaylistStatus.FRESH, Audio542862_PlaylistManager.readStatus(host.app));
        assertEquals("New Songs Radio|First Song|Second Song|", shown());
    }

    @Test
    public void aTapDownloadsTheSongIntoTheCache() throws Exception {
        String song = server.url("/first-song.mp3");
        // Row 1 is First Song, row 0 being the stream.
        list.performItemClick(null, 1, 1);
        host.run();

        assertTrue(host.cache.isCached(song));
        // Equal lengths stand for a complete copy of the stub file.
        assertEquals(new File("stubs/songs/first-song.mp3").length(), new File(host.cache.getFilePath(song)).length());
        assertTrue(AudioCacheMap.load(host.app, Audio542862.CACHE_FILE).contains(song));
    }

    @Test
    public void aStreamsInfoComesFromItsStatusPage() throws Exception {
        assertEquals("First Song|The Stubs|||128 kbps, 0 of 32 listeners|The songs of the day, live|", trackInfo(0));
    }

    @Test
    public void aCachedSongsInfoComesFromItsTag() throws Exception {
        list.performItemClick(null, 1, 1);
        host.run();

        assertEquals("First Song|The Stubs|New Songs|2026||The first new song|", trackInfo(1));
    }

    @Test
    public void aSongNotCachedShowsItsTitleAndDescription() throws Exception {
        assertEquals("Second Song|||||The second new song|", trackInfo(2));
    }

    @Test
    public void anUnreadableStatusPageShowsAToast() throws Exception {
        // Closing the server makes the status page fetch fail with a ConnectException.
        server.close();
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        host.run();

        assertEquals(host.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertTrue(controller.get().trackInfoFailure.contains("ConnectException"));
        assertNull(shadowOf(controller.get()).getDialogById(3));
        // The list must stay long-clickable after the failure.
        assertTrue(list.isLongClickable());
    }
}
