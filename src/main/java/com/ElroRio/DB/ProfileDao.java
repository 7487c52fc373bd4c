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

    public long insertProfile(UserProfile g)
    {
        ContentValues cv = new ContentValues();
        cv.put("Uid", g.uid);
        cv.put("Name", g.name);
        cv.put("Email", g.email);
        cv.put("Token", g.token);
        cv.put("Time", g.time);

        return this.database.insert("Profile", null, cv);
    }

    /**
     * With no logged-in user this gives an empty profile rather than null; a stored uid with no
     * row still yields null.
     */
    public UserProfile getCurrentProfile(){
        UserProfile g = null;

        String uid = UserSession.getUserId(context);
        if(uid.isEmpty())  return new UserProfile();

        g = queryProfile( uid );
        return g;
    }

    // Returns the profile only when exactly one row matches, else null
    public UserProfile queryProfile( String uid) {
        UserProfile g = null;
        if (uid == null) return g;
        List<UserProfile> gList = new ArrayList<UserProfile>();
        String mSQL = "SELECT * FROM " + "Profile" + " WHERE "+ "UID" +" = ?"
            +" ORDER BY "+ "UID" +" DESC";
        this.cursor = this.database.rawQuery(mSQL, new String[]{ uid });

        if (this.cursor.getCount() <= 0) {
            this.cursor.close();
            return g;
        }

        this.cursor.moveToFirst();
        while (!this.cursor.isAfterLast())
        {
            g = new UserProfile();
            // Reads by position, assuming the Profile column order UID, Name, Email, Token, Time;
            // adding or reordering columns breaks this.
            g.uid = this.cursor.getString(0);
            g.name = this.cursor.getString(1);
            g.email = this.cursor.getString(2);
            g.token = this.cursor.getString(3);
            g.time = this.cursor.getString(4);
            gList.add(g);
            this.cursor.moveToNext();
        }
        this.cursor.close();
        // Since UID is the primary key, more than one match cannot happen; null here means no
        // usable match.
        if (gList.size() == 1) {
            return gList.get(0);
        }

        return null;
    }

    public long updateProfile(UserProfile g)
    {
        long result = 0L;
        ContentValues cv = new ContentValues();
        cv.put("Uid", g.uid);
        cv.put("Name", g.name);
        cv.put("Email", g.email);
        cv.put("Token", g.token);
        cv.put("Time", g.time);

        String[] whereValue=new String[1];
        whereValue[0]=g.uid;
        // Returns the number of rows changed, 0 when no profile has that uid.
        result = this.database.update("Profile", cv,  "uid=?" , whereValue);
        return result;
    }
}
