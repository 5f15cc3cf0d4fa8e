/*
 * Builds the app's folder tree on external storage and the file paths inside it. getExternalDir
 * makes a CuteMemo folder under the storage root, and getFolderInMainFolder makes named subfolders
 * beneath it. Every directory getter goes through this pair, so each call re-checks the folders,
 * may re-create them, and returns null if creation fails. File names come from a memo id plus a
 * fixed suffix, or from a second-resolution timestamp made by generateFileName that
 * getMostUpdateBackup later parses back to pick the newest backup. The rest deletes files: a
 * memo's two share images, a custom background in both crop folders, and the contents of the share
 * or temp folder.
 */
package com.pelronex.google.cutememo.helper;

import android.os.Environment;
import android.util.Log;

import com.pelronex.google.cutememo.model.MemoModel;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileHelper {

    /**
     * mkdir creates only this one level under the storage root, so the result is null whenever
     * that call fails, and callers must handle it.
     */
    public static File getExternalDir() {
        File root = Environment.getExternalStorageDirectory();
        //SD_CARD/CuteMemo
        File extDirCuteMemo = new File(root, "CuteMemo");
        if(!extDirCuteMemo.exists()){
            if(!extDirCuteMemo.mkdir()){
                Log.e("CUTE_MEMO", "Directory " + " not created" + "CuteMemo");
                extDirCuteMemo = null;
            }
        }
        return extDirCuteMemo;
    }

    public static File getCroppedImageDir() {
        return getFolderInMainFolder("image");
    }

    public static File getSmallCroppedImageDir() {
        return getFolderInMainFolder("image_small");
    }

    public static File getShareImageDir() {
        return getFolderInMainFolder("share");
    }

    public static File getTempImageDir() {
        return getFolderInMainFolder("temp");
    }

    public static File getBackUpDir() {
        return getFolderInMainFolder("backup");
    }

    /**
     * Returns null when the name is null, when the main folder is unavailable, or when mkdir
     * fails, so any of the directory getters above can yield null.
     */
    private static File getFolderInMainFolder(String folderName) {
        if (folderName == null) return null;

        File folder = null;
        File mainFolder = getExternalDir();
        if (mainFolder == null) return folder;

        folder = new File(mainFolder, folderName);
        if(!folder.exists()){
            if(!folder.mkdir()){
                Log.e("CUTE_MEMO", "Directory " + " not created" + folderName);
                folder = null;
            }
        }
        return folder;
    }

    // Generate new fileName
    public static String generateFileName(String extension, String prefix) {
        // Time is taken to the second, so two calls in the same second give the same name; the
        // shape is prefix_yyyyMMdd_HHmmss.ext, and the prefix part is dropped when prefix is null.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String fileName = sdf.format(new Date());

        if (prefix != null) {
            fileName = prefix + "_" + fileName;
        }

        // A dot is added only when missing, so "txt" and ".txt" give the same suffix; extension
        // must be non-null because it is dereferenced here.
        if (!extension.startsWith(".")) {
            extension = "." + extension;
        }
        fileName += extension;

        return fileName;
    }

    // 4:2 image file in the share directory
    public static File getShareImageFile(long memoId) {
        File folder = getShareImageDir();

        // Only the path is built here, nothing is created; memo 42 gives 42_4_2.png in the share
        // folder.
        String fileName = Long.toString(memoId);
        fileName += "_4_2.png";
        File image = new File(folder, fileName);

        return image;
    }

    /**
     * Uses the same share folder as the 4:2 image with suffix _4_1.png, so memo 42 gives
     * 42_4_1.png.
     */
    public static File getFourToOneImageFile(long memoId) {
        File folder = getShareImageDir();

        String fileName = Long.toString(memoId);
        fileName += "_4_1.png";
        File image = new File(folder, fileName);

        return image;
    }

    public static File getFileForBackup() {
        // The timestamp name is what getMostUpdateBackup parses later to find the newest backup.
        String fileName = generateFileName(".txt", null);
        File folder = getBackUpDir();
        File file = null;
        if (folder != null) {
            file = new File(folder, fileName);
        }
        return file;
    }

    /**
     * Picks the file whose name, up to its first dot, parses as the latest yyyyMMdd_HHmmss time.
     * Only a strictly later time replaces the current pick, so among equal times the first file in
     * listing order wins. A name that does not parse counts as the oldest time. Returns null when
     * the folder is unavailable or empty.
     */
    public static File getMostUpdateBackup() {
        File file = null;
        File folder = getBackUpDir();
        if (folder == null) return file;

        File[] files = folder.listFiles();

        if (files == null || files.length == 0) return file;

        // The first listed file seeds the pick; the loop below revisits it, which changes nothing
        // because a time is never after itself.
        file = files[0];
        String fileNameCompare = file.getName();
        fileNameCompare = getFileNameFromFullName(fileNameCompare);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        Date fileNameCompareDate = new Date(0);
        try {
            fileNameCompareDate = sdf.parse(fileNameCompare);
        } catch (Exception e) {
            e.printStackTrace();
        }

        for(File f : files) {
            String fileNameToCheck = f.getName();
            fileNameToCheck = getFileNameFromFullName(fileNameToCheck);

            Date fileNameToCheckDate = new Date(0);
            try {
                fileNameToCheckDate = sdf.parse(fileNameToCheck);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (fileNameToCheckDate.after(fileNameCompareDate)) {
                file = f;
                fileNameCompareDate = fileNameToCheckDate;
            }
        }
        return file;
    }

    /**
     * Splits on literal dots and keeps the part before the first one: "a.b.txt" gives "a", a name
     * without a dot comes back whole, and a name starting with a dot gives an empty string.
     */
    public static String getFileNameFromFullName(String fullFileName) {
        String[] separated = fullFileName.split("\\.");
        return separated[0];
    }

    public static File getCropImageFile() {
        // Each call yields a fresh timestamped .png path in the image folder; nothing is written
        // here.
        File folder = getCroppedImageDir();
        String fileName = generateFileName(".png", null);
        File image = new File(folder, fileName);

        return image;
    }

    /**
     * Each of the memo's two share images is deleted only if it exists; the result of delete is
     * not checked.
     */
    public static void deleteTheImages(long memoId) {
        File fourToOneImage = getFourToOneImageFile(memoId);
        if (fourToOneImage.exists()) {
            fourToOneImage.delete();
        }
        File fourToTwoImage = getShareImageFile(memoId);
        if (fourToTwoImage.exists()) {
            fourToTwoImage.delete();
        }
    }

    /**
     * Deletes every entry directly inside the share folder, which holds the per-memo 4:1 and 4:2
     * images, so all of them go at once.
     */
    public static void removePreviousInstallDataIfExist() {

        File shareDir = FileHelper.getShareImageDir();

        if (shareDir == null) {
            Log.e("CUTE_MEMO", "### Unable to read share image directory...");
        } else if (shareDir.isDirectory()) {
            String[] files = shareDir.list();
            for (int i = 0; i < files.length; i++) {
                File file = new File(shareDir, files[i]);
                file.delete();
            }
        }
    }

    public static File getTempFile(){
        // Path of the temp file in the temp folder
        File temp = null;
        // The name is always "temp", so every caller shares one temp path in that folder.
        File externalStorageDir = FileHelper.getTempImageDir();
        temp = new File(externalStorageDir, "temp");
        return temp;
    }

    /**
     * Does nothing when the temp folder is unavailable; otherwise deletes each entry directly
     * inside it.
     */
    public static void removeTempFile() {
        File externalStorageDir = FileHelper.getTempImageDir();

        if (externalStorageDir != null && externalStorageDir.isDirectory()) {
            String[] files = externalStorageDir.list();
            for (int i = 0; i < files.length; i++) {
                File file = new File(externalStorageDir, files[i]);
                file.delete();
            }
        }
    }

    public static void deleteIfCustomBackground(MemoModel memo) {
        try {
            // A background value that parses as an int is left alone; only a value that fails to
            // parse is treated as an image file name to delete.
            Integer.parseInt(memo.getBackgroundImage());
        } catch (NumberFormatException e) {
            String fileName = memo.getBackgroundImage();
            if (!fileName.isEmpty()) {
                // A value containing a slash is deleted at that path directly; a bare name is
                // deleted from both the small and full-size crop folders, where saveSmallImage and
                // getCropImageFile place their images.
                if (fileName.contains("/")) {
                    // Treat this as full path
                    File image = new File(fileName);
                    if (image.exists()) {
                        image.delete();
                    }
                } else {
                    File dir = FileHelper.getSmallCroppedImageDir();
                    File image = new File(dir, fileName);
                    if (image.exists()) {
                        image.delete();
                    }
                    dir = FileHelper.getCroppedImageDir();
                    image = new File(dir, fileName);
                    if (image.exists()) {
                        image.delete();
                    }
                }
            }
        }
    }
}
