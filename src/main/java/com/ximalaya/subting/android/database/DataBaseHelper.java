/*
 * Keeps one shared SQLiteOpenHelper for subting.db behind static helpers that each run one insert,
 * update, delete, raw SQL statement or query. Each such helper calls getInstance to take the
 * shared instance and raise count, does its work, and calls release in finally. release lowers
 * count and closes the instance when the last user leaves. getInstance, release and releaseOnExit
 * change databaseHelper and count under INSTANCE_LOCK. dbBatchInsert wraps many inserts in one
 * transaction and uses existsRecordIntable to skip rows whose key value is already stored.
 */
package com.ximalaya.subting.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ximalaya.subting.android.util.Logger;
import com.ximalaya.subting.android.util.Utilities;

import java.util.ArrayList;
import java.util.List;

public class DataBaseHelper extends SQLiteOpenHelper {

    private static String DB_NAME = "subting.db";
    private static final int DATABASE_VERSION = 3;

    /**
     * The shared helper; null until the first getInstance, and null again after the last release
     * or releaseOnExit closes it.
     */
    private static DataBaseHelper databaseHelper = null;
    /**
     * Number of db calls now holding databaseHelper; for example two overlapping calls raise it to
     * 2, and the instance is closed only when both have released it back to 0.
     */
    private static volatile int count = 0;
    private static final Object INSTANCE_LOCK = new Object();
    private DataBaseHelper (Context context) {
        super(context, DB_NAME, null, DATABASE_VERSION);
    }

    private static DataBaseHelper getInstance (Context context) {
        synchronized (INSTANCE_LOCK) {
            count ++;
            if (null == databaseHelper) {
                databaseHelper = new DataBaseHelper(context);
                // A new instance starts with exactly one holder, the current caller, whatever
                // value count was left at.
                count = 1;
            }
            // returned under the lock, so that no release on another thread nulls it in between
            return databaseHelper;
        }
    }

    /**
     * Must be called once for each getInstance, as every db helper here does in finally; an extra
     * call would drop count below the real number of holders and close the instance while another
     * call still uses it.
     */
    private static void release() {
        if (databaseHelper != null) {
            synchronized (INSTANCE_LOCK) {
                if (databaseHelper != null) {
                    count --;
                    if (count == 0) {
                        databaseHelper.close();
                        databaseHelper = null;
                    }
                }
            }
        }
    }

    /**
     * Touches nothing shared: it builds a separate helper and closes it at once under the lock,
     * leaving databaseHelper and count as they were.
     */
    public static void cleanOnAppStart(Context context) {
        synchronized (INSTANCE_LOCK) {
            DataBaseHelper temp = new DataBaseHelper(context);
            temp.close();
        }
    }

    /**
     * Closes and drops the helper under INSTANCE_LOCK, and only when no db call holds it; a call
     * still running keeps it open, and its release() closes it when it is the last.
     */
    public static void releaseOnExit(){
        synchronized (INSTANCE_LOCK) {
            if (databaseHelper != null && count == 0) {
                databaseHelper.close();
                databaseHelper = null;
            }
        }
    }
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        TableCreater.createTables(sqLiteDatabase);
    }

    @Override
    public void close() {
        super.close();
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqlitedatabase, int oldVersion, int newVersion) {
        // Any version change drops t_download and its rows before the tables are built again, so
        // downloads stored under the old schema are not carried over.
        sqlitedatabase.execSQL("drop table IF EXISTS t_download;");
        TableCreater.createTables(sqlitedatabase);
    }
    /**
     * 执行单条插入
     * @param context
     * @param table   表名
     * @param values  {@link ContentValues}
     * @return rowId  插入成功返回大于0的rowId，否则返回-1。
     */
    public static long dbInsert(Context context,String table,ContentValues values) throws Throwable {
        DataBaseHelper dbHelper = DataBaseHelper.getInstance(context);
        try{
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // insert reports failure by returning -1 rather than throwing; errors that do throw
            // are logged and rethrown, and release still runs in finally.
            return db.insert(table, null, values);
        }catch (Throwable e) {
            Logger.log("dbInsert", e.getMessage());
            throw e;
        }finally{
            DataBaseHelper.release();
        }
    }


    /**
     * 执行SQL语句
     * @param sql
     */
    public static void dbExcuteSQL(Context context,String sql) throws Throwable {
        DataBaseHelper dbHelper = DataBaseHelper.getInstance(context);
        try{
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            db.execSQL(sql);
        }catch (Throwable e) {
            Logger.log("dbExcuteSQL1", e.getMessage());
            throw e;
        }finally{
            DataBaseHelper.release();
        }
    }

    /**
     * 执行SQL语句
     * @param sql
     */
    public static void dbExcuteSQL(Context context,String sql,Object[] obj) throws Throwable {
        DataBaseHelper dbHelper = DataBaseHelper.getInstance(context);
        try{
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            // The values in obj are bound in order to the ? placeholders in sql.
            db.execSQL(sql, obj);
        }catch (Throwable e) {
            Logger.log("dbExcuteSQL2", e.getMessage());
            throw e;
        }finally{
            DataBaseHelper.release();
        }
    }

    /**
     * 表更新
     * @param context
     * @param table
     * @param values
     * @param where
     * @param args
     * @return 受到影响的行数
     */
    public static int dbUpdate(Context context,String table,ContentValues values,String where,String []  args) throws Throwable {
        DataBaseHelper dbHelper = DataBaseHelper.getInstance(context);
        try{
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // Returns the number of rows matched by where with args bound in order; a null where
            // updates every row.
            return db.update(table, values, where,args);
        }catch (Throwable e) {
            Logger.log("dbUpdate", e.getMessage());
            throw e;
        }finally{
            DataBaseHelper.release();
        }
    }

    /**
     * 删除表中对应行
     * @param context
     * @param table
     * @param where
     * @param args
     * @return 返回删除的行数
     */
    public static int dbDelete(Context context,String table,String where,String [] args) throws Throwable {
        DataBaseHelper dbHelper = DataBaseHelper.getInstance(context);
        try{
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            return db.delete(table, where,args);
        }catch (Throwable e) {
            Logger.log("dbDelete", e.getMessage());
            throw e;
        }finally{
            DataBaseHelper.release();
        }
    }


    /**
     * 执行sql查询
     * @param sql
     * @param args
     * @return Cursor
     * */
    public static Cursor dbRawQuery(Context context,String sql, String[] args) throws Throwable {
        DataBaseHelper dbHelper = DataBaseHelper.getInstance(context);
        try{
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor c = db.rawQuery(sql, args);
            // force the query to run before the helper may be released
            c.getCount();
            // The caller owns the returned cursor and must close it; by the time it gets the
            // cursor, release has already run.
            return c;
        }catch (Throwable e) {
            Logger.log("dbRawQuery", e.getMessage());
            throw e;
        }finally{
            DataBaseHelper.release();
        }
    }

    /**
     * 批量执行插入
     * @param context
     * @param table
     * @param valueList
     * @param key
     * @return List<Boolean> 返回值列表，标明插入的结果是否成功
     */
    public static final List<Boolean> dbBatchInsert(Context context, String table, List<ContentValues> valueList, String key) {

        List<Boolean> result = null;
        String keyValue;
        // A blank table name or a null or empty list returns null, not an empty list, so callers
        // must check for null.
        if (Utilities.isBlank(table) || null == valueList || valueList.size() <= 0) {
            return null;
        }

        result = new ArrayList<Boolean>();
        DataBaseHelper dbHelper = DataBaseHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // All inserts share one transaction: begun here, marked successful only after the loop,
        // and ended in finally.
        db.beginTransaction();
        try {
            for (ContentValues values : valueList) {
                try {
                    //有值没有插入，过滤掉
                    keyValue = values.getAsString(key);

                    // A row is skipped and recorded as false only when key is non-blank, the row
                    // carries that key and its value is already stored; for example three rows
                    // whose second track_id is present give [true, false, true].
                    if (Utilities.isNotBlank(key) && values.containsKey(key)
                            && dbHelper.existsRecordIntable(db, table, key, keyValue)) {
                        result.add(false);
                    } else {
                        result.add(db.insert(table, null, values) > 0 ? true : false);
                    }
                } catch (Throwable e) {
                    // A failure on one row is recorded as false and does not stop the loop, so the
                    // transaction still commits the other rows.
                    result.add(false);
                }
            }

            db.setTransactionSuccessful();
        } catch (Throwable e) {
            // Reached only by a failure outside the per-row catch; the transaction then ends
            // without being marked successful, so its inserts are rolled back, while result keeps
            // the entries added so far.
            Logger.log("dbInsert", e.getMessage());
        } finally {
            db.endTransaction();
            DataBaseHelper.release();
        }
        return result;
    }

    /**
     * @Description: 指定的表中，指定字段是否有值, exits "已存在", !exits "不存在"
     * @param db
     * @param table
     * @param column
     * @return boolean - 返回该字段是否有结果, true "有结果", false "无结果"
     */
    public boolean existsRecordIntable(SQLiteDatabase db, String table, String column, String keyValue) {

        Cursor cursor = null;
        StringBuffer sbSql = null;
        boolean isExits = false;
        try {

            sbSql = new StringBuffer("SELECT ").append(column).append(" FROM ").append(table).append(" WHERE ")
                    .append(column).append(" = ?");

            cursor = db.rawQuery(sbSql.toString(), new String[] { String.valueOf(keyValue) });
            if (cursor.getCount() > 0) {
                return true;
            }
        } catch (Exception e) {
            Logger.log("... - existsColumnInTable", "When checking whether a column exists in the table, an error occurred: " + e.getMessage());
        } finally {
            // Runs on every path, including the early return true.
            if (cursor != null) cursor.close();
        }
        return isExits;
    }
}
