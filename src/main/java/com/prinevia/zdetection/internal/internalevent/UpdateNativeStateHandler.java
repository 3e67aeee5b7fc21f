/*
 * Maps a native detection-engine state event onto the SDK's engine state and pushes it to the
 * cloud runner service. handle translates the two known native states and ignores any other.
 * notifyEngineState passes the update to ServiceHelper.runOnZcloudService, which gives the
 * runnable the ZcloudRunnerService in runOnBind.
 */
package com.prinevia.zdetection.internal.internalevent;

import android.content.Context;

import com.prinevia.zdetection.api.v1.enums.ZEngineState;
import com.prinevia.zdetection.internal.commandcontracts.ZipsEventHandler;
import com.prinevia.zdetection.service.ServiceHelper;
import com.prinevia.zdetection.service.ZcloudRunnable;
import com.prinevia.zdetection.service.ZcloudRunnerService;
import com.prinevia.zdetection.utils.ZLog;
import com.prinevia.zips.internal.ZipsInternal;

public class UpdateNativeStateHandler implements ZipsEventHandler {

    @Override
    public ZipsInternal.zips_event_names getEventName() {
        return ZipsInternal.zips_event_names.EVENT_UPDATE_NATIVE_STATE;
    }

    @Override
    public void handle(Context context, ZipsInternal.zIPSEvent event, String correlationId) {
        ZipsInternal.zEventUpdateNativeState updateNativeState = event.getActionUpdateNativeState();

        ZLog.i("Running command: UpdateNativeState", "state", updateNativeState.getState());

        ZEngineState theState = null;
        if( updateNativeState.getState() == ZipsInternal.NativeState.DETECTION_ENGINE_NOT_RUNNING ) {
            ZLog.i("UpdateNativeState: NOT_DETECTING");
            theState = ZEngineState.NOT_DETECTING;
        }
        else if( updateNativeState.getState() == ZipsInternal.NativeState.DETECTION_ENGINE_RUNNING ) {
            ZLog.i("UpdateNativeState: DETECTING");
            theState = ZEngineState.DETECTING;
        }

        // Any other native state leaves theState null, and nothing is sent.
        if( theState != null ) {
            notifyEngineState(context, theState);
        }
    }

    private void notifyEngineState(Context context, final ZEngineState state){
        ServiceHelper.runOnZcloudService(context, new ZcloudRunnable() {
            @Override
            public void runOnBind(ZcloudRunnerService service) {
                // Only the engine state is supplied; the other two arguments of
                // updateDetectionState are passed as null.
                service.updateDetectionState(null, state, null);
            }
        });
    }

}
