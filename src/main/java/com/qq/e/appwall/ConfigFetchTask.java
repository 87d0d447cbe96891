/*
 * Downloads the app wall config text in the background. Back on the main thread, it copies the
 * known keys from the text's appwall JSON object into the adconfig preferences that AppwallConfig
 * reads.
 */
package com.qq.e.appwall;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

final class ConfigFetchTask extends AsyncTask {
	private final AppwallConfig config;

	ConfigFetchTask(AppwallConfig config) {
		this.config = config;
	}

	/**
	 * Only the first url is used. Lines are joined without separators, which JSON parsing
	 * tolerates, and a null url or any failure yields null, so onPostExecute writes nothing.
	 */
	private static String fetchText(String... urls) {
		String url = urls[0];
		if (url != null) {
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpGet httpget = new HttpGet(url);
			try {
				HttpResponse response = httpclient.execute(httpget);
				HttpEntity entity = response.getEntity();
				InputStream input = entity.getContent();
				BufferedReader read = new BufferedReader(
						new InputStreamReader(input));
				StringBuffer sb = new StringBuffer();
				while (true) {
					String line = read.readLine();
					if (line == null) {
						break;
					}
					sb.append(line);
				}

				String data = sb.toString();
				return data;
			} catch (Exception e) {
			}
		}
		return null;
	}

	@Override
	protected final Object doInBackground(Object... params) {
		return fetchText((String[]) params);
	}

	@Override
	protected final void onPostExecute(Object result) {
		String data = (String) result;

		if (data != null) {
			try {
				// A body that is not JSON or lacks an appwall object throws JSONException, leaving
				// the preferences untouched.
				JSONObject json = new JSONObject(data);
				JSONObject innerdata = json.getJSONObject("appwall");
				SharedPreferences sp = config.context.getSharedPreferences(
						"adconfig", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				String[] keys = AppwallConfig.CONFIG_KEYS;
				int count = keys.length;
				for (int index = 0; index < count; ++index) {
					String k = keys[index];
					// Keys absent from the response keep their stored values. getString turns
					// numbers into text, so "matchpkg": 1 is stored as "1".
					if (innerdata.has(k)) {
						String value = innerdata.getString(k);
						editor.putString(k, value);
					}
				}

				editor.commit();
			} catch (JSONException e) {

			}
		}

	}
}
