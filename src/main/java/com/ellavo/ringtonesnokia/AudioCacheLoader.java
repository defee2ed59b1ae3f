/*
 * Runs on the IntentService worker thread. It resolves the FILENAME extra inside the app's private
 * files directory and reads it with AudioCacheMap.readFrom through AtomicFile. It reports the
 * outcome by a broadcast limited to this package, whose action ends in LOADED or ERROR. A missing
 * or empty FILENAME gives ERROR.
 */
package com.ellavo.ringtonesnokia;

import android.app.IntentService;
import android.content.Intent;
import android.util.AtomicFile;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;

/**
 * Reads the private cache file FILENAME; answers LOADED with the map (an empty one when the file
 * doesn't exist yet), or ERROR when it can't be read.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra("com.ellavo.ringtonesnokia.extra.FILENAME");
        AudioCacheMap map = null;
        if (filename != null && filename.length() > 0) {
            File file = new File(getFilesDir(), filename);
            if (!file.exists()) {
                map = new AudioCacheMap();
            } else {
                try {
                    // AtomicFile.openRead prefers a leftover backup from an interrupted write, so
                    // a half-written file from AudioCacheSaver is not read.
                    DataInputStream in = new DataInputStream(new AtomicFile(file).openRead());
                    try {
                        map = AudioCacheMap.readFrom(in);
                    } finally {
                        in.close();
                    }
                } catch (IOException e) {
                    // A wrong version number or truncated data from readFrom also ends here,
                    // giving ERROR rather than a partial map.
                    map = null;
                }
            }
        }
        final Intent broadcast = new Intent("com.ellavo.ringtonesnokia.AudioCacheLoader.broadcast."
                + (map != null ? "LOADED" : "ERROR"));
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // setPackage keeps the broadcast inside this app; FILENAME is echoed so a receiver can
        // tell which file's load finished.
        broadcast.setPackage(getPackageName());
        broadcast.putExtra("com.ellavo.ringtonesnokia.extra.FILENAME", filename);
        if (map != null) {
            broadcast.putExtra("com.ellavo.ringtonesnokia.extra.AUDIO_CACHE", map);
        }
        sendBroadcast(broadcast);
    }
}
