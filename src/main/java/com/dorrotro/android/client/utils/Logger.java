/*
 * Forwards each level's messages directly to android.util.Log with the same tag. It also times
 * operations: startTimer stores a start time under the tag and name joined by a colon, and
 * endTimer logs the elapsed milliseconds at info level.
 */
package com.dorrotro.android.client.utils;

import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Logging front end over android.util.Log, with simple named timers for measuring the duration of
 * an operation.
 */
public class Logger {

    /**
     * Start times in milliseconds since boot, keyed by tag and timer name.
     */
    private static final Map<String, Long> timers = new HashMap<>();

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void d(String tag, String message, Throwable throwable) {
        Log.d(tag, message, throwable);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void e(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }

    public static void i(String tag, String message, Throwable throwable) {
        Log.i(tag, message, throwable);
    }

    public static void v(String tag, String message) {
        Log.v(tag, message);
    }

    public static void v(String tag, String message, Throwable throwable) {
        Log.v(tag, message, throwable);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

    public static void w(String tag, String message, Throwable throwable) {
        Log.w(tag, message, throwable);
    }

    public static void startTimer(String tag, String name) {
        synchronized (timers) {
            // Starting a timer again under the same tag and name overwrites the earlier start
            // time.
            timers.put(tag + ":" + name, SystemClock.elapsedRealtime());
        }
    }

    /**
     * Logs the time passed since startTimer with the same tag and name. A timer that was never
     * started is ignored.
     */
    public static void endTimer(String tag, String name) {
        Long start;
        synchronized (timers) {
            // Using remove instead of get means each start is logged at most once; a second
            // endTimer for the same name logs nothing.
            start = timers.remove(tag + ":" + name);
        }
        if (start != null) {
            // This runs outside the lock, since only the map needs guarding. A timer started at
            // 1500 ms since boot and ended at 1750 logs "took 250 ms".
            Log.i(tag, name + " took " + (SystemClock.elapsedRealtime() - start) + " ms");
        }
    }
}
