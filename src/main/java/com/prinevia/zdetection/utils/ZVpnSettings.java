package com.prinevia.zdetection.utils;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The DNS sinkhole's rules, read from the JSON that SinkholeSettingsCommand stores in the
 * "sinkhole_settings" preferences under "SinkholeSettings" (json.ZdsJsonConverter describes its
 * shape). A missing key, or no settings at all, reads as an empty list or false.
 */
public class ZVpnSettings {

    /**
     * An IPv4 range: address is dotted, mask its CIDR prefix length. addressValue is the address as
     * an unsigned 32-bit number and maskValue the netmask as one (24 gives 0xFFFFFF00), the form
     * BitTrie takes.
     */
    public static class AddressRange {
        public final String address;
        public final int mask;
        public final long addressValue;
        public final long maskValue;

        AddressRange(String address, int mask) {
            this.address = address;
            this.mask = mask;
            this.addressValue = toValue(address);
            // Mask 24 shifts 0xFFFFFFFF left by 8 and keeps the low 32 bits, 0xFFFFFF00. Mask 0
            // gives 0, so the range covers every address.
            this.maskValue = (0xFFFFFFFFL << (32 - mask)) & 0xFFFFFFFFL;
        }

        private static long toValue(String address) {
            long value = 0;
            for (String part : address.split("\\.")) {
                value = (value << 8) | (Integer.parseInt(part) & 0xFF);
            }
            return value;
        }
    }

    private final List<String> blacklistedDomains = new ArrayList<>();
    private final List<String> whitelistedDomains = new ArrayList<>();
    private final List<AddressRange> blacklistedAddresses = new ArrayList<>();
    private final List<AddressRange> whitelistedAddresses = new ArrayList<>();
    private boolean defaultBlock;

    public ZVpnSettings(Context context) {
        String stored = context.getSharedPreferences("sinkhole_settings", Context.MODE_PRIVATE)
                .getString("SinkholeSettings", null);
        if (stored == null) {
            return;
        }
        // An error stops reading midway. Lists filled before it keep their entries, later ones
        // stay empty, and defaultBlock stays false because it is read last.
        try {
            JSONObject json = new JSONObject(stored);
            readDomains(json.optJSONArray("BlacklistedDomains"), blacklistedDomains);
            readDomains(json.optJSONArray("WhitelistedDomains"), whitelistedDomains);
            readRanges(json.optJSONArray("BlacklistedAddresses"), blacklistedAddresses);
            readRanges(json.optJSONArray("WhitelistedAddresses"), whitelistedAddresses);
            defaultBlock = json.optBoolean("DefaultBlock", false);
        } catch (JSONException | NumberFormatException e) {
            ZLog.errorException("ZVpnSettings: unreadable sinkhole settings", e);
        }
    }

    private static void readDomains(JSONArray array, List<String> into) throws JSONException {
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                into.add(array.getString(i));
            }
        }
    }

    private static void readRanges(JSONArray array, List<AddressRange> into) throws JSONException {
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject range = array.getJSONObject(i);
                // optInt gives 0 when "Mask" is absent, which makes the range match every address.
                into.add(new AddressRange(range.getString("Address"), range.optInt("Mask")));
            }
        }
    }

    /**
     * The getters hand out the lists themselves, so a caller's changes show in this object.
     */
    public List<String> getBlacklistedDomains() {
        return blacklistedDomains;
    }

    public List<String> getWhitelistedDomains() {
        return whitelistedDomains;
    }

    public List<AddressRange> getBlacklistedAddressess() {
        return blacklistedAddresses;
    }

    public List<AddressRange> getWhitelistedAddressess() {
        return whitelistedAddresses;
    }

    /**
     * True when an answer is blocked unless whitelisted.
     */
    public boolean isDefaultBlock() {
        return defaultBlock;
    }
}
