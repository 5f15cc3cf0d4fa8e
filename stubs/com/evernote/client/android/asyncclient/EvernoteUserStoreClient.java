// Stand-in for Evernote's Android SDK user store: the account's user, whose name the system
// property cutememo.evernote.user sets.
package com.evernote.client.android.asyncclient;

import com.evernote.edam.type.User;

import java.util.concurrent.Future;

public class EvernoteUserStoreClient {
    public Future<User> getUserAsync(EvernoteCallback<User> callback) {
        return EvernoteNoteStoreClient.submit(() -> {
            User user = new User();
            user.setUsername(System.getProperty("cutememo.evernote.user", "cutememo"));
            return user;
        }, callback);
    }
}
