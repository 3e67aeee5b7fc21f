/*
 * Binder that hands back the fixed ZcloudRunnerService it was constructed with, so a client bound
 * in the same process can call it.
 */
package com.prinevia.zdetection.service;

import android.os.Binder;

public class ZcloudServiceBinder extends Binder {

    private final ZcloudRunnerService service;

    public ZcloudServiceBinder(ZcloudRunnerService service) {
        this.service = service;
    }

    public ZcloudRunnerService getService() {
        return service;
    }
}
