/*
 * Builds one row of a settings screen with a title, a value, an optional summary and a right
 * arrow, all taken from an inflated layout. XML attributes set the title, the summary and the
 * arrow at construction, and the setters change the title, value and arrow later.
 */
package com.pelronex.google.cutememo.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelronex.google.cutememo.R;

public class SettingCell extends RelativeLayout {

	private TextView _titleTextView;
	private TextView _valueTextView;
	private TextView _summaryTextView;

	private ImageView _arrowImageView;

	/**
	 * パッケージ外部から呼び出されるメソッド
	 */
	public SettingCell(Context context) {
		super(context);
		init();
	}

	public SettingCell(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
		processAttribute(attrs, 0);
	}

	public SettingCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
		processAttribute(attrs, defStyle);
	}

	public void init() {
		inflate(getContext(), R.layout.setting_cell_layout, this);
		_titleTextView = (TextView)findViewById(R.id.setting_cell_title);
		_valueTextView = (TextView)findViewById(R.id.setting_cell_value);
		_summaryTextView = (TextView)findViewById(R.id.setting_cell_summary);
		_arrowImageView = (ImageView)findViewById(R.id.setting_cell_arrow);
	}

	/**
	 * パッケージ内部から呼び出されるメソッド
	 */
	public void processAttribute(AttributeSet attrs, int defStyle) {
		TypedArray theme = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.SettingCell, defStyle, 0);
		try {
			// タイトルを取得
			String title = theme.getString(2);
			_titleTextView.setText(title);

			// サマリーを取得
			String summary = theme.getString(1);

			// An absent or empty summary leaves the summary view at whatever visibility the layout
			// gives it; only actual text makes it visible.
			if( summary != null && !summary.isEmpty() == true ){
				_summaryTextView.setText(summary);
				_summaryTextView.setVisibility(View.VISIBLE);
			}

			// 右矢印の表示・非表示を取得
			boolean isArrow = theme.getBoolean(0, true);
			// The attribute defaults to true, so the arrow shows unless the XML turns it off.
			setImageViewVisibility( isArrow );

		} finally {
			theme.recycle();
		}
	}

	// タイトルを変更
	public void setTitleText(String titleText){
		_titleTextView.setText(titleText);
	}

	// タイトルを変更
	public void setTitleText(int resource) {
		_titleTextView.setText(resource);
	}

	// 値を変更
	public void setValueText(String value) {
		_valueTextView.setText(value);
	}

	// 値を変更
	public void setValueText(int value) {
		// TextView treats this int as a string resource id, so passing a count such as 5 looks up
		// resource 5 instead of printing "5".
		_valueTextView.setText(value);
	}

	// 右矢印の表示・非表示を変更
	public void setImageViewVisibility(boolean visibility) {
		if( visibility == true ){
			_arrowImageView.setVisibility(View.VISIBLE);

		} else {
			// INVISIBLE hides the arrow but keeps its space in the layout, so the row's spacing
			// does not change.
			_arrowImageView.setVisibility(View.INVISIBLE);
		}
	}
}
