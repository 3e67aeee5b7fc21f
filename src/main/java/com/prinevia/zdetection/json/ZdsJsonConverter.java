/*
 * The JSON this class writes (read back by utils.ZVpnSettings and by db.model.Threat):
 *
 * One JSON object per message. Each field that is set becomes one key, the field's proto name in
 * PascalCase (blacklisted_domains -> "BlacklistedDomains", attacker_ip -> "AttackerIp"). A field
 * that is not set, or a repeated field with no entry, has no key at all: a reader treats a missing
 * key as empty, false or 0. Values: string -> string, bool -> true/false, int32/int64 -> number,
 * float -> number, enum -> its constant name, bytes -> Base64 (no wrap), nested message -> object
 * (same rules), repeated -> array of those values.
 *
 * The sinkhole settings (ZipsZcloud.SinkholeSettings, stored by SinkholeSettingsCommand in the
 * "sinkhole_settings" preferences under "SinkholeSettings") thus read, in full:
 *
 *   {
 *     "BlacklistedDomains": ["ads.example.com", "example.net"],       domains to block (suffix match)
 *     "WhitelistedDomains": ["good.example.org"],                      domains never blocked
 *     "BlacklistedAddresses": [{"Address": "203.0.113.0", "Mask": 24}], answers to block
 *     "WhitelistedAddresses": [{"Address": "10.0.0.0", "Mask": 8}],    answers never blocked
 *     "DefaultBlock": true                                             block unless whitelisted
 *   }
 *
 * "Address" is a dotted IPv4 address and "Mask" the CIDR prefix length (0..32), from the
 * SinkholeSettings message's repeated AddressRange {string address; int32 mask}.
 */

package com.prinevia.zdetection.json;

import android.util.Base64;

import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors;
import com.google.protobuf.MessageOrBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;

/**
 * Writes the SDK's protobuf messages as JSON objects for storage in preferences and threat rows.
 */
public class ZdsJsonConverter {

    /**
     * Recursive: nested messages, single or repeated, go through this same method.
     */
    public static JSONObject convert(MessageOrBuilder message) {
        JSONObject json = new JSONObject();
        try {
            // getAllFields holds only the fields that are set, in field-number order.
            for (Map.Entry<Descriptors.FieldDescriptor, Object> field : message.getAllFields().entrySet()) {
                Object value = field.getValue();
                // Checked first because a repeated value is a List, which toJsonValue does not
                // handle.
                if (field.getKey().isRepeated()) {
                    JSONArray array = new JSONArray();
                    // Protobuf map fields are repeated entry messages. They come out as an array
                    // of objects with "Key" and "Value".
                    for (Object item : (List<?>) value) {
                        array.put(toJsonValue(item));
                    }
                    value = array;
                } else {
                    value = toJsonValue(value);
                }
                // put replaces the value. Names that differ only in underscores, such as "a_b" and
                // "a__b", both give "AB", and the later field wins.
                json.put(toKey(field.getKey().getName()), value);
            }
        } catch (JSONException e) {
            // Only a NaN or infinite float can be refused.
            throw new IllegalArgumentException("Cannot write " + message.getDescriptorForType().getName() + " as JSON", e);
        }
        return json;
    }

    private static Object toJsonValue(Object value) {
        // Covers both built messages and builders.
        if (value instanceof MessageOrBuilder) {
            return convert((MessageOrBuilder) value);
        }
        if (value instanceof Descriptors.EnumValueDescriptor) {
            return ((Descriptors.EnumValueDescriptor) value).getName();
        }
        if (value instanceof ByteString) {
            // NO_WRAP keeps the Base64 on one line with no newline characters.
            return Base64.encodeToString(((ByteString) value).toByteArray(), Base64.NO_WRAP);
        }
        // Strings, booleans and numbers are stored as the boxed values protobuf returns.
        return value;
    }

    /**
     * snake_case to PascalCase: "dangerzone_nearby_wifi" gives "DangerzoneNearbyWifi".
     */
    private static String toKey(String fieldName) {
        StringBuilder key = new StringBuilder();
        for (String part : fieldName.split("_")) {
            // Empty parts from leading, trailing or doubled underscores are skipped: "_a__b_"
            // gives "AB".
            if (!part.isEmpty()) {
                // The rest of each part is kept as it is, so "ip_v4Addr" gives "IpV4Addr".
                key.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
            }
        }
        return key.toString();
    }
}
