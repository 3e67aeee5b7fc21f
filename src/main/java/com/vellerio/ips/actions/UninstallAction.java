/*
 * Opens the system uninstall screen for the package named in the first argument. It logs a warning
 * when no argument is given.
 */
package com.vellerio.ips.actions;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public class UninstallAction extends EventActionBase {
    private static final String TAG = UninstallAction.class.getSimpleName();

    private static final int IX_PACKAGE_NAME = 0; // Expects String

    @Override
    public void execute(Context context, Object... args) {
        if (args != null && args.length > IX_PACKAGE_NAME) {
            String pkg = (String) args[IX_PACKAGE_NAME];

            // Show default uninstall screen for this package
            Intent uninstall = new Intent(Intent.ACTION_DELETE);
            // For "com.example.app" this builds the URI "package:com.example.app". The system then
            // asks the user to confirm, so nothing is removed without their consent.
            uninstall.setData(Uri.parse("package:" + pkg));
            context.startActivity(uninstall);

        } else {
            Log.w(TAG, "empty args, more than 0 args expected");
        }
    }
}
