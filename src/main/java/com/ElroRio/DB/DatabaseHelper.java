/*
 * Owns the app's single SQLite database file. One lazily built helper opens it under the storage
 * resolver's fallback directory, creates every table on first open, and upgrades older files by
 * version. The DAOs in this package fetch the shared helper and run their SQL through it. In
 * onCreate and in the version-5 upgrade, Download must exist before Task is created, and both must
 * exist before download rows are copied into Task.
 */
package com.ElroRio.DB;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ElroRio.Core.manager.StoragePathResolver;
import com.ElroRio.util.Logger;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static DatabaseHelper instance = null;

    private DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                          int version) {
        super(context, name, factory, version);
    }

    /**
     * The first context passed decides the path, and later calls return the same helper. Version 6
     * makes SQLiteOpenHelper call onCreate for a missing file and onUpgrade for a file stamped
     * with any lower version.
     */
    public static DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            StoragePathResolver storage = new StoragePathResolver(context);
            // The helper gets a full path rather than a bare name, so the file sits in the
            // resolver's fallback directory, for example <fallback>/myanime.db.
            String path=storage.getFallbackPath()+"/myanime.db";
            instance = new DatabaseHelper(context, path, null, 6);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createAnimeInfoTable(db);
        createAnimeTempTable(db);
        createProfileTable(db);
        createNotifyTable(db);
        createDownloadTable(db);
        createMessageTable(db);
        createEmptyTableB(db);
        createFavoriteIllustorTable(db);
        createFavoriteIllustTable(db);
        createFriendTable(db);
        createMusicPlayListTable(db);
        createEmptyTableA(db);
        createConfigTable(db);
        createTaskTable(db);
        // On a fresh file Download has just been created and is empty, so this copies no rows.
        migrateDownloadToTask(db);
    }

    private void createAnimeInfoTable(SQLiteDatabase db) {
        // AUTOINCREMENT keeps IDs from being reused after deletes. AnimeTemp's plain INTEGER
        // PRIMARY KEY may hand out a deleted top row's ID again. SQLite does not enforce the
        // lengths in TEXT(40) and similar.
        String mSQL = "CREATE TABLE AnimeInfo "
                + "(ID INTEGER PRIMARY KEY AUTOINCREMENT, Name TEXT(40), Region TEXT(20),"
                + "VideoType INTEGER,Years INTEGER,Episodes INTEGER,Tag TEXT,"
                + "Time TIMESTAMP default (datetime('now', 'localtime')) )";
        db.execSQL(mSQL);
    }

    private void createAnimeTempTable(SQLiteDatabase db) {
        String mSQL = "CREATE TABLE AnimeTemp "
                + "(ID INTEGER PRIMARY KEY, Name TEXT(40), Region TEXT(20),"
                + "VideoType INTEGER,Years INTEGER,Episodes INTEGER,Tag TEXT,"
                + "Time TIMESTAMP default (datetime('now', 'localtime')) )";
        db.execSQL(mSQL);
    }

    private void createProfileTable(SQLiteDatabase db) {
        String mSQL = "CREATE TABLE Profile "
                + "(UID INTEGER PRIMARY KEY AUTOINCREMENT, Name TEXT(32), Email TEXT(64),"
                + " Token TEXT, Time TIMESTAMP default (datetime('now', 'localtime')) )";
        db.execSQL(mSQL);
    }

    private void createNotifyTable(SQLiteDatabase db) {
        String mSQL = "create  table Notify(" +
                "[id] integer not null primary key," +
                "[type] integer not null," +
                "[read] integer not null default '0'," +
                "[intime] timestamp not null default (datetime('now','localtime'))," +
                "[title] text(32) not null," +
                "[data] text(64) not null)";
        db.execSQL(mSQL);
    }

    private void dropTable(SQLiteDatabase db, String table) {
        // IF EXISTS lets an upgrade drop a table that an older file never had without raising an
        // error.
        String mSQL = "DROP TABLE IF EXISTS " + table;
        db.execSQL(mSQL);
    }

    private void createDownloadTable(SQLiteDatabase db) {
        String mSQL = "create table Download ("
                + "id integer primary key autoincrement,"
                + "name text not null,"
                + "filesize integer,"
                + "site text,"
                + "provider text,"
                + "starttime datetime not null default (datetime('now','localtime')),"
                + "endtime datetime,"
                + "iscomplete integer default 0,"
                + "url text not null,"
                + "filepath text,"
                + "thumbpath text)";
        db.execSQL(mSQL);
    }
    private void migrateDownloadToTask(SQLiteDatabase db) {
        // Each Download row becomes one Task row with the same id. The URL fills both taskid and
        // url, filepath becomes filename, filesize becomes filelength, iscomplete becomes
        // complete, and filecount is fixed at 1. Folder, parent_taskid and the block columns stay
        // null, and state takes its default of 1. Task is always created just before this runs, so
        // the copied ids cannot clash.
        String mSQL = "insert into Task  (id,taskid,url,filename,filecount,filelength,thumbpath,starttime,endtime,complete)  "
                + "select id,url,url,filepath,1,filesize,thumbpath,starttime,endtime,iscomplete from Download ";
        db.execSQL(mSQL);
    }
    private void createTaskTable(SQLiteDatabase db) {
        String mSQL = "create table Task("
                + "id integer primary key autoincrement,"
                + "taskid text,"
                + "parent_taskid text,"
                + "url text,"
                + "folder text,"
                + "filecount integer,"
                + "filename text,"
                + "thumbpath text,"
                + "filelength integer,"
                + "starttime datetime not null default (datetime('now','localtime')),"
                + "endtime datetime,"
                + "complete integer,"
                + "blocklength integer,"
                + "blockcount integer,"
                + "blocks text,"
                + "state integer not null default 1)";
        db.execSQL(mSQL);
    }

    private void createMessageTable(SQLiteDatabase db) {
        // id is not null but has no key or uniqueness rule, so several rows may share an id;
        // readers sort by id to find the newest.
        String mSQL = "create table Message("
                + "id integer not null,"
                + "type text,"
                + "from_uid integer not null,"
                + "from_name text not null,"
                + "to_uid integer not null,"
                + "to_name text not null,"
                + "subject text not null,"
                + "content text not null,"
                + "extend text not null,"
                + "read integer not null default 0,"
                + "sendtime datetime not null default (datetime('now','localtime')))";
        db.execSQL(mSQL);
    }

    private void createFavoriteIllustorTable(SQLiteDatabase db) {
        String mSQL = "create table FavoriteIllustor("
                + "id integer primary key,"
                + "name text not null,"
                + "icon text,"
                + "pixivpage text,"
                + "intime datetime not null default (datetime('now','localtime')))";
        db.execSQL(mSQL);
    }

    private void createFavoriteIllustTable(SQLiteDatabase db) {
        String mSQL = "create table FavoriteIllust("
                + "id integer primary key,"
                + "name text not null,"
                + "icon text,"
                + "origin_url text,"
                + "intime datetime not null default (datetime('now','localtime')))";
        db.execSQL(mSQL);
    }

    private void createFriendTable(SQLiteDatabase db) {
        String mSQL = "create table Friend("
                + "id integer primary key,"
                + "name text not null,"
                + "icon text,"
                + "intime datetime not null default (datetime('now','localtime')))";
        db.execSQL(mSQL);
    }

    private void createMusicPlayListTable(SQLiteDatabase db) {
        String mSQL = "create table MusicPlayList("
                + "id integer primary key,"
                + "name text not null,"
                + "icon text,"
                + "playlist integer,"
                + "intime datetime not null default (datetime('now','localtime')))";
        db.execSQL(mSQL);
    }

    private void createConfigTable(SQLiteDatabase db) {
        String mSQL = "create table Config("
                + "id integer primary key,"
                + "key text not null,"
                + "value text,"
                + "intime datetime not null default (datetime('now','localtime')))";
        db.execSQL(mSQL);
    }

    private void createEmptyTableA(SQLiteDatabase db) {

    }

    private void createEmptyTableB(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.verbose(this, "数据库升级" + oldVersion + "==>" + newVersion);
        switch (oldVersion) {
            case 1:
                createProfileTable(db);
                createNotifyTable(db);
                createMessageTable(db);
                createEmptyTableB(db);
                createFavoriteIllustorTable(db);
                createFavoriteIllustTable(db);
                createFriendTable(db);
                createMusicPlayListTable(db);
                createEmptyTableA(db);
                createConfigTable(db);
            case 2:
                // fall through
            case 3:
                // Dropping Download discards its rows, so files upgraded from version 3 or below
                // reach the Task migration with an empty Download table.
                dropTable(db, "Download");
                createDownloadTable(db);
            case 4:
                // Message is rebuilt with its current columns and loses its rows, even on the
                // version-1 path where case 1 had just created it.
                dropTable(db, "Message");
                createMessageTable(db);
            case 5: // 添加Task表
                createTaskTable(db);
                // This must follow createTaskTable because the INSERT needs Task to exist. For
                // files at version 4 or 5 the existing Download rows carry over.
                migrateDownloadToTask(db);
                break;
            default:
                break;
        }
    }
}
