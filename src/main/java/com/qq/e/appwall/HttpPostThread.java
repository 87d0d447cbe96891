/*
 * Sends a form-encoded HTTP POST on its own thread and ignores the result. The constructor stores
 * a URL and an optional "key=value&key=value" string. run() splits that string into name/value
 * pairs, encodes them as the request body and executes the request. The response is discarded, and
 * encoding and network errors are swallowed.
 */
package com.qq.e.appwall;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public final class HttpPostThread extends Thread {
  private String url;
  /**
   * Raw "key=value" pairs joined by "&"; null sends the POST with no body.
   */
  private String params;

  public HttpPostThread(String url, String params) {
    this.url = url;
    this.params = params;
  }

  @Override
  public final void run() {
    HttpClient client = new DefaultHttpClient();
    HttpPost post = new HttpPost(url);
    if (params != null) {
      String[] allParams = params.split("&");
      List<NameValuePair> list = new ArrayList<NameValuePair>();
      for (String param : allParams) {
        // Each pair is cut at its first "=", so "a=b=c" yields key "a" and value "b=c".
        int index = param.indexOf("=");
        String value = param.substring(index + 1);
        String key = param.substring(0, index);
        if (key != null && value != null) {
          NameValuePair p = new BasicNameValuePair(key, value);
          list.add(p);
        }
      }
      try {
        // The pairs are URL-encoded again here, so a value already holding "%20" is sent as
        // "%2520".
        HttpEntity entity = new UrlEncodedFormEntity(list);
        post.setEntity(entity);
      } catch (UnsupportedEncodingException e) {
      }
    }
    try {
      // Only the side effect of the request matters; any failure just ends the thread.
      HttpResponse response = client.execute(post);
    } catch (ClientProtocolException e) {
    } catch (IOException e) {
    }

    super.run();
  }

}
