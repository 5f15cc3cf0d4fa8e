/*
 * Robolectric tests that save due memos through the editor and then check what reaches the shadow
 * AlarmManager and NotificationManager. Each test resets and launches the app in setUp, stores
 * memos directly with dueMemo, and then opens and saves each one with openAndSave so the editor's
 * save path runs. fire triggers an alarm by sending its PendingIntent, then reads back the
 * notification posted under the app's single notification id.
 */
package com.pelronex.google.cutememo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.pelronex.google.cutememo.contract.MemoContract;
import com.pelronex.google.cutememo.fragment.NoteEditingFragment;
import com.pelronex.google.cutememo.model.MemoModel;
import com.pelronex.google.cutememo.other.NotificationPublisher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        activity = Host.launch();
        Host.dismissDialogs();
    }

    /**
     * The due date is the current time plus inMillis, written to the second; 3600_000 puts it one
     * hour ahead, so the alarm lies in the future. The returned model is the one save gives back,
     * and the tests use its id.
     */
    private static MemoModel dueMemo(String content, long inMillis) {
        MemoModel memo = new MemoModel();
        memo.setContent(content);
        memo.setDueDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + inMillis)));
        memo.setIsAlarm(true);
        return MemoContract.getInstance(Host.context()).save(memo);
    }

    /** Opens the memo at this position of the manage list and saves it, as a user does. */
    private void openAndSave(int position, boolean clearDate) {
        // Taps through to the manage page only when its list is not already on screen, so a second
        // call in the same test reuses the list.
        if (Host.find(activity, R.id.manage_notes_list_view) == null) {
            Host.click(activity, R.id.home_page_manage_notes_button);
        }
        ListView list = activity.findViewById(R.id.manage_notes_list_view);
        // The position serves as both the row index and the id for the click.
        list.performItemClick(list.getChildAt(position), position, position);
        Host.settle();
        Host.dismissDialogs();
        // With clearDate, the due date panel is opened and set to no due date before saving, which
        // is what cancels the alarm in the last test.
        if (clearDate) {
            Host.click(activity, R.id.note_editing_button_due_date);
            Host.click(activity, R.id.edit_panel_due_date_no_due_date_button);
        }
        Host.click(activity, R.id.note_editing_button_save);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    }

    private Notification fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
        // Sending the saved operation stands in for the alarm going off, and settling lets the
        // receiver post before the notification is read. Every post uses the same id, so the value
        // read is always the latest one.
        alarm.operation.send();
        Host.settle();
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(NotificationPublisher.CUTE_MEMO_NOTIFICATION_ID);
    }

    @Test
    public void savingADueMemoSchedulesANotificationWhoseTapOpensTheMemo() throws Exception {
        MemoModel memo = dueMemo("Dentist", 3600_000);
        openAndSave(0, false);

        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(NotificationPublisher.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // Both sides are cut to minutes: the first 16 characters of the stored date match the
        // yyyy-MM-dd HH:mm pattern, so a difference in seconds in the trigger time cannot fail the
        // check.
        assertEquals(MemoContract.getInstance(activity).get(memo.getMemoId()).getDueDate().substring(0, 16),
                new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(alarm.triggerAtTime)));

        Notification notification = fire(alarm);
        assertEquals("Dentist", notification.extras.getString(Notification.EXTRA_TEXT));

        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        Activity opened = Host.start(tap);
        Host.dismissDialogs();
        assertTrue(Host.fragment(opened) instanceof NoteEditingFragment);
        assertEquals("Dentist", Host.<TextView>find(opened, R.id.note_content_text_view).getText().toString());
    }

    @Test
    public void twoDueMemosShowAsOneInboxNotification() throws Exception {
        dueMemo("First", 3600_000);
        dueMemo("Second", 7200_000);
        openAndSave(0, false);
        openAndSave(1, false);

        fire(alarms().getScheduledAlarms().get(0));
        // The second firing's notification lists both memos as two inbox lines, so the first memo
        // is not lost when the notification is replaced.
        Notification notification = fire(alarms().getScheduledAlarms().get(1));
        CharSequence[] lines = notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        assertEquals(2, lines.length);
        // Both are in the stored stack on disk too, where a new process reads it.
        android.app.QueuedWork.waitToFinish();
        // The file is read raw after waitToFinish has flushed pending preference writes.
        String stored = new String(java.nio.file.Files.readAllBytes(
                new java.io.File(activity.getDataDir(), "shared_prefs/notification_content.xml").toPath()));
        // Splitting with limit -1 keeps a trailing empty piece, so the number of pieces minus one
        // counts the string entries; two entries give three pieces.
        assertEquals(2, stored.split("<string>", -1).length - 1);
    }

    @Test
    public void clearingTheDueDateCancelsTheAlarm() throws Exception {
        dueMemo("Dentist", 3600_000);
        openAndSave(0, false);
        assertEquals(1, alarms().getScheduledAlarms().size());
        openAndSave(0, true);
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }
}
