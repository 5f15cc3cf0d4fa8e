/*
 * Holds the app's shared constants and resource tables: the log tag, folder and preference names,
 * service settings, and drawable and string id arrays. It also has helpers that split the sticker
 * and background arrays into fixed-size pages and format the current time. Each getAll method
 * works out the page count and then calls its single-page method for pages 1 through that count.
 * Both work straight from the static arrays, so adding or removing an entry changes the page
 * layout.
 */
package com.pelronex.google.cutememo.other;

import com.evernote.client.android.EvernoteSession;
import com.pelronex.google.cutememo.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class Utilities
	{
		/**
		 * This is the tag used by every Log call shown in the widget and notification classes.
		 */
		public static final String LOG_TAG = "CUTE_MEMO";

		public static final String MAIN_FOLDER_NAME = "CuteMemo";
		public static final String BACKUP_FOLDER = "backup";
		public static final String TEMP_FOLDER = "temp";
		public static final String SHARE_IMAGE_FOLDER = "share";
		public static final String CROPPED_IMAGE_SMALL_FOLDER = "image_small";
		public static final String CROPPED_IMAGE_FOLDER = "image";
		public static final String PREF_FILE_UTIL = "util";
		public static final String DROPBOX_APP_SECRET = "YOUR_DROPBOX_APP_SECRET";
		public static final String DROPBOX_APP_KEY = "YOUR_DROPBOX_APP_KEY";

		public static final String GOOGLE_PLAY_MARKET = "market://";
		public static final String GOOGLE_PLAY_URL = "http://play.google.com/store/";
		public static final String MORE_APPS_URL = "search?q=pub:SampleStudio";
		public static final String PRIVACY_POLICY_URL = "http://samplestudio.example/privacy-policy.html";
		public static final String CUSTOMER_SUPPORT_URL = "support@samplestudio.example";

		public static final String GOOGLE_TASK_APPLICATION_NAME = "Cute Memo";
		public static final int BITMAP_FADE_IN_TIME = 300;

		public static final String EVERNOTE_CONSUMER_KEY = "YOUR_EVERNOTE_CONSUMER_KEY";
		public static final String EVERNOTE_CONSUMER_SECRET = "YOUR_EVERNOTE_CONSUMER_SECRET";
		public static final EvernoteSession.EvernoteService EVERNOTE_SERVICE = EvernoteSession.EvernoteService.PRODUCTION;

		/**
		 * With 32 stickers and 8 per page, the stickers fill exactly 4 full pages.
		 */
		public static final int STICKER_NUMBER_PER_PAGE = 8;
		public static final Integer[] STICKER_RESOURCES_ARRAY = new Integer[]
			{R.drawable.sticker_01, R.drawable.sticker_02, R.drawable.sticker_03,
				R.drawable.sticker_04, R.drawable.sticker_05, R.drawable.sticker_06,
				R.drawable.sticker_07, R.drawable.sticker_08, R.drawable.sticker_09,
				R.drawable.sticker_10, R.drawable.sticker_11, R.drawable.sticker_12,
				R.drawable.sticker_13, R.drawable.sticker_14, R.drawable.sticker_15,
				R.drawable.sticker_16, R.drawable.sticker_17, R.drawable.sticker_18,
				R.drawable.sticker_19, R.drawable.sticker_20, R.drawable.sticker_21,
				R.drawable.sticker_22, R.drawable.sticker_23, R.drawable.sticker_24,
				R.drawable.sticker_25, R.drawable.sticker_26, R.drawable.sticker_27,
				R.drawable.sticker_28, R.drawable.sticker_29, R.drawable.sticker_30,
				R.drawable.sticker_31, R.drawable.sticker_32};

		public static final int BACKGROUND_NUMBER_PER_PAGE = 6;
		/**
		 * This array has 12 entries and holds special buttons at positions 0 and 3. Paging by 6
		 * gives two pages: positions 0 to 5 and 6 to 11.
		 */
		public static final Integer[] BACKGROUND_RESOURCES_ARRAY = new Integer[]
			{R.drawable.edit_theme_btn_custom, R.drawable.memo_theme_01, R.drawable.memo_theme_02,
				R.drawable.edit_theme_btn_camera, R.drawable.memo_theme_03,
				R.drawable.memo_theme_04, R.drawable.memo_theme_05, R.drawable.memo_theme_06,
				R.drawable.memo_theme_07, R.drawable.memo_theme_08, R.drawable.memo_theme_09,
				R.drawable.memo_theme_10};
		/**
		 * This array runs parallel to BACKGROUND_RESOURCES_ARRAY, with the same 12 positions and
		 * the same buttons at positions 0 and 3. It lists the "b" variant of each theme.
		 */
		public static final Integer[] BACKGROUND_FOUR_TO_ONE_RESOURCES_ARRAY = new Integer[]
			{R.drawable.edit_theme_btn_custom, R.drawable.memo_theme_01b, R.drawable.memo_theme_02b,
				R.drawable.edit_theme_btn_camera, R.drawable.memo_theme_03b,
				R.drawable.memo_theme_04b, R.drawable.memo_theme_05b, R.drawable.memo_theme_06b,
				R.drawable.memo_theme_07b, R.drawable.memo_theme_08b, R.drawable.memo_theme_09b,
				R.drawable.memo_theme_10b};

		/**
		 * The first entry is the system-default choice, followed by the individual languages.
		 */
		public static final Integer[] LANGUAGE_SELECT_RES_ARRAY = new Integer[]
			{R.string.setting_language_system_default, R.string.setting_language_english,
				R.string.setting_language_traditional_chinese,
				R.string.setting_language_simplified_chinese, R.string.setting_language_japanese,
				R.string.setting_language_korea, R.string.setting_language_france,
				R.string.setting_language_dutch, R.string.setting_language_portuguese,
				R.string.setting_language_spain, R.string.setting_language_thai};

		/**
		 * The page count is the ceiling of length divided by page size. Here 32 / 8 = 4 with
		 * remainder 0, so there are 4 pages; a 33rd sticker would leave remainder 1 and add a
		 * fifth page.
		 */
		public static ArrayList<ArrayList<Integer>> getAllFragmentDividedSticker()
			{
				ArrayList<ArrayList<Integer>> keyList = new ArrayList<ArrayList<Integer>>();
				int fragmentNumberMax = (STICKER_RESOURCES_ARRAY.length / STICKER_NUMBER_PER_PAGE);
				if ((STICKER_RESOURCES_ARRAY.length % STICKER_NUMBER_PER_PAGE) != 0)
					{
						fragmentNumberMax++;
					}

				for (int i = 1; i <= fragmentNumberMax; i++)
					{
						keyList.add(getFragmentDividedSticker(i));
					}

				return keyList;
			}

		/**
		 * Pages count from 1, so the offset for page p is (p-1)*8; page 2 starts at index 8. A
		 * page beyond the last returns an empty list, and the final page may be shorter than 8.
		 */
		public static ArrayList<Integer> getFragmentDividedSticker(int page)
			{
				ArrayList<Integer> keyList = new ArrayList<Integer>();

				int offset = (page - 1) * STICKER_NUMBER_PER_PAGE;
				int index = 0;

				// The loop stops at whichever comes first: the end of the array or a full page.
				while ((offset + index < STICKER_RESOURCES_ARRAY.length)
					&& (keyList.size() < STICKER_NUMBER_PER_PAGE))
					{
						Integer value = STICKER_RESOURCES_ARRAY[offset + index];
						keyList.add(value);

						index++;
					}
				return keyList;
			}

		/**
		 * This repeats the sticker paging using 6 per page: 12 / 6 = 2 with no remainder, giving 2
		 * pages.
		 */
		public static ArrayList<ArrayList<Integer>> getAllFragmentDividedBackground()
			{
				ArrayList<ArrayList<Integer>> keyList = new ArrayList<ArrayList<Integer>>();
				int fragmentNumberMax = (BACKGROUND_RESOURCES_ARRAY.length / BACKGROUND_NUMBER_PER_PAGE);
				if ((BACKGROUND_RESOURCES_ARRAY.length % BACKGROUND_NUMBER_PER_PAGE) != 0)
					{
						fragmentNumberMax++;
					}

				for (int i = 1; i <= fragmentNumberMax; i++)
					{
						keyList.add(getFragmentDividedBackground(i));
					}

				return keyList;
			}

		/**
		 * Page p starts at (p-1)*6, so page 2 covers indices 6 to 11. Only
		 * BACKGROUND_RESOURCES_ARRAY is paged here, not the four-to-one array.
		 */
		public static ArrayList<Integer> getFragmentDividedBackground(int page)
			{
				ArrayList<Integer> keyList = new ArrayList<Integer>();

				int offset = (page - 1) * BACKGROUND_NUMBER_PER_PAGE;
				int index = 0;

				while ((offset + index < BACKGROUND_RESOURCES_ARRAY.length)
					&& (keyList.size() < BACKGROUND_NUMBER_PER_PAGE))
					{
						Integer value = BACKGROUND_RESOURCES_ARRAY[offset + index];
						keyList.add(value);

						index++;
					}
				return keyList;
			}

		/**
		 * Returns the current time in the default time zone, for example "2024-01-31 13:05:09" in
		 * 24-hour form. A new formatter is built on every call, so no instance is shared between
		 * threads.
		 */
		public static String getNow()
			{
				SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				return ft.format(new Date());
			}
	}
