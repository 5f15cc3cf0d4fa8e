/*
 * Renders one memo as layered views: styled content text, a background image or a tinted colour
 * layer, a due date with an alarm icon, stickers and tags. setUp fills everything from a
 * MemoModel. Each image load goes through ImageLoader with a counting listener, and the
 * load-finished callback fires once the count of pending loads drops back to zero. Stickers live
 * in a map keyed by small slot numbers that are also stored as each sticker view's tag, so
 * getStickerModelList can read positions back from the views. In manage mode, stored positions and
 * sizes are multiplied by ratios that subclasses supply; otherwise stickers and tags get touch
 * listeners for dragging, selecting, pinch scaling and drag-to-remove. Only the constructors that
 * take a layout id call init, and every method that touches child views needs init to have run
 * first.
 */
package com.pelronex.google.cutememo.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.ColorInt;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelronex.google.cutememo.R;
import com.pelronex.google.cutememo.helper.FileHelper;
import com.pelronex.google.cutememo.helper.ImageHelper;
import com.pelronex.google.cutememo.listener.OnImageViewTouchListener;
import com.pelronex.google.cutememo.listener.OnTagViewRemovedListener;
import com.pelronex.google.cutememo.model.EvernoteTagModel;
import com.pelronex.google.cutememo.model.MemoModel;
import com.pelronex.google.cutememo.model.StickerPositionModel;
import com.pelronex.google.cutememo.other.Utilities;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.thuytrinh.android.collageviews.MultiTouchListener;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class NoteView extends RelativeLayout {
    /**
     * Caps the sticker count: addStickerPositionModel refuses a new sticker at this size, and
     * getEmptyKey only hands out slots 0 to 9.
     */
    private static final int MAX_STICKER = 10;
    /**
     * Caps the tags shown: addTag returns false once five are present, and
     * setEvernoteTagModelArrayList stops adding at the first false.
     */
    private static final int MAX_TAG = 5;
    /**
     * True means manage mode: stored positions, text size and tag layout are multiplied by the
     * edit-view ratios, and stickers and tags get no touch listeners.
     */
    private boolean _isManageNoteView = true;
    /**
     * Selects the four-to-one background array and the small cropped-image folder, and changes how
     * tags and tutorial stickers are scaled.
     */
    private boolean _isFourToOne = false;
    /**
     * Pixels of a dragged sticker that must stay inside the container: X is kept within [-width +
     * 40, containerWidth - 40], and Y has a top limit of -height + 40.
     */
    private static final int bufferBounds = 40;
    /**
     * Static cache of the tag icon drawable's intrinsic size, shared by every instance; 0 means it
     * has not been read yet.
     */
    private static int TAG_IMAGE_WIDTH = 0;
    private static int TAG_IMAGE_HEIGHT = 0;

    private RelativeLayout _containerLayout;
    private View _backgroundColorView;
    private ImageView _backgroundImageView;
    private TextView _contentTextView;
    private RelativeLayout _tagContentLayout;
    private ImageView _dueDateIconView;
    private TextView _dueDateTextView;
    private RelativeLayout _stickerContainer;

    private DisplayImageOptions defaultDisplayImageOption;

    private OnImageViewTouchListener _onImageViewTouchListener;

    private OnTagViewRemovedListener _onTagViewRemovedListener;

    private ImageHelper.OnImageLoadedListener onImageLoadedListener;

    /**
     * Typeface loaded once from the assets and then reused by every instance.
     */
    private static Typeface _fontTypeface = null;

    /**
     * Sticker picked by a tap. While it is non-null, touches on this view and on the content text
     * are sent to the scale detector.
     */
    private View _selectedStickerImageView;
    private ScaleGestureDetector _onScaleGestureDetector;
    /**
     * Maps a slot key (also the sticker view's tag) to its model. Insertion order is kept, so
     * getStickerModelList returns stickers in the order they were added.
     */
    private LinkedHashMap<Integer, StickerPositionModel> _stickerPositionModelMap;
    /**
     * Tags currently shown; a tag's index in this list equals the position stored in its
     * NoteViewTagLayout, and removeTag relies on that.
     */
    private ArrayList<EvernoteTagModel> evernoteTagModelArrayList;

    /**
     * Static cache of the tag background's intrinsic width; each tag is shifted right by this much
     * per index.
     */
    private static int NOTE_TAG_WIDTH = 0;

    /**
     * Number of image loads started but not yet completed, failed or cancelled.
     */
    private AtomicInteger setImageViewCount;
    //for render finish

    protected void init(int note_view_layout_id) {
        // The counter starts at zero for each init; loads started later raise it, and loadEnded
        // lowers it.
        setImageViewCount = new AtomicInteger(0);
        // Inflates the layout into this view, so the findViewById calls below find its children.
        inflate(getContext(), note_view_layout_id, this);

        _containerLayout = (RelativeLayout) findViewById(R.id.note_edit_area);
        _backgroundColorView = findViewById(R.id.note_background_color_view);
        _backgroundImageView = (ImageView) findViewById(R.id.note_view_theme_image);
        _contentTextView = (TextView) findViewById(R.id.note_content_text_view);
        _tagContentLayout = (RelativeLayout) findViewById(R.id.note_content_tag_content_view);
        _dueDateIconView = (ImageView) findViewById(R.id.note_content_due_date_icon_image_view);
        _dueDateTextView = (TextView) findViewById(R.id.note_content_due_date_text_view);
        _stickerContainer = (RelativeLayout) findViewById(R.id.note_content_sticker_container);

        _stickerPositionModelMap = new LinkedHashMap<Integer, StickerPositionModel>();
        evernoteTagModelArrayList = new ArrayList<>();

        // Set Gesture Listener
        _onScaleGestureDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
    }

    /**
     * These three constructors inflate the given layout through init.
     */
    public NoteView(int note_view_layout_id, Context context) {
        super(context);
        init(note_view_layout_id);
    }

    public NoteView(int note_view_layout_id, Context context, AttributeSet attrs) {
        super(context, attrs);
        init(note_view_layout_id);
    }

    public NoteView(int note_view_layout_id, Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(note_view_layout_id);
    }

    /**
     * These constructors do not call init, so the child views, the map and the counter stay null
     * until init runs.
     */
    protected NoteView(Context context) {
        super(context);
    }

    protected NoteView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected NoteView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setEmpty() {
        setText("");
        setColorLayerVisibility(false, 0);
        removeAllSticker();
        _backgroundImageView.setVisibility(INVISIBLE);
        setDueDate("");
        setIsAlarm(false);
        _tagContentLayout.removeAllViews();
    }

    /**
     * Applies a memo in this order: text style, text and size, stickers, background, due date,
     * date-bar sizing, then tags. Stickers and the background start image loads that count toward
     * the load-finished callback.
     */
    public void setUp(MemoModel memoModel, boolean isManageNoteView, boolean isFourToOne) {
        _isManageNoteView = isManageNoteView;
        _isFourToOne = isFourToOne;
        //style
        setTextViewStyle(memoModel.isItalic(), memoModel.isBold());
        setUnderlineTextView(memoModel.isUnderline());
        setTextViewTextAlignment(memoModel.getTextAlignment());
        //text
        setText(memoModel.getContent());
        int fontColor = memoModel.getFontColor();
        setTextColor(fontColor);
        int textSize = memoModel.getFontSize();
        // The text size is at least 5 sp. In manage mode, *= with a float ratio truncates back to
        // int: 15 × 0.5 = 7.5 becomes 7.
        if (textSize < 5) textSize = 5;
        if (isManageNoteView)
            textSize *= getEditViewHeightRatio();
        setTextSize(textSize);
        // Clears the previous stickers and slots first, so a reused view does not keep them.
        removeAllSticker();
        setStickerArrayList(memoModel.getStickerPositionModelArrayList());
        //picture
        try {
            int number = Integer.parseInt(memoModel.getBackgroundImage());
            if (isFourToOne) {
                setBackgroundImage(Utilities.BACKGROUND_FOUR_TO_ONE_RESOURCES_ARRAY[number]);
            } else {
                setBackgroundImage(Utilities.BACKGROUND_RESOURCES_ARRAY[number]);
            }
        } catch (NumberFormatException e) {
            String backgroundImage = memoModel.getBackgroundImage();
            if (!backgroundImage.isEmpty()) {
                if (backgroundImage.contains("/")) {
                    setBackgroundImage(Uri.parse(backgroundImage));
                } else {
                    File croppedFile = null;
                    if (isFourToOne) croppedFile = FileHelper.getSmallCroppedImageDir();
                    else croppedFile = FileHelper.getCroppedImageDir();

                    croppedFile = new File(croppedFile, backgroundImage);
                    setBackgroundImage(Uri.fromFile(croppedFile));
                }
            } else {
                // fontColor is reused here to hold the background colour.
                fontColor = memoModel.getBackgroundColor();
                int bwValue = memoModel.getBackgroundColorBlackWhite();
                int alphaValue = memoModel.getBackgroundColorAlpha();
                setNoteBackgroundColor(fontColor, bwValue, alphaValue);
                // when second layer color is selected, handle call back
                if (memoModel.getStickerPositionModelArrayList() != null && memoModel.getStickerPositionModelArrayList().size() == 0 && onImageLoadedListener != null) {
                    onImageLoadedListener.onImageLoaded(_isFourToOne);
                }
            }
        }
        //due

        String dueDate = memoModel.getDueDate();
        setDueDate(dueDate);

        setIsAlarm(memoModel.isAlarm());

        // In manage mode, both date bars get 75% of the top drawable's intrinsic height,
        // truncated: 41 px becomes 30.
        if (_isManageNoteView) {
            Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.memo_color_top);
            View dateBarFake = findViewById(R.id.note_content_date_bar_fake);
            RelativeLayout.LayoutParams dateBarFakeParams = (RelativeLayout.LayoutParams) dateBarFake
                    .getLayoutParams();
            dateBarFakeParams.height = (int) (drawable.getIntrinsicHeight() * 0.75f);
            dateBarFake.setLayoutParams(dateBarFakeParams);

            View dateBar = findViewById(R.id.note_content_date_bar);

            RelativeLayout.LayoutParams dateBarParams = (RelativeLayout.LayoutParams) dateBar
                    .getLayoutParams();
            dateBarParams.height = (int) (drawable.getIntrinsicHeight() * 0.75f);
            dateBar.setLayoutParams(dateBarParams);
        }
        //tag
        setEvernoteTagModelArrayList(memoModel.getTagModelArrayList());
    }

    /**
     * A bwvalue of 100 leaves the colour unchanged. Above 100 each channel moves toward 255, and
     * below 100 it is scaled toward 0. So 0 gives black and 200 gives white.
     */
    public void setNoteBackgroundColor(int baseColorGlobal, int bwvalue, int alphaValueGlobal) {
        int R = Color.red(baseColorGlobal);
        int G = Color.green(baseColorGlobal);
        int B = Color.blue(baseColorGlobal);

        int alpha = alphaValueGlobal;

        // Float division maps bwvalue to a signed fraction: 150 gives 0.5, and 50 gives -0.5.
        float blackwhitevalue = (bwvalue - 100) / 100.f;


        if (blackwhitevalue > 0) {
            // Example: R=200 and bw=150 gives 200 + 55 × 0.5 = 227.5, which compound assignment
            // truncates to 227.
            R += (255 - R) * blackwhitevalue;
            G += (255 - G) * blackwhitevalue;
            B += (255 - B) * blackwhitevalue;
        } else if (blackwhitevalue < 0) {
            // Example: R=200 and bw=50 gives 200 × 0.5 = 100.
            R *= 1 + blackwhitevalue;
            G *= 1 + blackwhitevalue;
            B *= 1 + blackwhitevalue;
        }

        int convertedRGB = Color.argb(alpha, R, G, B);
        setNoteBackgroundColor(convertedRGB);
    }

    /**
     * A resource id of 0 loads nothing and leaves the due-date colour unchanged. Themes 03, 05 and
     * 06 and their b variants get white due-date text, and all other themes get the grey colour
     * resource.
     */
    public void setBackgroundImage(int resourceId) {
        if(resourceId != 0) {
            String imageFrom = "drawable://" + resourceId;

            int loadedColor;
            if (resourceId == R.drawable.memo_theme_05 || resourceId == R.drawable.memo_theme_05b
                    || resourceId == R.drawable.memo_theme_06 || resourceId == R.drawable.memo_theme_06b
                    || resourceId == R.drawable.memo_theme_03 || resourceId == R.drawable.memo_theme_03b) {

                loadedColor = 0xFFFFFFFF;
            } else {
                loadedColor = getContext().getResources().getColor(R.color.cute_memo_grey);
            }

            setBackgroundImage(imageFrom, loadedColor);
        }
    }

    /**
     * A null URI is ignored. URI backgrounds always get white due-date text.
     */
    public void setBackgroundImage(Uri uri) {
        if(uri != null) {
            String imageFrom = uri.toString();
            int loadedColor = 0xFFFFFFFF;
            setBackgroundImage(imageFrom, loadedColor);
        }
    }

    /**
     * The counter is raised before displayImage, so a completion that runs inside the call still
     * finds the count one higher than before it.
     */
    public void setBackgroundImage(String imageFrom, int loadedColor) {

        setImageViewCount.incrementAndGet();
        ImageLoader imageLoader = ImageLoader.getInstance();
        imageLoader.displayImage(imageFrom, _backgroundImageView, defaultDisplayImageOption, new CountingImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                super.onLoadingComplete(imageUri, view, loadedImage);
                // The colour layer is hidden only once the image has arrived. The due-date colour
                // below is set at once, without waiting for the load.
                setColorLayerVisibility(false, 0);

                loadEnded();

            }
        });

        setNoteDueDateTextColor(loadedColor);

    }

    /**
     * Example of the inversion: 0x336699 gives 0xCC9966, with alpha forced to 255.
     */
    public void setNoteBackgroundColor(int baseColorGlobal) {
        setColorLayerVisibility(true, baseColorGlobal);
        // Due date text uses the inverted background color
        int loadedColor = Color.argb(255,
                0xFF ^ Color.red(baseColorGlobal),
                0xFF ^ Color.green(baseColorGlobal),
                0xFF ^ Color.blue(baseColorGlobal));
        setNoteDueDateTextColor(loadedColor);
    }

    /**
     * The two states exclude each other. Visible shows the four frame views and the date bar,
     * paints the colour view and hides the image. Not visible hides them, makes the colour
     * transparent and shows the image. Any exception is logged and the view is left partly
     * updated.
     */
    public void setColorLayerVisibility(boolean isVisible, @ColorInt int backgroundColor) {
        try {
            if (isVisible) {
                findViewById(R.id.note_view_top).setVisibility(VISIBLE);
                findViewById(R.id.note_view_bottom).setVisibility(VISIBLE);
                findViewById(R.id.note_view_left).setVisibility(VISIBLE);
                findViewById(R.id.note_view_right).setVisibility(VISIBLE);
                findViewById(R.id.note_content_date_bar).setVisibility(VISIBLE);
                _backgroundColorView.setBackgroundColor(backgroundColor);
                _backgroundImageView.setVisibility(INVISIBLE);

            } else {
                findViewById(R.id.note_view_top).setVisibility(INVISIBLE);
                findViewById(R.id.note_view_bottom).setVisibility(INVISIBLE);
                findViewById(R.id.note_view_left).setVisibility(INVISIBLE);
                findViewById(R.id.note_view_right).setVisibility(INVISIBLE);
                findViewById(R.id.note_content_date_bar).setVisibility(INVISIBLE);
                _backgroundColorView.setBackgroundColor(0);
                _backgroundImageView.setVisibility(VISIBLE);
            }
        } catch (Exception e) {
            Log.e("CUTE_MEMO", "Error:" + e.toString());
        }
    }

    /**
     * Typeface.BOLD is 1 and ITALIC is 2, so setting both flags gives 3 (bold italic); the 0xf
     * mask keeps only these low style bits.
     */
    public void setTextViewStyle(boolean isItalic, boolean isBold) {
        int result = 0;
        if (isItalic) {
            result |= Typeface.ITALIC;
        }
        if (isBold) {
            result |= Typeface.BOLD;
        }
        result = result & 0xf;

        try {
            // The font asset is read only on first use. If loading fails, the error is logged and
            // the text view keeps its current typeface.
            if (_fontTypeface == null) {
                _fontTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/font.ttf");
            }
            _contentTextView.setTypeface(_fontTypeface, result);
        } catch (Exception e) {
            Log.e("CUTE_MEMO", "Error = " + e);
        }
    }

    /**
     * XOR flips only the underline bit. The value grows exactly when the bit was switched on, so
     * true means the text is now underlined.
     */
    public boolean toggleUnderlineTextView() {
        int printFlagCached = _contentTextView.getPaintFlags();
        int printFlagGlobal = printFlagCached ^ Paint.UNDERLINE_TEXT_FLAG;
        _contentTextView.setPaintFlags(printFlagGlobal);
        return printFlagGlobal > printFlagCached;
    }

    /**
     * The flipped flags are larger only when the text is not underlined yet. The flip is applied
     * only when that matches the wanted state: isUnderline true with no underline gives true ==
     * true, so the flip is applied.
     */
    public void setUnderlineTextView(boolean isUnderline) {
        int printFlagCached = _contentTextView.getPaintFlags();
        int printFlagGlobal = printFlagCached ^ Paint.UNDERLINE_TEXT_FLAG;
        boolean isUnderlineCached = printFlagGlobal > printFlagCached;
        if (isUnderlineCached == isUnderline) {
            _contentTextView.setPaintFlags(printFlagGlobal);
        }
    }

    /**
     * A null alignment makes the switch throw a NullPointerException, which is caught here and
     * falls back to top-start.
     */
    public void setTextViewTextAlignment(MemoModel.TEXT_ALIGNMENT text_alignment) {
        try {
            switch (text_alignment) {
                case LEFT:
                    _contentTextView.setGravity(Gravity.TOP | Gravity.START);
                    break;
                case CENTER:
                    _contentTextView.setGravity(Gravity.TOP | Gravity.CENTER);
                    break;
                case RIGHT:
                    _contentTextView.setGravity(Gravity.TOP | Gravity.END);
                    break;
            }
        } catch (Exception ex) {
            Log.e("CUTE_MEMO", "cannot modify alignment, error: " + ex.toString());
            _contentTextView.setGravity(Gravity.TOP | Gravity.START);
        }
    }

    /**
     * The size is in scaled pixels, so it follows the user's font-size setting.
     */
    public void setTextSize(int textSize) {
        _contentTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
    }

    public void setTextColor(int textColor) {
        _contentTextView.setTextColor(textColor);
    }

    public void setNoteDueDateTextColor(int textColor) {
        _dueDateTextView.setTextColor(textColor);
    }

    public void setText(String text) {
        _contentTextView.setText(text);
    }

    public String getContent() {
        return _contentTextView.getText().toString();
    }

    public void setDueDate(String date) {
        _dueDateTextView.setText(date);
    }

    /**
     * INVISIBLE keeps the icon's layout space, so the date text does not shift.
     */
    public void setIsAlarm(boolean isAlarm) {
        _dueDateIconView.setVisibility(isAlarm ? VISIBLE : INVISIBLE);
    }

    /**
     * Set by loadEnded when the load-finished callback fires; it stops the callback from firing
     * again.
     */
    private boolean isFinishGeneratingImage = false;

    //
    //<<STICKER>>
    //

    public void setStickerArrayList(ArrayList<StickerPositionModel> stickerPositionModelArrayList) {
        for (StickerPositionModel currentModel : stickerPositionModelArrayList) {
            addStickerPositionModel(currentModel);
        }
    }

    public void addSticker(int stickerId, long memoId) {
        StickerPositionModel model = new StickerPositionModel(stickerId, memoId);
        addStickerPositionModel(model);

    }

    /**
     * At the cap, nothing is drawn and no slot or load is used.
     */
    public void addStickerPositionModel(StickerPositionModel stickerPositionModel) {
        if (_stickerPositionModelMap == null)
            _stickerPositionModelMap = new LinkedHashMap<Integer, StickerPositionModel>();

        if (_stickerPositionModelMap.size() >= MAX_STICKER) {
            Log.e("CUTE_MEMO", "Too much Sticker!");
        } else {
            drawSticker(stickerPositionModel);
        }

    }

    /**
     * Looks up the drawable for the sticker id, creates a view, starts its load, tags the view
     * with a free slot, adds the view to the container and the model to the map, and returns true.
     * Position and scale are applied only in onLoadingComplete, so until then the view sits at the
     * container's origin.
     */
    public boolean drawSticker(final StickerPositionModel model) {
        Log.i("CUTE_MEMO", "drawSticker");
        boolean ret = false;
        if (model == null) {
            Log.e("CUTE_MEMO", "Model is null");
        } else {

            int resourceId = 0;
            try {
                // An invalid sticker id returns false before any view, slot or load count is
                // created.
                resourceId = Utilities.STICKER_RESOURCES_ARRAY[model.getStickerId()];
            } catch (Exception e) {
                Log.e("CUTE_MEMO", "Error = " + e.toString());
                return ret;
            }
            try {
                final ImageView stickerImageView = new ImageView(getContext());
                LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                stickerImageView.setLayoutParams(layoutParams);
                stickerImageView.setAdjustViewBounds(true);

                final String imageFrom = "drawable://" + resourceId;
                ImageLoader imageLoader = ImageLoader.getInstance();
                setImageViewCount.incrementAndGet();
                imageLoader.displayImage(imageFrom, stickerImageView, defaultDisplayImageOption, new CountingImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        Log.i("CUTE_MEMO", "onLoadingComplete");
                        ImageView stickerImageView = (ImageView) view;
                        int width = loadedImage.getWidth();
                        int height = loadedImage.getHeight();
                        float posX = model.getPositionX();
                        float posY = model.getPositionY();
                        float scale = model.getScale();
                        // In manage mode the stored position is scaled: x=200 with a width ratio
                        // of 0.5 is drawn at 100.
                        if (_isManageNoteView) {
                            posX *= getEditViewWidthRatio();
                            posY *= getEditViewHeightRatio();
                        }

                        // With pivot Y at 0, the top edge stays at the Y set below as the view
                        // scales; pivot X stays at the view centre.
                        stickerImageView.setPivotY(0); // Need to set up setPivotY first ,(it affects to X,Y position)
                        // Both axes use the height ratio, which keeps the aspect ratio: a ratio of
                        // 0.5 with a model scale of 2 gives 1.0.
                        stickerImageView.setScaleX(getEditViewHeightRatio() * scale);
                        stickerImageView.setScaleY(getEditViewHeightRatio() * scale);

                        Log.e("PACESS", "w=" + width + " /h=" + height + " /X=" + posX + " /Y=" + posY + " /S=" + scale);

                        stickerImageView.setX(posX);
                        stickerImageView.setY(posY);
                        loadEnded();

                    }
                });

                // Throws when all ten slots are taken; the catch below logs it, and the view is
                // not added.
                int emptyKey = getEmptyKey();
                stickerImageView.setTag(emptyKey);

                // Stickers can be dragged and selected only outside manage mode.
                if (!_isManageNoteView) {
                    addMultitouchListener(stickerImageView);
                }
                _stickerContainer.addView(stickerImageView);

                // The key is both the map key and the view tag; getStickerModelList relies on
                // findViewWithTag(key) finding this view.
                _stickerPositionModelMap.put(emptyKey, model);
                ret = true;
            } catch (Exception e) {
                Log.e("CUTE_MEMO", "Error = " + e.toString());
            }
        }


        return ret;
    }

    /**
     * Wraps MultiTouchListener, which moves the view, with rotation and scaling turned off. After
     * each event the position is clamped to keep bufferBounds pixels visible. A tap on an
     * unselected sticker selects it, a tap on the selected one deselects it, and a release near
     * the bottom edge deletes the sticker.
     */
    private void addMultitouchListener(final ImageView stickerImageView) {
        Log.i("CUTE_MEMO", "addMultitouchListener");
        MultiTouchListener gestureDetector = new MultiTouchListener() {
            float mPreX = 0;
            float mPreY = 0;
            boolean isOnMove = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                super.onTouch(v, event);
                boolean isOutofBounds = false;
                // Example: for a 100 px wide sticker dragged to x=-80, X is reset to -60, so 40 px
                // stay visible.
                if (v.getX() < -v.getWidth() + bufferBounds) {
                    isOutofBounds = true;
                    v.setX(-v.getWidth() + bufferBounds);
                }
                if (v.getY() < -v.getHeight() + bufferBounds) {
                    isOutofBounds = true;
                    v.setY(-v.getHeight() + bufferBounds);
                }
                int rightBound = _containerLayout.getWidth() - bufferBounds;

                if (v.getX() > rightBound) {
                    isOutofBounds = true;
                    v.setX(rightBound);
                }

                // Example: a container 500 px high gives a clamp line at 460 and a delete line at
                // 490.
                int bottomBound = _containerLayout.getMeasuredHeight() - bufferBounds;
                int bottomBoundDelete = _containerLayout.getMeasuredHeight() - 10;

                int action = event.getAction();
                switch (action & event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN: {
                        isOnMove = false;
                        mPreX = v.getX();
                        mPreY = v.getY();
                        // Called without a null check, so setOnImageViewTouchListener must be
                        // called before any sticker can be touched.
                        _onImageViewTouchListener.onTouch(true);
                        break;
                    }

                    case MotionEvent.ACTION_MOVE: {

                        // The drag counts as a move once the sticker has left the 10px box around
                        // where the touch started, on either axis. Until then, a selected sticker
                        // is pinned back to where the touch started, so a tap does not nudge it.
                        if (Math.abs(mPreX - v.getX()) < 10 && Math.abs(mPreY - v.getY()) < 10) {
                            if (!isOnMove) {
                                if (_selectedStickerImageView == v) {
                                    v.setX(mPreX);
                                    v.setY(mPreY);
                                }

                            }
                        } else {
                            isOnMove = true;
                        }
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        // Selecting swaps the highlight and installs a listener on the content
                        // text that sends its touches to the scale detector and consumes them, so
                        // a pinch over the text scales the selected sticker.
                        if (_selectedStickerImageView != v) {
                            if (_selectedStickerImageView != null) {
                                _selectedStickerImageView.setBackground(null);
                            }
                            _selectedStickerImageView = v;
                            _selectedStickerImageView.setBackgroundResource(R.drawable.note_view_sticker_on_selected_background);
                            _contentTextView.setOnTouchListener(new OnTouchListener() {
                                @Override
                                public boolean onTouch(View view, MotionEvent motionEvent) {
                                    if (NoteView.this._selectedStickerImageView != null) {
                                        NoteView.this._onScaleGestureDetector.onTouchEvent(motionEvent);
                                    }
                                    return true;
                                }
                            });
                        } else if (!(isOnMove || Math.abs(mPreX - v.getX()) >= 10 || Math.abs(mPreY - v.getY()) >= 10)) {
                            removeSelectedSticker(null);
                            _contentTextView.setOnTouchListener(null);
                        }

                        // Releasing with the top edge at or below container height minus 10
                        // deletes the sticker and frees its slot; a release just above that line
                        // is clamped up to bottomBound.
                        if (v.getY() >= bottomBoundDelete) {
                            removeSelectedSticker(null);
                            _contentTextView.setOnTouchListener(null);
                            removeSticker(v);
                        } else if (v.getY() > bottomBound) {
                            isOutofBounds = true;
                            v.setY(bottomBound);
                        }

                        _onImageViewTouchListener.onTouch(false);
                        break;
                    }
                    default:
                        break;
                }
                // Returns false whenever the position had to be clamped during this event.
                return !isOutofBounds;
            }
        };
        // Pinch scaling is done through ScaleListener on the selected sticker, not by this
        // listener.
        gestureDetector.isRotateEnabled = false;
        gestureDetector.isScaleEnabled = false;
        stickerImageView.setOnTouchListener(gestureDetector);
    }

    /**
     * The view's tag is its slot key; removing the entry frees that slot for getEmptyKey to hand
     * out again.
     */
    private void removeSticker(View view) {
        Log.i("CUTE_MEMO", "removeSticker");
        if (view != null) {
            Integer key = (Integer) view.getTag();

            _stickerPositionModelMap.remove(key);

            _stickerContainer.removeView(view);
            _selectedStickerImageView = null;
        }
    }

    /**
     * A new, empty map frees all ten slots at once; views and the selection are cleared as well.
     */
    public void removeAllSticker() {
        Log.i("CUTE_MEMO", "removeAllSticker");
        _stickerPositionModelMap = new LinkedHashMap<Integer, StickerPositionModel>();
        _stickerContainer.removeAllViews();
        _selectedStickerImageView = null;

    }

    /**
     * Expects a sticker to be selected, because the field is dereferenced without a check. With a
     * listener, the selection is kept and the listener is attached to it; without one, the
     * selection is cleared.
     */
    public void removeSelectedSticker(OnLayoutChangeListener listener) {
        Log.i("CUTE_MEMO", "removeSelectedSticker");
        _selectedStickerImageView.setBackground(null);
        if (listener != null) {
            _selectedStickerImageView.addOnLayoutChangeListener(listener);
        } else {
            _selectedStickerImageView = null;
        }

    }

    /**
     * Works like drawSticker but returns the view (or null on a bad id or error), adds no touch
     * listener, and draws it with the selected background without making it the selection.
     */
    public View drawTutorialSticker(final StickerPositionModel model) {
        Log.i("CUTE_MEMO", "drawTutorialSticker");
        ImageView stickerImageView = null;
        if (model == null) {
            Log.e("CUTE_MEMO", "Model is null");

        } else {
            final int resourceId;
            try {
                resourceId = Utilities.STICKER_RESOURCES_ARRAY[model.getStickerId()];
            } catch (Exception e) {
                Log.e("CUTE_MEMO", "Error = " + e.toString());
                return null;
            }
            try {
                stickerImageView = new ImageView(getContext());
                LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                stickerImageView.setLayoutParams(layoutParams);
                stickerImageView.setAdjustViewBounds(true);
                final String imageFrom = "drawable://" + resourceId;
                ImageLoader imageLoader = ImageLoader.getInstance();
                setImageViewCount.incrementAndGet();
                imageLoader.displayImage(imageFrom, stickerImageView, defaultDisplayImageOption, new CountingImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        ImageView stickerImageView = (ImageView) view;
                        float posX = model.getPositionX();
                        float posY = model.getPositionY();
                        float scale = model.getScale();
                        // In four-to-one manage mode only Y is scaled; otherwise both coordinates
                        // are.
                        if (_isManageNoteView) {
                            if (_isFourToOne) {
                                posY *= getEditViewHeightRatio();
                            } else {
                                posY *= getEditViewHeightRatio();
                                posX *= getEditViewWidthRatio();
                            }
                        }
                        Drawable sticker = ContextCompat.getDrawable(getContext(), resourceId);
                        int stickerWidth = sticker.getIntrinsicWidth();
                        int stickerHeight = sticker.getIntrinsicHeight();

                        // Shifting right by one halves the size (120 gives 60), so scaling happens
                        // around the drawable's centre; X uses the width ratio and Y the height
                        // ratio.
                        stickerImageView.setPivotX(stickerWidth >> 1); // Need to set up setPivotY first ,(it affects to X,Y position)
                        stickerImageView.setPivotY(stickerHeight >> 1); // Need to set up setPivotY first ,(it affects to X,Y position)
                        stickerImageView.setScaleX(getEditViewWidthRatio() * scale);
                        stickerImageView.setScaleY(getEditViewHeightRatio() * scale);

                        stickerImageView.setX(posX);
                        stickerImageView.setY(posY);

                        loadEnded();
                    }
                });

                int emptyKey = getEmptyKey();
                stickerImageView.setTag(emptyKey);
                _stickerContainer.addView(stickerImageView);

                // It goes into the map like any sticker, so getStickerModelList reports it too.
                _stickerPositionModelMap.put(emptyKey, model);
                stickerImageView.setBackgroundResource(R.drawable.note_view_sticker_on_selected_background);

            } catch (Exception e) {
                Log.e("CUTE_MEMO", "Error = " + e.toString());
                stickerImageView = null;
            }
        }


        return stickerImageView;
    }

    /**
     * Writes each view's current X and Y (truncated to int) and its scaleY back into the stored
     * models, and returns them in insertion order. scaleY includes the ratio factor set in
     * drawSticker, so a ratio of 0.5 with a model scale of 2 is stored as 1.0.
     */
    public ArrayList<StickerPositionModel> getStickerModelList() {
        Log.i("CUTE_MEMO", "getStickerModelList");
        ArrayList<StickerPositionModel> stickerModelArrayList = new ArrayList<>();
        for (Map.Entry<Integer, StickerPositionModel> currentModel : _stickerPositionModelMap.entrySet()) {
            Integer i = currentModel.getKey();
            StickerPositionModel stickerPositionModel = currentModel.getValue();
            // findViewWithTag matches by equals, so the Integer key finds the sticker view whose
            // tag is the same number.
            View view = findViewWithTag(i);
            stickerPositionModel.setPositionX((int) view.getX());
            stickerPositionModel.setPositionY((int) view.getY());
            stickerPositionModel.setScale(view.getScaleY());
            stickerModelArrayList.add(stickerPositionModel);
        }
        return stickerModelArrayList;
    }

    //
    //<<TAG>>
    //
    public void setEvernoteTagModelArrayList(ArrayList<EvernoteTagModel> evernoteTagModelArrayList) {
        _tagContentLayout.removeAllViews();
        this.evernoteTagModelArrayList.clear();


        ImageView tagImageView = (ImageView) findViewById(R.id.note_content_tag_icon_image_view);
        if (evernoteTagModelArrayList.size() == 0) {
            tagImageView.setVisibility(INVISIBLE);
        } else {
            tagImageView.setVisibility(VISIBLE);
            // In manage mode the icon is scaled from its left edge and moved down by iconHeight ×
            // (1 - heightRatio): a height of 40 with a ratio of 0.75 moves it 10 px.
            if (_isManageNoteView && !_isFourToOne) {
                tagImageView.setPivotX(0);
                tagImageView.setScaleX(getEditViewWidthRatio());
                tagImageView.setScaleY(getEditViewHeightRatio());
                if (TAG_IMAGE_WIDTH == 0) {
                    Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.memo_icon_tag);
                    TAG_IMAGE_WIDTH = drawable.getIntrinsicWidth();
                    TAG_IMAGE_HEIGHT = drawable.getIntrinsicHeight();
                }
                if (!_isFourToOne) {
                    float yPos = TAG_IMAGE_HEIGHT * (1 - getEditViewHeightRatio());
                    tagImageView.setY(yPos);
                } else {
                    float yPos = TAG_IMAGE_HEIGHT;
                    tagImageView.setY(yPos);
                }
            }

        }
        for (EvernoteTagModel tagModel : evernoteTagModelArrayList) {
            if (!addTag(tagModel))
                break;
        }
    }

    /**
     * Returns false only at the cap. A null model returns true without adding anything, so the
     * caller's loop moves on to the next model.
     */
    private boolean addTag(EvernoteTagModel evernoteTagModel) {
        boolean isAddSuccess = true;
        if (evernoteTagModel != null) {
            int size = evernoteTagModelArrayList.size();
            if (size >= MAX_TAG)
                isAddSuccess = false;
            else {
                if (NOTE_TAG_WIDTH == 0) {
                    Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.memo_bg_tag);
                    NOTE_TAG_WIDTH = drawable.getIntrinsicWidth();
                }
                if (TAG_IMAGE_WIDTH == 0) {
                    Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.memo_icon_tag);
                    TAG_IMAGE_WIDTH = drawable.getIntrinsicWidth();
                    TAG_IMAGE_HEIGHT = drawable.getIntrinsicHeight();
                }


                NoteViewTagLayout noteViewTagLayout = new NoteViewTagLayout(getContext());
                noteViewTagLayout.setTitleText(evernoteTagModel.getName());
                // Tag i is placed after the icon: an icon 30 px wide and tags 80 px wide put i=2
                // at 190, multiplied by the width ratio in manage mode.
                float posX = TAG_IMAGE_WIDTH + NOTE_TAG_WIDTH * size;
                if (_isManageNoteView && !_isFourToOne) {
                    noteViewTagLayout.setPivotX(0);
                    noteViewTagLayout.setScaleX(getEditViewWidthRatio());
                    noteViewTagLayout.setScaleY(getEditViewHeightRatio());
                    posX *= getEditViewWidthRatio();
                    float yPos = TAG_IMAGE_HEIGHT * (1 - getEditViewHeightRatio());
                    noteViewTagLayout.setY(yPos);
                }
                noteViewTagLayout.setX(posX);
                LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(ALIGN_PARENT_BOTTOM);
                noteViewTagLayout.setLayoutParams(layoutParams);
                // The index stored here is the tag's index in evernoteTagModelArrayList, which
                // removeTag uses to find its model.
                noteViewTagLayout.setPositionInNoteView(size);

                if (!_isManageNoteView) {
                    addMultitouchListener(noteViewTagLayout);
                }
                _tagContentLayout.addView(noteViewTagLayout);
                this.evernoteTagModelArrayList.add(evernoteTagModel);
            }
        }


        return isAddSuccess;
    }

    /**
     * On touch down, remembers the position, reports the touch and brings the tag to front. On
     * release, a drag down by more than the tag's height asks the listener to remove it; otherwise
     * the tag snaps back. Returning true only on down keeps the rest of the gesture coming to this
     * view.
     */
    private void addMultitouchListener(final NoteViewTagLayout noteViewTagLayout) {
        MultiTouchListener multiTouchListener = new MultiTouchListener() {
            float mPreX = 0;
            float mPreY = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                super.onTouch(v, event);
                boolean ret = false;
                int action = event.getAction();
                switch (action & event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN: {
                        ret = true;
                        mPreX = v.getX();
                        mPreY = v.getY();
                        _onImageViewTouchListener.onTouch(true);
                        v.bringToFront();
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        // Example: a tag 50 px high that starts at y=100 counts as removed only
                        // when released below 150.
                        if (v.getY() > mPreY + v.getHeight()) {
                            removeTag((NoteViewTagLayout) v);

                        } else {
                            v.setX(mPreX);
                            v.setY(mPreY);
                        }

                        _onImageViewTouchListener.onTouch(false);
                        break;
                    }
                    default:
                        break;
                }
                return ret;
            }
        };
        multiTouchListener.isRotateEnabled = false;
        multiTouchListener.isScaleEnabled = false;
        noteViewTagLayout.setOnTouchListener(multiTouchListener);
    }

    /**
     * Only looks up the model and hands it to the listener; the view and the list entry stay until
     * the listener acts, and nothing happens if no listener is set.
     */
    private void removeTag(NoteViewTagLayout view) {
        if (view != null) {
            Integer index = view.getPositionInNoteView();

            EvernoteTagModel evernoteTagModel = evernoteTagModelArrayList.get(index);
            if (_onTagViewRemovedListener != null) {
                _onTagViewRemovedListener.removeTag(evernoteTagModel);
            }
        }
    }


    //
    //<<COMMON METHOD>>
    //
    public void setOnTagViewRemovedListener(OnTagViewRemovedListener onTagViewRemovedListener) {
        _onTagViewRemovedListener = onTagViewRemovedListener;
    }

    /**
     * These options are passed to every background and sticker load.
     */
    public void setDefaultDisplayImageOption(DisplayImageOptions displayImageOption) {
        this.defaultDisplayImageOption = displayImageOption;
    }

    /** A load that fails or is cancelled is done too, so the load-finished callback still fires. */
    private class CountingImageLoadingListener extends SimpleImageLoadingListener {
        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            loadEnded();
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
            loadEnded();
        }

        /**
         * Each load adds one to the counter and each end (completed, failed or cancelled) takes
         * one away. The load-finished callback fires only when the last pending load is done, and
         * the flag limits it to once: after it is set, no later load fires it again for this view.
         */
        protected void loadEnded() {
            if (setImageViewCount.decrementAndGet() == 0 && onImageLoadedListener != null && !isFinishGeneratingImage) {
                isFinishGeneratingImage = true;
                onImageLoadedListener.onImageLoaded(_isFourToOne);
            }
        }
    }

    /**
     * The listener receives _isFourToOne once all pending loads have ended, or directly from setUp
     * for a colour background with no stickers.
     */
    public void setOnImageLoadedListener(ImageHelper.OnImageLoadedListener onImageLoadedListener) {
        this.onImageLoadedListener = onImageLoadedListener;
    }

    public void setOnImageViewTouchListener(OnImageViewTouchListener onImageViewTouchListener) {
        _onImageViewTouchListener = onImageViewTouchListener;
    }
    /**
     * While a sticker is selected, every touch on the note goes to the scale detector and is
     * consumed; otherwise default handling applies.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean ret = true;
        if (_selectedStickerImageView != null) {
            _onScaleGestureDetector.onTouchEvent(event);
        } else {
            ret = super.onTouchEvent(event);
        }
        return ret;
    }


    /**
     * Returns the lowest free slot: keys {0, 1, 3} give 2. Throws once slots 0 to 9 are all taken.
     */
    private int getEmptyKey() throws Exception {
        if (_stickerPositionModelMap == null) {
            _stickerPositionModelMap = new LinkedHashMap<Integer, StickerPositionModel>();
        }
        for (int i = 0; i < MAX_STICKER; i++) {
            if (!_stickerPositionModelMap.containsKey(i)) {
                return i;
            }
        }
        throw new Exception("Out of space");
    }

    /**
     * Measures a separate reference view; before that view has been laid out, the result is 0.
     */
    public int getBackgroundImageWidth() {
        View viewForScale = findViewById(R.id.note_view_theme_image_for_scale);
        return viewForScale.getWidth();
    }

    public int getBackgroundImageHeight() {
        View viewForScale = findViewById(R.id.note_view_theme_image_for_scale);
        return viewForScale.getHeight();
    }

    /**
     * Subclasses supply the ratios that manage mode uses to convert stored positions and sizes;
     * calculateEditViewRatio is never called in this class.
     */
    public abstract void calculateEditViewRatio();

    public abstract float getEditViewWidthRatio();

    public abstract float getEditViewHeightRatio();

    //
    //<<<INNER CLASS>>>
    //

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return super.onScaleBegin(detector);
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The detector only gets events while a sticker is selected, so
            // _selectedStickerImageView is non-null here.
            float scale = detector.getScaleFactor();
            _selectedStickerImageView.setScaleX(_selectedStickerImageView.getScaleX() * scale);
            _selectedStickerImageView.setScaleY(_selectedStickerImageView.getScaleY() * scale);
            return true;
        }
    }
}
