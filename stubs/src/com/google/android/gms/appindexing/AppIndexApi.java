/* Stand-in for Google App Indexing's API (see AppIndex): the views started and ended. */
package com.google.android.gms.appindexing;

import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.List;

public final class AppIndexApi {

    private final List<String> started = new ArrayList<>();

    public void start(GoogleApiClient client, Action action) {
        Log.d("AppIndex", "start " + action);
        started.add(action.toString());
    }

    public void end(GoogleApiClient client, Action action) {
        Log.d("AppIndex", "end " + action);
        started.remove(action.toString());
    }

    /** The views started and not yet ended. */
    public List<String> getStarted() {
        return new ArrayList<>(started);
    }
}
