/*
 * At application start this reads the saved language position from the "setting" preferences,
 * turns it into a Locale with getSelectedLocale and applies it with setLocale. Both helpers are
 * static, so other code can change the language at runtime the same way.
 */
package com.pelronex.google.cutememo;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.pelronex.google.cutememo.helper.LocalReadWriteHelper;
import com.pelronex.google.cutememo.other.Utilities;

import java.util.Locale;

public class CuteMemo extends Application{
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// 初始化语言设置
		int currentLanguagePosition = LocalReadWriteHelper.sharedInstance(getApplicationContext()).getIntPreference("setting",
				"language");
		// The stored position is used directly as an array index, so it must match an entry in
		// Utilities.LANGUAGE_SELECT_RES_ARRAY.
		Locale locale = getSelectedLocale(currentLanguagePosition);
		setLocale(getApplicationContext(), locale);
	}
	
	public static void setLocale(Context context, Locale locale) {
		Locale.setDefault(locale);
		// A fresh Configuration carries only the chosen locale, and it is pushed into the given
		// context's resources with null display metrics.
		Configuration config = new Configuration();
		config.locale = locale;
		context.getResources().updateConfiguration(config, null);
	}

	/**
	 * languagePosition must be a valid index into Utilities.LANGUAGE_SELECT_RES_ARRAY, or an
	 * ArrayIndexOutOfBoundsException is thrown. An entry with no matching case (system default)
	 * gives the device's locale, which setLocale leaves unchanged.
	 */
	public static Locale getSelectedLocale(int languagePosition) {
		Locale locale;
		// The position is first mapped to a string resource id, and the switch picks the Locale by
		// that id. Reordering the array changes which saved positions give which language.
		int selectedLanguageRes = Utilities.LANGUAGE_SELECT_RES_ARRAY[languagePosition];
		switch (selectedLanguageRes) {
		case R.string.setting_language_dutch:
			locale = Locale.GERMAN; break;
		case R.string.setting_language_english:
			locale = Locale.ENGLISH; break;
		case R.string.setting_language_france:
			locale = Locale.FRANCE; break;
		case R.string.setting_language_japanese:
			locale = Locale.JAPANESE; break;
		case R.string.setting_language_korea:
			locale = Locale.KOREA; break;
		case R.string.setting_language_portuguese:
			// Portuguese, Spanish and Thai are built from a bare language code with no country,
			// because no predefined Locale constant is used for them.
			locale = new Locale("pt"); break;
		case R.string.setting_language_simplified_chinese:
			locale = Locale.SIMPLIFIED_CHINESE; break;
		case R.string.setting_language_spain:
			locale = new Locale("es"); break;
		case R.string.setting_language_thai:
			locale = new Locale("th"); break;
		case R.string.setting_language_traditional_chinese:
			locale = Locale.TRADITIONAL_CHINESE; break;
		default:
			// The fallback reads the system resources' locale, so it reflects the device setting
			// rather than any earlier setLocale call on the app context.
			locale = Resources.getSystem().getConfiguration().locale;
		}
		return locale;
	}
}
