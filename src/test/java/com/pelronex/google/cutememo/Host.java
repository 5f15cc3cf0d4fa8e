/*
 * Simulates the device around the app under Robolectric. It starts activities from intents or the
 * launcher entry, drives their life cycle, and runs the main looper until queued and background
 * work has had time to finish. It also binds home-screen widgets described by the app's own
 * provider XML. Views are found and read across the activity window and every showing dialog, top
 * window first, so tests tap tutorials and dialogs by id just as they tap the activity. Activities
 * must come from launch, start or rotate for rotate and resume to find their controller, and reset
 * should run before a test's first launch.
 */
package com.pelronex.google.cutememo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the parts of the device that the app runs on: the launcher that starts the app, the home
 * screen that adds a widget, and the screen that shows the windows. Used by Start and the tests.
 */
public final class Host {
    /**
     * Maps each started activity to the Robolectric controller that drives its life cycle. Weak
     * keys let finished activities be collected, and rotate swaps the old key for the new
     * instance.
     */
    private static final java.util.Map<Activity, org.robolectric.android.controller.ActivityController<? extends Activity>>
            CONTROLLERS = new java.util.WeakHashMap<>();

    private Host() {}

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Robolectric gives each test a new application but keeps the classes, so the app's
     * singletons, which would outlive a real process, are cleared between tests.
     */
    public static void reset() throws Exception {
        // Only static fields whose type is the declaring class itself are set to null; any other
        // static state in these classes is left as it is.
        for (String name : new String[]{"helper.DatabaseHelper", "contract.MemoContract", "contract.MemoTagContract",
                "contract.StickerPositionContract", "contract.EvernoteTagContract", "helper.LocalReadWriteHelper",
                "helper.ImageHelper", "helper.NotificationHelper", "helper.SyncHelper"}) {
            Class<?> type = Class.forName("com.pelronex.google.cutememo." + name);
            for (java.lang.reflect.Field field : type.getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        // The Evernote stand-in's account is in memory too: each test starts with an empty one.
        for (java.lang.reflect.Field field : com.evernote.client.android.asyncclient.EvernoteNoteStoreClient.class.getDeclaredFields()) {
            // Every Map-typed field is read as static through get(null) and emptied, so data
            // written in one test is not seen by the next.
            if (java.util.Map.class.isAssignableFrom(field.getType())) {
                field.setAccessible(true);
                ((java.util.Map<?, ?>) field.get(null)).clear();
            }
        }
        // ImageLoader keeps its own singleton; it is destroyed so that it no longer holds the
        // configuration made for the previous test's application.
        if (com.nostra13.universalimageloader.core.ImageLoader.getInstance().isInited()) {
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().destroy();
        }
    }

    /** Starts the activity that the manifest names for the launcher, as a tap on its icon does. */
    public static Activity launch() throws ClassNotFoundException {
        // Limiting the query to this package makes the launcher match this app's entry. Its class
        // name is then set on the intent so that start can load it.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context().getPackageName());
        ResolveInfo info = context().getPackageManager().resolveActivity(intent, 0);
        return start(intent.setClassName(context(), info.activityInfo.name));
    }

    /** Starts the activity that the intent names, through its whole start-up, and lets it settle. */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) throws ClassNotFoundException {
        // The class is loaded by name from the intent's component, so the intent must name an
        // explicit component.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup runs create, start, post-create and resume and makes the activity visible, the
        // whole start-up in one call.
        org.robolectric.android.controller.ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(type, intent).setup();
        CONTROLLERS.put(controller.get(), controller);
        // Settling here lets the fragments, tutorials and tasks posted during start-up appear
        // before the caller looks.
        settle();
        return controller.get();
    }

    /**
     * Runs the main looper, 4 s of its clock in steps, while the background work (image loading,
     * tasks, services) is done.
     */
    public static void settle() {
        // Forty steps of 100 ms move the main looper's clock by 4 s, so delayed posts up to then
        // run. The sleeps, 10 × 10 ms then 30 × 25 ms (about 850 ms in all), give real threads
        // time to post their results back.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            try {
                Thread.sleep(i < 10 ? 10 : 25);
            } catch (InterruptedException e) {
                // The interrupt flag is restored so a caller can still see it, and the loop goes
                // on.
                Thread.currentThread().interrupt();
            }
        }
        // A last idle runs whatever the final step queued, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Adds a widget of the given provider ("small" or "large") to the home screen as a launcher
     * does: reads the provider's appwidget-provider XML, binds a new widget id to it and returns
     * the intent that starts its configuration activity.
     */
    public static Intent addWidget(String size, int widgetId) throws Exception {
        PackageManager pm = context().getPackageManager();
        // Providers are found as this package's receivers of the widget update broadcast. Their
        // meta-data is requested so that the provider XML can be located.
        for (ResolveInfo receiver : pm.queryBroadcastReceivers(
                new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(context().getPackageName()),
                PackageManager.GET_META_DATA)) {
            ActivityInfo ai = receiver.activityInfo;
            // The receiver's class name, lower-cased, must end with the size word, so the match
            // ignores case. The first matching receiver is used.
            if (!ai.name.toLowerCase().endsWith(size)) {
                continue;
            }
            ComponentName provider = new ComponentName(ai.packageName, ai.name);
            AppWidgetProviderInfo info = readProviderInfo(provider, pm.getReceiverInfo(provider, PackageManager.GET_META_DATA));
            // Registers the widget id with the shadow manager, as a launcher's bind would, so the
            // app finds it bound to this provider.
            shadowOf(AppWidgetManager.getInstance(context())).addBoundWidget(widgetId, info);
            return new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setComponent(info.configure)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        }
        // Reached only when no receiver's name ends with the size word.
        throw new IllegalArgumentException("No widget provider for " + size);
    }

    private static AppWidgetProviderInfo readProviderInfo(ComponentName provider, ActivityInfo receiver) throws Exception {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = provider;
        // The provider XML is named by a resource id stored in the receiver's meta-data under the
        // standard provider key.
        int xml = receiver.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
        try (XmlResourceParser parser = context().getResources().getXml(xml)) {
            // Skips the document prolog up to the root element, which carries the provider's
            // attributes.
            while (parser.next() != XmlPullParser.START_TAG) { }
            String android = "http://schemas.android.com/apk/res/android";
            info.minWidth = dimension(parser.getAttributeValue(android, "minWidth"));
            info.minHeight = dimension(parser.getAttributeValue(android, "minHeight"));
            // With no initialLayout attribute, the layout is 0.
            info.initialLayout = parser.getAttributeResourceValue(android, "initialLayout", 0);
            String configure = parser.getAttributeValue(android, "configure");
            // The configure value is used as a class name within the provider's package. Without
            // it, the intent addWidget returns names no component.
            info.configure = configure == null ? null : new ComponentName(provider.getPackageName(), configure);
        }
        return info;
    }

    private static int dimension(String value) {
        TypedValue typed = new TypedValue();
        typed.type = TypedValue.TYPE_DIMENSION;
        // Keeps only the leading digits and drops any unit, treating the number as dp; for
        // instance, at a display density of 2, "110dp" gives 110 and then 220 pixels.
        typed.data = Integer.parseInt(value.replaceAll("\\D.*", "")) ;
        // Rounded to whole pixels, as the system does for a widget's size.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, typed.data,
                context().getResources().getDisplayMetrics()));
    }

    /** The device turns: the activity is made again from its saved state, and the new one is returned. */
    public static Activity rotate(Activity activity) {
        // The old activity's controller is taken out and recreated, which saves its instance state
        // and builds a new activity from it. The new instance is registered under its own key. The
        // passed activity must have come from start or rotate.
        org.robolectric.android.controller.ActivityController<? extends Activity> controller = CONTROLLERS.remove(activity).recreate();
        CONTROLLERS.put(controller.get(), controller);
        settle();
        return controller.get();
    }

    /** The activity goes to the background and comes back, as after another app's screen. */
    public static void resume(Activity activity) {
        // Runs the whole trip to the background and back, in the order Android requires.
        CONTROLLERS.get(activity).pause().stop().restart().start().resume();
        settle();
    }

    /** Opens the editor on a new memo from the home page, past the editing tutorials. */
    public static void newMemo(Activity activity) {
        // Starting from home lets the two taps below find their buttons whatever screen is up.
        home(activity);
        click(activity, R.id.home_page_manage_notes_button);
        click(activity, R.id.manage_notes_add_button);
        // Closes the tutorials the editor may show, so later taps and reads reach the editor
        // itself.
        dismissDialogs();
    }

    /** In the editor's tag panel: adds a new tag in the tag dialog, ticks it and confirms. */
    public static void addNewTag(Activity activity, String name) {
        click(activity, R.id.note_editing_button_tag);
        android.widget.GridView tags = find(activity, R.id.note_editing_panel_tag_grid_view);
        // The tag grid's first cell is the one that opens the tag dialog.
        tags.performItemClick(tags.getChildAt(0), 0, 0);
        settle();
        Host.<android.widget.EditText>find(activity, R.id.select_tag_dialog_edit_text).setText(name);
        click(activity, R.id.select_tag_dialog_add_button);
        android.widget.ListView list = find(activity, R.id.select_tag_dialog_list_view);
        // The row is built through the adapter rather than taken from the list's children, so it
        // exists even before the list lays out. Its click ticks the tag at position 0.
        list.getAdapter().getView(0, null, list).performClick();
        click(activity, R.id.select_tag_dialog_ok_button);
    }

    /** Taps the delete button of the memo at this position of the manage list and confirms. */
    public static void deleteAt(Activity activity, android.widget.AbsListView list, int position) {
        // The position counts among the list's child views, that is, among the rows currently laid
        // out.
        list.getChildAt(position).findViewById(R.id.list_cell_delete_button).performClick();
        settle();
        // Deleting asks first; this taps the confirm button of that dialog.
        click(activity, R.id.alert_dialog_confirm);
    }

    /** The value that a settings cell shows. */
    public static String cellValue(Activity activity, int cell) {
        // The cell is found across all windows, then its value text view within it.
        return Host.<View>find(activity, cell).<TextView>findViewById(R.id.setting_cell_value).getText().toString();
    }

    /** Taps a settings cell and picks the entry at this position in the list dialog it opens. */
    public static void pickInList(Activity activity, int cell, int position) {
        click(activity, cell);
        android.widget.ListView list = find(activity, R.id.setting_list_dialog_list_view);
        // The position also serves as the item id.
        list.performItemClick(list.getChildAt(position), position, position);
        settle();
    }

    /** Goes back to the home page, as the back key does. */
    public static void home(Activity activity) {
        // Presses back until the manage-notes button is shown, settling after each press so the
        // fragment change takes effect. If home is already showing, nothing is pressed.
        while (find(activity, R.id.home_page_manage_notes_button) == null) {
            activity.onBackPressed();
            settle();
        }
    }

    /** Taps the view with this id in the activity's window or the dialogs over it, and settles. */
    public static void click(Activity activity, int id) {
        View view = find(activity, id);
        if (view == null) {
            // Failing with the id's resource name tells which view was missing, instead of a later
            // null pointer.
            throw new AssertionError("Not on screen: " + activity.getResources().getResourceEntryName(id));
        }
        view.performClick();
        settle();
    }

    /** The shown view with this id, the top window first. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T find(Activity activity, int id) {
        List<View> windows = windows(activity);
        // Searching from the top window down means a dialog's view wins over one with the same id
        // beneath it. Hidden views are passed over.
        for (int i = windows.size() - 1; i >= 0; i--) {
            View view = windows.get(i).findViewById(id);
            if (view != null && view.isShown()) {
                return (T) view;
            }
        }
        return null;
    }

    /** The fragment shown in the activity's content. */
    public static android.support.v4.app.Fragment fragment(Activity activity) {
        return ((android.support.v4.app.FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentById(R.id.main_activity_content);
    }

    /** Taps the dialogs away, as the tutorials ask. */
    public static void dismissDialogs() {
        // Dismissing one tutorial may show the next once settled, so up to five rounds are run.
        // ShadowDialog keeps dialogs after they are dismissed, hence the isShowing check.
        for (int round = 0; round < 5; round++) {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
            settle();
        }
    }

    /** The windows on screen, the activity's first and the dialogs over it. */
    public static List<View> windows(Activity activity) {
        List<View> windows = new ArrayList<>();
        // The activity's decor view always comes first, so index 0 is the activity and the last
        // entry is the top window.
        windows.add(activity.getWindow().getDecorView());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                windows.add(dialog.getWindow().getDecorView());
            }
        }
        return windows;
    }

    /** The texts that the windows show, top to bottom. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        for (View window : windows(activity)) {
            collectTexts(window, texts);
        }
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        // A hidden view hides its whole subtree, so the walk stops there.
        if (!view.isShown()) {
            return;
        }
        // Empty texts are left out, and texts are added depth first, each parent before its
        // children.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Draws the windows as the screen shows them, the dialogs dimmed over the activity. */
    public static File screenshot(Activity activity, File file) throws IOException {
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the activity window's size, and the dialogs are drawn into the same
        // bitmap.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        List<View> windows = windows(activity);
        for (int i = 0; i < windows.size(); i++) {
            View window = windows.get(i);
            if (i > 0) {
                // Each dialog first dims everything drawn so far, so with two dialogs the activity
                // is dimmed twice. The dialog is then drawn centred.
                canvas.drawColor(0xB3000000);
                // save and restore keep the centring translation from carrying over to the next
                // window.
                canvas.save();
                canvas.translate((decor.getWidth() - window.getWidth()) / 2f, (decor.getHeight() - window.getHeight()) / 2f);
            }
            window.draw(canvas);
            if (i > 0) {
                canvas.restore();
            }
        }
        // The target's folders are made first, so the file must have a parent.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
