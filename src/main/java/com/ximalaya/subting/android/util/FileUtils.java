package com.ximalaya.subting.android.util;

/**
 * Same helpers as MyFileUtils; deleteFile removes a file or a whole folder.
 */
public class FileUtils extends MyFileUtils {
}
