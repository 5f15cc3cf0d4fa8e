package com.pelronex.google.cutememo.view;

import android.content.Context;
import android.util.AttributeSet;

import com.pelronex.google.cutememo.R;

/**
 * The edit layout is drawn at the thumbnail's scale, so both ratios are fixed at 1 and nothing is
 * calculated.
 */
public class NoteFourToTwoEditView extends NoteView {

	/* コンストラクタ */
	public NoteFourToTwoEditView(Context context) {
		super(R.layout.note_four_to_two_edit_layout, context);
	}
	public NoteFourToTwoEditView(Context context, AttributeSet attrs) {
		super(R.layout.note_four_to_two_edit_layout, context, attrs);
	}
	public NoteFourToTwoEditView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(R.layout.note_four_to_two_edit_layout, context, attrs, defStyleAttr);
	}

	/**
	 * 他のクラスからcallされるheight-ratio計測メソッド
	 * @return height-ratio to use for spannables.
	 */
	@Override
	public float getEditViewHeightRatio(){
		//Thumbnailに対してEditViewが何倍の大きさなのかの割合.
		return 1;
	}

	/**
	 * 他のクラスからcallされるwidth-ratio測定メソッド
	 * @return width-ratio to use for spannables.
	 */
	@Override
	public float getEditViewWidthRatio(){
		//Thumbnailに対してEditViewが何倍の大きさなのかの割合.
		return 1;
	}

	/**
	 * ratio-値を計算するメソッド.
	 * Note: 4x2のratioは常に1:1なので, 何も計算しない.
	 */
	@Override
	public void calculateEditViewRatio(){
	}

}
