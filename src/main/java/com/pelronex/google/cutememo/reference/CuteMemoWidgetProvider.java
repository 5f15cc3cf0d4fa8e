/*
 * Implements the home-screen widget logic for both widget sizes; subclasses only supply the
 * layout, preference names and image file. Each widget is tied to a memo through two preference
 * maps, widget id to memo id and memo id to widget id. updateWidget writes both maps and sends an
 * update broadcast. onUpdate reads the widget-to-memo map, then draws the memo's image and makes a
 * tap open FloatingActivity for that widget. onDeleted removes both entries. A widget with no
 * stored memo, read as 0, is left untouched by onUpdate.
 */
package com.pelronex.google.cutememo.reference;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.widget.RemoteViews;

import com.pelronex.google.cutememo.R;
import com.pelronex.google.cutememo.activity.FloatingActivity;
import com.pelronex.google.cutememo.helper.LocalReadWriteHelper;
import com.pelronex.google.cutememo.other.CuteMemoWidgetProvider_Large;
import com.pelronex.google.cutememo.other.CuteMemoWidgetProvider_Small;
import com.pelronex.google.cutememo.other.Utilities;
import com.flurry.android.FlurryAgent;

import java.io.File;

public abstract class CuteMemoWidgetProvider extends AppWidgetProvider
	{

		@Override
		public void onReceive(@NonNull Context context, @NonNull Intent intent)
			{
				super.onReceive(context, intent);
				Log.i(Utilities.LOG_TAG, "CuteMemoWidgetProvider onReceive");
			}

		@Override
		public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
			{
				Log.i(Utilities.LOG_TAG, "CuteMemoWidgetProvider onUpdate");
				for (int widgetId : appWidgetIds)
					{
						LocalReadWriteHelper localReadWriteHelper = LocalReadWriteHelper
							.sharedInstance(context);
						// The memo id is looked up under the subclass's preference name, keyed by
						// the widget id as a decimal string.
						long memoId = localReadWriteHelper.getLongPreference(
							getPrefWidgetIdToMemoId(), Integer.toString(widgetId));
						// A 0 here means no memo is bound to this widget yet, so its views are not
						// rebuilt.
						if (memoId != 0L)
							{
								File file = getImageFile(memoId);
								BitmapFactory.Options bmpOptions = new BitmapFactory.Options();

								// RGB_565 uses 2 bytes per pixel and drops alpha, which halves the
								// bitmap size compared with ARGB_8888 for the bitmap sent to the
								// launcher.
								bmpOptions.inPreferredConfig = Bitmap.Config.RGB_565;
								// decodeFile returns null when the file is missing or cannot be
								// decoded; the widget then gets a null bitmap.
								Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(),
									bmpOptions);

								RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
									getLayoutResource());

								// The empty URI is set first so that the bitmap set next is the
								// last image action applied to the view.
								remoteViews.setImageViewUri(R.id.widget_image_view, Uri.parse(""));
								remoteViews.setImageViewBitmap(R.id.widget_image_view, bitmap);

								// A tap opens FloatingActivity as a configure request for this
								// widget id, with the extra "configure" set to true. The flags
								// start it in a fresh task that is not kept in history.
								Intent intent = new Intent(context, FloatingActivity.class);
								intent
									.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
								intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
									widgetId);
								intent.putExtra("configure", true);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
									| Intent.FLAG_ACTIVITY_NO_HISTORY
									| Intent.FLAG_ACTIVITY_NEW_TASK
									| Intent.FLAG_ACTIVITY_CLEAR_TASK);
								// unique data keeps one pending intent per widget
								intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
								// The widget id also serves as the request code, so each widget
								// gets its own PendingIntent. FLAG_UPDATE_CURRENT refreshes that
								// intent's extras on every update.
								PendingIntent pendingIntent = PendingIntent.getActivity(context,
									widgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
								remoteViews.setOnClickPendingIntent(R.id.widget_image_view,
									pendingIntent);

								appWidgetManager.updateAppWidget(widgetId, remoteViews);

								// The bitmap is recycled only after updateAppWidget has been
								// handed the views. The catch also absorbs the
								// NullPointerException raised when decoding returned null.
								try
									{
										bitmap.recycle();
									}
								catch (Exception ignore)
									{
									}
							}
					}
			}

		@Override
		public void onAppWidgetOptionsChanged(Context context,
			AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions)
			{
				super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
				// getInt returns 0 for a missing option; with both values at 0 the test below is
				// false, so the change is logged as 4x2.
				int maxWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
				int maxHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
				// Lower than half the width is logged as 4x1. For example, 300 wide by 75 high
				// counts as 4x1, while 300 by 150 counts as 4x2.
				if (maxHeight < (maxWidth / 2))
					{
						FlurryAgent.logEvent("widget 4x1");
						Log.i(Utilities.LOG_TAG, "CuteMemoWidgetProvider onAppWidgetOptionsChanged 4x1");
					}
				else
					{
						FlurryAgent.logEvent("widget 4x2");
						Log.i(Utilities.LOG_TAG, "CuteMemoWidgetProvider onAppWidgetOptionsChanged 4x2");
					}
			}

		@Override
		public void onDeleted(Context context, int[] appWidgetIds)
			{
				super.onDeleted(context, appWidgetIds);
				LocalReadWriteHelper localReadWriteHelper = LocalReadWriteHelper
					.sharedInstance(context);
				for (int widgetId : appWidgetIds)
					{
						// The memo id must be read before the forward entry is removed, because it
						// builds the key of the reverse entry deleted next.
						long memoId = localReadWriteHelper.getLongPreference(
							getPrefWidgetIdToMemoId(), Integer.toString(widgetId));
						localReadWriteHelper.removePreference(getPrefWidgetIdToMemoId(), Integer
							.toString(widgetId));
						localReadWriteHelper.removePreference(getPrefMemoIdToWidgetId(), Long
							.toString(memoId));
					}
			}

		@Override
		public void onEnabled(Context context)
			{
				super.onEnabled(context);
			}

		@Override
		public void onDisabled(Context context)
			{
				super.onDisabled(context);
			}

		/**
		 * Looks up the widget id for this memo in both size-specific reverse maps, where 0 means
		 * no widget. A memo shown on both a small and a large widget refreshes both.
		 */
		public static void updateWidgetIfExist(Activity activity, long memoID)
			{
				Log.i(Utilities.LOG_TAG, "CuteMemoWidgetProvider updateWidgetIfExist");
				LocalReadWriteHelper localReadWriteHelper = LocalReadWriteHelper
					.sharedInstance(activity);
				int widgetID_Large = localReadWriteHelper.getIntPreference(
					CuteMemoWidgetProvider_Large.PREF_MEMO_ID_TO_WIDGET_ID,
					Long.toString(memoID));
				int widgetID_Small = localReadWriteHelper.getIntPreference(
					CuteMemoWidgetProvider_Small.PREF_MEMO_ID_TO_WIDGET_ID,
					Long.toString(memoID));

				if (widgetID_Small != 0)
					{
						updateWidget(activity, true, widgetID_Small, memoID);
					}
				if (widgetID_Large != 0)
					{
						updateWidget(activity, false, widgetID_Large, memoID);
					}
			}

		public static void updateWidget(Activity activity, boolean isSmallWidget, int widgetID,
			long memoID)
			{
				Log.i(Utilities.LOG_TAG,
					"CuteMemoWidgetProvider updateWidget isSmallWidget=" + isSmallWidget);
				Intent updateWidgetIntent;
				if (isSmallWidget)
					{
						updateWidgetIntent = new Intent(activity,
							CuteMemoWidgetProvider_Small.class);
					}
				else
					{
						updateWidgetIntent = new Intent(activity, CuteMemoWidgetProvider_Large.class);
					}
				// This explicit update broadcast reaches only the chosen subclass, whose onUpdate
				// then handles just this one widget id.
				updateWidgetIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
				int[] ids =
					{widgetID};
				updateWidgetIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
				activity.sendBroadcast(updateWidgetIntent);

				LocalReadWriteHelper localReadWriteHelper = LocalReadWriteHelper
					.sharedInstance(activity);
				// Both directions are stored for the chosen size. The broadcast's onUpdate finds
				// the memo through the widget-to-memo entry written here, so the new memo shows
				// only once that entry is readable. Binding a new widget to the same memo
				// overwrites the reverse entry.
				if (isSmallWidget)
					{
						localReadWriteHelper.savePreference(
							CuteMemoWidgetProvider_Small.PREF_WIDGET_ID_TO_MEMO_ID, Integer
								.toString(widgetID), memoID);
						localReadWriteHelper.savePreference(
							CuteMemoWidgetProvider_Small.PREF_MEMO_ID_TO_WIDGET_ID, Long
								.toString(memoID), widgetID);
					}
				else
					{
						localReadWriteHelper.savePreference(
							CuteMemoWidgetProvider_Large.PREF_WIDGET_ID_TO_MEMO_ID, Integer
								.toString(widgetID), memoID);
						localReadWriteHelper.savePreference(
							CuteMemoWidgetProvider_Large.PREF_MEMO_ID_TO_WIDGET_ID, Long
								.toString(memoID), widgetID);
					}
			}

		/**
		 * Returns the RemoteViews layout that onUpdate inflates; it must contain
		 * widget_image_view.
		 */
		protected abstract int getLayoutResource();

		/**
		 * Names the preference store that maps a widget id string to a memo id; onUpdate and
		 * onDeleted both read it.
		 */
		protected abstract String getPrefWidgetIdToMemoId();

		protected abstract String getPrefMemoIdToWidgetId();

		/**
		 * Returns the image file for a memo; onUpdate decodes it into the widget.
		 */
		protected abstract File getImageFile(long memoID);
	}
