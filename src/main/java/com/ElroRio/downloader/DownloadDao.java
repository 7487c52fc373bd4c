/*
 * Stores download records in the SQLite "Download" table through a singleton that holds one
 * writable database, set up by init. A record counts as unfinished while its endtime is the empty
 * string. insert writes "", markComplete stamps the local date and time, and getUnfinished and
 * getFinished split the rows on that value. After insert, updates and deletes find rows by url, so
 * all rows sharing a url change together. Reads go through queryList, which maps each row to a
 * TaskRecord.
 */
package com.ElroRio.downloader;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ElroRio.DB.DatabaseHelper;
import com.ElroRio.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class DownloadDao {
    private static DownloadDao instance = null;
    private SQLiteDatabase db = null;

    private DownloadDao(Context context) {
        db = DatabaseHelper.getInstance(context).getWritableDatabase();
    }

    public static DownloadDao getInstance() {
        return instance;
    }

    /**
     * Must run before getInstance, which returns null until then; the application context keeps no
     * Activity alive.
     */
    public static void init(Context context) {
        instance = new DownloadDao(context.getApplicationContext());
    }

    private String getStringColumn(Cursor cursor, String colName) {
        return cursor.getString(cursor.getColumnIndex(colName));
    }

    private int getIntColumn(Cursor cursor, String colName) {
        return cursor.getInt(cursor.getColumnIndex(colName));
    }

    public long insert(TaskRecord record) {
        ContentValues values = new ContentValues();
        values.put("name", record.getName());
        values.put("filesize", record.fileSize);
        values.put("site", record.site);
        // The empty endtime is the unfinished marker that getUnfinished selects on.
        values.put("endtime", "");
        values.put("url", record.url);
        values.put("filepath", record.filePath);
        values.put("thumbpath", record.thumbPath);
        Logger.verbose(this, values.toString());
        return db.insert("Download", null, values);
    }

    /**
     * Any query error is only printed, and an empty or partial list is returned.
     */
    public List<TaskRecord> queryList(String sql, String[] selectionArgs) {
        List<TaskRecord> list = new ArrayList<TaskRecord>();
        try {
            Cursor cursor = db.rawQuery(sql, selectionArgs);
            // Reads rows from the first until the cursor passes the last; an empty result skips
            // the loop and returns an empty list.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    TaskRecord dr = new TaskRecord();
                    dr.id = getIntColumn(cursor, "id");
                    dr.setName(getStringColumn(cursor, "name"));
                    dr.fileSize = getIntColumn(cursor, "filesize");
                    dr.site = getStringColumn(cursor, "site");
                    dr.startTime = getStringColumn(cursor, "starttime");
                    dr.endTime = getStringColumn(cursor, "endtime");
                    dr.url = getStringColumn(cursor, "url");
                    // Read from the iscomplete column, which markComplete sets to 1.
                    dr.completeFlag = getIntColumn(cursor, "iscomplete");
                    dr.filePath = getStringColumn(cursor, "filepath");
                    dr.thumbPath = getStringColumn(cursor, "thumbpath");
                    list.add(dr);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    public void deleteByUrl(String url) {
        // Removes every row with that url, not just one record.
        db.execSQL("delete from Download where url =?", new String[]{url});
    }

    public List<TaskRecord> getAll() {
        return queryList("SELECT * FROM Download", null);
    }

    public void markComplete(TaskRecord record) {
        // Stamps endtime with SQLite's local date and time, which moves the row from getUnfinished
        // to getFinished.
        db.execSQL("update Download set endtime = datetime('now','localtime'),iscomplete = 1 where url= ? ",
                new String[]{record.url});
    }

    public List<TaskRecord> getUnfinished() {
        // Newest rows come first, by descending id.
        return queryList("SELECT * FROM Download WHERE endtime='' ORDER BY ID DESC", null);
    }

    public void updateFileSize(TaskRecord record) {
        ContentValues cv = new ContentValues();
        cv.put("filesize", record.fileSize);
        // Changes only filesize, in every row with the record's url.
        db.update("Download", cv, "url = ?", new String[]{record.url});
    }

    public List<TaskRecord> getFinished() {
        return queryList("SELECT * FROM Download WHERE endtime<>'' ORDER BY ID DESC", null);
    }

    public void updateFilePath(TaskRecord r) {
        ContentValues cv = new ContentValues();
        cv.put("filepath", r.filePath);
        db.update("Download", cv, "url = ?", new String[]{r.url});
    }

    public void deleteAll() {
        // Removes all rows in one statement.
        db.execSQL("DELETE FROM Download");
    }

    public void updateThumbPath(TaskRecord record) {
        ContentValues cv = new ContentValues();
        cv.put("thumbpath", record.thumbPath);
        db.update("Download", cv, "url=?", new String[]{record.url});
    }

    public void delete(TaskRecord record) {
        db.execSQL("DELETE FROM Download where url=?", new String[]{record.url});
        Logger.verbose(this, "delete task: " + record.toString());
    }
}
