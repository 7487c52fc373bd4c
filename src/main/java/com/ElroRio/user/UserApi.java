/*
 * Holds the signed-in user's profile in a static field shared by every instance and wraps the
 * calls to the user backend. The profile is loaded lazily from ProfileDao, with the stored
 * password hash taken from UserSession. Each call posts form fields asynchronously through post,
 * and the reply is read as an ApiResponse. Login and sync merge the reply's profile object into
 * the shared profile and then call save, which writes it to the database and session and tells the
 * login callback. That callback is static too, so the last one set hears every save.
 */
package com.ElroRio.user;

import android.content.Context;
import android.content.Intent;

import com.ElroRio.Core.AppCore;
import com.ElroRio.DB.ProfileDao;
import com.ElroRio.DB.UserProfile;
import com.ElroRio.crypto.PasswordHasher;
import com.ElroRio.net.HttpRequest;
import com.ElroRio.net.HttpRequest.ResponseCallback;

import org.json.JSONObject;

/**
 * The signed-in user: one profile shared by every instance, and the calls to the user backend.
 * Replies are {"success","message"} (ApiResult); callbacks run on the main thread.
 */
public class UserApi {

    /**
     * Static, so every UserApi sees and edits the same object; it stays null until the first
     * getProfile.
     */
    private static UserProfile profile = null;
    private static LoginCallback loginCallback = null;
    private Context context;

    public UserApi(Context context) {
        this.context = context;
    }

    public interface LoginCallback {
        void onSuccess(UserProfile profile);

        void onError(String error);
    }

    public interface RegisterCallback {
        void onResponse(ApiResponse response);
    }

    /**
     * A reply that may carry the user's profile.
     */
    public static class ApiResponse extends ApiResult {
        /**
         * Starts as a fresh profile, so fields missing from the reply keep UserProfile's defaults.
         */
        private UserProfile profile = new UserProfile();

        public ApiResponse(String body) {
            super(body);
            readProfile(jsonProfile(body), profile);
        }

        public UserProfile getProfile() {
            return profile;
        }
    }

    /**
     * Merges instead of replacing: each key absent from json keeps the value already in p. For
     * example, {"name":"A"} changes only the name. A null json, meaning the reply had no profile
     * object, leaves p untouched.
     */
    private static void readProfile(JSONObject json, UserProfile p) {
        if (json == null) return;
        p.uid = json.optString("uid", p.uid);
        p.name = json.optString("name", p.name);
        p.email = json.optString("email", p.email);
        p.extra = json.optString("extra", p.extra);
        p.token = json.optString("token", p.token);
        p.time = json.optString("time", p.time);
        p.stats.level = json.optInt("level", p.stats.level);
        p.stats.vip = json.optBoolean("vip", p.stats.vip);
        p.stats.balance = json.optInt("balance", p.stats.balance);
        p.stats.hasBalance = json.optBoolean("hasBalance", p.stats.hasBalance);
        p.stats.userType = json.optInt("userType", p.stats.userType);
        p.stats.loggedIn = json.optBoolean("loggedIn", p.stats.loggedIn);
    }

    public UserProfile getProfile() {
        if (profile == null) {
            profile = new ProfileDao(context).getCurrentProfile();
            if (profile == null) profile = new UserProfile();
            // extra holds the stored password hash that login sends as the password. It is taken
            // from the session and overwrites whatever the database returned.
            profile.extra = UserSession.getPassword(context);
        }
        return profile;
    }

    public UserProfile getCurrentUser() {
        return getProfile();
    }

    public void setLoginCallback(LoginCallback callback) {
        loginCallback = callback;
    }

    /**
     * Hands the stored profile to the login callback.
     */
    public void loadUserInfo() {
        if (loginCallback != null) loginCallback.onSuccess(getProfile());
    }

    /**
     * Writes the profile to the database and the session, then tells the login callback.
     */
    public void save() {
        UserProfile p = getProfile();
        ProfileDao dao = new ProfileDao(context);
        // An update that touches 0 rows means no row is stored yet, so the profile is inserted
        // instead.
        if (dao.updateProfile(p) == 0) dao.insertProfile(p);
        UserSession.saveUser(context, p);
        // Every save ends by handing the profile to the login callback, if one is set.
        loadUserInfo();
    }

    public void saveName(String name) {
        getProfile().name = name;
        save();
    }

    /**
     * Fetches the profile (name, points, type) from the server.
     */
    public void syncUserInfo() {
        UserProfile p = getProfile();
        // An empty uid means no user is signed in, so nothing is sent.
        if (p.uid.isEmpty()) return;
        post("User/Profile.php", new ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                ApiResponse result = new ApiResponse(response);
                if (result.isSuccess()) {
                    // The reply is parsed twice: ApiResponse supplies the success flag, and
                    // jsonProfile supplies the fields merged into the shared profile.
                    readProfile(jsonProfile(response), getProfile());
                    save();
                }
            }

            @Override
            public void onFailure(int responseCode, String response) {
            }
        }, "uid", p.uid, "token", p.token);
    }

    /**
     * Fetches the profile again (after a rename or an avatar upload).
     */
    public void reload() {
        syncUserInfo();
    }

    /**
     * Logs in again with the stored session.
     */
    public void login(LoginCallback callback) {
        UserProfile p = getProfile();
        // A stored user id and an email are both required. Without them the callback gets an error
        // at once and no request is made.
        if (UserSession.getUserId(context).isEmpty() || p.email.isEmpty()) {
            callback.onError("未登录");
            return;
        }
        login(p, callback);
    }

    /**
     * Logs in with the profile's email and password hash (extra).
     */
    public void login(final UserProfile user, final LoginCallback callback) {
        post(AppCore.ServerUrls.loginUrl, new ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                ApiResponse result = new ApiResponse(response);
                if (!result.isSuccess()) {
                    callback.onError(result.getMessage());
                    return;
                }
                UserProfile p = getProfile();
                readProfile(jsonProfile(response), p);
                // Set after the merge, so it stays true even if the reply's profile says
                // otherwise.
                p.stats.loggedIn = true;
                // save runs before callback.onSuccess, so the static login callback hears first,
                // then the caller's callback.
                save();
                callback.onSuccess(p);
            }

            @Override
            public void onFailure(int responseCode, String response) {
                // The message is a fixed prefix followed by the HTTP status code.
                callback.onError("网络错误 " + responseCode);
            }
        }, "email", user.email, "password", user.extra);
    }

    public void register(UserProfile user, final RegisterCallback callback) {
        post(AppCore.ServerUrls.registerUrl, new ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                callback.onResponse(new ApiResponse(response));
            }

            @Override
            public void onFailure(int responseCode, String response) {
                // A failed request is turned into a reply with success false. Both branches
                // therefore deliver an ApiResponse, and the callback has no separate failure path.
                callback.onResponse(new ApiResponse("{\"success\":false,\"message\":\"网络错误\"}"));
            }
        }, "name", user.name, "email", user.email, "password", user.extra);
    }

    public void resetPassword(Context context, String email, ResponseCallback callback) {
        post("User/ResetPassword.php", callback, "email", email);
    }

    public void changePassword(Context context, String newPassword, ResponseCallback callback) {
        UserProfile p = getProfile();
        // The old password is the stored hash in extra, while the new one is hashed here before
        // sending. This call does not update extra.
        post("User/ChangePassword.php", callback, "uid", p.uid, "token", p.token,
                "password", p.extra, "newpassword", PasswordHasher.hash(newPassword));
    }

    public void changeName(String name, String cardType, ResponseCallback callback) {
        UserProfile p = getProfile();
        post("User/ChangeName.php", callback, "uid", p.uid, "token", p.token, "name", name, "cardtype", cardType);
    }

    public void fetchNameCardCount(String cardType, ResponseCallback callback) {
        UserProfile p = getProfile();
        // The count and buy calls share this endpoint and are told apart by the event field.
        post("User/NameCard.php", callback, "event", "count", "uid", p.uid, "token", p.token, "cardtype", cardType);
    }

    public void purchaseNameCard(String cardType, String count, ResponseCallback callback) {
        UserProfile p = getProfile();
        post("User/NameCard.php", callback, "event", "buy", "uid", p.uid, "token", p.token,
                "cardtype", cardType, "count", count);
    }

    /**
     * Logged out: the login page; logged in: the account settings.
     */
    public void showLoginDialog() {
        // Decided by the cached loggedIn flag, without asking the server.
        if (getProfile().stats.loggedIn) {
            context.startActivity(new Intent(context, UserSettingActivity.class));
        } else {
            new LoginPage(context, loginCallback).show();
        }
    }

    private static JSONObject jsonProfile(String response) {
        try {
            // A parse error or a missing profile object yields null, which readProfile treats as
            // nothing to merge.
            return new JSONObject(response).optJSONObject("profile");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A form POST to a backend path (or a full URL) with key/value pairs.
     */
    private void post(String path, ResponseCallback callback, String... params) {
        // Paths that start with "http" are used as full URLs; other paths are joined to the server
        // base.
        String url = path.startsWith("http") ? path : AppCore.ServerUrls.buildUrl(path);
        HttpRequest request = new HttpRequest(url);
        // Pairs are read two at a time as key and value, and an odd trailing key is dropped.
        for (int i = 0; i + 1 < params.length; i += 2) {
            request.addParam(params[i], params[i + 1]);
        }
        request.postAsync(callback);
    }
}
