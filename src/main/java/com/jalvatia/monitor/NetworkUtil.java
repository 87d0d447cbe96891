package com.jalvatia.monitor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.jalvatia.device.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * HTTP for the statistics reports, and the Wi-Fi check.
 */
public class NetworkUtil {

	public static boolean isWifiConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
		// Only Wi-Fi counts, so a connected mobile network gives false.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * Sends the body with POST (GET when body is null) and returns the reply text of a 200
	 * response, or null on any other status or failure.
	 *
	 * @param headers extra request headers, may be null
	 * @param followRedirects whether redirects are followed
	 * @param contentType content type of the body, may be null
	 */
	public String sendRequest(String url, Map<String, String> headers, boolean followRedirects, String contentType,
			byte[] body) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// The call blocks for up to 15 s on connect and again on each read. On Android it must
			// run off the main thread.
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			conn.setInstanceFollowRedirects(followRedirects);
			if (headers != null) {
				for (Map.Entry<String, String> header : headers.entrySet()) {
					conn.setRequestProperty(header.getKey(), header.getValue());
				}
			}
			if (body != null) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				if (contentType != null) {
					conn.setRequestProperty("Content-Type", contentType);
				}
				// Fixed length sends Content-Length and streams the body unbuffered. It matches
				// because the whole array is written.
				conn.setFixedLengthStreamingMode(body.length);
				OutputStream out = conn.getOutputStream();
				try {
					out.write(body);
				} finally {
					out.close();
				}
			}
			// Any other status gives null, including 204 and a redirect that is not followed.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			try {
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				byte[] chunk = new byte[4096];
				int n;
				while ((n = in.read(chunk)) != -1) {
					buffer.write(chunk, 0, n);
				}
				// The reply is always decoded as UTF-8, whatever charset the server names.
				return buffer.toString("UTF-8");
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Logger.log("NetworkUtil", "request failed: " + e);
			return null;
		} catch (IllegalArgumentException e) {
			Logger.log("NetworkUtil", "bad url: " + url);
			return null;
		} finally {
			// Disconnects on every path, including early returns and caught failures.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
