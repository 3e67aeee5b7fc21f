package com.prinevia.zdetection.apisecurity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.os.Binder;
import android.os.Build;

import com.prinevia.zdetection.utils.ZLog;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Enum singleton. Access is granted to packages that share a signing certificate with this app or
 * with the built-in entry.
 */
public enum SecurityHelper {

    INSTANCE;

    private final Set<String> allowedSignatures = new HashSet<>();
    private boolean signaturesLoaded = false;

    private SecurityHelper() {
        // Encoded signing certificate of a trusted application.
        this.allowedSignatures.add("30820251308201baa00302010202044b6207a5300d06092a864886f70d0101050500306d3110300e06035504061307556e6b6e6f776e3110300e06035504081307556e6b6e6f776e3110300e06035504071307556e6b6e6f776e3111300f060355040a130841697257617463683110300e060355040b1307556e6b6e6f776e3110300e06035504031307556e6b6e6f776e301e170d3130303132383231353434355a170d3337303631353231353434355a306d3110300e06035504061307556e6b6e6f776e3110300e06035504081307556e6b6e6f776e3110300e06035504071307556e6b6e6f776e3111300f060355040a130841697257617463683110300e060355040b1307556e6b6e6f776e3110300e06035504031307556e6b6e6f776e30819f300d06092a864886f70d010101050003818d00308189028181009be9d5f25c5cedaaefb4509ae1850e497a326890ac67b462de27f2224f12735d832a7b5dec94ef1b8796d2bce3827c74d349a90e79a2391358c1020b34fb9bf4b3dd1518a06400793ef39fd7a5fb896ab7fcabaeb0eda20073916d075d9260e34b2dd0895d2568a0ec26598f1b2f5e8e5851fe4479bf8037f58705d7e1d10c8d0203010001300d06092a864886f70d01010505000381810057a22facfcebd67c25526f74d18e2c2d391a7a3381c7816f174bf6000826f5b98d9fc9f704584222628e18971b79a10e5ba15e49dca9a4f4200f208c5ca8611a2c28bdd2e8537a713fa8e1775fc178d6346cdf27cf2388e775d90694382f16021c4e30faf98d8620ef67f5f9ada370dbbd09ac21b035ade0712349c708eedfcc");
    }

    /**
     * Get the package name of an activity, service or content provider
     *
     * @param resolveInfo the {@link android.content.pm.ResolveInfo} object describing one of
     *                    the previous
     * @return the package name of the {@code resolveInfo} object
     */
    private static String getResolvedPackageName(ResolveInfo resolveInfo) {
        if (resolveInfo.activityInfo != null) {
            return resolveInfo.activityInfo.packageName;
        } else if (resolveInfo.serviceInfo != null) {
            return resolveInfo.serviceInfo.packageName;
        } else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                && (resolveInfo.providerInfo != null)) {
            return resolveInfo.providerInfo.packageName;
        }
        return resolveInfo.resolvePackageName;
    }

    /**
     * Add the signatures of the own package to the allowed ones, once.
     * @param context - Application context used.
     */
    private void loadSignatures(Context context) {
        if (this.signaturesLoaded) {
            return;
        }
        // The flag is set before the lookup, so a failed lookup is not retried on later calls.
        this.signaturesLoaded = true;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures;
            signatures = packageInfo.signatures;

            for (Signature signature : signatures) {
                this.allowedSignatures.add(signature.toCharsString());
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Retrieve the calling package name.
     * @param context - Application context used.
     * @return String - Calling package name.
     */
    private String getCallingPackage(Context context) {
        int uid = Binder.getCallingUid();
        // UID 0 is refused outright.
        if (uid == 0) {
            throw new AccessDeniedException();
        }
        String[] packageNames = context.getPackageManager().getPackagesForUid(uid);
        // Takes the first package registered for the UID.
        return packageNames[0];
    }

    /**
     * Send a broadcast only to the allowed receivers of the intent.
     * @param context - Application context used for this operation.
     * @param intent - Intent used as parameter.
     */
    public static void sendBroadcastSecure(Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> receivers = packageManager.queryBroadcastReceivers(intent, 0);
        // Each receiver is checked and sent its own broadcast. A denied package is logged and
        // skipped, and it does not stop the loop.
        for (ResolveInfo resolveInfo : receivers) {

            String packageName = SecurityHelper.getResolvedPackageName(resolveInfo);
            try {
                if (packageName == null) {
                    throw new AccessDeniedException();
                }
                SecurityHelper.INSTANCE.checkAccessAllowed(context, packageName);
                // Binding the intent to one package ensures only that allowed receiver gets this
                // send. The intent is changed in place and keeps the last allowed package.
                intent.setPackage(packageName);
                context.sendBroadcast(intent);
                ZLog.i("Send secure broadcast", "packagename", packageName);
            } catch (AccessDeniedException ex) {
                ZLog.infoException("Package "+packageName+" is registered to receive threats, but is not allowed.", ex);
            }
        }
    }

    /**
     * Check whether the calling package is allowed access or not.
     * @param context - Application context used for this operation.
     */
    public void checkAccessAllowed(Context context) {
        this.checkAccessAllowed(context, null);
    }

    /**
     * Verify if the package requested has access on this context.
     * @param context - Application context used for this operation.
     * @param packageNameToCheck - Package to be checked for permissions.
     */
    public void checkAccessAllowed(Context context, String packageNameToCheck) {
        this.loadSignatures(context);

        // An explicit package name is checked as given. Otherwise the binder caller's package is
        // used.
        String callingPackage = packageNameToCheck != null ? packageNameToCheck : this.getCallingPackage(context);

        if (callingPackage == null) {
            ZLog.i("Calling package is not allowed to use ZDF. Calling package not found.");
            throw new AccessDeniedException();
        }

        PackageManager pm = context.getPackageManager();
        boolean allowed = false;
        try {
            Signature[] signatures = pm.getPackageInfo(callingPackage, PackageManager.GET_SIGNATURES).signatures;
            for (Signature signature : signatures) {
                // One matching signature is enough to grant access.
                if (this.allowedSignatures.contains(signature.toCharsString())) {
                    allowed = true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // A package that cannot be found is treated the same as one that is not allowed.
            throw new AccessDeniedException();
        }

        if (!allowed) {
            ZLog.i("Calling process is not allowed to use ZDF", "callingPackage", callingPackage);
            throw new AccessDeniedException();
        }
    }

    @SuppressWarnings("serial")
    public static class AccessDeniedException extends RuntimeException {
    }
}
