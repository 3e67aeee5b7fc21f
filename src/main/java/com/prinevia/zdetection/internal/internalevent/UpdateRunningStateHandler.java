/*
 * Receives running-state update events and only logs the reported state; it changes nothing and
 * sends no reply.
 */
package com.prinevia.zdetection.internal.internalevent;

import android.content.Context;

import com.prinevia.zdetection.internal.commandcontracts.ZipsEventHandler;
import com.prinevia.zdetection.utils.ZLog;
import com.prinevia.zips.internal.ZipsInternal;

public class UpdateRunningStateHandler implements ZipsEventHandler {

    @Override
    public ZipsInternal.zips_event_names getEventName() {
        return ZipsInternal.zips_event_names.EVENT_UPDATE_RUNNING_STATE;
    }

    @Override
    public void handle(Context context, ZipsInternal.zIPSEvent event, String correlationId) {

        ZLog.i("Running command: Update Running State", "current_state", event.getActionUpdateRunningState().getState().getState());
    }

}
