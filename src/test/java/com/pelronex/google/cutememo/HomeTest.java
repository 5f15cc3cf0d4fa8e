/*
 * Drives the home screen through Host under Robolectric, the way a user would: it launches from
 * the launcher entry, taps views by id and reads the texts of every shown window. Each test starts
 * with cleared singletons, so tutorials begin unseen. A later launch in the same test still sees
 * what an earlier launch stored. Tutorials are dialogs over the activity, so the tests count
 * windows to tell whether one is up, and tap the top window's content to advance or close it.
 */
package com.pelronex.google.cutememo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.pelronex.google.cutememo.fragment.HomePageFragment;
import com.pelronex.google.cutememo.fragment.SettingFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    @Before
    public void setUp() throws Exception {
        // Must run before the first launch; otherwise the database and preferences held by an
        // earlier test's singletons would carry into this one.
        Host.reset();
    }

    @Test
    public void firstLaunchShowsHomeWithTutorialThatATapDismissesForGood() throws Exception {
        Activity activity = Host.launch();
        List<String> texts = Host.texts(activity);
        assertTrue(texts.contains(activity.getString(R.string.home_page_instruction_1)));
        assertTrue(texts.contains(activity.getString(R.string.home_page_instruction_5)));
        assertTrue(texts.contains(activity.getString(R.string.tutorial_tap_to_close)));
        assertNotNull(Host.find(activity, R.id.home_page_manage_notes_button));
        assertNotNull(Host.find(activity, R.id.header_left_button_sync));

        // The tutorial dialog is the top window, and a tap on its content is what closes it.
        topWindow(activity).performClick();
        Host.settle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        activity.finish();
        // There is no reset between the two launches, so the first run's stored state carries
        // over. A single window, the activity alone, shows that the tutorial was remembered as
        // seen.
        Activity again = Host.launch();
        assertEquals(1, Host.windows(again).size());
    }

    @Test
    public void settingsOpenFromTheHeaderAndBackReturnsHome() throws Exception {
        Activity activity = Host.launch();
        Host.dismissDialogs();
        // The same header button opens settings and, pressed again from there, brings back the
        // home page with its manage-notes button.
        Host.click(activity, R.id.header_right_button);
        assertTrue(Host.fragment(activity) instanceof SettingFragment);
        Host.click(activity, R.id.header_right_button);
        assertNotNull(Host.find(activity, R.id.home_page_manage_notes_button));
    }

    @Test
    public void syncWithNoServiceSignedInLeavesTheButtonIdleAndExitCloses() throws Exception {
        Activity activity = Host.launch();
        Host.dismissDialogs();
        // With no service signed in, the tap starts no sync: the button gets no running animation
        // and stays clickable.
        Host.click(activity, R.id.header_left_button_sync);
        View sync = activity.findViewById(R.id.header_left_button_sync);
        assertNull(sync.getAnimation());
        assertTrue(sync.isClickable());
        Host.click(activity, R.id.home_page_exit_button);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theFirstEditShowsTheTagTutorialThenSixStickerStagesAndNeverAgain() throws Exception {
        Activity activity = Host.launch();
        Host.dismissDialogs();
        Host.click(activity, R.id.home_page_manage_notes_button);
        Host.click(activity, R.id.manage_notes_add_button);

        assertTrue(Host.texts(activity).contains(activity.getString(R.string.editing_tutorial_tag)));
        // The device turns: the app starts again at home, its back stack in step, and the tutorial
        // stays until it is tapped.
        activity = Host.rotate(activity);
        // Robolectric's recreate passes the saved instance state to the new activity, so these
        // checks cover the restore rather than a fresh launch.
        assertTrue(Host.fragment(activity) instanceof HomePageFragment);
        assertEquals(0, ((android.support.v4.app.FragmentActivity) activity).getSupportFragmentManager().getBackStackEntryCount());
        assertTrue(Host.texts(activity).contains(activity.getString(R.string.editing_tutorial_tag)));
        topWindow(activity).performClick();
        Host.settle();
        assertTrue(Host.texts(activity).contains(activity.getString(R.string.editing_tutorial_sticker_add)));
        int[] texts = {R.string.editing_tutorial_sticker_resize, R.string.editing_tutorial_sticker_more,
                R.string.editing_tutorial_sticker_delete, R.string.editing_tutorial_sticker_swipe};
        // The first tap moved past the tag text to the add stage; this second tap leads to the
        // release stage.
        topWindow(activity).performClick();
        Host.settle();
        // Joining all texts lets the release text match inside any view's text. The list's
        // contains needs one whole entry to equal it.
        assertTrue(String.join(" ", Host.texts(activity)).contains(activity.getString(R.string.editing_tutorial_sticker_release)));
        // Resize, more, delete and swipe follow in that order, one tap each, which makes six
        // sticker stages counting add and release.
        for (int text : texts) {
            topWindow(activity).performClick();
            Host.settle();
            assertTrue(Host.texts(activity).contains(activity.getString(text)));
        }
        // The last tap closes the tutorial, leaving the activity as the only window.
        topWindow(activity).performClick();
        Host.settle();
        assertEquals(1, Host.windows(activity).size());

        // A second new memo in the same run opens no tutorial, as the count of one window shows.
        Host.click(activity, R.id.home_page_manage_notes_button);
        Host.click(activity, R.id.manage_notes_add_button);
        assertEquals(1, Host.windows(activity).size());
    }

    /**
     * Returns the first child of the top window's content view, which for a dialog is the root of
     * its own layout. With no dialog up, it is the activity's own content root.
     */
    private static View topWindow(Activity activity) {
        List<View> windows = Host.windows(activity);
        return ((ViewGroup) windows.get(windows.size() - 1).findViewById(android.R.id.content)).getChildAt(0);
    }
}
