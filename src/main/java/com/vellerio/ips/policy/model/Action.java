package com.vellerio.ips.policy.model;

import com.google.gson.annotations.SerializedName;

/**
 * The action a policy takes, carried in JSON as its ActionType code.
 */
public class Action {
    /**
     * Gson fills this from "type". It stays null when the key is absent.
     */
    @SerializedName("type")
    private ActionType mType;

    public ActionType getType() {
        return mType;
    }
}
