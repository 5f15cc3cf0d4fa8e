/*
 * Computes what share of a full-size memo background the editable area keeps when the view is
 * drawn at half width and half height, and uses the 4:2 layout resource in every constructor.
 * calculateEditViewRatio measures five drawables and stores both ratios in static fields that all
 * instances share. The two getters overwrite those same fields with 1.0 and return 1.0.
 */
package com.pelronex.google.cutememo.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;

import com.pelronex.google.cutememo.R;

// サイズに合わせて4:2の比率ごとのレイアウトを作成するためのクラス
public class NoteFourToTwoView extends NoteView {

	/**
	 * Static, so a value written by any instance is seen by all of them; it stays 0.0 until a
	 * method below writes it.
	 */
	private static float editViewHeightRatio = 0.0f;
	private static float editViewWidthRatio = 0.0f;

	//--------------------------------------------------------------------------
	// パッケージ外部から呼び出されるメソッド
	//--------------------------------------------------------------------------
	public NoteFourToTwoView(Context context) {
		super(R.layout.note_four_to_two_layout, context);

	}

	public NoteFourToTwoView(Context context, AttributeSet attrs) {
		super(R.layout.note_four_to_two_layout, context, attrs);
	}

	public NoteFourToTwoView(Context context, AttributeSet attrs, int defStyle) {
		super(R.layout.note_four_to_two_layout, context, attrs, defStyle);
	}

	@Override
	public float getEditViewHeightRatio() {

		// Writes 1.0 into the shared field, replacing anything calculateEditViewRatio stored, and
		// returns 1.0 whatever the drawables measure.
		editViewHeightRatio = 1.0f;
		return 1.0f;
	}

	@Override
	public float getEditViewWidthRatio() {
		editViewWidthRatio = 1.0f;
		return 1.0f;
	}

	//--------------------------------------------------------------------------
	// パッケージ内部から呼び出されるメソッド
	//--------------------------------------------------------------------------

	@Override
	public void calculateEditViewRatio(){
		Drawable bigWindow = ContextCompat.getDrawable(getContext(), R.drawable.memo_theme_01);
		Drawable topImage = ContextCompat.getDrawable(getContext(), R.drawable.memo_desktop_top);
		Drawable bottomImage = ContextCompat.getDrawable(getContext(), R.drawable.memo_desktop_bottom);
		Drawable leftImage = ContextCompat.getDrawable(getContext(), R.drawable.memo_desktop_left);
		Drawable rightImage = ContextCompat.getDrawable(getContext(), R.drawable.memo_desktop_right);
		// If any drawable fails to load, nothing is written and both fields keep their previous
		// values.
		if (bigWindow != null && topImage != null && bottomImage != null
				&& leftImage != null && rightImage != null){
			float bigWidth = bigWindow.getIntrinsicWidth();
			float bigHeight = bigWindow.getIntrinsicHeight();
			float smallWidth = bigWindow.getIntrinsicWidth()/2.0f;
			float smallHeight = bigWindow.getIntrinsicHeight()/2.0f;
			float topBottomSumHeight = topImage.getIntrinsicHeight()
										+ bottomImage.getIntrinsicHeight();
			float leftRightSumWidth = leftImage.getIntrinsicWidth()
										+ rightImage.getIntrinsicWidth();

			Log.d("PACESS", "4x2: bigWidth="+bigWidth+" /bigHeight="+bigHeight
									+" /smallWidth="+smallWidth+" /smallHeight="+smallHeight
									+" /topBottomSumHeight="+topBottomSumHeight
									+" /leftRightSumWidth="+leftRightSumWidth);
			// The target size is half the large window, and the border sizes are taken out of both
			// so only the inner areas are compared: a 400 px tall window with 40 px of border
			// gives (200 - 40) / (400 - 40) = 160 / 360 ≈ 0.44.
			editViewHeightRatio = (smallHeight - topBottomSumHeight) / (bigHeight - topBottomSumHeight);
			editViewWidthRatio = (smallWidth - leftRightSumWidth) / (bigWidth - leftRightSumWidth);

		}
	}

}
