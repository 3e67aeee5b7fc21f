/*
 * Deletes the file at the path given as the first argument. A path that does not exist is skipped
 * without a message.
 */
package com.vellerio.ips.actions;

import android.content.Context;
import android.util.Log;

import java.io.File;

public class RemoveDownloadedAction extends EventActionBase {
    private static final String TAG = RemoveDownloadedAction.class.getSimpleName();

    private static final int IX_PATH = 0;

    @Override
    public void execute(Context context, Object... args) {
        if (args != null && args.length > IX_PATH) {
            String path = (String) args[IX_PATH];
            File file = new File(path);
            if (file.exists()) {
                // The boolean result of delete is not checked, so a failed delete goes unreported.
                file.delete();
            }
        } else {
            Log.w(TAG, "empty args, more than 0 args expected");
        }
    }
}
