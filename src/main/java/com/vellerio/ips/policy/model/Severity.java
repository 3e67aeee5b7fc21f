package com.vellerio.ips.policy.model;

import com.google.gson.annotations.SerializedName;

/**
 * A policy's severity; the name is one of the SeverityType names.
 */
public class Severity {
    /**
     * Gson fills this from "name". It stays null when the key is absent.
     */
    @SerializedName("name")
    private String mName;

    public String getName() {
        return mName;
    }
}
