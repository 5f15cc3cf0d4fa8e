// Stand-in for Evernote's Android SDK: hands out the stand-in store clients.
package com.evernote.client.android;

import com.evernote.client.android.asyncclient.EvernoteNoteStoreClient;
import com.evernote.client.android.asyncclient.EvernoteUserStoreClient;

public class EvernoteClientFactory {
    private final EvernoteNoteStoreClient noteStoreClient = new EvernoteNoteStoreClient();
    private final EvernoteUserStoreClient userStoreClient = new EvernoteUserStoreClient();

    public EvernoteNoteStoreClient getNoteStoreClient() {
        return noteStoreClient;
    }

    public EvernoteUserStoreClient getUserStoreClient() {
        return userStoreClient;
    }
}
