/*
 * Lists the actions a policy can name, each with a numeric code and a text name. Gson reads and
 * writes a constant through its annotated string, so the JSON value "3" becomes
 * ACTION_KILL_PROCESS.
 */
package com.vellerio.ips.policy.model;

import com.google.gson.annotations.SerializedName;

public enum ActionType {
    @SerializedName("1")ACTION_TURN_OFF_WIFI_ADD_TO_WL(1,"ACTION_TURN_OFF_WIFI_ADD_TO_WL")
    ,@SerializedName("2")ACTION_BLOCK_INSTALLATION(2,"ACTION_BLOCK_INSTALLATION")
    ,@SerializedName("3")ACTION_KILL_PROCESS(3,"ACTION_KILL_PROCESS")
    ,@SerializedName("4")ACTION_DO_NOTHING(4,"ACTION_DO_NOTHING")
    ,@SerializedName("5")ACTION_KILL_PROCESS_AND_WIFI(5,"ACTION_KILL_PROCESS_AND_WIFI")
    ,@SerializedName("6")ACTION_TURN_OFF_WIFI(6,"ACTION_TURN_OFF_WIFI");

    private int mTypeCode;
    private String mName;

    ActionType(int typeCode, String name) {
        this.mTypeCode = typeCode;
        this.mName = name;

    }

    /**
     * Matches the text name ignoring case and returns null for a null or unknown name. Because it
     * is an instance method, it must be called on some constant, but that constant's own value is
     * not used.
     */
    public ActionType getFromString(String typeName) {
        if (typeName != null) {
            for (ActionType typeCode : ActionType.values()) {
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
