// Stand-in for Google Play services' token service (sign-in is not rebuilt here): any account
// on the device gets a bearer token; the stand-in Tasks server accepts any.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException {
        if (accountName == null) {
            throw new GoogleAuthException("No account");
        }
        return "token-" + accountName;
    }

    /**
     * Clears nothing in this stub, so a later getToken for the same account returns the same
     * token.
     */
    public static void invalidateToken(Context context, String token) {}
}
