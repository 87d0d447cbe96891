/*
 * Holds request result codes and endpoint URLs built by appending paths to
 * AppConstants.SERVER_NET_ADDRESS.
 */
package com.ximalaya.subting.android.constants;

import com.ximalaya.subting.android.AppConstants;

/**
 * 静态常量类 收集url与常用的变量
 * 
 */
public class UrlConstants {
	public static final int REQUEST_ERROR = 1;
	public static final int ANALYSIS_ERROR = 2;
	/**
	 * DownLoadTools.QueryOrderNumInAlbum returns this value from every path.
	 */
	public static final int REQUEST_SUCCESS = 3;

	/**
	 * 根据AlbumId和TrackId获取位置Oum
	 */
	public static final String url_get_soundOrder_album = AppConstants.SERVER_NET_ADDRESS
			+ "mobile/album/track/order_num";
	
	/**
	 * Each path is appended with no leading slash, so the base address must end with one.
	 */
	public static final String url_bind_subApp = AppConstants.SERVER_NET_ADDRESS + "mobile/pns/bind/subapp";
	
	public static final String url_logout= AppConstants.SERVER_NET_ADDRESS + "mobile/logout";
	
}
