/*
 * Gson model of a policies document: a version number and the list of policies, which stays null
 * when the JSON has no "policies" key.
 */
package com.vellerio.ips.policy.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Policies {

    @SerializedName("version")
    private Integer mVersion;
    @SerializedName("policies")
    private List<Policy> mPolicies = null;

    public Integer getVersion() {
        return mVersion;
    }

    public void setVersion(Integer version) {
        this.mVersion = version;
    }

    public List<Policy> getPolicies() {
        return mPolicies;
    }

    public void setPolicies(List<Policy> policies) {
        this.mPolicies = policies;
    }

}
