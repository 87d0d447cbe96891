/*
 * Refreshes the cached ad settings in the background. doInBackground downloads the config URL with
 * a GET and returns its text. onPostExecute runs on the main thread, parses that text and copies
 * the recognised keys of its banner object into the private preferences AdConfig reads. AdConfig
 * reads those preferences only in its constructor, so a refresh applies to later instances.
 */
package com.qq.e.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

final class ConfigTask extends AsyncTask {

	final AdConfig adConfig;

	ConfigTask(AdConfig config) {
		super();
		this.adConfig = config;
	}

	/**
	 * Only the first URL is used; the body lines are joined without line breaks, and any failure
	 * returns null.
	 */
	private static String fetchConfig(String... pConfUrl) {
		String url = pConfUrl[0];
		if (url != null) {
			DefaultHttpClient httpClient = new DefaultHttpClient();

			HttpGet httpGet = new HttpGet(url);

			try {
				HttpResponse response = httpClient.execute(httpGet);

				InputStream inputStream = response.getEntity().getContent();
				BufferedReader bufReader = new BufferedReader(
						new InputStreamReader(inputStream));
				StringBuffer stb = new StringBuffer();
				String line = null;
				while ((line = bufReader.readLine()) != null) {
					stb.append(line);
				}
				return stb.toString();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	@Override
	protected final Object doInBackground(Object[] pConfUrl) {
		String[] realConfUrl = (String[]) pConfUrl;
		return fetchConfig(realConfUrl);

	}

	@Override
	protected final void onPostExecute(Object pData) {
		String confData = (String) pData;
		if (confData != null) {
			try {
				JSONObject jsonObject = new JSONObject(confData);
				JSONObject adConfigJson = jsonObject.getJSONObject("banner");
				SharedPreferences sharedPreferences = adConfig.context
						.getSharedPreferences("adconfig",
								Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				// Keys absent from the JSON keep their stored values; values are saved as strings.
				for (String s : AdConfig.configKeys) {
					if (adConfigJson.has(s)) {
						editor.putString(s, adConfigJson.getString(s));
					}
				}
				editor.commit();
			} catch (Exception e) {
				// a malformed config is ignored
			}
		}
	}
}
