// Stand-in for Evernote's Android SDK session (sign-in is not rebuilt here). authenticate() signs
// in at once and tells the activity; the signed-in state is kept in preferences, as a stored token
// would be. The account is the in-process store of EvernoteNoteStoreClient.
package com.evernote.client.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;

import com.evernote.client.android.login.EvernoteLoginFragment;

public class EvernoteSession {
    public enum EvernoteService { SANDBOX, PRODUCTION }

    private static final String PREFS = "evernote_session";
    private static final String KEY_LOGGED_IN = "logged_in";
    private static EvernoteSession instance;

    private final SharedPreferences preferences;
    private final EvernoteClientFactory clientFactory = new EvernoteClientFactory();

    private EvernoteSession(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static EvernoteSession getInstance() {
        return instance;
    }

    public EvernoteSession asSingleton() {
        instance = this;
        return this;
    }

    public boolean isLoggedIn() {
        return preferences.getBoolean(KEY_LOGGED_IN, false);
    }

    public boolean logOut() {
        boolean wasLoggedIn = isLoggedIn();
        preferences.edit().remove(KEY_LOGGED_IN).apply();
        return wasLoggedIn;
    }

    public void authenticate(FragmentActivity activity) {
        preferences.edit().putBoolean(KEY_LOGGED_IN, true).apply();
        if (activity instanceof EvernoteLoginFragment.ResultCallback) {
            ((EvernoteLoginFragment.ResultCallback) activity).onLoginFinished(true);
        }
    }

    public EvernoteClientFactory getEvernoteClientFactory() {
        return clientFactory;
    }

    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Both setters ignore their argument in this stub, whereas the SDK uses them to choose the
         * service host and whether linked notebooks are supported.
         */
        public Builder setEvernoteService(EvernoteService service) {
            return this;
        }

        public Builder setSupportAppLinkedNotebooks(boolean support) {
            return this;
        }

        /**
         * The consumer key and secret are ignored here; the SDK keeps them for the OAuth exchange.
         */
        public EvernoteSession build(String consumerKey, String consumerSecret) {
            return new EvernoteSession(context);
        }
    }
}
