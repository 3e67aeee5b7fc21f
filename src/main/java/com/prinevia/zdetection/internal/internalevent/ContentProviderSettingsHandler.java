package com.prinevia.zdetection.internal.internalevent;

import nl.qbusict.cupboard.CupboardFactory;

import android.content.Context;

import com.prinevia.zdetection.db.contentprovider.ZDetectionProvider;
import com.prinevia.zdetection.db.model.ZConfig;
import com.prinevia.zdetection.internal.commandcontracts.ZipsEventHandler;
import com.prinevia.zips.internal.ZipsInternal;

/**
 * Answers the content-provider-settings event by writing a fresh ZConfig to the internal
 * settings-update URI.
 */
public class ContentProviderSettingsHandler implements ZipsEventHandler {

    @Override
    public ZipsInternal.zips_event_names getEventName() {
        return ZipsInternal.zips_event_names.EVENT_CONTENT_PROVIDER_SETTINGS;
    }


    @Override
    public void handle(Context context, ZipsInternal.zIPSEvent event, String raw) {
        // The event payload is read, but its value is not used.
        event.getActionContentProviderSettings();
        CupboardFactory.getInstance().withContext(context).put(ZDetectionProvider.getContentUriSettingsUpdateInternal(context), new ZConfig());
    }
}
