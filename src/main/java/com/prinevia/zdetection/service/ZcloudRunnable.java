/*
 * Declares one callback that receives a ZcloudRunnerService to act on.
 */
package com.prinevia.zdetection.service;

public interface ZcloudRunnable {
    void runOnBind(ZcloudRunnerService service);
}
