/*
 * Stand-in for the Facebook SDK (a sign-in service, not rebuilt): login arrives as an activity
 * result from the Facebook app's part, Graph requests go to the stub backend's graph part, and
 * the share dialog hands the link on.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    /** Nothing to set up: the stand-in keeps no settings. */
    public static void sdkInitialize(Context context) {
    }
}
