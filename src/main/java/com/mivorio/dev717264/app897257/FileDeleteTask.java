package com.mivorio.dev717264.app897257;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread, then tells the listener on the main thread whether the
 * file is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteResultListener {
        void onDeleteResult(boolean success);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used.
        File file = new File(paths[0]);
        // A file that was already missing counts as success.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // Runs on the main thread.
        listener.onDeleteResult(success);
    }
}
