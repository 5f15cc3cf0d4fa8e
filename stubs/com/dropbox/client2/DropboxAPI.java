// Stand-in for Dropbox's v1 Android SDK (not served). The account is a local folder: the system
// property cutememo.dropbox.root names it, by default a folder under the system's temp dir.
// Paths are those of the account ("/CuteMemo/backup.json"); every call needs a signed-in session.
package com.dropbox.client2;

import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxServerException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class DropboxAPI<SESS_T extends AndroidAuthSession> {
    public static final String ACCOUNT_EMAIL = "cutememo.user@localhost";

    private final SESS_T session;

    public DropboxAPI(SESS_T session) {
        this.session = session;
    }

    public SESS_T getSession() {
        return session;
    }

    public static File getRoot() {
        return new File(System.getProperty("cutememo.dropbox.root",
                new File(System.getProperty("java.io.tmpdir"), "dropbox-standin").getPath()));
    }

    /**
     * The hash and rev arguments are ignored in this stub. In Dropbox's v1 SDK, a hash that still
     * matches makes the call fail as not modified, and rev asks for the metadata of an older
     * revision.
     */
    public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev) throws DropboxException {
        File file = resolve(path);
        if (!file.exists()) {
            throw new DropboxServerException(DropboxServerException._404_NOT_FOUND, "Not found: " + path);
        }
        Entry entry = new Entry(path, file);
        File[] children = file.listFiles();
        if (list && children != null) {
            entry.contents = new ArrayList<>();
            for (File child : children) {
                if (entry.contents.size() == fileLimit) {
                    throw new DropboxException("Too many files in " + path);
                }
                entry.contents.add(new Entry(path.replaceAll("/$", "") + "/" + child.getName(), child));
            }
        }
        return entry;
    }

    /**
     * rev is ignored here, so the current file is always read, where the SDK downloads the
     * revision asked for.
     */
    public DropboxFileInfo getFile(String path, String rev, OutputStream outputStream, ProgressListener listener)
            throws DropboxException {
        File file = resolve(path);
        if (!file.isFile()) {
            throw new DropboxServerException(DropboxServerException._404_NOT_FOUND, "Not found: " + path);
        }
        try (InputStream in = new FileInputStream(file)) {
            copy(in, outputStream, file.length(), listener);
        } catch (IOException e) {
            throw new DropboxException(e);
        }
        return new DropboxFileInfo(new Entry(path, file));
    }

    public Entry putFile(String path, InputStream inputStream, long length, String parentRev,
            ProgressListener listener) throws DropboxException {
        File file = resolve(path);
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // Like the service, an upload that would overwrite keeps the old file and takes a new name.
        for (int n = 1; file.exists(); n++) {
            file = new File(file.getParentFile(), dot < 0 ? name + " (" + n + ")"
                    : name.substring(0, dot) + " (" + n + ")" + name.substring(dot));
        }
        return write(path.substring(0, path.lastIndexOf('/') + 1) + file.getName(), file, inputStream, length, listener);
    }

    public Entry putFileOverwrite(String path, InputStream inputStream, long length, ProgressListener listener)
            throws DropboxException {
        return write(path, resolve(path), inputStream, length, listener);
    }

    public Account accountInfo() throws DropboxException {
        resolve("/");
        return new Account(ACCOUNT_EMAIL);
    }

    private Entry write(String path, File file, InputStream inputStream, long length, ProgressListener listener)
            throws DropboxException {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            copy(inputStream, out, length, listener);
        } catch (IOException e) {
            throw new DropboxException(e);
        }
        return new Entry(path, file);
    }

    private File resolve(String path) throws DropboxException {
        if (session.getOAuth2AccessToken() == null) {
            throw new DropboxException("Not signed in");
        }
        if (path.contains("..")) {
            throw new DropboxException("Bad path: " + path);
        }
        return new File(getRoot(), path);
    }

    private static void copy(InputStream in, OutputStream out, long total, ProgressListener listener)
            throws IOException {
        byte[] buffer = new byte[8192];
        long done = 0;
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
            done += n;
            if (listener != null) {
                listener.onProgress(done, total);
            }
        }
    }

    public static class Entry {
        public String path;
        public boolean isDir;
        public boolean isDeleted;
        public long bytes;
        public List<Entry> contents;

        Entry(String path, File file) {
            this.path = path;
            this.isDir = file.isDirectory();
            this.bytes = file.length();
        }

        public String fileName() {
            return path.substring(path.lastIndexOf('/') + 1);
        }
    }

    public static class DropboxFileInfo {
        private final Entry metadata;

        DropboxFileInfo(Entry metadata) {
            this.metadata = metadata;
        }

        public Entry getMetadata() {
            return metadata;
        }
    }

    public static class Account {
        public final String email;

        Account(String email) {
            this.email = email;
        }
    }
}
