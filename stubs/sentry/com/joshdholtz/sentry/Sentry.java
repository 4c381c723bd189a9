// Stand-in for the Sentry client library (com.joshdholtz.sentry), which is not served here.
// It holds the one member the app calls and hands each message to Android's log.
package com.joshdholtz.sentry;

import android.util.Log;

public class Sentry {
    public static void captureMessage(String message) {
        Log.e("Sentry", message);
    }
}
