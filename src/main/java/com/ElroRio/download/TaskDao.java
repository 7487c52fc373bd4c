/*
 * Maps download tasks to and from rows of the SQLite "Task" table through one shared writable
 * database. init must run once with a Context before getInstance returns anything but null. Reads
 * turn each cursor row into a TaskInfo and then close the cursor. Writes flatten a TaskInfo into
 * ContentValues and run inside a transaction. The two queries select only rows with state 1:
 * either unfinished top-level tasks, or the children of a given parent task id.
 */
package com.ElroRio.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ElroRio.DB.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class TaskDao {
    private static TaskDao instance = null;
    /**
     * Writable database from the shared DatabaseHelper, opened once in the constructor and kept
     * for the life of the singleton.
     */
    private SQLiteDatabase db = null;

    private TaskDao(Context context) {
        this.db = DatabaseHelper.getInstance(context).getWritableDatabase();
    }

    public static TaskDao getInstance() {
        return instance;
    }

    /**
     * Uses the application context so the singleton holds no Activity; calling init again replaces
     * the instance and its database handle.
     */
    public static void init(Context context) {
        instance = new TaskDao(context.getApplicationContext());
    }

    private TaskInfo cursorToTask(Cursor cursor) {
        TaskInfo task = new TaskInfo();
        task.setId(cursor.getInt(cursor.getColumnIndex("id")));
        task.setTaskId(cursor.getString(cursor.getColumnIndex("taskid")));
        task.setParentTaskId(cursor.getString(cursor.getColumnIndex("parent_taskid")));
        task.setUrl(cursor.getString(cursor.getColumnIndex("url")));
        task.setFolder(cursor.getString(cursor.getColumnIndex("folder")));
        task.setFileCount(cursor.getInt(cursor.getColumnIndex("filecount")));
        task.setFileName(cursor.getString(cursor.getColumnIndex("filename")));
        task.setThumbPath(cursor.getString(cursor.getColumnIndex("thumbpath")));
        task.setFileLength(cursor.getLong(cursor.getColumnIndex("filelength")));
        task.setStartTime(cursor.getString(cursor.getColumnIndex("starttime")));
        task.setEndTime(cursor.getString(cursor.getColumnIndex("endtime")));
        task.setComplete(cursor.getInt(cursor.getColumnIndex("complete")));
        task.setBlockLength(cursor.getInt(cursor.getColumnIndex("blocklength")));
        // setBlockCount resets the block map to all zeros, so it must come before setBlocks, which
        // then replaces it with the stored progress.
        task.setBlockCount(cursor.getInt(cursor.getColumnIndex("blockcount")));
        task.setBlocks(cursor.getString(cursor.getColumnIndex("blocks")));
        task.setState(cursor.getInt(cursor.getColumnIndex("state")));
        return task;
    }

    private List<TaskInfo> cursorToList(Cursor cursor) {
        List<TaskInfo> tasks = new ArrayList<TaskInfo>();
        while (cursor.moveToNext()) {
            TaskInfo task = cursorToTask(cursor);
            tasks.add(task);
        }
        // Closes the cursor itself, so callers must pass a fresh cursor and must not use it
        // afterwards.
        cursor.close();
        return tasks;
    }

    private ContentValues toValues(TaskInfo task) {
        ContentValues values = new ContentValues();
        values.put("taskid", task.getTaskId());
        values.put("parent_taskid", task.getParentTaskId());
        values.put("url", task.getUrl());
        values.put("folder", task.getFolder());
        values.put("filecount", task.getFileCount());
        values.put("filename", task.getFileName());
        values.put("thumbpath", task.getThumbPath());
        values.put("filelength", task.getFileLength());
        values.put("endtime", task.getEndTime());
        values.put("complete", task.getComplete());
        values.put("blocklength", task.getBlockLength());
        values.put("blockcount", task.getBlockCount());
        values.put("blocks", task.getBlocks());
        return values;
    }

    public long insert(TaskInfo task) {
        long id = 0;
        try {
            db.beginTransaction();
            ContentValues cv = toValues(task);
            // SQLiteDatabase.insert returns the new row id, or -1 if the insert fails.
            id = db.insert("Task", null, cv);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return id;
    }

    public List<TaskInfo> getIncompleteTasks() {
        // Top-level tasks only: state 1, complete 0, and a parent task id that is empty or null.
        return cursorToList(db.query("Task", null,
                "state = 1 and complete=0 and (parent_taskid='' or parent_taskid is null)", null, null, null, null));
    }

    public void update(TaskInfo task) {
        try {
            db.beginTransaction();
            ContentValues cv = toValues(task);
            // Matches on the numeric row id, so the task must carry the id set by insert or loaded
            // from a cursor.
            db.update("Task", cv, "id=?", new String[]{String.valueOf(task.getId())});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public List<TaskInfo> getChildTasks(TaskInfo parentTask) {
        // Child rows with state 1 whose parent_taskid equals the parent's task id; completed
        // children are included.
        return cursorToList(db.query("Task", null,
                "state = 1 and parent_taskid=?", new String[]{parentTask.getTaskId()}, null, null, null));
    }

    public void deleteAll() {
        // Removes every row of the Task table, outside any transaction.
        db.delete("Task", null, null);
    }
}
