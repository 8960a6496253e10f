/*
 * Keeps records that each hold a voice text, an input word, a glcode and a content string in a
 * per-table SQLite database, and returns them as ChatMsgEntity objects. Each public call runs
 * open(), does one insert, delete or paged read, then runs close(). getAll reads 128 rows per
 * query and passes each non-empty page to parseCursor.
 */
package com.pririto.trans.db;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pririto.trans.ChatMsgEntity;
import com.pririto.trans.util.Logger;

import java.util.ArrayList;

public class CiDianRecordDbAdapter {
    private static final String TAG = "CiDianRecordDbAdapter";


    private static final String KEY_ROWID = "_id";
    private static final String KEY_VOICECONTENT = "voicecontent";
    private static final String KEY_GLCODE = "glcode";
    private static final String KEY_INPUTWORD = "inputword";
    private static final String KEY_CONTENT = "content";
    private static final String KEY_FLAG = "flag";
    private static final String KEY_TIME = "time";
    private static final String KEY_MODIFIED = "modified";

    /**
     * Version 2: a database left at version 1 goes through onUpgrade, which drops the old table
     * and recreates it with this schema, so its records are discarded.
     */
    private static final int DATABASE_VERSION = 2;
    private String mDataBaseTable = "";                     //数据表名
    private Context mCtx = null;
    private DatabaseHelper dbHelper;
    private SQLiteDatabase db;

    @SuppressLint("DefaultLocale")
    private static String makeDataBaseCreateString(String tableName) {
        // voicecontent and inputword are columns of this table; parseCursor reads every column by
        // the KEY_ names above.
        return String.format("create table %s(" +
                "_id INTEGER PRIMARY KEY," +
                "voicecontent TEXT," +
                "glcode TEXT," +
                "inputword TEXT," +
                "content TEXT," +
                "flag INTEGER," +
                "time TEXT," +
                "modified INTEGER" +
                ");", tableName);
    }

    public CiDianRecordDbAdapter(Context ctx, String table) {
        this.mCtx = ctx;
        this.mDataBaseTable = table;
    }

    private void open() throws SQLException {
        // The database file takes the table's name, e.g. table "cidian" opens cidian.db.
        this.dbHelper = new DatabaseHelper(this.mCtx, this.mDataBaseTable);
        this.db = this.dbHelper.getWritableDatabase();
    }

    /**
     * Must follow a successful open() in the same call, since both fields are dereferenced without
     * a check.
     */
    private void close() {
        this.db.close();
        this.dbHelper.close();
    }

    /**
     * Stops on an empty or short page. Example with 128 rows: the first page is full, so a second
     * query at OFFSET 128 returns nothing, and its cursor is closed before the loop breaks.
     */
    public ArrayList<ChatMsgEntity> getAll() {
        open();
        final int sizePerRequest = 128;
        ArrayList<ChatMsgEntity> result = new ArrayList<>();
        boolean hasMore;
        int index = 0;
        do {
            hasMore = true;
            String sql = "SELECT * FROM " + this.mDataBaseTable
                    + " LIMIT " + sizePerRequest + " OFFSET " + (index * sizePerRequest);
            Cursor cursor = this.db.rawQuery(sql, null);
            Logger.d(TAG, "offset=" + index);
            ++index;
            if (cursor == null || cursor.isClosed()) {
                hasMore = false;
                break;
            }
            // Empty pages are closed and skipped here, because parseCursor needs a non-empty
            // cursor.
            if (cursor.getCount() <= 0) {
                cursor.close();
                hasMore = false;
                break;
            }else if(cursor.getCount() < sizePerRequest){
                hasMore = false;
            }
            ArrayList<ChatMsgEntity> list = parseCursor(cursor);
            cursor.close();
            if(list!=null && !list.isEmpty()){
                result.addAll(list);
            }
        } while (hasMore);
        close();
        return result;
    }

    /**
     * For every row, inputword becomes the entity's name and voicecontent its voice message.
     * glcode is copied only for rows whose flag is nonzero, which are marked incoming. Rows with
     * flag 0 are marked outgoing and keep no glcode. The do-while reads the first row before
     * testing, so the cursor must not be empty.
     */
    private ArrayList<ChatMsgEntity> parseCursor(Cursor cursor) {
        ArrayList<ChatMsgEntity> list = new ArrayList<>();


        int columnId = cursor.getColumnIndex(KEY_ROWID);
        int columnVoiceContent = cursor.getColumnIndex(KEY_VOICECONTENT);
        int columnGlCode = cursor.getColumnIndex(KEY_GLCODE);
        int columnInputWord = cursor.getColumnIndex(KEY_INPUTWORD);
        int columnContent = cursor.getColumnIndex(KEY_CONTENT);
        int columnFlag = cursor.getColumnIndex(KEY_FLAG);
        int columnTime = cursor.getColumnIndex(KEY_TIME);
        cursor.moveToFirst();

        do {
            ChatMsgEntity entity = new ChatMsgEntity();
            int id = cursor.getInt(columnId);
            String voiceContent = cursor.getString(columnVoiceContent);
            String glCode = cursor.getString(columnGlCode);
            String inputWord = cursor.getString(columnInputWord);
            String content = cursor.getString(columnContent);
            int flag = cursor.getInt(columnFlag);
            String time = cursor.getString(columnTime);
            entity.setDate(time);
            entity.setVoiceMessage(voiceContent);
            entity.setName(inputWord);
            entity.setMessage(content);
            entity.SetDbId(id);
            if (flag == 0) {
                entity.setIsComMsg(false);
            } else {
                entity.setGlCode(glCode);
                entity.setIsComMsg(true);
            }
            list.add(entity);
        } while (cursor.moveToNext());

        return list;
    }


    /**
     * Returns the _id of the inserted row, or -1 when SQLiteDatabase.insert fails.
     */
    public long add(String voicecontent, String glCode, String inputWord, String content, int flag, String time) {
        open();
        ContentValues values = new ContentValues();
        values.put(KEY_VOICECONTENT, voicecontent);
        values.put(KEY_GLCODE, glCode);
        values.put(KEY_INPUTWORD, inputWord);
        values.put(KEY_CONTENT, content);
        values.put(KEY_FLAG, flag);
        values.put(KEY_TIME, time);
        long ret = this.db.insert(this.mDataBaseTable, null, values);
        close();
        return ret;
    }


    public boolean delete(long rowId) {
        open();
        // Matches only the row whose _id equals rowId; true means it existed and was deleted.
        boolean ret = this.db.delete(this.mDataBaseTable, KEY_ROWID + "=" + rowId, null) > 0;
        close();
        return ret;
    }

    public boolean deleteAll() {
        open();
        // Removes all rows but keeps the schema; false when there was nothing to delete.
        boolean ret = this.db.delete(this.mDataBaseTable, null, null) > 0;
        close();
        return ret;
    }

    /**
     * onCreate runs when the table's file is first created; onUpgrade runs when the stored version
     * differs from DATABASE_VERSION.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        private final String tableName;

        DatabaseHelper(Context context, String table) {
            super(context, table + ".db", null, DATABASE_VERSION);
            tableName = table;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(makeDataBaseCreateString(tableName));
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // The drop is followed by onCreate, so the table always exists again after an upgrade,
            // empty.
            db.execSQL("DROP TABLE IF EXISTS " + this.tableName);
            onCreate(db);
        }
    }


}
