// Stand-in for Evernote's Android SDK: the result of an asynchronous call, on the main thread.
package com.evernote.client.android.asyncclient;

public interface EvernoteCallback<T> {
    void onSuccess(T result);

    void onException(Exception exception);
}
