/*
 * Holds update information read from the content object of an ApiResponse.
 */
package com.ElroRio.Core;

public class VersionInfo {
    public String versionCode = "";
    public String versionName = "";
    public int versionSize = 0;
    public String versionDesc = "";
    public String url = "";
    public String time = "";
    public String icon = "";

    /**
     * Fields change only when the response succeeded; otherwise they keep their values, and absent
     * keys become empty strings or 0. Returns this so the call can be chained.
     */
    public VersionInfo parse(ApiResponse response) {
        if (response.isSuccess()) {
            versionCode = response.getContentString("VersionCode");
            versionName = response.getContentString("VersionName");
            versionSize = response.getContentInt("VersionSize");
            versionDesc = response.getContentString("VersionDesc");
            url = response.getContentString("Url");
            time = response.getContentString("Time");
            icon = response.getContentString("Icon");
        }
        return this;
    }
}
