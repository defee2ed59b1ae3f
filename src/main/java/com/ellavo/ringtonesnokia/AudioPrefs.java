package com.ellavo.ringtonesnokia;

import android.os.Environment;

/** The audio cache's settings. */
public final class AudioPrefs {
    private AudioPrefs() {
    }

    public static boolean isStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Downloaded items keep their mark while their file exists. */
    public static boolean isKeepDownloaded() {
        return true;
    }

    /** Queued items are downloaded again when the cache is checked. */
    public static boolean shouldResumeQueued() {
        return true;
    }
}
