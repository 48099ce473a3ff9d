/*
 * Starts the main activity against a local stub song server, calls host.run(), then prints each
 * row of the track list numbered from 1.
 */
package com.Solvirix.newsongs;

import android.widget.ListView;

import java.io.File;
import java.net.URI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import songserver.SongServer;

/**
 * The app's start (the README's start command): launches Audio542862 under Robolectric with the
 * stub song server on the port of the app's URLs, does the host's part and prints what the list
 * shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        String[] files = host.app.getResources().getStringArray(R.array.playlist_files);
        // The server takes the port of the first playlist URL so the app's fixed URLs reach it;
        // try-with-resources closes it after printing.
        try (SongServer server = new SongServer(new File("stubs/songs"), URI.create(files[0]).getPort())) {
            Audio542862 activity = Robolectric.buildActivity(Audio542862.class).setup().get();
            host.run();
            ListView list = (ListView) activity.findViewById(R.id.track_list);
            for (int i = 0; i < list.getCount(); i++) {
                System.out.println("Track " + (i + 1) + ": " + list.getItemAtPosition(i));
            }
        }
    }
}
