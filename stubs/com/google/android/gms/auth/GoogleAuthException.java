// Stand-in for Google Play services' sign-in failure (sign-in is not rebuilt here).
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
