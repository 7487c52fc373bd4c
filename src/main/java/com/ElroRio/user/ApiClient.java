package com.ElroRio.user;

import com.ElroRio.Core.AppCore;

/**
 * The user API endpoint that takes event-style multipart posts (avatar upload).
 */
public class ApiClient {

    /**
     * The avatar upload URL, built through AppCore.ServerUrls on each call.
     */
    public static String getBaseUrl() {
        return AppCore.ServerUrls.buildUrl("User/Avatar.php");
    }
}
