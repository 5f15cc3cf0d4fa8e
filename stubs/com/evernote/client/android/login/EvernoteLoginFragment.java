// Stand-in for Evernote's Android SDK: the callback that an activity gets when sign-in ends.
package com.evernote.client.android.login;

public class EvernoteLoginFragment {
    public interface ResultCallback {
        void onLoginFinished(boolean successful);
    }
}
