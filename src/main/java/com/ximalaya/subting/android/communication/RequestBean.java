/*
 * Reads a URL's size with an HTTP HEAD request, returning the Content-Length header value, or -1
 * when the url is null, no headers come back or none is named Content-Length.
 */
package com.ximalaya.subting.android.communication;

import android.content.Context;

import com.ximalaya.subting.android.util.HttpUtil;

import org.apache.http.Header;

public class RequestBean {
	
	public static long netGetFileLength(String url, Context context) 
	{
		if(url == null) return -1;
		HttpUtil httpUtil = new HttpUtil(context);
		Header[] hd = httpUtil.executeHead(url);
		if(hd != null){
			for (Header head : hd) {
				if (head.getName().equalsIgnoreCase("Content-Length")) {  
			        return Long.decode(head.getValue());  
			    }  
			}
			
			return -1;
		}else{
			return -1;
		}

	}

}
