/*
 * Stand-in for the analytics agent of an outside SDK that is not served here. It logs each call
 * and sends nothing.
 */
package com.umeng.a;

import android.content.Context;
import android.util.Log;

public class a_2 {
    private static final String TAG = "analytics";

    /** Starts the agent. */
    public static void a() {
        Log.i(TAG, "start");
    }

    /** The activity is paused. */
    public static void a(Context context) {
        Log.i(TAG, "pause " + context.getClass().getSimpleName());
    }

    /** The activity is resumed. */
    public static void b(Context context) {
        Log.i(TAG, "resume " + context.getClass().getSimpleName());
    }

    /** Counts one event. */
    public static void a(Context context, String eventId) {
        Log.i(TAG, "event " + eventId);
    }
}
