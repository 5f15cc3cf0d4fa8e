/*
 * Turns memos into timed reminders. addNotification saves the memo text in a preference file,
 * keyed by the memo's notification id, then sets a wake-up alarm that broadcasts to
 * NotificationPublisher at the due time. removeNotification cancels that alarm and drops the saved
 * text. buildNotification creates the notification to show and adds its id to a stored set of
 * shown ids; when that set holds two or more ids, it lists every saved text in an inbox view.
 * Dismissing a notification fires a delete broadcast whose receiver wipes the set and all saved
 * texts. One shared instance keeps the context it was first created with.
 */
package com.pelronex.google.cutememo.helper;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.pelronex.google.cutememo.R;
import com.pelronex.google.cutememo.activity.MainActivity;
import com.pelronex.google.cutememo.model.MemoModel;
import com.pelronex.google.cutememo.other.NotificationPublisher;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Set;

public class NotificationHelper {
    /**
     * Every built notification joins this group so the system can bundle them together.
     */
    public static final String GROUP_KEY_CUTE_MEMO = "cute_memo";
    /**
     * Name of the preference file holding both each notification's text, keyed by its id as a
     * decimal string, and the set of shown ids.
     */
    private static final String PREF_FILE_CONTENT = "notification_content";
    private static final String PREF_KEY_NOTIFICATION_STACK = "notification_stack";
    /**
     * Action of the broadcast sent on dismissal; the same string builds both the delete intent and
     * the receiver's filter, so the two must stay equal.
     */
    private static final String NOTIFICATION_DELETED_INTENT = "notification_deleted";
    /**
     * Vibration pattern: no initial delay, then vibrate for 1000 ms.
     */
    private static final long[] VIBRATE = {0, 1000};

    /**
     * Created on the first getInstance call; the context given then is kept, and the context
     * argument of later calls is ignored.
     */
    private static NotificationHelper instance;
    /**
     * Used by removeNotification, addNotification, postNotification and deletedNotification, so
     * getInstance must have run before any of them.
     */
    private static Context _context;

    /**
     * Registered at runtime by getDeleteIntentForNotification; any dismissal clears the whole
     * stack of shown ids and their texts, not only the dismissed notification's.
     */
    private final BroadcastReceiver mOnNotificationDeletedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 通知が消されたら, 保存用に用意したユーザ設定のデータを削除
            clearNotificationStack(context.getApplicationContext());
        }
    };

    public static NotificationHelper getInstance(Context context){
        if(instance == null) {
            Log.i ( "CUTE_MEMO", "NotificationHelper instance == null" );
            instance = new NotificationHelper ( context );
        }
        return instance;
    }
    private NotificationHelper(Context context) {
        _context = context;
    }

    /**
     * Each entry must already be a notification id, not a memo id, since no mapping is applied
     * here.
     */
    public void removeNotification(ArrayList<Integer> ids) {
        for(int notificationId : ids) {
            removeNotification(notificationId);
        }
    }

    public void removeNotification(long memoId) {
        // Same mapping used when scheduling, so the cancel reaches that alarm; e.g. memo id
        // 2147483650 gives 2147483650 % 2147483647 = 3, while ids from 0 up to 2147483646 pass
        // through unchanged.
        int notificationId = (int)(memoId % Integer.MAX_VALUE);
        removeNotification(notificationId);
    }

    /**
     * 通知を削除する.
     *
     * @param notificationId
     */
    public void removeNotification(int notificationId) {
        // Only the component and request code need to match the scheduled alarm:
        // AlarmManager.cancel compares intents with filterEquals, which ignores extras.
        Intent notificationIntent = new Intent(_context, NotificationPublisher.class);
        AlarmManager alarmManager = (AlarmManager)_context.getSystemService(Context.ALARM_SERVICE);
        // FLAG_CANCEL_CURRENT also drops any existing PendingIntent for this request code before
        // the alarm is cancelled.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(_context, notificationId, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.cancel(pendingIntent);

        // Also removes the saved text and the id from the shown-ids set, whether or not an alarm
        // was pending.
        deletedNotification(Integer.toString(notificationId));
    }

    /**
     * 通知を表示する.
     *
     * @param memoModel
     */
    public void addNotification(MemoModel memoModel) {
        // When the date can't be parsed, calculateTargetTime returns the moment of parsing;
        // nowTime is read afterwards and is then almost always later, so such a memo is in
        // practice not scheduled.
        long dueTime = calculateTargetTime(memoModel.getDueDate());
        long nowTime = Calendar.getInstance().getTimeInMillis();
        // Due times in the past are skipped; a due time equal to the current millisecond still
        // counts.
        if(nowTime <= dueTime) {
            // Same mapping as removeNotification(long), so a later cancel for this memo finds the
            // same alarm.
            int notificationId = (int)(memoModel.getMemoId() % Integer.MAX_VALUE);
            String content = memoModel.getContent();
            if (content == null || content.isEmpty()) {
                // Null or empty memo text falls back to the app's default notification text.
                content = _context.getString(R.string.cute_memo_notification_default_content);
            }

            // 通知時に表示する、ユーザが設定した内容（インボックス用）を保存しておく
            LocalReadWriteHelper helper = LocalReadWriteHelper.sharedInstance(_context);
            // Saved before the alarm is set, so the inbox view built later can look the text up by
            // id.
            helper.savePreference(PREF_FILE_CONTENT, Integer.toString(notificationId), content);

            // No prebuilt notification is passed; the alarm intent carries null under the
            // notification extra.
            postNotification(notificationId, null, dueTime, memoModel.getMemoId(), content);
        }
    }
    /**
     * 通知を登録する.
     *
     * @param id
     * @param notification
     * @param targetTime
     * @param memoId
     * @param content
     */
    private void postNotification(int id, Notification notification, long targetTime, long memoId, String content) {
        // The extras give the broadcast receiver the id, memo id and text it needs when the alarm
        // fires.
        Intent notificationIntent = new Intent(_context, NotificationPublisher.class);
        notificationIntent.putExtra("notification", notification);
        notificationIntent.putExtra("notification_id", id);
        notificationIntent.putExtra("notification_memo_id", memoId);
        notificationIntent.putExtra("notification_content", content);

        AlarmManager alarmManager = (AlarmManager)_context.getSystemService(Context.ALARM_SERVICE);
        // The request code is the notification id, so each memo gets its own PendingIntent.
        // FLAG_UPDATE_CURRENT replaces the extras of an existing one, and an alarm set for an
        // equal PendingIntent replaces the earlier alarm, so rescheduling a memo moves its single
        // reminder.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(_context, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // RTC_WAKEUP reads targetTime as wall-clock milliseconds and wakes the device when the
        // alarm fires.
        alarmManager.set(AlarmManager.RTC_WAKEUP, targetTime, pendingIntent);
    }

    /**
     * 通知のセット時間を計算して返す.
     *
     * @param dueDateString yyyy-MM-dd HH:mm:ss形式の文字列
     * @return
     */
    public long calculateTargetTime(String dueDateString) {
        Calendar calendar = Calendar.getInstance();
        // The stored due date must match this pattern exactly: year-month-day, then 24-hour time
        // with seconds, read in the device's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            // A null or malformed string throws here; the exception is caught below and the
            // calendar stays at the current time.
            calendar.setTime(sdf.parse(dueDateString));
        } catch (Exception e) {
            e.printStackTrace();
        }

        long time = calendar.getTimeInMillis();
        return time;
    }

    /**
     * 通知を作成して返す.
     *
     * @param context
     * @param memoId
     * @param content
     * @param notificationId
     * @return
     */
    public Notification buildNotification(Context context, long memoId, String content, int notificationId) {
        // 表示している通知のIDをユーザ設定のデータにセットしておく（インボックス用）
        // Setにする理由は、重複して追加されないように
        LocalReadWriteHelper helper = LocalReadWriteHelper.sharedInstance(context);
        // Ids of notifications built so far that have not yet been cleared.
        Set<String> set = helper.getStringSetPreference(PREF_FILE_CONTENT, PREF_KEY_NOTIFICATION_STACK);
        // The size of the set after this add decides, further down, between a single-memo tap
        // target and the inbox view.
        set.add(Integer.toString(notificationId));
        helper.savePreference(PREF_FILE_CONTENT, PREF_KEY_NOTIFICATION_STACK, set);

        // 通知の削除intentを登録
        PendingIntent deleteIntent = getDeleteIntentForNotification(context);

        // Auto-cancel removes the notification when tapped; the sound is the raw resource
        // addressed by an android.resource URI built from the package name and resource id.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setContentTitle(context.getString(R.string.cute_memo_notification_title))
                .setContentText(content)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setAutoCancel(true)
                .setVibrate(VIBRATE)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                .setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.to_the_point))
                .setGroup(GROUP_KEY_CUTE_MEMO)
                .setDeleteIntent(deleteIntent);

        // 通知クリックした時のIntentの実装
        Intent myIntent = new Intent(context, MainActivity.class);
        myIntent.putExtra("notification_id", notificationId);
        // With exactly one shown id, the tap intent carries that memo's id; with two or more, no
        // memo id is attached and the inbox lists all saved texts.
        if(set.size() == 1) {
            myIntent.putExtra("notification_memo_id", memoId);
        }
        else {
            // 複数の通知が来ている場合, インボックス形式（1つにまとめて）表示
            NotificationCompat.InboxStyle inboxStyle = getInboxStyleForNotification(context);
            builder.setStyle(inboxStyle);
        }

        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one content
        // PendingIntent, so each build overwrites the extras of the previous one.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        return builder.build();
    }


    /**
     * 通知が削除されたときに呼ばれるPendingIntentを返す.
     *
     * @return
     */
    private PendingIntent getDeleteIntentForNotification(Context context) {
        Intent deleteIntent = new Intent(NOTIFICATION_DELETED_INTENT);
        // An action-only intent with request code 0 and no flags, so every notification gets the
        // same delete PendingIntent.
        PendingIntent pendingIntentDelete = PendingIntent.getBroadcast(context, 0, deleteIntent, 0);
        // Registered on the application context rather than the passed one; the delete broadcast
        // is received only while this runtime registration is alive in the app's process.
        context.getApplicationContext().registerReceiver(mOnNotificationDeletedReceiver, new IntentFilter(NOTIFICATION_DELETED_INTENT));

        return pendingIntentDelete;
    }

    /**
     * 表示している通知が複数ある場合、それらをまとめて表示するためのStyleを返す.
     *
     * @param context
     * @return
     */
    private NotificationCompat.InboxStyle getInboxStyleForNotification(Context context) {
        ArrayList<String> list = new ArrayList<>();

        LocalReadWriteHelper helper = LocalReadWriteHelper.sharedInstance(context);
        Set<String> set = helper.getStringSetPreference(PREF_FILE_CONTENT, PREF_KEY_NOTIFICATION_STACK);
        Iterator<String> iterator = set.iterator();
        while(iterator.hasNext()) {
            String notificationId = iterator.next();
            // Ids that have no saved text are skipped instead of adding an empty line.
            String content = helper.getStringPreference(PREF_FILE_CONTENT, notificationId, null);
            if(content != null) {
                list.add(content);
            }
        }

        Log.i("CUTE_MEMO", "notificationContents = " + list.toString());
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        // Lines appear in the set's own iteration order, not in the order the notifications
        // arrived.
        String[] events = new String[list.size()];
        list.toArray(events);

        // Sets a title for the Inbox notification.
        inboxStyle.setBigContentTitle(context.getString(R.string.cute_memo_notification_title));
        // Moves events into the big view.
        for (String event : events) {
            inboxStyle.addLine(event);
        }

        return inboxStyle;
    }


    /**
     * 表示していた通知のIDと、それに対応して保存していた内容を削除する.
     *
     * @param context
     */
    public void clearNotificationStack(Context context) {
        LocalReadWriteHelper helper = LocalReadWriteHelper.sharedInstance(context);

        // Must be read before the stack key is removed below, because it is the only record of
        // which text keys to delete.
        Set<String> set = helper.getStringSetPreference(PREF_FILE_CONTENT, PREF_KEY_NOTIFICATION_STACK);
        Log.i("CUTE_MEMO", "notificationStackStringSet = " + set.toString());

        // Deletes every per-id text entry named in the set.
        helper.removePreference(PREF_FILE_CONTENT, set);

        // 表示してた通知のIDをリセットする
        helper.removePreference(PREF_FILE_CONTENT, PREF_KEY_NOTIFICATION_STACK);
    }

    /**
     * notificationIdに対応した通知が削除されたときに呼ばれる.
     * 通知のIDに対応して保存していた内容を削除し、InboxStyle用Setからも削除する.
     *
     * @param notificationId
     */
    public void deletedNotification(String notificationId) {
        Log.i ( "CUTE_MEMO", "deletedNotification, notificationId = " + notificationId );

        LocalReadWriteHelper helper = LocalReadWriteHelper.sharedInstance(_context);
        // ユーザ設定内容の保存領域から削除
        helper.removePreference(PREF_FILE_CONTENT, notificationId);
        // 表示中のInboxStyle用にSet内IDコレクションから削除
        helper.removeStringFromSet(PREF_FILE_CONTENT, PREF_KEY_NOTIFICATION_STACK, notificationId);
    }
}
