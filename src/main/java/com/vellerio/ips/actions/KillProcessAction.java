/*
 * Asks the system to kill the background processes of the package named in the first argument. It
 * logs a warning when no argument is given.
 */
package com.vellerio.ips.actions;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

public class KillProcessAction extends EventActionBase {
    private static final String TAG = KillProcessAction.class.getSimpleName();

    private static final int IX_PACKAGE_NAME = 0; // Expects String

    @Override
    public void execute(Context context, Object... args) {
        if (args != null && args.length > IX_PACKAGE_NAME) {
            String pkg = (String) args[IX_PACKAGE_NAME];

            final ActivityManager activityManager = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);

            // Only processes in the background are affected, and the call needs the
            // KILL_BACKGROUND_PROCESSES permission.
            activityManager.killBackgroundProcesses(pkg);
        } else {
            Log.w(TAG, "empty args, more than 0 args expected");
        }
    }
}
