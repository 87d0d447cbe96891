/*
 * Maps DownloadTask objects to rows of the t_download table and back, going through
 * DataBaseHelper's static methods with the Context given at construction. Each write and read
 * catches every Throwable and turns it into a plain result, such as false, 0, null or a partial
 * list, so callers never see the cause. save stores one or many tasks, and the list form skips
 * tasks whose track_id is already stored. updateSoundRecord, deleteRecord and contains find rows
 * by track_id. readDownloadList rebuilds tasks from every row and resubmits the unfinished ones to
 * the given ExecutorService.
 */
package com.ximalaya.subting.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.ximalaya.subting.android.model.download.DownloadTask;
import com.ximalaya.subting.android.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class DownloadTableHandler {
    /**
     * Column names shared by the writes, the WHERE clauses and the readers; a rename must also be
     * made in the table schema and in the literal SELECT lists in readDownloadList.
     */
    private final String TABLE_NAME = "t_download";
    private final String TITLE = "title";
    private final String NICKNAME = "nickname";
    private final String PLAY_TIMES = "play_times";
    private final String LIKES = "likes";
    private final String DURATION = "duration";
    private final String CREATE_AT = "create_at";
    private final String PLAYURL32 = "playurl32";
    private final String FILESIZE = "filesize";
    private final String DOWNLOADED = "downloaded";
    private final String STATUS = "status";
    private final String TRACK_ID = "track_id";
    /**
     * The stored column is image_path, and the value written to and read from it is
     * DownloadTask.coverSmall.
     */
    private final String COVER_SMALL = "image_path";
    private final String PLAYURL64 = "playurl64";
    private final String ORDER_NUM = "orderNum";
    private final String ALBUM_ID = "albumId";
    private final String ALBUM_NAME = "albumName";
    private final String UID = "uid";
    private final String ALBUM_COVER = "mAlbumImage";// 专辑图片地址

    private Context mContext;

    public DownloadTableHandler(Context context){
        this.mContext = context;
    }
    /**
     * Inserts one row without checking for an existing track_id. Returns true only when dbInsert
     * gives a positive rowId, and false when the insert returns -1 or throws.
     */
    public boolean save(DownloadTask downloadTask) {
        ContentValues cv = new ContentValues();
        cv.put(TITLE, downloadTask.title);
        cv.put(NICKNAME, downloadTask.nickname);
        cv.put(PLAY_TIMES, downloadTask.plays_counts);
        cv.put(LIKES, downloadTask.favorites_counts);
        cv.put(DURATION, downloadTask.duration);
        cv.put(CREATE_AT, downloadTask.create_at);
        cv.put(PLAYURL32, downloadTask.playUrl32);
        cv.put(FILESIZE,  downloadTask.filesize);
        cv.put(DOWNLOADED, downloadTask.downloaded);
        cv.put(TRACK_ID, downloadTask.trackId);
        cv.put(COVER_SMALL, downloadTask.coverSmall);
        cv.put(PLAYURL64, downloadTask.playUrl64);
        cv.put(ORDER_NUM, downloadTask.orderNum);
        cv.put(ALBUM_ID, downloadTask.albumId);
        cv.put(ALBUM_NAME, downloadTask.albumName);
        cv.put(UID, downloadTask.uid);
        cv.put(ALBUM_COVER, downloadTask.albumCoverPath);
        cv.put(STATUS, downloadTask.downloadStatus);
        // userCoverPath has no constant and is written by its literal column name, here and in the
        // list form of save.
        cv.put("userCoverPath", downloadTask.userCoverPath);

        try {
            return DataBaseHelper.dbInsert(mContext, TABLE_NAME, cv) > 0;
        } catch (Throwable e) {
        }
        return false;
    }

    /**
     * 批量插入
     */
    public final List<Boolean> save(List<DownloadTask> downloadTask) {

        // A null or empty list returns null, matching what dbBatchInsert returns for an empty
        // list.
        if (downloadTask == null || downloadTask.size() <= 0) {
            return null;
        }
        List<ContentValues> contentValuesList = new ArrayList<ContentValues>();
        for (DownloadTask task : downloadTask) {
            ContentValues cv = new ContentValues();
            cv.put(TITLE, task.title);
            cv.put(NICKNAME, task.nickname);
            cv.put(PLAY_TIMES, task.plays_counts);
            cv.put(LIKES, task.favorites_counts);
            cv.put(DURATION, task.duration);
            cv.put(CREATE_AT, task.create_at);
            cv.put(PLAYURL32, task.playUrl32);
            cv.put(FILESIZE,  task.filesize);
            cv.put(DOWNLOADED, task.downloaded);
            cv.put(TRACK_ID, task.trackId);
            cv.put(COVER_SMALL, task.coverSmall);
            cv.put(PLAYURL64, task.playUrl64);
            cv.put(ORDER_NUM, task.orderNum);
            cv.put(ALBUM_ID, task.albumId);
            cv.put(ALBUM_NAME, task.albumName);
            cv.put(UID, task.uid);
            cv.put(ALBUM_COVER, task.albumCoverPath);
            cv.put(STATUS, task.downloadStatus);
            cv.put("userCoverPath", task.userCoverPath);

            contentValuesList.add(cv);
        }

        // TRACK_ID is the dedupe key, so the list holds one entry per task in input order. An
        // entry is false when that track_id is already in the table or its insert failed.
        return DataBaseHelper.dbBatchInsert(mContext, TABLE_NAME, contentValuesList, TRACK_ID);
    }


    /**
     * Rewrites the row whose track_id equals task.trackId. track_id, image_path and userCoverPath
     * are not put into cv, so those columns keep their stored values. The result is true whenever
     * dbUpdate does not throw, including when no row has that track_id.
     */
    public boolean updateSoundRecord(DownloadTask task){
        boolean result = true;
        String[] selectionArgs = {String.valueOf(task.trackId)};
        ContentValues cv = new ContentValues();
        cv.put(TITLE, task.title);
        cv.put(NICKNAME, task.nickname);
        cv.put(PLAY_TIMES, task.plays_counts);
        cv.put(LIKES, task.favorites_counts);
        cv.put(DURATION, task.duration);
        cv.put(CREATE_AT, task.create_at);
        cv.put(PLAYURL32, task.playUrl32);
        cv.put(FILESIZE,  task.filesize);
        cv.put(DOWNLOADED, task.downloaded);
        cv.put(PLAYURL64, task.playUrl64);
        cv.put(ORDER_NUM, task.orderNum);
        cv.put(ALBUM_ID, task.albumId);
        cv.put(ALBUM_NAME, task.albumName);
        cv.put(UID, task.uid);
        cv.put(ALBUM_COVER, task.albumCoverPath);
        cv.put(STATUS, task.downloadStatus);
        try {
            DataBaseHelper.dbUpdate(mContext, TABLE_NAME, cv, "track_id = ?",
                    selectionArgs);
        } catch (Throwable e) {
            result = false;
        }
        return result;
    }

    public boolean deleteAllRows(){
        boolean result = false;
        try{
            // The where clause "1" is true for every row, so all rows are removed; true means only
            // that no exception was thrown.
            DataBaseHelper.dbDelete(mContext, TABLE_NAME, "1", null);
            result = true;
        }catch (Throwable e){

        }

        return result;
    }
    /**
     * Returns true whenever dbDelete does not throw, whether zero or more rows matched.
     */
    public boolean deleteRecord(long trackId){
        boolean result = true;
        String[] selectionArgs = {String.valueOf(trackId)};
        try {
            DataBaseHelper.dbDelete(mContext, TABLE_NAME, "track_id = ?", selectionArgs);
        } catch (Throwable e) {
            result = false;
        }

        return result;
    }

    /**
     * True when at least one row has this track_id. A failed query or any other exception gives
     * false, and the cursor left open by dbRawQuery is closed in finally.
     */
    public boolean contains(long trackId){
        boolean result = false;
        String sql = "SELECT * FROM " + TABLE_NAME + " WHERE " + TRACK_ID + " = '" +
                trackId + "'";
        Cursor cursor = null;
        try {
            cursor = DataBaseHelper.dbRawQuery(mContext, sql, null);
            if(cursor.getCount() > 0){
                result = true;
            }
        } catch (Throwable e) {
        }finally {
            if(cursor != null){
                cursor.close();
            }
        }

        return result;
    }

    /**
     * A track counts as complete only when its row exists with downloaded above zero and equal to
     * filesize. For example filesize 1000 with downloaded 1000 gives true, downloaded 600 gives
     * false, and 0 with 0 gives false.
     */
    public boolean isDownloadCompleted(long trackId){
        boolean result = true;
        String sql = "SELECT * FROM " + TABLE_NAME + " WHERE " + TRACK_ID + " = ?" +
                " AND "+ DOWNLOADED +" > 0 AND "+DOWNLOADED+" = "+FILESIZE;
        String[] selectionArgs = {String.valueOf(trackId)};
        Cursor cursor = null;
        try {
            cursor = DataBaseHelper.dbRawQuery(mContext, sql, selectionArgs);
            if (cursor.getCount() <= 0) { // 不存在
                result = false;
            }
        } catch (Throwable e) {
            // Any error reports the track as not completed; finally still closes the cursor before
            // this return takes effect.
            return false;
        }finally {
            if(cursor != null){
                cursor.close();
            }
        }

        return result;
    }

    /**
     * 已下载数量
     */
    public int getCount(){
        // Counts every row of t_download, whatever its status, by loading all rows and reading the
        // cursor's count; any error gives 0.
        int count = 0;
        String sql = "SELECT * "+" FROM " + TABLE_NAME;
        Cursor cursor = null;
        try {
            cursor = DataBaseHelper.dbRawQuery(mContext ,sql, null);
            count = cursor.getCount();
        } catch (Throwable e) {
        }finally {
            if(cursor != null){
                cursor.close();
            }
        }

        return count;
    }

    /**
     * Reads every row of t_download and returns one DownloadTask per row in cursor order. Each
     * field is read by column name through getColumnIndex, so every name used must appear in the
     * SELECT list below.
     */
    public ArrayList<DownloadTask> readDownloadList(ExecutorService executorService, int status) {

        Cursor cursor = null;
        ArrayList<DownloadTask> downloadTasks = new ArrayList<DownloadTask>();
        try {
            String sql = "SELECT _download_id, title, nickname, play_times, likes, duration, create_at, playurl32, filesize, downloaded, status, track_id, image_path, playurl64, orderNum , albumId , albumName , uid , mAlbumImage,userCoverPath FROM t_download";
            cursor = DataBaseHelper.dbRawQuery(mContext ,sql, null);
            // Moving to the first row sets the position to 0. Each pass ends with moveToNext, and
            // the loop stops when the position reaches getCount(), one past the last row.
            cursor.moveToFirst();
            while (cursor.getPosition() != cursor.getCount()) {
                DownloadTask downloadTask = new DownloadTask();
                downloadTask.title = cursor.getString(cursor.getColumnIndex(TITLE));
                downloadTask.nickname = cursor.getString(cursor.getColumnIndex(NICKNAME));
                downloadTask.plays_counts = cursor.getInt(cursor.getColumnIndex(PLAY_TIMES));
                downloadTask.favorites_counts = cursor.getInt(cursor.getColumnIndex(LIKES));
                downloadTask.duration = cursor.getLong(cursor.getColumnIndex(DURATION));
                downloadTask.create_at = cursor.getLong(cursor.getColumnIndex(CREATE_AT));
                downloadTask.playUrl32 = cursor.getString(cursor.getColumnIndex(PLAYURL32));
                downloadTask.filesize = cursor.getLong(cursor.getColumnIndex(FILESIZE));
                downloadTask.downloaded = cursor.getLong(cursor.getColumnIndex(DOWNLOADED));
                downloadTask.downloadStatus = cursor.getInt(cursor.getColumnIndex(STATUS));
                downloadTask.trackId = cursor.getLong(cursor.getColumnIndex(TRACK_ID));
                downloadTask.playUrl64 = cursor.getString(cursor.getColumnIndex(PLAYURL64));
                downloadTask.orderNum = cursor.getInt(cursor.getColumnIndex(ORDER_NUM));
                downloadTask.albumId = cursor.getLong(cursor.getColumnIndex(ALBUM_ID));
                downloadTask.albumName = cursor.getString(cursor.getColumnIndex(ALBUM_NAME));
                downloadTask.uid = cursor.getLong(cursor.getColumnIndex(UID));
                downloadTask.coverSmall = cursor.getString(cursor.getColumnIndex(COVER_SMALL));
                downloadTask.albumCoverPath = cursor.getString(cursor.getColumnIndex(ALBUM_COVER));
                downloadTask.userCoverPath = cursor.getString(cursor.getColumnIndex("userCoverPath"));

                // unfinished tasks are reset to status 0 and resubmitted
                if (downloadTask.downloadStatus == 2 ||
                        downloadTask.downloadStatus == -1 ||
                        downloadTask.downloadStatus == 1 ||
                        downloadTask.downloadStatus == 0) {
                    downloadTask.downloadStatus = 0;
                    downloadTask.isRunning = true;
                    // The returned Future is kept on the task; rows with any other status value
                    // are listed but not submitted.
                    downloadTask.future = executorService.submit(downloadTask);
                }

                downloadTasks.add(downloadTask);

                cursor.moveToNext();
            }


        } catch (Throwable e) {
            // A failure mid-read is logged, and the tasks built so far are returned; those already
            // submitted were handed to the executor before the failure.
            Logger.log("readDownloadList1", e.toString(), true);
        }finally {
            if(cursor != null){
                cursor.close();
            }
        }
        return downloadTasks;
    }

    /**
     * Same as the overload above.
     */
    public ArrayList<DownloadTask> readDownloadList(ExecutorService executorService) {

        Cursor cursor = null;
        ArrayList<DownloadTask> downloadTasks = new ArrayList<DownloadTask>();
        try {
            String sql = "SELECT _download_id, title, nickname, play_times, likes, duration, create_at, playurl32, filesize, downloaded, status, track_id, image_path, playurl64, orderNum , albumId , albumName , uid , mAlbumImage,userCoverPath FROM t_download";
            // Like the other readers, closes the cursor from dbRawQuery in finally, since that
            // method leaves the cursor open for its caller.
            cursor = DataBaseHelper.dbRawQuery(mContext ,sql, null);
            cursor.moveToFirst();
            while (cursor.getPosition() != cursor.getCount()) {
                DownloadTask downloadTask = new DownloadTask();
                downloadTask.title = cursor.getString(cursor.getColumnIndex(TITLE));
                downloadTask.nickname = cursor.getString(cursor.getColumnIndex(NICKNAME));
                downloadTask.plays_counts = cursor.getInt(cursor.getColumnIndex(PLAY_TIMES));
                downloadTask.favorites_counts = cursor.getInt(cursor.getColumnIndex(LIKES));
                downloadTask.duration = cursor.getLong(cursor.getColumnIndex(DURATION));
                downloadTask.create_at = cursor.getLong(cursor.getColumnIndex(CREATE_AT));
                downloadTask.playUrl32 = cursor.getString(cursor.getColumnIndex(PLAYURL32));
                downloadTask.filesize = cursor.getLong(cursor.getColumnIndex(FILESIZE));
                downloadTask.downloaded = cursor.getLong(cursor.getColumnIndex(DOWNLOADED));
                downloadTask.downloadStatus = cursor.getInt(cursor.getColumnIndex(STATUS));
                downloadTask.trackId = cursor.getLong(cursor.getColumnIndex(TRACK_ID));
                downloadTask.playUrl64 = cursor.getString(cursor.getColumnIndex(PLAYURL64));
                downloadTask.orderNum = cursor.getInt(cursor.getColumnIndex(ORDER_NUM));
                downloadTask.albumId = cursor.getLong(cursor.getColumnIndex(ALBUM_ID));
                downloadTask.albumName = cursor.getString(cursor.getColumnIndex(ALBUM_NAME));
                downloadTask.uid = cursor.getLong(cursor.getColumnIndex(UID));
                downloadTask.albumCoverPath = cursor.getString(cursor.getColumnIndex(ALBUM_COVER));
                downloadTask.coverSmall = cursor.getString(cursor.getColumnIndex(COVER_SMALL));
                downloadTask.userCoverPath = cursor.getString(cursor.getColumnIndex("userCoverPath"));

                // unfinished tasks are reset to status 0 and resubmitted
                if (downloadTask.downloadStatus == -1 ||
                        downloadTask.downloadStatus == 1 ||
                        downloadTask.downloadStatus == 0 ||
                        downloadTask.downloadStatus == 2) {
                    downloadTask.downloadStatus = 0;
                    downloadTask.isRunning = true;
                    downloadTask.future = executorService.submit(downloadTask);
                }

                downloadTasks.add(downloadTask);

                cursor.moveToNext();
            }


        } catch (Throwable e) {
            // Logs under the same tag as the other overload, so a failure in either one shows up
            // the same way in the log.
            Logger.log("readDownloadList1", e.toString(), true);
        }finally {
            if(cursor != null){
                cursor.close();
            }
        }
        return downloadTasks;
    }
}
