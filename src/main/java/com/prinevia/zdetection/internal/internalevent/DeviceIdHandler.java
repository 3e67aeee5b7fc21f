package com.prinevia.zdetection.internal.internalevent;

import android.content.Context;
import android.text.TextUtils;

import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.internal.commandcontracts.ZipsEventHandler;
import com.prinevia.zdetection.utils.ZLog;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.internal.ZipsInternal;

/**
 * Answers the unique-id event with the stored device id, or with a configuration-derived id when
 * none is stored.
 */
public class DeviceIdHandler implements ZipsEventHandler {

    /**
     * Set the device UID into the zcloud preferences.
     */
    public static void setUniqueDeviceId(Context context, String id) {
        // The id is logged in clear text before it is stored.
        logDeviceId("setUniqueDeviceID(): " + id);
        // apply() writes asynchronously, so a read right after this may race the disk write but
        // sees the in-memory value.
        context.getSharedPreferences( "zcloud", Context.MODE_PRIVATE )
                .edit().putString( "deviceID", id ).apply();
    }

    private static void logDeviceId(final String s) {
        ZLog.i("GetDeviceIdPreHash: " + s);
    }

    /**
     * Get the zcloud device ID from preferences.
     */
    private String getSavedDeviceId(Context context) {
        // Any failure reading preferences yields "", which the caller treats as "not saved".
        String id = "";
        try {
            id = context.getSharedPreferences( "zcloud", Context.MODE_PRIVATE )
                    .getString("deviceID", "");
        } catch ( Exception e ) {
            logDeviceId("\tException: " + e );
        }
        return id;
    }

    @Override
    public ZipsInternal.zips_event_names getEventName() {
        return ZipsInternal.zips_event_names.EVENT_GET_ZCORE_UNIQUE_ID;
    }

    /**
     * Predefined call which just returns an device unique id which is saved in the preferences,
     * if found, otherwise returns the device id from the configuration.
     *
     * @param context The context of the application.
     * @return The device UID according to the above.
     */
    public String getDeviceId(Context context) {
        // Lookup order: saved preference, then the active configuration, then the default
        // configuration. The first non-empty value wins.
        logDeviceId("getDeviceId()");
        String deviceId = this.getSavedDeviceId(context);
        if (!TextUtils.isEmpty(deviceId)) {
            logDeviceId("\tsaved ID:" + deviceId);
            return deviceId;
        }

        // This check is always true here, because a non-empty saved id has already returned.
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = ZDetectionInternal.getConfiguration().getDeviceId(context);
            logDeviceId("\tID from ziap configuration:" + deviceId);
            if (!TextUtils.isEmpty(deviceId)) {
                return deviceId;
            }
        }
        // The default configuration's value is returned even if it is empty or null.
        deviceId = ZDetectionInternal.getDefaultConfiguration().getDeviceId(context);
        logDeviceId("\tID from default configuration:" + deviceId);
        return deviceId;
    }

    @Override
    public void handle(Context context, ZipsInternal.zIPSEvent event, String raw) {
        logDeviceId("handle():");

        ZipsInternal.zCommandGetZCoreUniqueID getZCoreUniqueID = ZipsInternal.zCommandGetZCoreUniqueID.newBuilder()
                .setTimestamp(System.currentTimeMillis())
                .setID(getDeviceId(context))
                .build();

        Zcloud.notifyZipsCommand(ZipsInternal.zips_command_names.COMMAND_GET_ZCORE_UNIQUE_ID,
                ZipsInternal.zIPSCommand.newBuilder().setResponseGetZCoreUniqueID(getZCoreUniqueID).build());
    }
}
