/*
 * Lists severity levels, each with a numeric code and a lower-case name. Gson maps each constant
 * through its code written as a string, so the JSON value "500" becomes IMPORTANT.
 */
package com.vellerio.ips.policy.model;

import com.google.gson.annotations.SerializedName;

public enum SeverityType {
    @SerializedName("-1") UNKNOWN(-1, "unknown")
    ,@SerializedName("1000") CRITICAL(1000,"critical")
    ,@SerializedName("500") IMPORTANT(500,"important")
    ,@SerializedName("200") LOW(200,"low")
    ,@SerializedName("100") NORMAL(100,"normal")
    ,@SerializedName("50") HIDDEN(50,"hidden");


    private int mTypeCode;
    private String mName;

    SeverityType(int typeCode, String name) {
        this.mTypeCode = typeCode;
        this.mName = name;

    }

    /**
     * A static lookup by name that ignores case, so "Critical" gives CRITICAL; a null or unknown
     * name gives null, not UNKNOWN.
     */
    public static SeverityType getFromString(String typeName) {
        if (typeName != null) {
            for (SeverityType typeCode : SeverityType.values()) {
                if(typeName.equalsIgnoreCase(typeCode.mName))
                    return typeCode;
            }
        }
        return null;
    }
    public int getTypeCode() {
        return mTypeCode;
    }
    public String getName() {
        return mName;
    }
}
