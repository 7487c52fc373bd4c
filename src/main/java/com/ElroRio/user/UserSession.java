/*
 * Static helpers that store and read the user id and a password value in preferences under
 * "UserManager.userid" and "UserManager.pwd", with saveUser writing both from a profile.
 */
package com.ElroRio.user;

import android.content.Context;

import com.ElroRio.Core.manager.PreferencesHelper;
import com.ElroRio.DB.UserProfile;

public class UserSession {

    public static String getUserId(Context context) {
        return PreferencesHelper.getString(context, "UserManager.userid");
    }

    public static void saveUser(Context context, UserProfile user) {
        // Stores user.extra as the password, and the login and register pages fill that field with
        // a PasswordHasher hash.
        setUserId(context, user.uid);
        setPassword(context, user.extra);
    }

    public static void setUserId(Context context, String userid) {
        PreferencesHelper.putString(context, "UserManager.userid", userid);
    }

    public static String getPassword(Context context) {
        return PreferencesHelper.getString(context, "UserManager.pwd");
    }

    public static void setPassword(Context context, String password) {
        PreferencesHelper.putString(context, "UserManager.pwd", password);
    }

}
