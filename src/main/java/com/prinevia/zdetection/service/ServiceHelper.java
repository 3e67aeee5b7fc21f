/*
 * Binds to ZcloudRunnerService, passes the bound service instance to a ZcloudRunnable, and unbinds
 * once that callback returns. The method returns before the work runs, because runOnBind is called
 * later from onServiceConnected, and setup failures are only logged.
 */
package com.prinevia.zdetection.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.prinevia.zdetection.utils.ZLog;

public class ServiceHelper {


    public static void runOnZcloudService(final Context context, final ZcloudRunnable runnable) {
        try {
            final Intent serviceIntent = new Intent(context, ZcloudRunnerService.class);
            final ServiceConnection zcloudServiceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    ZLog.i("Bound Zcloud Service");
                    final ZcloudRunnerService zcloudService = ((ZcloudServiceBinder)service).getService();

                    //run code on the service
                    runnable.runOnBind(zcloudService);

                    // Unbinding right after runOnBind returns keeps the binding alive for exactly
                    // one runnable call.
                    context.unbindService(this);
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    ZLog.i("Unbound Zcloud Service");
                }
            };

            // Flags of 0 leave out BIND_AUTO_CREATE, so this bind does not create the service
            // itself; a refused bind releases the connection at once.
            if (!context.bindService(serviceIntent,zcloudServiceConnection,0)) {
                context.unbindService(zcloudServiceConnection);
            }
        }
        catch (Exception e) {
            ZLog.errorException("runOnZcloudService(): ", e);
        }
    }

}
