package com.prinevia.zdetection.internal.internalevent;

import android.content.Context;

import com.prinevia.position.ZAddress;
import com.prinevia.position.ZPosition;
import com.prinevia.position.ZPositionManager;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.internal.commandcontracts.ZipsEventHandler;
import com.prinevia.zdetection.utils.ZLog;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.internal.ZipsInternal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * This handler fetches last know location through the {@link ZPositionManager} interface.
 * Depending on the accuracy of the location (country/city level or street level)
 * it will contain only the country/city or the location coordinates.
 */
public class LastKnownLocationHandler implements ZipsEventHandler {

    /**
     * Returns coordinates for STREET_LEVEL, otherwise only country, state and city; it never
     * returns null.
     */
    private ZipsInternal.zCommandGetLastKnownLocation getLastKnownLocation(final Context context,
                                                                           final ZipsInternal.location_type accuracy) {

        final ZPositionManager zPositionManager = ZDetectionInternal.getZPositionManager(context);
        final List<String> locationProviders = zPositionManager.getProviders();

        final List<ZPosition> locationList = new ArrayList<>();
        // A provider that throws SecurityException or has no fix is skipped, so the result rests
        // on the remaining providers.
        for (String locationProvider : locationProviders) {
            try {
                final ZPosition lastKnownPosition = zPositionManager.getLastKnownPosition(locationProvider);
                if (lastKnownPosition == null) {
                    continue;
                }
                locationList.add(lastKnownPosition);
            } catch (SecurityException e) {
                ZLog.i("GetLastLocation-Exception: " + e);
            }
        }

        if (locationList.isEmpty()) {
            ZLog.w("No last known location available!");
            // Having no fix at all is reported as latitude 0.0 and longitude 0.0 with the current
            // time, which cannot be told apart from a real fix at that point.
            return ZipsInternal.zCommandGetLastKnownLocation.newBuilder().setLatitude(0.0).setLongitude(0.0).setTimestamp(System.currentTimeMillis()).build();
        }

        // Orders by getTime() descending, so index 0 is the newest fix. For example, times 500
        // and 900 put the 900 fix first.
        Collections.sort(locationList, new Comparator<ZPosition>() {
            @Override
            public int compare(final ZPosition lhs, final ZPosition rhs) {
                if (lhs.getTime() == rhs.getTime()) {
                    return 0;
                } else if (lhs.getTime() > rhs.getTime()) {
                    return -1;
                } else {
                    return 1;
                }
            }
        });

        if (accuracy == ZipsInternal.location_type.STREET_LEVEL) {
            final ZipsInternal.zCommandGetLastKnownLocation.Builder builder = ZipsInternal.zCommandGetLastKnownLocation.newBuilder();
            builder.setLatitude(locationList.get(0).getLatitude());
            builder.setLongitude(locationList.get(0).getLongitude());
            builder.setTimestamp(System.currentTimeMillis());
            return builder.build();
        } else {
            final ZAddress zAddress = ZDetectionInternal.getZPositionManager(context).getZAddress(context, locationList.get(0));

            final ZipsInternal.zCommandGetLastKnownLocation.Builder builder = ZipsInternal.zCommandGetLastKnownLocation.newBuilder();
            // If address lookup yields null, the response carries only the timestamp.
            if (zAddress != null) {
                builder.setCountryName(zAddress.getCountry());
                builder.setStateName(zAddress.getState());
                builder.setCityName(zAddress.getCity());
            }
            builder.setTimestamp(System.currentTimeMillis());

            return builder.build();
        }
    }


    @Override
    public ZipsInternal.zips_event_names getEventName() {
        return ZipsInternal.zips_event_names.EVENT_UPDATE_LAST_KNOWN_LOCATION;
    }

    @Override
    public void handle(Context context, ZipsInternal.zIPSEvent event, String raw) {
        final ZipsInternal.location_type accuracy = event.getActionGetLastKnownLocation().getAccuracy();
        ZLog.i("Running command: Update last known location", "accuracy", accuracy);
        ZipsInternal.zCommandGetLastKnownLocation lastKnownLocation = getLastKnownLocation(context, accuracy);
        Zcloud.notifyZipsCommand(ZipsInternal.zips_command_names.COMMAND_UPDATE_LAST_KNOWN_LOCATION, ZipsInternal.zIPSCommand.newBuilder().setResponseGetLastKnownLocation(lastKnownLocation).build());
    }

}
