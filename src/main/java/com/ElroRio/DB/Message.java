/*
 * Holds one row of the Message table, with public fields named exactly like its columns so rows
 * can be copied in and out by reflection.
 */
package com.ElroRio.DB;

import android.database.Cursor;

import java.lang.reflect.Field;

public class Message {

    public int id;
    public String type;
    public int from_uid;
    public String from_name;
    public int to_uid;
    public String to_name;
    public String subject;
    public String content;
    public String extend;
    public int read;
    public String sendtime;


    public Message() {
        type = MessageDao.NOTIFY_TYPE;
        from_uid = 0;
        to_uid = 0;
        read = 0;
    }



    /**
     * Defaults are set first, so any field the reflection loop does not reach keeps the value a
     * no-arg Message would have. int fields are read with getInt and String fields with getString,
     * so sendtime holds the datetime as stored text.
     */
    public Message(Cursor cursor){

        type = MessageDao.NOTIFY_TYPE;
        from_uid = 0;
        to_uid = 0;
        read = 0;

        // Fill each public field from the column of the same name
        try {
            Class c = this.getClass();
            Field[] allFields = c.getFields();
            for (int i = 0; i < allFields.length; i++) {
                Field f = allFields[i];
                f.setAccessible(true);
                int index = cursor.getColumnIndex(f.getName());
                if(f.getType()==int.class)
                    f.setInt(this,cursor.getInt(index));
                if(f.getType()==String.class)
                    f.set(this,cursor.getString(index));
            }
        }catch (Exception e){

        }

    }

}
