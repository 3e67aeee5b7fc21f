package com.prinevia.zdetection.internal.internalevent;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.prinevia.zdetection.internal.commandcontracts.ZipsEventHandler;
import com.prinevia.zdetection.utils.ZLog;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.internal.ZipsInternal;

/**
 * Answers the get-phone-number event; an unavailable number is sent as "N/A".
 */
public class PhoneNumberHandler implements ZipsEventHandler {

    @Override
    public ZipsInternal.zips_event_names getEventName() {
        return ZipsInternal.zips_event_names.EVENT_GET_PHONE_NUMBER;
    }

    protected String getPhoneNumber(Context context) {
        String phoneNumber = "";
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                // getLine1Number may return null or "" when no number is stored on the SIM; both
                // become "N/A" below.
                phoneNumber = telephonyManager.getLine1Number();
            }
        } catch (SecurityException e) {
            ZLog.w("GetPhoneNumber Exception: " + e);
        }
        phoneNumber = TextUtils.isEmpty(phoneNumber) ? "N/A" : phoneNumber;
        return phoneNumber;
    }

    @Override
    public void handle(Context context, ZipsInternal.zIPSEvent event, String raw) {
        final String phone = getPhoneNumber(context);
        ZLog.i("Running command: Get Phone Number", "phone", phone);
        ZipsInternal.zCommandGetPhoneNumber cmdGetPhoneNumber = ZipsInternal.zCommandGetPhoneNumber.newBuilder().setTimestamp(System.currentTimeMillis()).setPhonenumber(phone).build();
        Zcloud.notifyZipsCommand(ZipsInternal.zips_command_names.COMMAND_GET_PHONE_NUMBER, ZipsInternal.zIPSCommand.newBuilder().setResponseGetPhoneNumber(cmdGetPhoneNumber).build());
    }
}
