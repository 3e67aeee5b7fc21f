package com.vellerio.ips.db.entity;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;
import android.support.annotation.NonNull;

@Entity(tableName = "appwhitelist")
public class AppWhitelist {
    /**
     * Private, so Room reaches it through setId and getId; with autoGenerate, an id left at 0 is
     * assigned by the database on insert.
     */
    @PrimaryKey(autoGenerate = true)
    private int id;
    public int uid;
    public String name;

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPackagename(String packagename) {
        this.packagename = packagename;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public int getId() {

        return id;
    }

    public String getPackagename() {
        return packagename;
    }

    public String getName() {
        return name;
    }

    public String getSignature() {
        return signature;
    }

    public int getUid() {
        return uid;
    }

    public String packagename;
    public String signature;

    /**
     * Leaves id at 0 for the database to fill in, and leaves signature null until setSignature is
     * called.
     */
    public AppWhitelist(@NonNull String packagename,int uid,String name) {
        this.packagename = packagename;
        this.uid = uid;
        this.name = name;
    }

}
