/*
 * Gson model of a single policy, mapping JSON keys such as "policyName" and "hasUI" to the
 * prefixed fields. Severity, threat and action are nested objects that Gson parses into their own
 * types.
 */
package com.vellerio.ips.policy.model;

import com.google.gson.annotations.SerializedName;

public class Policy {
    @SerializedName("policyId")
    private Integer mPolicyId;
    /**
     * PolicyManager lower-cases this name and uses it as the map key, so the name must be present
     * for the policy to be indexed.
     */
    @SerializedName("policyName")
    private String mPolicyName;
    @SerializedName("severity")
    private Severity mSeverity;
    @SerializedName("threat")
    private Threat mThreat;
    @SerializedName("action")
    private Action mAction;
    /**
     * Kept as an integer flag rather than a boolean; hasUI treats only the value 1 as true.
     */
    @SerializedName("hasUI")
    private Integer mHasUI;
    @SerializedName("shouldReport")
    private Integer mShouldReport;
    @SerializedName("description")
    private String mDescription;

    public Integer getPolicyId() {
        return mPolicyId;
    }

    public void setPolicyId(Integer policyId) {
        this.mPolicyId = policyId;
    }

    public String getPolicyName() {
        return mPolicyName;
    }

    public void setPolicyName(String policyName) {
        this.mPolicyName = policyName;
    }

    public Severity getSeverity() {
        return mSeverity;
    }

    public void setSeverity(Severity severity) {
        this.mSeverity = severity;
    }

    public Threat getThreat() {
        return mThreat;
    }

    public void setThreat(Threat threat) {
        this.mThreat = threat;
    }

    public Action getAction() {
        return mAction;
    }

    public void setAction(Action action) {
        this.mAction = action;
    }

    public boolean hasUI() {
        // Unboxes the Integer, so the JSON must carry hasUI; any value other than 1, such as 0 or
        // 2, gives false.
        return mHasUI == 1;
    }

    public void setHasUI(Integer hasUI) {
        this.mHasUI = hasUI;
    }

    public boolean isShouldReport() {
        // Follows the same rule as hasUI: only 1 means true, and a missing shouldReport value
        // cannot be unboxed.
        return mShouldReport == 1;
    }

    public void setShouldReport(Integer shouldReport) {
        this.mShouldReport = shouldReport;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        this.mDescription = description;
    }

}
