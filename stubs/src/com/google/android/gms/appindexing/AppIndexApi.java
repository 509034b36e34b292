/* Stand-in for Google App Indexing's API (see AppIndex): the views started and ended are logged. */
package com.google.android.gms.appindexing;

import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

public final class AppIndexApi {

    public void start(GoogleApiClient client, Action action) {
        Log.d("AppIndex", "start " + action);
    }

    public void end(GoogleApiClient client, Action action) {
        Log.d("AppIndex", "end " + action);
    }
}
