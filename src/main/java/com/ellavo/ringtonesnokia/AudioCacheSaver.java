/*
 * Runs on the IntentService worker thread. It takes the parcelled map from the AUDIO_CACHE extra
 * and writes it with AudioCacheMap.writeTo into FILENAME in the app's private files directory
 * through AtomicFile. It then broadcasts SAVED or ERROR with that name, within this package only.
 */
package com.ellavo.ringtonesnokia;

import android.app.IntentService;
import android.content.Intent;
import android.util.AtomicFile;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Writes the AUDIO_CACHE map to the private file FILENAME; answers SAVED or ERROR with that name. */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra("com.ellavo.ringtonesnokia.extra.FILENAME");
        final AudioCacheMap map = intent.getParcelableExtra("com.ellavo.ringtonesnokia.extra.AUDIO_CACHE");
        String result = "ERROR";
        // A missing or empty name, or a missing map, skips the write and reports ERROR.
        if (filename != null && filename.length() > 0 && map != null) {
            AtomicFile file = new AtomicFile(new File(getFilesDir(), filename));
            FileOutputStream out = null;
            try {
                out = file.startWrite();
                DataOutputStream data = new DataOutputStream(out);
                map.writeTo(data);
                // Flushes the stream chain before finishWrite syncs, closes and commits the new
                // file; the old file is replaced only at that point.
                data.flush();
                file.finishWrite(out);
                result = "SAVED";
            } catch (IOException e) {
                if (out != null) {
                    // failWrite discards the partial new file and keeps the last good copy, so
                    // AudioCacheLoader reads either the old map or the new one, never a mix.
                    file.failWrite(out);
                }
            }
        }
        final Intent broadcast = new Intent("com.ellavo.ringtonesnokia.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.setPackage(getPackageName());
        broadcast.putExtra("com.ellavo.ringtonesnokia.extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }
}
