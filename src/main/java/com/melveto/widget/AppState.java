/*
 * Reports liveness: isRunning treats an activity as running unless it is null, finishing or
 * destroyed, and isAppRunning looks for a running process named after the app's package.
 */
package com.melveto.widget;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

abstract class AppState {
    static boolean isRunning(AppCompatActivity context) {
        if (context == null) {
            return false;
        }

        // isDestroyed exists only from API 17 (JELLY_BEAN_MR1), so older devices check isFinishing
        // alone.
        return !(context.isFinishing() ||
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && context
                        .isDestroyed()));
    }

    static boolean isAppRunning(final Context context) {
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
        // A null process list counts as not running.
        if (procInfos != null) {
            for (final ActivityManager.RunningAppProcessInfo processInfo : procInfos) {
                if (processInfo.processName.equals(context.getPackageName())) {
                    return true;
                }
            }
        }
        return false;
    }
}
