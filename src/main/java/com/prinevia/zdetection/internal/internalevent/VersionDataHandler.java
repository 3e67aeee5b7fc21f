package com.prinevia.zdetection.internal.internalevent;

import android.content.Context;

import com.prinevia.zdetection.internal.commandcontracts.ZipsEventHandler;
import com.prinevia.zdetection.utils.FilePatternFinder;
import com.prinevia.zdetection.utils.Sha256;
import com.prinevia.zdetection.utils.ZLog;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.internal.ZipsInternal;

import java.io.File;

/**
 * Answers the version-data event with SDK build constants, app package details and SHA-256 hashes
 * of engine files.
 */
public class VersionDataHandler implements ZipsEventHandler {

    /**
     * These are exact names or "*" wildcard patterns matched by FilePatternFinder under the app's
     * files directory.
     */
    private static final String[] FILE_PATTERNS = {"libzdetection_engine.so", "libzcollector_engine.so", "*.zee9", "*.bin"};

    private ZipsInternal.zCommandGetVersionFiles buildVersionData(Context context) {
        final ZipsInternal.VersionData.Builder builder = ZipsInternal.VersionData.newBuilder();
        // OS, architecture, version and distribution are fixed constants, not read from the
        // device.
        builder.setOsType(ZipsInternal.OS.ANDROID_DEVICE);
        builder.setArchitecture(ZipsInternal.DeviceArchitecture.ARMv7R);
        builder.setVersion("7423");
        builder.setVersionDistribution("4.7.2");
        final ZipsInternal.VersionData.OSVersion.Builder osVersion = ZipsInternal.VersionData.OSVersion.newBuilder();
        osVersion.setAndroidOs(ZipsInternal.VersionData.AndroidOSVersion.ABOVE_4_0);
        builder.setOsVersion(osVersion);
        // A failure here stops the remaining app fields from being set, but file hashes are still
        // added.
        try {
            builder.setApplicationBundleId(context.getPackageName());
            builder.setApplicationDisplayName(context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
            builder.setApplicationVersionNumber(Integer.toString(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode));
            builder.setApplicationVersionDistribution(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
            // Statistics that are not yet recorded are left unset, so the message field is never
            // given null.
            if (ZipsStatistics.getStat("applicationConnectionId") != null) {
                builder.setApplicationConnectionId(ZipsStatistics.getStat("applicationConnectionId"));
            }
            if (ZipsStatistics.getStat("ziap_user_name") != null) {
                builder.setApplicationUserName(ZipsStatistics.getStat("ziap_user_name"));
            }
        } catch (Exception e) {
            ZLog.errorException("Error fetching application details", e);
        }
        FilePatternFinder f = new FilePatternFinder(context.getFilesDir(), FILE_PATTERNS);
        for (File file : f.findFiles()) {
            String name = file.getName();

            // Each matched file is read in full to hash it, so large files add I/O time to this
            // command.
            String hash = Sha256.convertToHex(Sha256.sha256(file));

            logVersion("Adding version: name=" + name + " hash=" + hash);
            builder.addFiles(ZipsInternal.VersionData.VersionFile.newBuilder().setHash(hash).setName(name).build());

        }
        return ZipsInternal.zCommandGetVersionFiles.newBuilder().setTimestamp(System.currentTimeMillis()).setVersionData(builder).build();
    }

    private static void logVersion(final String s) {
        ZLog.i("GetVersionData: " + s);
    }

    @Override
    public ZipsInternal.zips_event_names getEventName() {
        return ZipsInternal.zips_event_names.EVENT_GET_VERSION_DATA;
    }

    @Override
    public void handle(Context context, ZipsInternal.zIPSEvent event, String raw) {
        ZLog.i("Running command: Get version data");
        final ZipsInternal.zCommandGetVersionFiles commandGetVersionFiles = buildVersionData(context);
        Zcloud.notifyZipsCommand(ZipsInternal.zips_command_names.COMMAND_GET_VERSION_DATA, ZipsInternal.zIPSCommand.newBuilder().setResponseGetVersionFiles(commandGetVersionFiles).build());
    }

}
