package com.prinevia.zdetection.internal.internalevent;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.TelephonyManager;

import com.prinevia.zdetection.internal.commandcontracts.ZipsEventHandler;
import com.prinevia.zdetection.utils.ZLog;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.internal.ZipsInternal;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers the get-base-station event by describing the cell the device is registered on.
 */
public class BaseStationHandler implements ZipsEventHandler {

    /**
     * Builds the response message with the current wall-clock time and the cell description; it
     * never returns null, even when no cell data could be read.
     */
    public static ZipsInternal.zCommandGetBaseStation getBaseStation(Context context) {
        ZipsInternal.zCommandGetBaseStation.Builder builder = ZipsInternal.zCommandGetBaseStation.newBuilder();
        try {
            String cellInfoJson = buildCellInfoJson(context);
            builder.setTimestamp(System.currentTimeMillis()).setBaseStation(cellInfoJson);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return builder.build();
    }

    /**
     * This traverses all the cells and builds the json from the registered cell only
     */
    @SuppressLint("NewApi")
    private static String buildCellInfoJson(Context context) throws JSONException {
        // Before API 17 nothing is added here, so the result is whatever this object prints when
        // empty.
        JSONObject data = new JSONObject();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            List<CellInfo> cells = null;
            TelephonyManager telUplink = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            try {
                // A SecurityException leaves cells null, which falls through to the "none" branch
                // below, the same as when the platform has no cell list.
                cells = telUplink.getAllCellInfo();
            } catch( SecurityException e ) {
                ZLog.i("GetBaseStation: getCurrentCellInfo() failed -- COURSE_LOCATION is not granted permission");
            }
            if ( cells != null ) {
                // Each registered cell writes into the same object under fixed keys, so if more
                // than one cell is registered, the last one's values are the ones kept for shared
                // keys.
                for (CellInfo cell : cells) {
                    // Current serving cell. Other cells can be neighbours.
                    if (!cell.isRegistered()) continue;
                    // Each radio type reports its own identity fields; any other CellInfo subtype
                    // is skipped and adds nothing.
                    if (cell instanceof CellInfoGsm) {
                        CellInfoGsm cellInfoGsm = (CellInfoGsm) cell;
                        CellIdentityGsm cellIdentity = cellInfoGsm.getCellIdentity();
                        data.put("type", "GSM");
                        data.put("mcc", cellIdentity.getMcc());
                        data.put("mnc", cellIdentity.getMnc());
                        data.put("lac", cellIdentity.getLac());
                        data.put("cid", cellIdentity.getCid());
                    } else if (cell instanceof CellInfoLte) {
                        CellInfoLte cellInfoLte = (CellInfoLte) cell;
                        CellIdentityLte cellIdentity = cellInfoLte.getCellIdentity();
                        data.put("type", "LTE");
                        data.put("mcc", cellIdentity.getMcc());
                        data.put("mnc", cellIdentity.getMnc());
                        data.put("ci", cellIdentity.getCi());
                        data.put("pci", cellIdentity.getPci());
                        data.put("tac", cellIdentity.getTac());
                    } else if (cell instanceof CellInfoCdma) {
                        CellInfoCdma cellInfoCdma = (CellInfoCdma) cell;
                        CellIdentityCdma cellIdentity = cellInfoCdma.getCellIdentity();
                        data.put("type", "CDMA");
                        // CDMA has no MCC or MNC, so it reports network, system and base station
                        // ids plus the coordinates the cell identity carries.
                        data.put("network_id", cellIdentity.getNetworkId());
                        data.put("system_id", cellIdentity.getSystemId());
                        data.put("basestation_id", cellIdentity.getBasestationId());
                        data.put("longitude", cellIdentity.getLongitude());
                        data.put("latitude", cellIdentity.getLatitude());
                    } else if ( cell instanceof CellInfoWcdma ) {
                        CellInfoWcdma cellInfoWcdma = (CellInfoWcdma)cell;
                        CellIdentityWcdma cellIdentity = cellInfoWcdma.getCellIdentity();
                        data.put("type", "WCDMA");
                        data.put("mcc", cellIdentity.getMcc());
                        data.put("mnc", cellIdentity.getMnc());
                        data.put("lac", cellIdentity.getLac());
                        data.put("cid", cellIdentity.getCid());
                        data.put("psc", cellIdentity.getPsc());
                    }
                }
            } else {
                // "none" marks only a null cell list; an empty list, or one with no registered
                // cell, adds no type at all.
                data.put("type", "none");
            }
        }
        return data.toString();
    }


    @Override
    public ZipsInternal.zips_event_names getEventName() {
        return ZipsInternal.zips_event_names.EVENT_GET_BASE_STATION;
    }

    @Override
    public void handle(Context context, ZipsInternal.zIPSEvent event, String raw) {
        ZLog.i("Running command: Get Base Station");
        ZipsInternal.zCommandGetBaseStation response = getBaseStation(context);
        Zcloud.notifyZipsCommand(ZipsInternal.zips_command_names.COMMAND_GET_BASE_STATION, ZipsInternal.zIPSCommand.newBuilder().setResponseGetBaseStation(response).build());
    }

}
