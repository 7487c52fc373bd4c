/*
 * Stores and looks up user profiles in the Profile table, keyed by UID, and takes the current
 * user's id from UserSession.
 */
package com.ElroRio.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ElroRio.user.UserSession;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one writable database from the shared helper for its lifetime; the cursor field is reused
 * by every query and closed once read.
 */
public class ProfileDao
{
    private Context context =null;
    private DatabaseHelper dbHelper = null;
    private SQLiteDatabase database = null;

    private Cursor cursor = null;
    private List<UserProfile> profiles = null;

    public ProfileDao(Context context)
    {
        this.context = context;
        this.dbHelper = DatabaseHelper.getInstance(context);
        this.database = this.dbHelper.getWritableDatabase();
    }

    public long insertProfile(UserProfile profile)
    {
        ContentValues cv = new ContentValues();
        // SQLite column names ignore case, so Uid matches UID. Time is always put, so an empty
        // profile.time is stored as empty text rather than the current-time default. A UID already
        // present makes insert return -1.
        cv.put("Uid", profile.uid);
        cv.put("Name", profile.name);
        cv.put("Email", profile.email);
        cv.put("Token", profile.token);
        cv.put("Time", profile.time);

        return this.database.insert("Profile", null, cv);
    }

    public UserProfile getCurrentProfile(){
        String uid = UserSession.getUserId(context);
        // An empty session id yields a blank profile, whereas an id with no matching row yields
        // null from queryProfile.
        if(uid.isEmpty())  return new UserProfile();

        return queryProfile( uid );
    }

    // Returns the profile only when exactly one row matches, else null
    public UserProfile queryProfile( String uid) {
        UserProfile profile = null;
        if (uid == null) return profile;
        List<UserProfile> found = new ArrayList<UserProfile>();
        String mSQL = "SELECT * FROM " + "Profile" + " WHERE "+ "UID" +" = ?"
            +" ORDER BY "+ "UID" +" DESC";
        // The uid is bound as text, and SQLite converts numeric text such as 42 to an integer when
        // comparing it with the INTEGER UID column.
        this.cursor = this.database.rawQuery(mSQL, new String[]{ uid });

        if (this.cursor.getCount() <= 0) {
            this.cursor.close();
            return profile;
        }

        this.cursor.moveToFirst();
        while (!this.cursor.isAfterLast())
        {
            profile = new UserProfile();
            // Columns are read by position, which relies on the Profile column order UID, Name,
            // Email, Token, Time.
            profile.uid = this.cursor.getString(0);
            profile.name = this.cursor.getString(1);
            profile.email = this.cursor.getString(2);
            profile.token = this.cursor.getString(3);
            profile.time = this.cursor.getString(4);
            found.add(profile);
            this.cursor.moveToNext();
        }
        this.cursor.close();
        if (found.size() == 1) {
            return found.get(0);
        }

        return null;
    }

    public long updateProfile(UserProfile profile)
    {
        long result = 0L;
        ContentValues cv = new ContentValues();
        cv.put("Uid", profile.uid);
        cv.put("Name", profile.name);
        cv.put("Email", profile.email);
        cv.put("Token", profile.token);
        cv.put("Time", profile.time);

        String[] whereValue=new String[1];
        whereValue[0]=profile.uid;
        // Returns the number of rows changed, which is 0 when no row has that uid.
        result = this.database.update("Profile", cv,  "uid=?" , whereValue);
        return result;
    }
}
