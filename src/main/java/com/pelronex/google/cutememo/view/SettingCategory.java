/*
 * Shows a settings section heading: it inflates a layout, finds its title view, and fills it
 * either from XML attributes or from the setters.
 */
package com.pelronex.google.cutememo.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelronex.google.cutememo.R;

public class SettingCategory extends RelativeLayout {

	private TextView _titleTextView;

	/**
	 * パッケージ外部から呼び出されるメソッド
	 */
	public SettingCategory(Context context) {
		super(context);
		init();
	}

	public SettingCategory(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
		// Attributes are read only after init, because processAttribute sets text on the view that
		// init looked up.
		processAttribute(attrs, 0);
	}

	public SettingCategory(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
		processAttribute(attrs, defStyle);
	}

	public void init() {
		inflate(getContext(), R.layout.setting_category_layout, this);
		_titleTextView = (TextView)findViewById(R.id.setting_cell_title);
	}

	/**
	 * パッケージ内部から呼び出されるメソッド
	 */
	public void processAttribute(AttributeSet attrs, int defStyle) {
		TypedArray theme = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.SettingCategory, defStyle, 0);
		try {
			// タイトルを取得
			String title = theme.getString(0);
			// Reads index 0 of the SettingCategory styleable; a missing attribute gives null,
			// which the TextView shows as empty text.
			_titleTextView.setText(title);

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
		// The int is used as a string resource id, not as a number to print.
		_titleTextView.setText(resource);
	}
}
