/*
 * Plugs the large widget into the shared logic in CuteMemoWidgetProvider by supplying its layout,
 * its two preference names and the memo image file it displays.
 */
package com.pelronex.google.cutememo.other;

import com.pelronex.google.cutememo.R;
import com.pelronex.google.cutememo.helper.FileHelper;
import com.pelronex.google.cutememo.reference.CuteMemoWidgetProvider;

import java.io.File;

public class CuteMemoWidgetProvider_Large extends CuteMemoWidgetProvider
	{
		public static final int LAYOUT_RESOURCE = R.layout.widget_layout;

		/**
		 * These names differ from the small widget's, so the two widget kinds keep separate
		 * widget-to-memo and memo-to-widget maps that onUpdate and onDeleted read independently.
		 */
		public static final String PREF_WIDGET_ID_TO_MEMO_ID = "widget";
		public static final String PREF_MEMO_ID_TO_WIDGET_ID = "memo_id";

		@Override
		protected int getLayoutResource()
			{
				return LAYOUT_RESOURCE;
			}

		@Override
		protected String getPrefWidgetIdToMemoId()
			{
				return PREF_WIDGET_ID_TO_MEMO_ID;
			}

		@Override
		protected String getPrefMemoIdToWidgetId()
			{
				return PREF_MEMO_ID_TO_WIDGET_ID;
			}

		@Override
		protected File getImageFile(long memoID)
			{
				// onUpdate decodes this file whenever the widget is refreshed.
				return FileHelper.getShareImageFile(memoID);
			}
	}
