/*
 * Starts a target activity and finishes the calling one in a single call.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;

/**
 * Utility functions to navigate across the app.
 */
public final class ActivityNavigator {

    public static void startActivityAndFinish(Activity activity, Class toClass) {
        final Intent intent = new Intent(activity, toClass);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        activity.startActivity(intent);
        // Finishing after starting removes the caller from the back stack, so Back does not return
        // to it.
        activity.finish();
    }
}
