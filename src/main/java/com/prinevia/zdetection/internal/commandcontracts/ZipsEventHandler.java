/*
 * Contract for a handler of one internal zIPS event: getEventName names the event, and handle
 * processes it.
 */
package com.prinevia.zdetection.internal.commandcontracts;

import android.content.Context;

import com.prinevia.zips.internal.ZipsInternal;

public interface ZipsEventHandler
{
    public ZipsInternal.zips_event_names getEventName();
    void handle(final Context context, final ZipsInternal.zIPSEvent zipsEvent, String senderId);
}
