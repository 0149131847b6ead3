/*
 * Payload of the upgrade reply: an update flag, a force flag, an apk address and a banner address.
 * With no setters, values come only from JSON deserialisation, and missing keys stay false or
 * null.
 */
package com.belbelor.emicaone.bean;

public class UpdateInfo {
    private boolean update;
    private boolean force;
    private String downloadUrl;
    private String bannerUrl;

    public boolean isUpdate() {
        return update;
    }

    public boolean isForce() {
        return force;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getBannerUrl() {
        return bannerUrl;
    }
}
