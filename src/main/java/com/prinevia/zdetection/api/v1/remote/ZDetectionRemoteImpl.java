package com.prinevia.zdetection.api.v1.remote;

import android.content.Context;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;

import com.prinevia.zdetection.api.v1.Threat;
import com.prinevia.zdetection.api.v1.ThreatCallback;
import com.prinevia.zdetection.api.v1.ThreatForensics;
import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.api.v1.malware.MaliciousAppInfo;
import com.prinevia.zdetection.api.v1.malware.MalwareScanCallback;
import com.prinevia.zdetection.apisecurity.SecurityHelper;
import com.prinevia.zdetection.utils.ZLog;

import java.util.HashMap;
import java.util.Map;

/**
 * The remote API as ZcloudRunnerService hands it to other applications: each call first checks
 * that the calling package may use it (SecurityHelper), then does what the ZDetection method of the
 * same name does, with the remote callbacks wrapped in local ones.
 */
public class ZDetectionRemoteImpl extends ZDetectionRemote.Stub {

    private final Context context;

    /**
     * The local callback made for each remote one, by its binder, so that every detect call with
     * the same remote callback registers the same local one and stopDetecting finds it.
     */
    private final Map<IBinder, ThreatCallback> threatCallbacks = new HashMap<>();

    public ZDetectionRemoteImpl(Context context) {
        this.context = context;
    }

    private static void log(String message) {
        ZLog.i("ZDetectionRemote: " + message);
    }

    /**
     * Throws SecurityHelper.AccessDeniedException when the calling package is not allowed.
     */
    private Context checkAccess() {
        Context appContext = context.getApplicationContext();
        // The exception propagates before any detection work starts, so a refused caller changes
        // nothing.
        SecurityHelper.INSTANCE.checkAccessAllowed(appContext);
        return appContext;
    }

    /**
     * Returns the local callback for this remote one, making and remembering it on first use.
     */
    private ThreatCallback localCallback(final ThreatCallbackRemote remote) {
        // Binder calls arrive on several threads, so the map is read and written only under its
        // lock.
        synchronized (threatCallbacks) {
            // Keyed by binder, not by the proxy object. A new proxy may be made for each call,
            // while the binder of one remote callback stays the same.
            ThreatCallback callback = threatCallbacks.get(remote.asBinder());
            if (callback == null) {
                callback = new ThreatCallback() {
                    @Override
                    public void onThreat(Uri rowUri, Threat threat) {
                        // A threat without forensics is sent with a null JSON string.
                        String forensics = threat instanceof ThreatForensics ? ((ThreatForensics) threat).forensicsJSON().toString() : null;
                        try {
                            // The wire number is the threat's internal id. A null row uri goes as
                            // a null string.
                            remote.onThreat(rowUri != null ? rowUri.toString() : null, threat.getThreatInternalID(), forensics);
                        } catch (RemoteException e) {
                            log("onThreat: the remote callback is gone: " + e);
                        }
                    }
                };
                threatCallbacks.put(remote.asBinder(), callback);
            }
            return callback;
        }
    }

    @Override
    public void detectRogueNetwork(ThreatCallbackRemote callback) {
        ZDetection.detectRogueNetwork(checkAccess(), localCallback(callback));
    }

    @Override
    public void stopDetecting(ThreatCallbackRemote callback) {
        // Checked before the map is touched, so a refused caller cannot unregister anything.
        checkAccess();
        ThreatCallback local;
        synchronized (threatCallbacks) {
            // Removing the entry means a later detect call with the same remote callback makes a
            // new local one.
            local = threatCallbacks.remove(callback.asBinder());
        }
        // A callback never registered, or already stopped, is ignored.
        if (local != null) {
            ZDetection.stopDetecting(local);
        }
    }

    @Override
    public void startMalwareScan(final MalwareScanCallbackRemote callback) {
        // Each scan gets its own wrapper, and none is kept, so nothing needs removing afterwards.
        ZDetection.startMalwareScan(checkAccess(), new MalwareScanCallback() {
            @Override
            public void onScanStart(int count) {
                try {
                    callback.onScanStart(count);
                } catch (RemoteException e) {
                    log("onScanStart: the remote callback is gone: " + e);
                }
            }

            @Override
            public void onScanProgress(int count) {
                try {
                    callback.onScanProgress(count);
                } catch (RemoteException e) {
                    log("onScanProgress: the remote callback is gone: " + e);
                }
            }

            @Override
            public void onMaliciousApp(MaliciousAppInfo info) {
                try {
                    callback.onMaliciousApp(info.packageName, info.appPath, info.malwareName);
                } catch (RemoteException e) {
                    log("onMaliciousApp: the remote callback is gone: " + e);
                }
            }

            @Override
            public void onScanComplete() {
                try {
                    callback.onScanComplete();
                } catch (RemoteException e) {
                    log("onScanComplete: the remote callback is gone: " + e);
                }
            }

            @Override
            public void onScanError(Exception ex) {
                try {
                    // Only the message crosses to the remote side, and it may be null.
                    callback.onScanError(ex.getMessage());
                } catch (RemoteException e) {
                    log("onScanError: the remote callback is gone: " + e);
                }
            }
        });
    }

    @Override
    public boolean isRootedOrJailbroken() {
        return ZDetection.isRootedOrJailbroken(checkAccess());
    }

    @Override
    public boolean isDebugged() {
        return ZDetection.isDebugged(checkAccess());
    }

    @Override
    public void checkDeviceIntegrity() {
        // Called with a null callback; the remote caller gets no result from this call.
        ZDetection.checkDeviceIntegrity(checkAccess(), null);
    }

    @Override
    public void detectRogueSSLCert(ThreatCallbackRemote callback) {
        ZDetection.detectRogueSSLCert(checkAccess(), localCallback(callback));
    }

    @Override
    public void detectDeviceCompromised(ThreatCallbackRemote callback) {
        ZDetection.detectDeviceCompromised(checkAccess(), localCallback(callback));
    }

    @Override
    public void detectMaliciousApp(ThreatCallbackRemote callback) {
        ZDetection.detectMaliciousApp(checkAccess(), localCallback(callback));
    }
}
