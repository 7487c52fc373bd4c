/*
 * Holds one user's profile values, with every text field starting as an empty string rather than
 * null. It also carries a nested Stats block and helpers that derive the avatar URL and the cached
 * avatar file from uid.
 */
package com.ElroRio.DB;

import android.content.Context;

import com.ElroRio.Core.CacheCleaner;
import com.ElroRio.Core.manager.StoragePathResolver;

import java.io.File;

public class UserProfile
{
    public String uid = new String();
    public String name = new String();
    public String email = new String();
    public String extra = new String();
    public String token = new String();
    public String time = new String();

    /**
     * Stats is an inner class, not static, so a Stats can only be created through a UserProfile
     * instance.
     */
    public class Stats{
        public int level = 0;
        public boolean vip = false;
        public int count=0;
        public boolean loggedIn = false;
        public int userType = 0;
        public int balance = 0;
        public boolean hasBalance = false;
    }

    public Stats stats = new Stats();
    // the same stats under the name older callers use
    public Stats userInfo = stats;

    public UserProfile() {

    }

    public String getAvatarUrl(Context context) {
        String url = "";
        try {

            String path = "http://userstore.example/avatar/";
            // For uid 42 this gives .../avatar/42.jpg; an empty uid gives .../avatar/.jpg.
            path+=uid+".jpg";

            return  path ;
        }catch (Exception e){
            e.printStackTrace();
        }

        return url;
    }

    public File getAvatarFile(Context context) {

        StoragePathResolver storage = new StoragePathResolver(context);
        String path =storage.getCachePath("user");
        path+=File.separator;
        path+=uid+".jpg";

        CacheCleaner cleaner = new CacheCleaner();
        return cleaner.cacheFile(path);
    }
}
