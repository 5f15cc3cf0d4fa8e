/*
 * Renders each memo into two PNG snapshots in the share folder, a 4:1 and a 4:2 image, by
 * attaching off-screen note views to an activity and capturing their drawing caches. A single
 * shared instance keeps a queue of memo ids. startRegeneratingImageFilesIfHasNext starts the head
 * task, and regeneratingImageFiles waits until both views report their images loaded. After a
 * delay it writes both files, asks the widget provider to update, tears down the hidden views,
 * drops the head and calls back into the queue. isRunning keeps the processing to one memo at a
 * time, and the hidden views and progress flags are shared fields reused by every run.
 */
package com.pelronex.google.cutememo.helper;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.pelronex.google.cutememo.contract.MemoContract;
import com.pelronex.google.cutememo.model.MemoModel;
import com.pelronex.google.cutememo.reference.CuteMemoWidgetProvider;
import com.pelronex.google.cutememo.view.NoteFourToOneView;
import com.pelronex.google.cutememo.view.NoteFourToTwoView;
import com.pelronex.google.cutememo.view.NoteView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class ImageHelper {
    /**
     * Each view sets its own flag as it reports loading in regeneratingImageFiles; both flags must
     * be true before capture, and both are reset at the start of each run.
     */
    private boolean isSmallImageGenerated;
    private boolean isLargeImageGenerated;
    /**
     * True from when a memo's generation starts until its delayed capture finishes; while true,
     * new start requests only park their all-done listener.
     */
    private boolean isRunning = false;
    private static ImageHelper instance = null;
    /**
     * Holds the off-screen container and its two note views for the current run; removeHiddenViews
     * nulls all three when the run ends.
     */
    private RelativeLayout hiddenRelativeLayout;
    private NoteFourToOneView noteFourToOneView;
    private NoteFourToTwoView noteFourToTwoView;
    /**
     * Index 0 is the memo being processed or the next to start, and it is removed only after its
     * images are written.
     */
    private ArrayList<ImageGenerateTask> pendingTask = new ArrayList<ImageGenerateTask>();
    /** All-done listeners given while a run was going; they fire when the queue is empty. */
    private ArrayList<OnImageGeneratedListener> waitingAllGeneratedListeners = new ArrayList<OnImageGeneratedListener>();

    private class ImageGenerateTask {
        public Long memoId;
        public OnImageGeneratedListener listener;
        public ImageGenerateTask(Long memoId, OnImageGeneratedListener listener) {
            this.memoId = memoId;
            this.listener = listener;
        }
    }

    private ImageHelper() {
        //Access via getInstance
    }

    /**
     * Lazily creates the single shared instance without locking, so all queue state lives in this
     * one object.
     */
    public static ImageHelper getInstance() {
        if(instance == null) {
            //Initialize
            instance = new ImageHelper();
        }
        return instance;
    }

    /**
     * Any old 4:1 file is deleted first, then the view's drawing cache is saved as a full-size
     * PNG; returns the file, or null when the cache bitmap is null or the write fails.
     */
    public File makeFourToOneImage(long memoId, NoteView layout) {
        Log.i("CUTE_MEMO", "ImageHelper makeFourToOneImage");
        File file = FileHelper.getFourToOneImageFile(memoId);

        // もしファイル既にがあれば、削除する
        if (file.exists()) {
            file.delete();
        }

        // スクリーンショットをPngファイルとして出力する
        layout.setDrawingCacheEnabled(true);
        Bitmap theBitmap = layout.getDrawingCache();
        // saveBitmapToImageFile recycles the bitmap it is given, so the cache bitmap must not be
        // used after this call; the drawing cache is switched off only on success.
        if (!saveBitmapToImageFile(theBitmap, file, false)) {
            file = null;
        } else {
            layout.setDrawingCacheEnabled(false);
        }

        return file;
    }

    /**
     * Same steps as makeFourToOneImage for the 4:2 view, writing memoId_4_2.png in the share
     * folder.
     */
    public File makeFourToTwoImage(long memoId, NoteView layout) {
        Log.i("CUTE_MEMO", "ImageHelper makeFourToTwoImage");
        File file = FileHelper.getShareImageFile(memoId);

        // もしファイル既にがあれば、削除する
        if (file.exists()) {
            file.delete();
        }

        // スクリーンショットをPngファイルとして出力する
        layout.setDrawingCacheEnabled(true);
        Bitmap theBitmap = layout.getDrawingCache();
        if (!saveBitmapToImageFile(theBitmap, file, false)) {
            file = null;
        } else {
            layout.setDrawingCacheEnabled(false);
        }

        return file;
    }

    /**
     * Returns false on a null bitmap or on any write error. With resizeNeeded, the source is
     * halved and then recycled, and the half-size copy is recycled in finally. Otherwise the
     * source itself is recycled in finally, so the caller's bitmap is unusable afterwards in every
     * non-null case.
     */
    public boolean saveBitmapToImageFile(Bitmap bitmap, File image, boolean resizeNeeded) {
        Log.i("CUTE_MEMO", "ImageHelper resizeNeeded=" + resizeNeeded);
        Bitmap workBitmap;
        boolean isSaveSuccess = false;

        if (bitmap == null) return isSaveSuccess;

        if (resizeNeeded) {
            workBitmap = resizeBitmap(bitmap);
            bitmap.recycle();
        } else {
            workBitmap = bitmap;
        }

        try (FileOutputStream out = new FileOutputStream(image)) {
            workBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            isSaveSuccess = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            workBitmap.recycle();
        }
        return isSaveSuccess;
    }

    /**
     * Decodes the picked image in RGB_565, cuts a centred strip whose height is a quarter of the
     * width, and writes it as a PNG in the small-crop folder under the name destFileWithFullPath.
     * A 1200x1600 image gives a 1200x300 strip starting at y=(1600-300)/2=650. A failed decode or
     * an image shorter than width/4 throws, and the outer catch only logs it.
     */
    public void saveSmallImage(Uri originWithFullPath, String destFileWithFullPath) {
        Log.i("CUTE_MEMO", "saveSmallImage");
        File image;
        image = FileHelper.getSmallCroppedImageDir();

        Bitmap backGroundImage;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            backGroundImage = BitmapFactory.decodeFile(originWithFullPath.getPath(), options);

            //4vs1にあわせてリサイズする
            int resizeHeight = backGroundImage.getWidth() / 4;
            Bitmap resizedImage = Bitmap.createBitmap(backGroundImage, 0, (backGroundImage.getHeight()-resizeHeight) / 2, backGroundImage.getWidth(), resizeHeight);
            backGroundImage.recycle();
            backGroundImage = resizedImage;

            image = new File(image, destFileWithFullPath);
            try (FileOutputStream out = new FileOutputStream(image)) {
                backGroundImage.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                backGroundImage.recycle();
            }
        } catch (Exception e) {
            Log.e("CUTE_MEMO", e.toString());
        }
    }

    /**
     * Halves each side with integer division and with filtering off, so 1081x721 becomes 540x360;
     * the source is not recycled here.
     */
    public Bitmap resizeBitmap(Bitmap source) {
        Log.i("CUTE_MEMO", "resizeBitmap");
        int newWidth = source.getWidth() / 2;
        int newHeight = source.getHeight() / 2;
        Bitmap resized = Bitmap.createScaledBitmap(source, newWidth, newHeight, false);
        return resized;
    }

    /**
     * Inserts the task right after the head so it runs next without displacing the head, which may
     * be mid-run and is removed as index 0 when it finishes; [A, B] becomes [A, T, B].
     */
    public void addAnImmediateTaskForGeneratingImageFiles(Activity contextActivity, long memoId, OnImageGeneratedListener onAllImageGeneratedListener) {
        Log.i("CUTE_MEMO", "addAnImmediateTaskForGeneratingImageFiles");
        ImageGenerateTask task = new ImageGenerateTask(memoId, onAllImageGeneratedListener);
        if (pendingTask.size() > 0) {
            pendingTask.add(1, task);
        } else {
            pendingTask.add(task);
        }
        startRegeneratingImageFilesIfHasNext(contextActivity, null);
    }

    /**
     * Appends to the tail; the listener fires once this memo's images are written, before the
     * queue moves on.
     */
    public void addTaskForGeneratingImageFiles(Activity contextActivity, long memoId, OnImageGeneratedListener onAllImageGeneratedListener) {
        Log.i("CUTE_MEMO", "addTaskForGeneratingImageFiles");
        ImageGenerateTask task = new ImageGenerateTask(memoId, onAllImageGeneratedListener);
        pendingTask.add(task);
        startRegeneratingImageFilesIfHasNext(contextActivity, null);
    }

    /**
     * Queues every id with no per-memo listener and hands the all-done listener to the queue
     * runner; a null list returns at once and that listener is never called.
     */
    public void regeneratingListOfImageFiles(Activity contextActivity, ArrayList<Long> memoIds, OnImageGeneratedListener onAllImageGeneratedListener) {
        if (memoIds == null) {
            Log.i("CUTE_MEMO", "regeneratingListOfImageFiles memoIds length null");
            return;
        }

        Log.i("CUTE_MEMO", "regeneratingListOfImageFiles memoIds length " + memoIds.size());

        for (Long memoId : memoIds) {
            ImageGenerateTask task = new ImageGenerateTask(memoId, null);
            pendingTask.add(task);
        }
        startRegeneratingImageFilesIfHasNext(contextActivity, onAllImageGeneratedListener);

    }

    public void regeneratingListOfImageFiles(Activity contextActivity, ArrayList<Long> memoIds) {
        regeneratingListOfImageFiles(contextActivity, memoIds, null);
    }

    /**
     * Starts the head task unless one is running. Each completion calls back here, so the queue
     * drains one memo per pass. onAllImageGeneratedListener is carried along and fires once the
     * queue is empty; one given while a task runs waits for that. With a null activity nothing
     * starts and the head stays queued.
     */
    public synchronized void startRegeneratingImageFilesIfHasNext(final Activity contextActivity, final OnImageGeneratedListener onAllImageGeneratedListener) {
        if (isRunning) {
            Log.i("CUTE_MEMO", "isRunning");
            if (onAllImageGeneratedListener != null) {
                waitingAllGeneratedListeners.add(onAllImageGeneratedListener);
            }
            return;
        }
        Log.i("CUTE_MEMO", "startRegeneratingImageFilesIfHasNext");

        if (pendingTask.size() > 0) {
            ImageGenerateTask task = pendingTask.get(0);
            final long memoId = task.memoId;
            final OnImageGeneratedListener onImageGeneratedListener = task.listener;
            // Wraps the task's own listener so that finishing one memo first notifies it and then
            // re-enters this method to start the next, keeping the same activity and all-done
            // listener.
            final OnImageGeneratedListener listener = new OnImageGeneratedListener() {
                @Override
                public void onImageGenerated() {
                    if (onImageGeneratedListener != null) {
                        onImageGeneratedListener.onImageGenerated();
                    }
                    startRegeneratingImageFilesIfHasNext(contextActivity, onAllImageGeneratedListener);
                }
            };

            Log.i("CUTE_MEMO", "startRegeneratingImageFilesIfHasNext memoId = " + memoId);
            if (contextActivity != null) {
                MemoContract memoContract = MemoContract.getInstance(contextActivity);
                MemoModel memo = memoContract.get(memoId);
                regeneratingImageFiles(contextActivity, memo, listener);
                isRunning = true;
            }
        } else {
            // When the queue is empty, the current all-done listener fires, then every listener
            // parked while a run was going; the parked list is copied and cleared first, so a
            // listener that queues new work cannot change the list being iterated.
            if (onAllImageGeneratedListener != null) {
                onAllImageGeneratedListener.onImageGenerated();
            }
            ArrayList<OnImageGeneratedListener> waiting = new ArrayList<OnImageGeneratedListener>(waitingAllGeneratedListeners);
            waitingAllGeneratedListeners.clear();
            for (OnImageGeneratedListener listener : waiting) {
                listener.onImageGenerated();
            }
        }
    }

    private void regeneratingImageFiles(Activity contextActivity, MemoModel memo, OnImageGeneratedListener onImageGeneratedListener) {
        Log.i("CUTE_MEMO", "regeneratingImageFiles");
        // Both flags start false, so capture happens only after this run's two views have each
        // reported, in whichever order they arrive.
        isSmallImageGenerated = false;
        isLargeImageGenerated = false;
        OnImageLoadedListener onImageLoaded = new OnImageLoadedListener() {
            @Override
            public void onImageLoaded(boolean isFourToOne) {

                if (isFourToOne) {
                    isSmallImageGenerated = true;
                } else {
                    isLargeImageGenerated = true;
                }

                if (isLargeImageGenerated && isSmallImageGenerated) {
                    // new Handler() binds to the looper of the thread running this callback; the
                    // capture is posted 2500 ms after the second view reports.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Log.e("ERROR", "Making images...");

                            // Both captures read the view fields set by addHiddenViewsToActivity,
                            // so they must run before removeHiddenViews clears them.
                            makeFourToOneImage(memo.getMemoId(), noteFourToOneView);
                            makeFourToTwoImage(memo.getMemoId(), noteFourToTwoView);
                            if (contextActivity != null) {
                                CuteMemoWidgetProvider.updateWidgetIfExist(contextActivity, memo.getMemoId());
                            }
                            removeHiddenViews();
                            // Clears isRunning and removes the head before notifying the listener,
                            // because the listener re-enters startRegeneratingImageFilesIfHasNext,
                            // which would otherwise refuse to start or would restart the same
                            // memo.
                            isRunning = false;
                            if (pendingTask.size() > 0) {
                                pendingTask.remove(0);
                            }

                            if (onImageGeneratedListener != null) {
                                onImageGeneratedListener.onImageGenerated();
                            }
                        }
                    }, 2500);
                }
            }
        };

         addHiddenViewsToActivity(contextActivity, memo, onImageLoaded);
    }


    // Hidden layoutに貼り付けて画像保存をする
    private void addHiddenViewsToActivity(Activity activity, MemoModel memo, OnImageLoadedListener onImageLoadedListener) {
        Log.i("CUTE_MEMO", "addHiddenViewsToActivity");

        if (activity != null) {
            Point size = new Point();
            Display display = activity.getWindowManager().getDefaultDisplay();
            display.getSize(size);
            int screenWidth = size.x;

            // The container is reused only if a previous run did not reach removeHiddenViews.
            if (hiddenRelativeLayout == null) {
                hiddenRelativeLayout = new RelativeLayout(activity);
            }

            // 横幅をデバイスにあわせた相対レイアウトを作成
            RelativeLayout.LayoutParams hiddenRelativeLayoutParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            //100%のサイズで読み込んでおく
            DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .cacheOnDisk(true)
                    .cacheInMemory(true)
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .build();

            //4vs1を生成する
            noteFourToOneView = new NoteFourToOneView(activity);
            RelativeLayout.LayoutParams fourToOneParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Margins of -W+1 and W-1 keep the match-parent width at W while shifting the view
            // left by W-1, so only its last pixel column lies on screen; with W=1080 the margins
            // are -1079 and 1079, and the width is 1080-(-1079)-1079=1080.
            fourToOneParams.setMargins(-screenWidth + 1, 0, screenWidth - 1, 0);

            noteFourToOneView.setLayoutParams(fourToOneParams);
            noteFourToOneView.setOnImageLoadedListener(onImageLoadedListener);
            noteFourToOneView.setDefaultDisplayImageOption(displayImageOptions);
            //メモを読み込み
            noteFourToOneView.setUp(memo, true, true);

            //4vs2を生成する
            noteFourToTwoView = new NoteFourToTwoView(activity);
            RelativeLayout.LayoutParams fourToTwoParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            fourToTwoParams.setMargins(-screenWidth + 1, 0, screenWidth - 1, 0);

            noteFourToTwoView.setLayoutParams(fourToTwoParams);
            noteFourToTwoView.setOnImageLoadedListener(onImageLoadedListener);
            noteFourToTwoView.setDefaultDisplayImageOption(displayImageOptions);
            noteFourToTwoView.setUp(memo, false, false);

            hiddenRelativeLayout.addView(noteFourToTwoView);
            hiddenRelativeLayout.addView(noteFourToOneView);

            // Attaching to the activity window gives the views a size and a draw pass, which the
            // later drawing-cache captures depend on.
            activity.addContentView(hiddenRelativeLayout, hiddenRelativeLayoutParam);
        }
    }

    private void removeHiddenViews() {
        Log.i("CUTE_MEMO", "removeHiddenViews");
        // Clears background callbacks and children first, then detaches the container from its
        // parent; nulling the fields makes the next run build fresh views.
        unbindDrawables(hiddenRelativeLayout);
        if (hiddenRelativeLayout != null && hiddenRelativeLayout.getParent() != null) {
            ((ViewGroup) hiddenRelativeLayout.getParent()).removeView(hiddenRelativeLayout);
        }

        noteFourToOneView = null;
        noteFourToTwoView = null;
        hiddenRelativeLayout = null;
    }

    public void removeFileAndCache(long currentCursorItemId) {
        Log.i("CUTE_MEMO", "removeFileAndCache");
        // キャッシュクリア
        File imageFourToTwo = FileHelper.getShareImageFile(currentCursorItemId);
        // Removes the image loader's disk cache entry keyed by each file's Uri string before
        // deleting the files, so a later load of the same path reads the new content.
        DiskCacheUtils.removeFromCache(Uri.fromFile(imageFourToTwo).toString(), ImageLoader.getInstance().getDiskCache());

        File imageFourOne = FileHelper.getFourToOneImageFile(currentCursorItemId);
        DiskCacheUtils.removeFromCache(Uri.fromFile(imageFourOne).toString(), ImageLoader.getInstance().getDiskCache());

        // ファイルを削除
        FileHelper.deleteTheImages(currentCursorItemId);
    }

    public static void unbindDrawables(View view)
    {
        Log.i("CUTE_MEMO", "unbindDrawables");
        if (view != null) {
            if (view.getBackground() != null) {
                view.getBackground().setCallback(null);
            }
            // AdapterView is skipped because its removeAllViews throws
            // UnsupportedOperationException; children are unbound before the group is emptied.
            if (view instanceof ViewGroup && !(view instanceof AdapterView))
            {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                {
                    unbindDrawables(((ViewGroup) view).getChildAt(i));
                }
                ((ViewGroup) view).removeAllViews();
            }
        }
    }

    public static String getLastImagePath(Activity activity) {
        Log.i("CUTE_MEMO", "getLastImagePath");
        // MediaStore(SDカードのデータベース)が提供するカラムの内
        final String[] imageColumns = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA };
        // Sorting by _ID descending puts the highest _ID first, and only that row is read; an
        // empty result or a null cursor yields an empty string.
        final String imageOrderBy = MediaStore.Images.Media._ID + " DESC";
        Cursor imageCursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageColumns, null, null, imageOrderBy);

        String imagePath = "";
        if ((imageCursor != null) && imageCursor.moveToFirst()) {
            imagePath = imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Images.Media.DATA));
        }
        if (imageCursor != null) {
            imageCursor.close();
        }

        return imagePath;
    }

    public interface OnImageGeneratedListener {
        public void onImageGenerated();
    }

    /**
     * isFourToOne tells regeneratingImageFiles which of its two views has finished loading.
     */
    public interface OnImageLoadedListener {
        public void onImageLoaded(boolean isFourToOne);
    }
}
