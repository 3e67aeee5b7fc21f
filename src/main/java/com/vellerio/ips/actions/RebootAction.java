/*
 * Action expecting a reason string first; it logs a warning when args are null or empty.
 */
package com.vellerio.ips.actions;

import android.content.Context;
import android.util.Log;

public class RebootAction extends EventActionBase {
    private static final String TAG = RebootAction.class.getSimpleName();

    private static final int IX_REASON = 0; // Expects String

    @Override
    public void execute(Context context, Object... args) {
        if (args == null || args.length <= IX_REASON) {
            Log.w(TAG, "empty args, more than 0 args expected");
        }
    }
}
