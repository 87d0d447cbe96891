package com.ximalaya.subting.android.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * Tables of subting.db. Run on create and on upgrade, so an existing table is left as it is.
 */
public class TableCreater {

	public static void createTables(SQLiteDatabase db) {
		// IF NOT EXISTS keeps an upgrade from failing or dropping data; a column added here never
		// reaches an existing table.
		db.execSQL("CREATE TABLE IF NOT EXISTS t_download ("
				+ "_download_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "title TEXT, "
				+ "nickname TEXT, "
				+ "play_times INTEGER, "
				+ "likes INTEGER, "
				+ "duration INTEGER, "
				+ "create_at INTEGER, "
				+ "playurl32 TEXT, "
				+ "filesize INTEGER, "
				+ "downloaded INTEGER, "
				+ "status INTEGER, "
				+ "track_id INTEGER, "
				+ "image_path TEXT, "
				+ "playurl64 TEXT, "
				+ "orderNum INTEGER, "
				+ "albumId INTEGER, "
				+ "albumName TEXT, "
				+ "uid INTEGER, "
				+ "mAlbumImage TEXT, "
				+ "userCoverPath TEXT)");
	}
}
