/*
 * Stores chat messages in a SQLite table and reads them back as ChatMsgEntity objects; the table
 * name also names the table's own database file. Every public call opens a fresh DatabaseHelper
 * and writable connection through open(), does one operation, then closes both through close(). As
 * a result, the db and dbHelper fields hold only the connection of the call in progress. getAll
 * pages through the table 128 rows at a time and hands each non-empty page to parseCursor, which
 * turns rows into entities.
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

public class ChatRecordDbAdapter {
    private static final String TAG = "ChatRecordDbAdapter";


    /**
     * parseCursor looks columns up by these names, so they must match the schema built by
     * createTableSqlString.
     */
    private static final String KEY_ROWID = "_id";
    private static final String KEY_FROMNAME = "fromname";
    private static final String KEY_GLCODE = "glcode";
    private static final String KEY_CONTENT = "content";
    private static final String KEY_FLAG = "flag";
    private static final String KEY_TIME = "time";
    private static final String KEY_MODIFIED = "modified";

    /**
     * Changing this number sends existing databases through onUpgrade, which drops the table and
     * discards every stored message.
     */
    private static final int DATABASE_VERSION = 1;
    private String mDataBaseTable = "";                     //数据表名
    private Context mCtx = null;
    private DatabaseHelper dbHelper;
    private SQLiteDatabase db;

    @SuppressLint("DefaultLocale")
    private static String createTableSqlString(String tableName) {
        // _id as INTEGER PRIMARY KEY aliases SQLite's rowid, so insert fills it without a value
        // being given and returns it.
        return String.format("create table %s(" +
                "_id INTEGER PRIMARY KEY," +
                "fromname TEXT," +
                "glcode TEXT," +
                "content TEXT," +
                "flag INTEGER," +
                "time TEXT," +
                "modified INTEGER" +
                ");", tableName);
    }

    public ChatRecordDbAdapter(Context ctx, String table) {
        this.mCtx = ctx;
        this.mDataBaseTable = table;
    }

    private void open() throws SQLException {
        // A new helper is made on each call; for example, table "chat" opens chat.db, and onCreate
        // runs only when that file has no schema yet.
        this.dbHelper = new DatabaseHelper(this.mCtx, this.mDataBaseTable);
        this.db = this.dbHelper.getWritableDatabase();
    }

    private void close() {
        if (this.db != null) {
            this.db.close();
        }
        if (this.dbHelper != null) {
            this.dbHelper.close();
        }
    }

    /**
     * Returns all rows, or an empty list for an empty table; with no ORDER BY, row order is
     * whatever SQLite returns. Example with 300 rows: pages at OFFSET 0, 128 and 256 return 128,
     * 128 and 44 rows, and since 44 is under 128, hasMore turns false and the loop ends after
     * adding them.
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
            // An empty page means the previous page ended exactly at the last row, e.g. with 256
            // rows the query at OFFSET 256. The page must not reach parseCursor, whose do-while
            // reads a row before checking for one.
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
     * Precondition: the cursor holds at least one row. Rows with flag 0 get the fixed name 我 and
     * isComMsg false; any other flag keeps the stored fromname and sets isComMsg true.
     */
    private ArrayList<ChatMsgEntity> parseCursor(Cursor cursor) {
        ArrayList<ChatMsgEntity> list = new ArrayList<>();


        int columnId = cursor.getColumnIndex(KEY_ROWID);
        int columnFromName = cursor.getColumnIndex(KEY_FROMNAME);
        int columnGlCode = cursor.getColumnIndex(KEY_GLCODE);
        int columnContent = cursor.getColumnIndex(KEY_CONTENT);
        int columnFlag = cursor.getColumnIndex(KEY_FLAG);
        int columnTime = cursor.getColumnIndex(KEY_TIME);
        cursor.moveToFirst();

        do {
            ChatMsgEntity entity = new ChatMsgEntity();
            long id = cursor.getInt(columnId);
            String fromname = cursor.getString(columnFromName);
            String glCode = cursor.getString(columnGlCode);
            String content = cursor.getString(columnContent);
            int flag = cursor.getInt(columnFlag);
            String time = cursor.getString(columnTime);
            entity.setDate(time);
            entity.setMessage(content);
            entity.SetDbId(id);
            entity.setGlCode(glCode);
            if (flag == 0) {
                entity.setName("我");
                entity.setIsComMsg(false);
                entity.SetDbId(id);
            } else {
                entity.setName(fromname);
                entity.setIsComMsg(true);
            }
            list.add(entity);
        } while (cursor.moveToNext());

        return list;
    }


    /**
     * Returns the new _id from SQLiteDatabase.insert, or -1 when the insert fails.
     */
    public long add(String fromname, String glCode, String content, int flag, String time) {
        open();
        ContentValues values = new ContentValues();
        values.put(KEY_FROMNAME, fromname);
        values.put(KEY_GLCODE, glCode);
        values.put(KEY_CONTENT, content);
        values.put(KEY_FLAG, flag);
        values.put(KEY_TIME, time);
        long ret = this.db.insert(this.mDataBaseTable, null, values);
        close();
        return ret;
    }

    public boolean delete(long rowId) {
        open();
        // True only when a row with that _id existed and was removed.
        boolean ret = this.db.delete(this.mDataBaseTable, KEY_ROWID + "=" + rowId, null) > 0;
        close();
        return ret;
    }

    public boolean deleteall() {
        open();
        // A null where clause deletes every row but keeps the table; returns false when it was
        // already empty.
        boolean ret = this.db.delete(this.mDataBaseTable, null, null) > 0;
        close();
        return ret;
    }

    /**
     * Uses this.db directly, so open() must already have run; moveToFirst returns false when no
     * row has this _id.
     */
    private Cursor get(long rowId) throws SQLException {
        Cursor cursor = this.db.query(true, this.mDataBaseTable, new String[]{KEY_ROWID,
                        KEY_FROMNAME, KEY_GLCODE, KEY_CONTENT, KEY_FLAG, KEY_TIME},
                KEY_ROWID + "=" + rowId, null, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        private final String tableName;

        DatabaseHelper(Context context, String table) {
            super(context, table + ".db", null, DATABASE_VERSION);
            tableName = table;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(createTableSqlString(tableName));
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any version change rebuilds the table empty.
            db.execSQL("DROP TABLE IF EXISTS " + this.tableName);
            onCreate(db);
        }
    }
}
