/*
 * A single SQLiteOpenHelper over "dlconfig.db" with four tables: config, statistic, subConfig and
 * adType. The insert, update, delete and query wrappers each fetch the writable database and pass
 * their arguments straight through. queryConfigs turns all config rows, in ascending _id order,
 * into ConfigRecord objects. Any version change drops and recreates every table, so all stored
 * rows are lost.
 */
package com.jalvatia.monitor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jalvatia.device.Logger;

public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Keeps the first context passed to getInstance; later contexts are ignored.
     */
    private static DatabaseHelper instance = null;
    
    private final static String DB_NAME = "dlconfig.db";
    
    /**
     * Raising this number triggers onUpgrade on existing installs, which wipes all four tables.
     */
    private final static int DB_VERSION = 6;
    
    // config table in dlconfig.db
	final static String TABLE_CONFIG = "config";
	/**
	 * Rows here are inserted by AdMonitor.recordDownloadConfig and read by queryConfigs.
	 * ApkInstaller reads coreid, type and storeid from them by filename.
	 */
	final static String CONST_TABLE_CONFIG = "CREATE TABLE " + TABLE_CONFIG + " ("
												+ "_id" + " INTEGER PRIMARY KEY,"
												+ "filename" + " TEXT,"
												+ "filepath" + " TEXT,"
												+ "url" + " TEXT,"
												+ "totalsize" + " INTEGER,"
												+ "status" + " INTEGER,"
												+ "coreid" + " TEXT,"
							   					+ "type" + " TEXT,"
							   					+ "storeid" + " TEXT,"
							   					+ "lastnettype" + " INTEGER"
							   					+ ");";

	// statistic table in dlconfig.db
    final static String TABLE_STATISTIC = "statistic";
    /**
     * Rows are matched by filename or packagename together with status. ApkInstaller inserts,
     * updates and deletes them.
     */
    final static String CONST_TABLE_STATISTIC = "CREATE TABLE " + TABLE_STATISTIC + " ("
													+ "_id" + " INTEGER PRIMARY KEY,"
													+ "filename" + " TEXT,"
													+ "packagename" + " TEXT,"
													+ "status" + " INTEGER,"
													+ "coreid" + " TEXT,"
													+ "type" + " TEXT,"
													+ "storeid" + " TEXT,"
													+ "notificationId" + " INTEGER"
													+ ");";
	
	// subConfig table in dlconfig.db
	final static String TABLE_SUB_CONFIG = "subConfig";
	final static String CONST_TABLE_SUB_CONFIG = "CREATE TABLE " + TABLE_SUB_CONFIG + " ("
												+ "_id" + " INTEGER PRIMARY KEY,"
												+ "filename" + " TEXT,"
												+ "filepath" + " TEXT,"
												+ "url" + " TEXT,"
												+ "target" + " TEXT,"
												+ "sid" + " INTEGER,"
												+ "start" + " INTEGER,"
												+ "end" + " INTEGER,"
												+ "downloaded" + " INTEGER,"
												+ "status" + " INTEGER,"
												+ "lastnettype" + " INTEGER"
												+ ");";

	// adType table in dlconfig.db
	final static String TABLE_ADTYPE = "adType";
	/**
	 * Maps a decoded archive file name to the ad type that AdMonitor.recordAdType stored for it.
	 */
	final static String CONST_TABLE_ADTYPE = "CREATE TABLE " + TABLE_ADTYPE + " ("
											+ "_id" + " INTEGER PRIMARY KEY,"
											+ "filename" + " TEXT,"
											+ "adtype" + " INTEGER"
											+ ");";
	
    private DatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }
    
    public static DatabaseHelper getInstance(Context ctx) {
    	if (instance == null) {
    		instance = new DatabaseHelper(ctx);
    	}
    	return instance;
    }
    
    /**
     * API for Object update
     */
    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
    	// SQLiteOpenHelper caches the open database, so calling getWritableDatabase on every
    	// wrapper reuses one connection.
    	SQLiteDatabase db = getWritableDatabase();
        return db.update(table, values, whereClause, whereArgs);
    }
    
    /**
     * API for object delete
     */
    public int delete(String table, String whereClause, String[] whereArgs) {
    	SQLiteDatabase db = getWritableDatabase();
        return db.delete(table, whereClause, whereArgs);
    }
    
	/**
	 * API for Object insert
	 */
    public long insert(String table, String nullColumnHack, ContentValues values) {
    	SQLiteDatabase db = getWritableDatabase();
        return db.insert(table, nullColumnHack, values);
    }

	/**
	 * API for Object query
	 */
    public Cursor query(String table, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having,
			String orderBy) {
    	// Queries also go through the writable database. The caller owns the returned cursor and
    	// must close it.
    	SQLiteDatabase db = getWritableDatabase();
		return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }
    
    /**
     * 查询保存的下载列表，返回下载配置对象数组；
     */
    public ConfigRecord[] queryConfigs() {
    	SQLiteDatabase db = getWritableDatabase();
    	ConfigRecord[] archives = null;
    	Cursor cursor = null;
    	
    	try {
	    	cursor = db.query(TABLE_CONFIG, 
								new String[]{"*"}, 
								null, null, null,
								null, "_id" + " ASC");
	    	
	    	// Returns null both when there is no cursor and when the table is empty, never an
	    	// empty array.
	    	if (null == cursor) {
	    		return null;
	    	}
	    	
	    	if (cursor.getCount() == 0) {
				cursor.close();
				return null;
			}
	    	
	    	// The array is sized from getCount, so idx stays in range as long as moveToNext yields
	    	// that many rows.
	    	archives = new ConfigRecord[cursor.getCount()];
	    	
	    	int idx = 0;
	    	while (cursor.moveToNext()) {
				archives[idx] = new ConfigRecord();
				
				archives[idx].setFileName(cursor.getString(cursor.getColumnIndexOrThrow("filename")));
				archives[idx].setFilePath(cursor.getString(cursor.getColumnIndexOrThrow("filepath")));
				archives[idx].setUrl(cursor.getString(cursor.getColumnIndexOrThrow("url")));
				archives[idx].setStatus(cursor.getInt(cursor.getColumnIndexOrThrow("status")));
				archives[idx].setLastNetType(cursor.getInt(cursor.getColumnIndexOrThrow("lastnettype")));
				++idx;
	    	}
	    	cursor.close();
		} catch (SQLException e) {
			// After an SQLException the method returns whatever was built so far: null, or an
			// array that may have unfilled slots.
			e.printStackTrace();
		}
    	
        return archives;
    }
 
    /**
     * 创建db
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Logger.log("ArchiveDownloadDatabase", "onCreate");
        db.execSQL(CONST_TABLE_CONFIG);
        db.execSQL(CONST_TABLE_STATISTIC);
        db.execSQL(CONST_TABLE_SUB_CONFIG);
        db.execSQL(CONST_TABLE_ADTYPE);
    }

    /**
     * 升级db
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // oldVersion and newVersion are ignored; every upgrade drops all four tables and recreates
        // them.
        Logger.log("ArchiveDownloadDatabase", "onUpgrade");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONFIG);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_STATISTIC);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SUB_CONFIG);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ADTYPE);
        onCreate(db);
    }  
}
