// Stand-in for Dropbox's v1 Android SDK (not served). Sign-in is not rebuilt: starting OAuth
// completes it at once, and finishAuthentication hands out a token for it.
package com.dropbox.client2.android;

import android.content.Context;

import com.dropbox.client2.session.AppKeyPair;

import java.util.UUID;

public class AndroidAuthSession {
    private final AppKeyPair appKeyPair;
    private boolean authenticated;
    private String accessToken;

    public AndroidAuthSession(AppKeyPair appKeyPair) {
        this.appKeyPair = appKeyPair;
    }

    /**
     * The context is ignored and no sign-in screen opens, whereas the SDK starts its own activity
     * to sign in with Dropbox.
     */
    public void startOAuth2Authentication(Context context) {
        authenticated = true;
    }

    public boolean authenticationSuccessful() {
        return authenticated;
    }

    public String finishAuthentication() {
        if (!authenticated) {
            throw new IllegalStateException("No sign-in to finish");
        }
        authenticated = false;
        accessToken = appKeyPair.key + "-" + UUID.randomUUID();
        return accessToken;
    }

    public String getOAuth2AccessToken() {
        return accessToken;
    }

    public void setOAuth2AccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public boolean isLinked() {
        return accessToken != null;
    }
}
