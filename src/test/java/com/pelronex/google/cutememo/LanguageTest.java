/*
 * Checks the language setting end to end. Each pick in the settings list finishes the activity,
 * the restart intent it issues is started, and the new activity's resources must be in the picked
 * language. At the end the app's onCreate is run again after a reset, as a new process would, to
 * show that the stored choice is applied at start-up.
 */
package com.pelronex.google.cutememo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LanguageTest {
    /**
     * Replaced at each restart, so later calls act on the live activity.
     */
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        activity = Host.launch();
        Host.dismissDialogs();
    }

    /** Picks a language in the settings list and follows the restart the app asks for. */
    private void pick(int position) throws Exception {
        Host.click(activity, R.id.header_right_button);
        Host.pickInList(activity, R.id.setting_language_cell, position);
        assertTrue(activity.isFinishing());
        // The restart is the intent the finishing activity started. Starting it yields the
        // activity in the new language.
        Intent restart = shadowOf(activity).getNextStartedActivity();
        activity = Host.start(restart);
    }

    @Test
    public void eachLanguageShowsTheHomeAndSettingsInItAndHoldsAtTheNextStart() throws Exception {
        String[] expected = {"Vos notes", "Hier sind", "Aquí están", "As suas notas", "メモはここ", "메모는 여기",
                "你的便签", "你的便條", "บันทึกของคุณ"};
        // positions[i] is the list entry whose language makes the manage-notes tutorial start with
        // expected[i].
        int[] positions = {6, 7, 9, 8, 4, 5, 3, 2, 10};
        for (int i = 0; i < positions.length; i++) {
            pick(positions[i]);
            assertTrue(activity.getString(R.string.tutorial_manage_notes).startsWith(expected[i]));
            List<String> home = Host.texts(activity);
            // getString on the new activity reads the new language, so finding its text on screen
            // shows the home page was built in it.
            assertTrue(home.contains(activity.getString(R.string.home_page_instruction_2)));
            Host.click(activity, R.id.header_right_button);
            assertTrue(Host.texts(activity).contains(activity.getString(R.string.setting_rate_us)));
            // Back returns to home, where the next round's header tap opens settings.
            activity.onBackPressed();
            Host.settle();
        }

        // The next start of the app applies the stored choice again.
        Host.reset();
        ((CuteMemo) RuntimeEnvironment.getApplication()).onCreate();
        activity = Host.launch();
        // The last pick in the loop was position 10, which must be the one restored: Thai.
        assertEquals("Thai", java.util.Locale.getDefault().getDisplayLanguage(java.util.Locale.ENGLISH));

        // Position 0 is then expected to bring back the English texts.
        pick(0);
        assertEquals(activity.getString(R.string.setting_rate_us), "Rate us");
    }
}
