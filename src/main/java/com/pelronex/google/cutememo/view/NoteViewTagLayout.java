/*
 * Shows one title label inside a tag, inflated from its own layout, and keeps an index that
 * callers can set and read back. Constructors that receive XML attributes fill the title right
 * after inflation.
 */
package com.pelronex.google.cutememo.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelronex.google.cutememo.R;

public class NoteViewTagLayout extends RelativeLayout {

	private TextView _titleTextView;

	/**
	 * Stays -1 until setPositionInNoteView is called; nothing here checks the range of the value.
	 */
	private int positionInNoteView = -1;

	/**
	 * パッケージ外部から呼び出されるメソッド
	 */
	public NoteViewTagLayout(Context context) {
		super(context);
		init();
	}

	public NoteViewTagLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
		processAttribute(attrs, 0);
	}

	public NoteViewTagLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
		processAttribute(attrs, defStyle);
	}

	protected void init() {
		// Must run before processAttribute, which writes into the text view looked up here.
		inflate(getContext(), R.layout.note_view_tag_layout, this);
		_titleTextView = (TextView)findViewById(R.id.note_view_tag_text);
	}

	public void setTitleText(String titleText){

		// Guards against the text view not being found in the inflated layout.
		if( _titleTextView != null ){
			_titleTextView.setText(titleText);
		}
	}

	public int getPositionInNoteView() {
		return positionInNoteView;
	}

	public void setPositionInNoteView(int valuePosition){
		positionInNoteView = valuePosition;

	}

	/**
	 * パッケージ内部から呼び出されるメソッド
	 */
	public void processAttribute(AttributeSet attrs, int defStyle) {
		// The title comes from index 2 (cellTitle) of the SettingCell styleable, as in SettingCell. recycle runs in finally, so
		// it happens even if setText throws.
		TypedArray theme = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.SettingCell, defStyle, 0);
		try {
			// タイトルを取得
			String title = theme.getString(2);
			_titleTextView.setText(title);

		} finally {
			theme.recycle();
		}
	}
}
