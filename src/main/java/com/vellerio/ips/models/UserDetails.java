/*
 * Gson model for the details sent with a policies request: an update token, IMEI, serial and
 * policies version. Each field travels under the JSON key named in its SerializedName annotation,
 * not under its getter's name.
 */
package com.vellerio.ips.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UserDetails {
    /**
     * The JSON key for the token is updateToken, not fcmToken, so a server-side rename must change
     * this annotation.
     */
    @SerializedName("updateToken")
    @Expose
    private String mFcmToken;

    public String getFcmToken() {
        return mFcmToken;
    }

    public void setFcmToken(String mFcmToken) {
        this.mFcmToken = mFcmToken;
    }

    public String getImei() {
        return mImei;
    }

    public void setImei(String mImei) {
        this.mImei = mImei;
    }

    public String getSerial() {
        return mSerial;
    }

    public void setSerial(String mSerial) {
        this.mSerial = mSerial;
    }

    /**
     * This is an Integer rather than an int, so an unset version stays null, and Gson's default
     * setting leaves null fields out of the JSON.
     */
    public Integer getPolicesVersion() {
        return mPolicesVersion;
    }

    public void setPolicesVersion(Integer mPolicesVersion) {
        this.mPolicesVersion = mPolicesVersion;
    }

    @SerializedName("imei")
    @Expose
    private String mImei;

    @SerializedName("serial")
    @Expose
    private String mSerial;

    @SerializedName("policesVersion")
    @Expose
    private Integer mPolicesVersion;

    /**
     * Prints every field, including the IMEI and serial, so the output contains device
     * identifiers.
     */
    @Override
    public String toString() {
        return "UserDetails{" +
                "mFcmToken='" + mFcmToken + '\'' +
                ", mImei='" + mImei + '\'' +
                ", mSerial='" + mSerial + '\'' +
                ", mPolicesVersion=" + mPolicesVersion +
                '}';
    }


}
