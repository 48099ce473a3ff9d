/*
 * An IntentService that reads one named cache file into a map, hands the map to AudioCacheService
 * and reports the outcome by local broadcast. Requests are handled one at a time on the service's
 * worker thread.
 */
package com.Solvirix.newsongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME, registers the loaded map under that name and broadcasts
 * LOADED, or FILE_NOT_FOUND or ERROR, with the FILENAME and the request's MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA = "com.example.newsongs.extra.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        String result;
        try {
            AudioCacheService.registerMap(filename, AudioCacheMap.load(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.example.newsongs.AudioCacheLoader.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(EXTRA + "FILENAME", filename)
                        .putExtra(EXTRA + "MERGE_AND_DELETE",
                                intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false)));
    }
}
