/*
 * Plugs the small widget into the shared logic in CuteMemoWidgetProvider by supplying its layout,
 * its own preference names and the memo image file it displays.
 */
package com.pelronex.google.cutememo.other;

import com.pelronex.google.cutememo.R;
import com.pelronex.google.cutememo.helper.FileHelper;
import com.pelronex.google.cutememo.reference.CuteMemoWidgetProvider;

import java.io.File;

public class CuteMemoWidgetProvider_Small extends CuteMemoWidgetProvider
	{
		/**
		 * This is the same layout the large widget uses, so the two kinds differ only in their
		 * preference names and the image file they show.
		 */
		public static final int LAYOUT_RESOURCE = R.layout.widget_layout;

		public static final String PREF_WIDGET_ID_TO_MEMO_ID = "widget_small";
		public static final String PREF_MEMO_ID_TO_WIDGET_ID = "memo_id_small";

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
				// Unlike the large widget, which shows the share image, this widget shows the
				// four-to-one image.
				return FileHelper.getFourToOneImageFile(memoID);
			}
	}
