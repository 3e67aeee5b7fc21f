package com.vellerio.ips.policy.model;

import com.google.gson.annotations.SerializedName;

/**
 * A policy's threat family; the name is one of the ThreatType names.
 */
public class Threat {
    @SerializedName("name")
    private String mName;

    public String getName() {
        return mName;
    }
}
