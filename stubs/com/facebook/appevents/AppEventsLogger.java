/*
 * Stand-in for the Facebook SDK's App Events, an ad-measurement service not rebuilt here: it logs each event.
 */
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {
    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    /**
     * Only writes the name to Logcat, whereas the Facebook SDK sends the event to Facebook.
     */
    public void logEvent(String eventName) {
        Log.i("AppEventsLogger", eventName);
    }
}
