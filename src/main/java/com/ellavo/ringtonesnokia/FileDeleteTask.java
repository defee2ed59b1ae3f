/*
 * Deletes the given paths on a worker thread and reports one boolean to the callback on the main
 * thread. A path counts as deleted when no file exists there afterwards, so a path that never
 * existed passes. A null or empty path, or a call with no paths, makes the result false.
 */
package com.ellavo.ringtonesnokia;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files in the background; the result is true when every path is gone afterwards. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteCallback {
        void onResult(boolean result);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean result = paths.length > 0;
        for (String path : paths) {
            if (path == null || path.length() == 0) {
                result = false;
            } else {
                File file = new File(path);
                file.delete();
                result &= !file.exists();
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onResult(result);
    }
}
