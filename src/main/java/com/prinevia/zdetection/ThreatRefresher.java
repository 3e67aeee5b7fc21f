package com.prinevia.zdetection;

import android.content.Context;

import com.prinevia.zdetection.db.contentprovider.ZDetectionProvider;
import com.prinevia.zdetection.utils.ZLog;

/**
 * Tells the observers of the stored app threats that they may have changed. Whether an app threat
 * is active depends on the installed packages and files (MalwareThreatClassifier), so it changes
 * when a package is added or removed even though no row does.
 */
public class ThreatRefresher {

    public static final ThreatRefresher instance = new ThreatRefresher();

    private ThreatRefresher() {
    }

    public void refresh(Context context) {
        ZLog.i("ThreatRefresher: refresh()");
        // The null observer excludes no one, so every observer of the apps-threats URI is told to
        // reload.
        context.getContentResolver().notifyChange(ZDetectionProvider.getContentUriThreatsApps(context), null);
    }
}
