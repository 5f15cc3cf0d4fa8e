/*
 * Lays out a 4x1 note and works out how its thumbnail editing area scales against the full editing
 * area, using only the intrinsic sizes of the theme and frame drawables. Both ratios live in
 * static fields shared by every instance, where 0 means not yet computed. Each getter therefore
 * computes them on first use and reuses them afterwards. If a checked drawable is missing, the
 * ratios stay 0 and every later get tries again.
 */
package com.pelronex.google.cutememo.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;

import com.pelronex.google.cutememo.R;

/**
 * 4x1 の NoteView.
 * NOTE: EditViewのratioは, DrawableのgetIntrinsic**から算出する.
 */
public class NoteFourToOneView extends NoteView {
	/* ratio */
	/** EditView に対する width の ratio **/
	private static float editViewWidthRatio = 0;
	/** EditView に対する height の ratio **/
	private static float editViewHeightRatio = 0;

	/* コンストラクタ */
	public NoteFourToOneView(Context context) {
		super(R.layout.note_four_to_one_layout, context);
	}
	public NoteFourToOneView(Context context, AttributeSet attrs) {
		super(R.layout.note_four_to_one_layout, context, attrs);
	}
	public NoteFourToOneView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(R.layout.note_four_to_one_layout, context, attrs, defStyleAttr);
	}

	/**
	 * 他のクラスからcallされるheight-ratio計測メソッド
	 * @return height-ratio to use for spannables.
	 */
	@Override
	public float getEditViewHeightRatio(){
		// If either ratio is still 0, both are recalculated.
		if(editViewWidthRatio == 0 || editViewHeightRatio == 0){
			calculateEditViewRatio();
		}

		return editViewHeightRatio;
	}

	/**
	 * 他のクラスからcallされるwidth-ratio測定メソッド
	 * @return width-ratio to use for spannables.
	 */
	@Override
	public float getEditViewWidthRatio(){
		if(editViewWidthRatio == 0 || editViewHeightRatio == 0){
			calculateEditViewRatio();
		}

		return editViewWidthRatio;
	}

	/**
	 * ratio-値を計算するメソッド.
	 * Base-imageと紐つく, top-image, side-imageのサイズから, EditPage、ThumbNailPageのratioを計算する
	 */
	@Override
	public void calculateEditViewRatio(){
		Drawable allBackground = ContextCompat.getDrawable(getContext(), R.drawable.memo_theme_01);
		Drawable thumbNailBackground = ContextCompat.getDrawable(getContext(), R.drawable.memo_theme_01b);
		Drawable topDrawable = ContextCompat.getDrawable(getContext(), R.drawable.memo_desktop_top);
		Drawable bottomDrawable = ContextCompat.getDrawable(getContext(), R.drawable.memo_desktop_bottom);
		Drawable leftDrawable = ContextCompat.getDrawable(getContext(), R.drawable.memo_desktop_left);
		Drawable rightDrawable = ContextCompat.getDrawable(getContext(), R.drawable.memo_desktop_right);
		if (allBackground != null && topDrawable != null && bottomDrawable != null && thumbNailBackground != null) {
			float bigWidth = allBackground.getIntrinsicWidth();
			float bigHeight = allBackground.getIntrinsicHeight();
			float smallWidth = thumbNailBackground.getIntrinsicWidth();
			float smallHeight = thumbNailBackground.getIntrinsicHeight();
			float topBottomSumHeight = topDrawable.getIntrinsicHeight() + bottomDrawable.getIntrinsicHeight();
			float leftRightSumWidth = leftDrawable.getIntrinsicWidth() + rightDrawable.getIntrinsicWidth();

			Log.d("PACESS", "4x1: bigWidth=" + bigWidth + " /bigHeight=" + bigHeight + " /smallWidth=" + smallWidth + " /smallHeight=" + smallHeight + " /topBottomSumHeight=" + topBottomSumHeight + " /leftRightSumWidth=" + leftRightSumWidth);
			// The frame borders are taken off both sizes before dividing. With a full height of
			// 400, a thumbnail height of 200 and borders summing to 40, the ratio is (200 - 40) /
			// (400 - 40), about 0.44.
			editViewHeightRatio = (smallHeight - topBottomSumHeight) / (bigHeight - topBottomSumHeight);
			// The width ratio works the same way, using the left and right borders.
			editViewWidthRatio = (smallWidth - leftRightSumWidth) / (bigWidth - leftRightSumWidth);
		}
	}
}
