package com.prinevia.zdetection;

import android.content.Context;

import com.prinevia.zdetection.apisecurity.SecurityHelper;
import com.prinevia.zdetection.internal.ZDetectionInternal;

/**
 * Answers the engine's questions whether a process may be trusted: a package is whitelisted when
 * SecurityHelper's signing-certificate check lets it in, a uid when one of its packages is.
 */
public class SignatureHelper {

    /**
     * The one shared instance. It keeps no state.
     */
    public static final SignatureHelper instance = new SignatureHelper();

    private SignatureHelper() {
    }

    /**
     * A null package is never whitelisted. Only AccessDeniedException means no; any other
     * exception from the check reaches the caller.
     */
    public boolean isPackageWhitelisted(String pkg) {
        if (pkg == null) {
            return false;
        }
        try {
            SecurityHelper.INSTANCE.checkAccessAllowed(ZDetectionInternal.getAppContext(), pkg);
            return true;
        } catch (SecurityHelper.AccessDeniedException e) {
            return false;
        }
    }

    public boolean isUidWhitelisted(int uid) {
        Context context = ZDetectionInternal.getAppContext();
        String[] packages = context.getPackageManager().getPackagesForUid(uid);
        // null for a uid without packages, which is then not whitelisted. A shared uid passes as
        // soon as one of its packages does.
        if (packages != null) {
            for (String pkg : packages) {
                if (isPackageWhitelisted(pkg)) {
                    return true;
                }
            }
        }
        return false;
    }
}
