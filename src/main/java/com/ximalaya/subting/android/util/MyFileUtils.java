/*
 * Helpers for local files: measuring and recursively deleting files or directory trees, clearing
 * the image cache directory, and reading or writing text files on external storage. The read and
 * write helpers do nothing unless external storage is mounted, and they swallow every exception,
 * so on failure a reader returns null and a writer silently does nothing. writeDownloadSoundToSD
 * and getDownloadSoundFromSD build the same path under ting/download, named by the MD5 of
 * downloadDataFileName, so what one writes the other reads back.
 */
package com.ximalaya.subting.android.util;

import android.content.Context;
import android.os.Environment;

import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.transaction.download.DownloadHandler;

import java.io.File;

public class MyFileUtils {
    private static String downloadDataFileName = "download_data.txt";
    /**
     * Returns the size in megabytes, summed recursively over a directory. For example, a
     * 2,097,152-byte file gives 2.0, and a path that does not exist gives 0.
     */
    public static double getDirSize(File file) {

        double size = 0;
        if (file.exists()) {
            if (file.isDirectory()) {

                for (File f : file.listFiles()) {
                    size += getDirSize(f);
                }
            } else {
                double bytes = file.length();
                size = bytes / 1024.0 / 1024.0;
                return size;
            }
        }
        return size;
    }

    /**
     * Deletes depth-first, because a directory can only be deleted once it is empty. The final
     * delete then removes the emptied directory; for a plain file it is simply a second attempt.
     */
    public static void deleteFile(File file) {
    	if (file.exists()) {
		    if (file.isFile()) {
		        file.delete();
		    } else if (file.isDirectory()) {
		        File files[] = file.listFiles();
		        for (int i = 0; i < files.length; i++) {
		        	deleteFile(files[i]);
		        }
		    }
			file.delete();
    	}
    }

    public static void deleteFileForImage(){
        File dir=new File(AppConstants.CACHE_DIR);
        if (dir != null && dir.isDirectory()) {
            File[] files=dir.listFiles();
            for (File f : files) {
                f.delete();
            }
        }
    }

	public static void deleteFileFromSdcard(String path, String name) {
		if (android.os.Environment.MEDIA_MOUNTED.equals(
				android.os.Environment.getExternalStorageState())
				&& Environment.getExternalStorageDirectory().canWrite()) {
			File file = new File(path);
			if (file.exists()) {
				file.delete();
			}
		}
	}

	/**
	 * 写文件到SD卡
	 */
    public static void writeCrashLogToSD(String msg) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            try {
                String path = Environment.getExternalStorageDirectory().getPath();

                String filePath = path + "/ting/crash_log.txt";

                File file = new File(filePath);
                // writeStringToFile replaces the file's contents on every call, so only the latest
                // crash message is kept.
                org.apache.commons.io.FileUtils.writeStringToFile(file, msg);

            }  catch (Exception e) {

            }
        }
    }

    public static void writeDownloadSoundToSD(String msg) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            try {
                String path = Environment.getExternalStorageDirectory().getPath();

                String filePath = path + "/ting/download/"+ MD5.md5(downloadDataFileName);

                File file = new File(filePath);
                org.apache.commons.io.FileUtils.writeStringToFile(file, msg);

            }  catch (Exception e) {

            }
        }
    }

    public static String getDownloadSoundFromSD() {
        String ret = null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            try {
                String path = Environment.getExternalStorageDirectory().getPath();

                String filePath = path + "/ting/download/"+ MD5.md5(downloadDataFileName);

                ret = getStringFromFile(filePath);

            }  catch (Exception e) {

            }
        }
        return ret;
    }

    public  static String getStringFromFile(String fileName) {
        String ret = null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            try {


                File file = new File(fileName);
                ret = org.apache.commons.io.FileUtils.readFileToString(file);

            }  catch (Exception e) {

            }
        }
        return ret;
    }

    public static final boolean isSourceInLocal(Context context, String sourceUrl){
		// True only for a non-blank URL that DownloadHandler reports as downloaded. The blank
		// check runs first, so a blank URL never reaches DownloadHandler.
		return Utilities.isNotBlank(sourceUrl) && DownloadHandler.hasDownloaded(sourceUrl, context);
	}

}
