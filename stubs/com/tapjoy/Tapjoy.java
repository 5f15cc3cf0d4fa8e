// Stand-in for the Tapjoy ads SDK: every call is a no-op, nothing is shown or sent.
package com.tapjoy;

import android.app.Activity;
import android.content.Context;

public final class Tapjoy {
    public static boolean connect(Context context, String sdkKey) {
        return false;
    }

    public static void onActivityStart(Activity activity) {}

    public static void onActivityStop(Activity activity) {}
}
