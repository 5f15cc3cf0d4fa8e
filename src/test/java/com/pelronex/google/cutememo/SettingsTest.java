/*
 * Checks the settings screen, opened from the home screen's header right button after the startup
 * dialogs are dismissed. Each test clicks a cell and reads what follows: the intent it starts, a
 * toast, the "util" preferences, or the text of a cell.
 */
package com.pelronex.google.cutememo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        activity = Host.launch();
        // Startup dialogs are closed before the header button is clicked.
        Host.dismissDialogs();
        Host.click(activity, R.id.header_right_button);
    }

    /**
     * Pops the next started intent, so each call sees only its own click; the result is null when
     * the click started nothing.
     */
    private Intent clickAndGetStarted(int cell) {
        Host.click(activity, cell);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void storeAndPolicyCellsOpenTheirPages() {
        Intent rate = clickAndGetStarted(R.id.setting_rate_us_cell);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // The store link is built from the package name, so it follows the app's id.
        assertEquals("market://details?id=" + activity.getPackageName(), rate.getDataString());
        assertEquals(Intent.ACTION_VIEW, clickAndGetStarted(R.id.setting_more_apps_cell).getAction());
        Intent policy = clickAndGetStarted(R.id.setting_privacy_policy_cell);
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertTrue(policy.getDataString().startsWith("http"));
    }

    @Test
    public void customerSupportWritesAMailOrSaysThereIsNoMailApp() {
        // By default Robolectric resolves no activity for a mailto SENDTO, so the click must start
        // nothing and show the no-email toast instead.
        assertEquals(null, clickAndGetStarted(R.id.setting_customer_support_cell));
        assertEquals(activity.getString(R.string.setting_no_email_app), ShadowToast.getTextOfLatestToast());

        // Registering an activity with a mailto SENDTO filter lets the same click resolve and
        // start the mail intent.
        IntentFilter mail = new IntentFilter(Intent.ACTION_SENDTO);
        mail.addDataScheme("mailto");
        mail.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName mailApp = new ComponentName("mail", "mail.Compose");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(mailApp);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(mailApp, mail);
        Intent sendTo = clickAndGetStarted(R.id.setting_customer_support_cell);
        assertEquals(Intent.ACTION_SENDTO, sendTo.getAction());
        assertEquals("mailto", sendTo.getData().getScheme());
    }

    @Test
    public void resetTutorialBringsTheTutorialsBack() {
        SharedPreferences util = activity.getSharedPreferences("util", 0);
        // Both tutorial keys are stored first, so the reset has something to remove.
        util.edit().putString("first_launched_editing", "0").putString("first_launched_editing_sticker", "0").apply();
        Host.click(activity, R.id.setting_reset_tutorial_cell);
        assertEquals(activity.getString(R.string.setting_reset_tutorial_done), ShadowToast.getTextOfLatestToast());
        // The reset has to remove the keys from util, not just change their values.
        assertFalse(util.contains("first_launched") || util.contains("first_launched_editing_sticker"));
    }

    @Test
    public void theVersionShows() throws Exception {
        // Compared with versionName from the package manager, so the test follows the build's
        // version.
        assertEquals(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName, Host.cellValue(activity, R.id.setting_version));
    }
}
