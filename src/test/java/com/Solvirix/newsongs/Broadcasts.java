/*
 * Collects, in arrival order, every local broadcast whose action is one of those given, so a test
 * can look back afterwards at what the app announced. The receiver registers itself with the
 * application's LocalBroadcastManager as soon as it is built.
 */
package com.Solvirix.newsongs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/**
 * Records the app's local broadcasts of the given actions.
 */
class Broadcasts extends BroadcastReceiver {

    final List<Intent> received = new ArrayList<Intent>();

    Broadcasts(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent that carries a category matches only if the filter holds that category too, so
        // DEFAULT is added to let such broadcasts through as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /** The last broadcast of the action, or null. */
    Intent last(String action) {
        // Walks from the newest entry backwards, so with several broadcasts of one action the
        // latest is returned.
        for (int i = received.size() - 1; i >= 0; i--) {
            if (received.get(i).getAction().equals(action)) {
                return received.get(i);
            }
        }
        return null;
    }
}
