/*
 * Finds writable storage volumes and derives the app's download folders from them.
 * determineStorageUtils must run first. It collects candidate mount points from the primary
 * external storage and the vold.fstab file into a scratch list, drops unusable ones, publishes
 * labels, paths, count and externalDownloadPaths as static state, then creates the folders. The
 * availability checks, location helpers, size and cleanup methods all read that static state, and
 * the chosen download location is saved through SharedPreferencesUtil.
 */
package com.ximalaya.subting.android.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;

import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.MyApplication;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Scanner;

/**
 *  sd卡有关的工具类
 */
@SuppressLint("NewApi")
public class StorageUtils{
	/**
	 * 可用存储设备数量，为0时设备可能没有sd卡
	 */
	public static int count = 0;
	/**
	 * One "subting" folder per secondary volume, rebuilt by setProperties.
	 */
	public static ArrayList<String> externalDownloadPaths = new ArrayList<String>();
	public static String[] labels ;//中文名称
	public static String[] paths ;//路径

	/**
	 * Scratch list of candidate mount points, filled by readVoldFile and emptied at the end of
	 * setProperties.
	 */
	private static ArrayList<String> sVold = new ArrayList<String>();

	/**
	 * The steps run in this order because each one reads what the previous step left in sVold or
	 * in the static fields.
	 */
	public static void determineStorageUtils(Context context) {
		readVoldFile();
		testAndCleanList();
		setProperties();		
		checkAndMakeDownloadFolder();
	}

	private static void readVoldFile() {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			// The primary external storage is added first, so when mounted it sits at index 0.
			sVold.add(Environment.getExternalStorageDirectory().getPath());
		}
		try {
			final Scanner scanner = new Scanner(new File("/system/etc/vold.fstab"));
			while (scanner.hasNext()) {
				String line = scanner.nextLine();
				if (line.startsWith("dev_mount")) {
					String[] lineElements = line.split(" ");
					// A line such as "dev_mount sdcard /mnt/sdcard auto ..." holds the mount point
					// in its third space-separated field; any text after a colon is cut off.
					String path = lineElements[2];
					if (path.contains(":"))
						path = path.substring(0, path.indexOf(":"));
					// USB mount points are not offered as storage.
					if (path.contains("usb"))
						continue;

					if (!sVold.contains(path))
						sVold.add(path);
				}
			}
		} catch (Exception e) {
			// A missing or unreadable fstab leaves only the primary storage in the list.
			e.printStackTrace();
		}

	}

	private static void testAndCleanList() {
		for (int i = 0; i < sVold.size(); i++) {
			String voldPath = sVold.get(i);
			File path = new File(voldPath);
			// Removing at i and then decrementing i keeps the element that shifts into slot i from
			// being skipped.
			if (!path.exists() || !path.isDirectory() || !path.canWrite() )
				sVold.remove(i--);
		}
	}


	private static void setProperties() {
		ArrayList<String> label = new ArrayList<String>();
		if(sVold.size() > 0 ){
			for (int i = 0; i < sVold.size(); i++) {
				// Labels are "存储卡" plus the index, e.g. "存储卡0".
				StringBuffer stringBuffer = new StringBuffer("存储卡").append(i);
				// These checks read count and externalDownloadPaths as they stand before being
				// reassigned below, so they see the values from any earlier run (zero and empty on
				// the first).
				if(isInternalSDcard(new File(sVold.get(i)))){
					stringBuffer.append("(内置)");
				}
				else if(isExternalSDcard(new File(sVold.get(i)))){
					stringBuffer.append("(外置)");
				}
				label.add(stringBuffer.toString());
			}
		}

		labels = new String[label.size()];
		label.toArray(labels);

		paths = new String[sVold.size()];
		sVold.toArray(paths);

		// Determine number of elements:
		count = Math.min(labels.length, paths.length);

		// Built from the paths array just filled; sVold is then cleared so a repeat run starts
		// from an empty list.
		externalDownloadPaths = readExternalLocations();
		sVold.clear();
	}



	private static final ArrayList<String> readExternalLocations() {
		ArrayList<String> downloadList = new ArrayList<String>();
		// When the primary storage is not mounted every path gets a folder; otherwise the primary
		// directory is skipped. Both "/mnt/sdcard2" and "/mnt/sdcard2/" become
		// "/mnt/sdcard2/subting".
		for (int i = 0; i < StorageUtils.paths.length; ++i) {
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
				downloadList.add(!StorageUtils.paths[i].endsWith("/") ? new StringBuffer(StorageUtils.paths[i]).append("/").append("subting").toString() :  new StringBuffer(StorageUtils.paths[i]).append("subting").toString() );
			}else if(!StorageUtils.paths[i].equals(Environment.getExternalStorageDirectory().getAbsolutePath())){
				downloadList.add(!StorageUtils.paths[i].endsWith("/") ? new StringBuffer(StorageUtils.paths[i]).append("/").append("subting").toString() : new StringBuffer(StorageUtils.paths[i]).append("subting").toString() );
			}
		}
		return downloadList;
	}


	// Note that Internet Memory not always avaliable...
	public final static boolean isInternalSDcardAvaliable() {
		boolean isAvaliable = false;
		// If we found at least one additional storage device:
		if ((count > 0)
				// And primary external is currently mounted:
				&& (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))) {
			isAvaliable = true;
		}
		return isAvaliable;
	}


	public final static boolean isExternalSDcardAvaliable() {
		boolean isAvaliable = false;
		// If we found at least one additional storage device:
		if ((count > 0)
				// And at least one external download path exists:
				&& (externalDownloadPaths.size()>0)) {
			isAvaliable = true;
		}
		return isAvaliable;
	}

	/**
	 * 判断是否是内置sd卡
	 * @param file
	 * @return
	 */
	public final static boolean isInternalSDcard(File file) {
		boolean isInternal = false;
		try {
			if(isInternalSDcardAvaliable()
					&& file.getCanonicalPath().contains((Environment.getExternalStorageDirectory().getCanonicalPath()))){
				isInternal = true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return isInternal;
	}

	/**
	 * 是否是外置sd卡
	 * @param file
	 * @return
	 */
	public final static boolean isExternalSDcard(File file) {
		if(isExternalSDcardAvaliable()){
			for (String str : externalDownloadPaths) {
				try {
					// Matches when a download path contains the file's canonical path, e.g.
					// "/mnt/sdcard2/subting" contains "/mnt/sdcard2".
					if(str.contains(file.getCanonicalPath())){
						return true;
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}

	public final static String getInternalLocation() {

		// Null when the primary storage is unavailable.
		return isInternalSDcardAvaliable() ? AppConstants.INTERNAL_DOWNLOAD_DIR
				: null;
	}

	public final static ArrayList<String> getExternalLocation() {
		// Returns the static list itself, or null when no external folder exists.
		return isExternalSDcardAvaliable() ? externalDownloadPaths : null;
	}

	public final static void checkAndMakeDownloadFolder() {
		// The app directory is created before the per-volume folders.
		ToolUtil.createAppDirectory();
		if (externalDownloadPaths != null && externalDownloadPaths.size() > 0) {
			for(String path : externalDownloadPaths){
				ToolUtil.createDirectory(path);
			}
		}
	}

	public final static boolean isDownloadLocationAvaliable(String path){
		if (Utilities.isNotBlank(path)) {
			File dir = new File(path);
			// A location counts only if it exists as a directory the app can both read and write;
			// blank input is rejected.
			if(dir.isDirectory() && dir.canRead() && dir .canWrite() ){
				return true;
			}
		}
		return false;
	}

	public final static String getCurrentDownloadLocation(){
		// When the saved path is blank or unusable, a default is chosen instead, and that call
		// also saves it.
		String path = SharedPreferencesUtil.getInstance(MyApplication.getMyApplicationContext()).getString("download_location");
		if( isDownloadLocationAvaliable(path) ){
			return path;
		}
		else{
			return setDefaultDownloadLocation();
		}
	}

	public static final String setDefaultDownloadLocation(){
		if(isInternalSDcardAvaliable()){
			// The internal directory is preferred; setDownloadLocation saves it only if it already
			// exists as a directory, but it is returned either way.
			setDownloadLocation(AppConstants.INTERNAL_DOWNLOAD_DIR);
			return AppConstants.INTERNAL_DOWNLOAD_DIR;
		}
		else if(isExternalSDcardAvaliable()){
			for (String path : externalDownloadPaths) {
				// Otherwise the first usable external folder in list order is saved and returned;
				// null when nothing qualifies.
				if(isDownloadLocationAvaliable(path)){
					setDownloadLocation(path);
					return path;
				}
			}
		}
		return null;
	}


	public final static void setDownloadLocation(String str){
		if (!Utilities.isBlank(str)) {
			final File dir = new File(str);
			if (dir.isDirectory()) {// 目录存在
				SharedPreferencesUtil.getInstance(MyApplication.getMyApplicationContext()).saveString("download_location", str);
			}
		}
	}

	public final static String getDownloadDir(String fileDir){
		if(Utilities.isBlank(fileDir)){
			return null;
		}
		// 包含 ting 或 download 的目录直接使用
		if (fileDir.contains("ting")||fileDir.contains("download")) {
			return fileDir;
		}
		if (fileDir.endsWith("")) {
		}
		// E.g. "/mnt/ext" becomes "/mnt/ext/subting"; because the result contains "ting", passing
		// it back in returns it unchanged.
		return fileDir.endsWith("/") ? new StringBuffer(fileDir).append("subting").toString() : new StringBuffer(fileDir).append("/").append("subting").toString();
	}

	/**
	 * 获取已下载  所占空间
	 */
	public static final double getTotalDownloadSize(){
		// Adds up the internal download directory and each external folder, in whatever unit
		// MyFileUtils.getDirSize reports; each source counts only when its availability check
		// passes.
		double totalMemorySize = 0;
		if( isInternalSDcardAvaliable() ){
			File dir = new File(AppConstants.INTERNAL_DOWNLOAD_DIR);
			totalMemorySize += MyFileUtils.getDirSize(dir);
		}
		if( isExternalSDcardAvaliable() ){
			for(String path :externalDownloadPaths){
				File dir = new File(path);
				totalMemorySize += MyFileUtils.getDirSize(dir);
			}
		}
		return totalMemorySize;
	}

	/**
	 *获取剩余空间
	 */
	public static final double getFreeStorageSize(){
		double freeSpace = 0 ;
		if( isInternalSDcardAvaliable() ){
			File dir = new File(AppConstants.INTERNAL_DOWNLOAD_DIR);
			// Same pattern as getTotalDownloadSize, using the free space MemorySpaceUtil reports
			// per directory.
			freeSpace += MemorySpaceUtil.getAvailableMemorySize(dir);
		}
		if( isExternalSDcardAvaliable() ){
			for(String path :externalDownloadPaths){
				File dir = new File(path);
				freeSpace += MemorySpaceUtil.getAvailableMemorySize(dir);
			}
		}
		return freeSpace;
	}

	public static final double getTotalStorageSize(){
		double totlaSpace = 0 ;
		if( isInternalSDcardAvaliable() ){
			File dir = new File(AppConstants.INTERNAL_DOWNLOAD_DIR);
			// Same pattern again, using total capacity per directory.
			totlaSpace += MemorySpaceUtil.getTotalMemorySize(dir);
		}
		if( isExternalSDcardAvaliable() ){
			for(String path :externalDownloadPaths){
				File dir = new File(path);
				totlaSpace += MemorySpaceUtil.getTotalMemorySize(dir);
			}
		}
		return totlaSpace;
	}
	/**
	 * 清除下载文件
	 */
	public static final void cleanAllDownloadFiles(){
		// Deletes the internal download directory and every external folder, each only when its
		// availability check passes.
		if( isInternalSDcardAvaliable() ){
			File dir = new File(AppConstants.INTERNAL_DOWNLOAD_DIR);
			MyFileUtils.deleteFile(dir);
		}
		if( isExternalSDcardAvaliable() ){
			for(String path :externalDownloadPaths){
				File dir = new File(path);
				MyFileUtils.deleteFile(dir);
			}
		}
	}

	public final void codingOutlines() {
	}

}
