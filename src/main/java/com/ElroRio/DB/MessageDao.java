/*
 * Reads and writes the Message table through the shared DatabaseHelper, matching public field
 * names to column names in both directions. Inserts go through toContentValues, and queries build
 * one Message per cursor row. A DAO made without a context uses the application context from
 * AppCore.
 */
package com.ElroRio.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import com.ElroRio.Core.AppCore;
import com.ElroRio.util.UiUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class MessageDao {

    /**
     * Labels for Message.type; a new Message starts as NOTIFY_TYPE.
     */
    public static String NOTIFY_TYPE = "NOTIFY";
    public static String MESSAGE_TYPE = "MESSAGE";
    public static String GROUP_TYPE = "GROUP";

    private Context context = null;

    public MessageDao() {
        context = AppCore.getInstance().getApplicationContext();
    }

    public MessageDao(Context context) {
        this.context = context;
    }

    // Maps each public field to a column of the same name; null fields become the text "null"
    private ContentValues toContentValues(Object obj) throws IllegalAccessException {
        ContentValues cv = new ContentValues();
        if( obj==null ) return null;

        Class c = obj.getClass();
        Field[] allFields = c.getFields();
        // Message's int fields arrive boxed as Integer and its String fields as String, so every
        // column gets a value; a long field would arrive as Long.
        for (int i = 0; i < allFields.length; i++) {
            Field f = allFields[i];
            f.setAccessible(true);
            String k = f.getName();
            Object v = f.get(obj);
            if(v!=null){
                if (v instanceof String)
                    cv.put(k, v.toString());
                if(v instanceof Integer)
                    cv.put(k, (Integer)v);
                if(v instanceof Long)
                    cv.put(k, (Long) v);
            }else{
                // Since unset fields are sent as text, NOT NULL columns accept them. A null
                // sendtime is stored as that text instead of taking the column's datetime default.
                cv.put(k, "null");
            }
        }

        return cv;
    }

    private List<Message> queryMessages(String mSQL) {
        List<Message> list = new ArrayList<Message>();
        SQLiteDatabase database = DatabaseHelper.getInstance(context)
                .getWritableDatabase();
        Cursor cursor = database.rawQuery(mSQL, null);

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Message item = new Message(cursor);
                list.add(item);
                cursor.moveToNext();
            }
        }
        cursor.close();

        return list;
    }

    public int getLastMessageId() {
        return getLastMessage().id;
    }

    /**
     * Returns the new rowid, -1 when SQLiteDatabase.insert reports a failure, or 0 when reading a
     * field throws. id is copied as given, so two new Messages inserted without setting id both
     * get id 0.
     */
    public long insertMessage(Message item) {
        long result = 0;
        try {
            SQLiteDatabase database = DatabaseHelper.getInstance(context)
                    .getWritableDatabase();
            result = database.insert("Message", null, toContentValues(item));
        } catch (IllegalAccessException e) {
            UiUtil.showToast(context, e.getMessage());
            e.printStackTrace();
        } catch (SQLiteConstraintException e) {
            UiUtil.showToast(context, e.getMessage());
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Only the first row of the descending sort is read, so the highest id wins. An empty table
     * yields a default Message with id 0, which getLastMessageId then returns.
     */
    public Message getLastMessage() {
        SQLiteDatabase database = DatabaseHelper.getInstance(context)
                .getWritableDatabase();

        Message item = new Message();
        String mSQL = "SELECT * FROM Message ORDER BY ID DESC";

        Cursor cursor = database.rawQuery(mSQL, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            item = new Message(cursor);
        }
        cursor.close();

        return item;
    }

    public List<Message> getMessages(){
        String mSQL = "SELECT * FROM Message ORDER BY ID DESC";
        return queryMessages(mSQL);
    }

    public int getUnreadCount() {
        int ret = 0;
        SQLiteDatabase database = DatabaseHelper.getInstance(context)
                .getWritableDatabase();
        // count(*) returns exactly one row, so the loop reads the value once.
        Cursor cursor = database.rawQuery("select count(*) as num from Message where read=0 ", null);
        while (cursor.moveToNext()) {
            ret = cursor.getInt(cursor.getColumnIndex("num"));
        }
        cursor.close();
        return ret;
    }

    public void markAllRead() {
        SQLiteDatabase database = DatabaseHelper.getInstance(context)
                .getWritableDatabase();
        // After this runs, getUnreadCount returns 0 until a new row with read 0 is inserted.
        database.execSQL("update Message set read =1 where read = 0");
    }
}
