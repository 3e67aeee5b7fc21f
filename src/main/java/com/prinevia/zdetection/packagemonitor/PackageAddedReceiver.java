/*
 * Reacts to package install and removal broadcasts once detection is running on a real device.
 * Work for each broadcast is queued on a single-thread executor, so intents are handled one at a
 * time in arrival order; a pending counter guarded by the class lock decides when that executor is
 * shut down, and the next broadcast creates a new one. An added package is queued for a malware
 * scan whose mode depends on entitlements and settings, while a removed package that appears in
 * the threat list has its device restrictions lifted and its threat cleared.
 */
package com.prinevia.zdetection.packagemonitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.prinevia.config.EntitlementFeature;
import com.prinevia.zdetection.SupportedFeatures;
import com.prinevia.zdetection.ThreatRefresher;
import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.knox.KnoxManager;
import com.prinevia.zdetection.scan.MalwareScanFactory;
import com.prinevia.zdetection.scan.MalwareScanFactory.ScanMode;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zdetection.utils.UrlStore;
import com.prinevia.zdetection.utils.ZLog;
import com.prinevia.zdetection.utils.ZipsStatistics;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PackageAddedReceiver extends BroadcastReceiver {
	/**
	 * Counts submitted tasks not yet finished; incremented on the receiving thread and decremented
	 * on the worker, always under the class lock.
	 */
	private int pendingCount = 0;
	private ExecutorService executor;

	@Override
    public void onReceive(final Context context, final Intent intent) {
        logInfo("zIPS PackageAddedreceiver has been called: " + intent.getAction());

		if (ZDetection.isEmulator(context)) {
			logInfo("Device is emulator, ignoring");
			return;
		}

        if (!ZDetectionInternal.hasZDetectionStarted()) {
            logWarning("PackageAddedReceiver received intent but zdetection not yet started, ignoring");
            return;
        }

        // Holding the same lock as the decrement in the task means a task can never shut down an
        // executor that this call is about to submit to.
        synchronized (PackageAddedReceiver.class) {
            if (executor == null) {
                executor = Executors.newSingleThreadExecutor();
            }

            pendingCount++;

            // We will allow one intent to be processed at a time, all others will wait in a queue until an already running intent has been processed.
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // Any other action, or the removal half of an app's update (EXTRA_REPLACING),
                    // does nothing here but still decrements the counter below.
                    if (intent.getAction().equals("android.intent.action.PACKAGE_ADDED")) {
                        handleAddedPackage(context, intent);
                    } else if ((intent.getAction().equals("android.intent.action.PACKAGE_REMOVED")
                            || intent.getAction().equals("android.intent.action.PACKAGE_FULLY_REMOVED"))
                            && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                        handleRemovedPackage(context, intent);
                    }

                    synchronized (PackageAddedReceiver.class) {
                        pendingCount--;

                        // Reaching zero means no task is queued behind this one, so shutting down
                        // here discards no work.
                        if (pendingCount == 0) {
                            executor.shutdown();
                            executor = null;
                        }
                    }
                }
            };

            executor.submit(runnable);
        }
    }

	private void handleRemovedPackage(Context context, Intent intent) {
		logInfo("\tdoRemovedCheck: " + intent);

		// The package name is read from the intent's data URI, so without it there is nothing to
		// look up.
		if (intent == null || intent.getData() == null) {
			logInfo("\t\tIntent isn't valid. Ignoring.");
			return;
		}

		try {
			String pkg = intent.getData().getEncodedSchemeSpecificPart();
			logInfo("\t\tRemoved package: package=" + pkg);
			boolean found = false;

			// Check if this package is in the threat database
			List<Threat> threats = ThreatUtil.getAllAppThreats();
			logInfo("\t\tThreat Log: count=" + threats.size());
			// Loops over every threat, so a package with several entries still lifts the
			// restrictions below only once.
			for (Threat threat : threats) {
				if (TextUtils.equals(threat.getPackageName(), pkg)) {
					logInfo("\t\t\tUninstalled an app in the app list event! : " + threat.getPackageName());
					found = true;
				}
			}

			// If threat was found, lift the network restrictions on this package
			if (found) {
				// Restrictions on the package's traffic and app state are lifted only after the
				// refresh, and only when a threat for it was found.
				ThreatRefresher.instance.refresh(context);
				KnoxManager.allowPackageTraffic(context, pkg);
				KnoxManager.allowApp(context, pkg);

				// Enable app
				KnoxManager.enableApp(context, pkg);

				ThreatUtil.malwareThreatRemoved(pkg);
			}
		} catch (Exception e) {
			ZLog.errorException("Exception in doRemovedCheck()", e);
		}
	}

	private void handleAddedPackage(Context context, Intent intent) {
		try {
			// Defaults to -1 when the extra is absent; getPackagesForUid can then return null,
			// which the length check below treats as nothing to scan.
			int uid = intent.getIntExtra(Intent.EXTRA_UID, -1);
			logInfo("\tdoAddedCheck: " + intent);
			PackageManager pm = context.getPackageManager();
			// Several packages can share one UID; all of them are added to a single scan.
			String[] pkgs = pm.getPackagesForUid(uid);
			if (pkgs != null && pkgs.length > 0) {
				MalwareScanFactory.ScanBuilder builder = MalwareScanFactory.create(context);

				// Scan locally only if zblb scanning is blocked or local-only scanning is entitled
				ScanMode scanMode;
				// Order of precedence: local Z9 when the ZBLB scan is blocked or local-only
				// scanning is entitled, otherwise FILTER with its URL when supported, otherwise
				// ZBLB.
				if (ZipsStatistics.getBooleanStat("STAT_BLOCK_ZBLB_SCAN", false)
						|| ZDetectionInternal.isEntitlementEnabled(EntitlementFeature.RUN_APP_SCAN_LOCAL_ONLY)) {
					scanMode = ScanMode.Z9;
				} else {
					if (SupportedFeatures.isSupported(SupportedFeatures.FEATURE.FILTER_SCAN)) {
						scanMode = ScanMode.FILTER;
						String url = UrlStore.getUrl("FILTER_SCAN_URL");
						builder.setFilterUrl(url);
					} else {
						scanMode = ScanMode.ZBLB;
					}
				}

				builder.addMode(scanMode);
				// SIDE_LOADED is added in every case, next to whichever mode was chosen.
				builder.addMode(ScanMode.SIDE_LOADED);
				logInfo("\t\tScanning newly added package(s): " + pkgs.length);
				for (String pkg : pkgs) {
					// A package that cannot be found throws here, and the catch below abandons the
					// whole scan, including packages already added.
					ApplicationInfo info = pm.getApplicationInfo(pkg, 0);
					builder.addPackage(info.packageName);
					logInfo("\t\tPackage: " + pkg);
					logInfo("\t\tPath: " + info.publicSourceDir);

					// Remove all threats from database if newly installed file is on whitelist and not on blacklist
					if (ZDetectionInternal.isAppWhiteListed(info.publicSourceDir)
							&& !ZDetectionInternal.isAppBlackListed(info.publicSourceDir)) {
						ThreatUtil.removeAllThreatsFromDB(context, info.publicSourceDir);						
					}
				}
				
				// The timestamp is refreshed only when it was set to a positive value before.
				if(ZipsStatistics.getLStat("STAT_MALWARE_DATE") > 0)
					ZipsStatistics.setStat("STAT_MALWARE_DATE", System.currentTimeMillis());

				ThreatRefresher.instance.refresh(context);
				// Threats are refreshed before the scan starts, after any whitelisted entries were
				// removed above.
				builder.build().start();
			}
		} catch (Exception e) {
			ZLog.errorException("Malware check error", e);
		}
	}
	
    static void logInfo(String data) {
        ZLog.i("PackageAddedReceiver: " + data);
    }

    static void logWarning(String data) {
        ZLog.w("PackageAddedReceiver: " + data);
    }
}
