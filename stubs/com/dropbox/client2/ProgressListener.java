// Stand-in for Dropbox's v1 Android SDK (not served): transfer progress callback.
package com.dropbox.client2;

public abstract class ProgressListener {
    public abstract void onProgress(long bytes, long total);
}
