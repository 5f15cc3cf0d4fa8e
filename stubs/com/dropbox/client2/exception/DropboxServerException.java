// Stand-in for Dropbox's v1 Android SDK (not served): an error that the service answered, with its HTTP status.
package com.dropbox.client2.exception;

public class DropboxServerException extends DropboxException {
    public static final int _404_NOT_FOUND = 404;

    public final int error;

    public DropboxServerException(int error, String message) {
        super(message);
        this.error = error;
    }
}
