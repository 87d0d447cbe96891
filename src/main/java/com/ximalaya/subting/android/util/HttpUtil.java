/*
 * Sends GET, HEAD, form POST and multipart POST requests through the application's shared
 * HttpClient and returns the response body as a string. Each GET and POST first puts a device
 * cookie in the client's cookie store and sets user-agent and Accept headers, then adds device,
 * version and deviceId fields to the caller's parameters. GET queries and multipart bodies also
 * carry a "key" field: an MD5 signature over privateKey and the parameter values, sorted. Only a
 * 200 status yields a body; any other status, and any exception these methods catch, gives null.
 */
package com.ximalaya.subting.android.util;

import android.content.Context;
import android.graphics.Bitmap;

import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.MyApplication;
import com.ximalaya.subting.android.model.upload.ExFileBody;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class HttpUtil {
    private static final String TAG = "HttpUtil";
    /**
     * Supplies the client, user agent, version and device id. The client is shared, so the cookie
     * store that putCommonCookie writes to is the same for every HttpUtil instance.
     */
    private MyApplication myApplication;
    /**
     * Used only as an extra entry in the signature list, sorted together with the values; it is
     * never sent as a field itself.
     */
    private String privateKey = "YOUR_PRIVATE_KEY";

    /**
     * Takes the application context of any given context; a null context falls back to the
     * MyApplication singleton.
     */
    public HttpUtil(Context context) {
        if (context != null)
            myApplication = (MyApplication) context.getApplicationContext();
        else
            myApplication = MyApplication.getInstance();
    }

    public String executeGet(String url) {
        HashMap<String,String> hashMap = new HashMap<>();
        // An empty map rather than null, so the signing path still runs and the query still gets
        // the device fields and key.
        return executeGet(url,hashMap);
    }

    /**
     * The caller's map is changed: the common fields are added and blank entries are removed.
     * Returns null when the client is null, the status is not 200, or anything throws.
     */
    public String executeGet(String url, Map<String, String> params) {
        String result = null;
        try {
            HttpClient client = myApplication.getHttpClient();
            if (client == null) {
                Logger.log("获取 client为null");
                return result;
            } else {
                if (params != null) {
                    // The appended string starts with "?", so url is expected to carry no query of
                    // its own.
                    url += encryptGetParams(params);
                }
                Logger.log("url:"+url);
                HttpGet httpGet = putGetHeadParams(url);
                HttpResponse response;
                response = client.execute(httpGet);
                int responseCode = response.getStatusLine().getStatusCode();
                if (responseCode == HttpStatus.SC_OK) {
                    result = EntityUtils.toString(response.getEntity());
                }
                return result;
            }
        } catch (Exception e) {
            Logger.log(e);
            return result;
        }
    }

    /**
     * The cookie is stored before the request is built, so the client sends it when this request
     * executes.
     */
    private HttpGet putGetHeadParams(String url) {
        putCommonCookie();
        HttpGet httpGet = new HttpGet(url);
        httpGet.addHeader("user-agent", myApplication.getUserAgent());
        httpGet.addHeader("Accept", "*/*");
        return httpGet;
    }

    private HttpPost putPostHeadParams(String url) {
        putCommonCookie();
        HttpPost httpPost = new HttpPost(url);
        httpPost.addHeader("user-agent", myApplication.getUserAgent());
        httpPost.addHeader("Accept", "*/*");
        return httpPost;
    }

    /**
     * Builds "?k1=v1&k2=v2&...&key=signature". Only the values and privateKey are hashed; the
     * parameter names are not.
     */
    private String encryptGetParams(Map<String, String> params) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        String paramsUrl = "?";
        // These puts overwrite any caller values stored under the same names.
        params.put("device", "android");
        params.put("version", myApplication.getVersion());
        params.put("deviceId", myApplication.getDeviceId_2());
        ArrayList<String> keys = new ArrayList<>();
        keys.add(privateKey);
        if (params != null) {
            Iterator<String> it = params.keySet().iterator();
            while (it.hasNext()) {
                String key = it.next();
                String value = params.get(key);
                // A null or whitespace-only value is left out of both the query and the signature.
                if (null == value || value.trim().equals("")) {
                    it.remove();
                    params.remove(key);
                    continue;
                } else {
                    // The value is sent percent-encoded in UTF-8 (a space as %20). The signature
                    // takes it with only its spaces escaped, so "a b" is hashed as "a%20b".
                    String newValue = value.replaceAll(" ","%20");
                    // Only spaces differ between the two forms, because a literal plus is already
                    // encoded as %2B before the replace. For example, "a b+c" is sent as
                    // "a%20b%2Bc" and hashed as "a%20b+c".
                    paramsUrl += key + "=" + URLEncoder.encode(value, "UTF-8").replace("+", "%20") + "&";
                    keys.add(newValue);
                }
            }
        }
        String keyString = "";
        // Sorting makes the hash independent of HashMap iteration order, while the query keeps
        // that order. The order is plain String order, so "10" sorts before "2".
        Collections.sort(keys);
        for (String str : keys) {
            keyString += str;
        }
        String signature = MD5.md5(keyString);
        // Each pair ends in "&", so the key joins cleanly. The query is never just "?key=" because
        // device is always "android".
        paramsUrl += "key=" + signature;
        return paramsUrl;
    }

    public String executePost(String url) {
        // A fresh list, so the common fields are added and a form body is always built.
        return executePost(url,new ArrayList<NameValuePair>());
    }

    /**
     * The caller's list gets the three common fields appended. A null list sends no body at all,
     * so only the cookie carries the device data. Form posts are not signed.
     */
    public String executePost(String url, List<NameValuePair> params){
        String result = null;
        HttpPost post = putPostHeadParams(url);

        HttpContext httpContext = new BasicHttpContext();
        try {
            if(params!=null){
                params.add(new BasicNameValuePair("deviceId",myApplication.getDeviceId_2()));
                params.add(new BasicNameValuePair("device","android"));
                params.add(new BasicNameValuePair("version",myApplication.getVersion()));
                post.setEntity(new UrlEncodedFormEntity(params,HTTP.UTF_8));
            }
            HttpClient httpClient = null;
            httpClient = myApplication.getHttpClient();
            // If getHttpClient returns null, the NullPointerException is caught below and the
            // method returns null.
            HttpResponse httpResponse = httpClient.execute(post,httpContext);
            // Built only for the debug log after the request has gone out; each pair is followed
            // by "&".
            StringBuffer logstr = new StringBuffer("?");
            if (params != null) {
                for (NameValuePair param : params) {
                    logstr.append(param.getName()+"="+param.getValue());
                    logstr.append("&");
                }
            }

            Logger.d("RemoteRequester:doPost",url+logstr);
            int responseCode = httpResponse.getStatusLine().getStatusCode();
            if (responseCode == HttpStatus.SC_OK) {
                result = EntityUtils.toString(httpResponse.getEntity());
            }
        } catch (Exception e) {
            Logger.log("Exception:" + e);
        }
        return result;
    }

    /**
     * Copies non-blank entries into a pair list and removes blank ones from the caller's map. The
     * common fields are appended after the caller's pairs, and this form body is unsigned.
     */
    public String executePost(String url, HashMap<String, String> params) {
        String result = null;
        List<NameValuePair> lists = new ArrayList<NameValuePair>();
        if (params != null) {
            Iterator<String> it = params.keySet().iterator();
            while (it.hasNext()) {
                String key = it.next();
                String value = params.get(key);
                if (value == null || value.trim().equals("")) {
                    it.remove();
                    params.remove(key);
                } else {
                    lists.add(new BasicNameValuePair(key, value));
                }
            }
        }
        HttpPost post = putPostHeadParams(url);

        HttpContext httpContext = new BasicHttpContext();
        try {
            lists.add(new BasicNameValuePair("deviceId",myApplication.getDeviceId_2()));
            lists.add(new BasicNameValuePair("device","android"));
            lists.add(new BasicNameValuePair("version",myApplication.getVersion()));
            post.setEntity(new UrlEncodedFormEntity(lists, HTTP.UTF_8));
            HttpClient httpClient = null;
            httpClient = myApplication.getHttpClient();
            HttpResponse httpResponse = httpClient.execute(post, httpContext);
            StringBuffer logstr = new StringBuffer("?");
            for (NameValuePair param : lists) {
                logstr.append(param.getName() + "=" + param.getValue());
                logstr.append("&");
            }
            Logger.d("RemoteRequester:doPost", url + logstr);
            int responseCode = httpResponse.getStatusLine().getStatusCode();
            if (responseCode == HttpStatus.SC_OK) {
                result = EntityUtils.toString(httpResponse.getEntity());
                return result;
            }
        } catch (Exception e) {
            Logger.log("Exception:" + e);
        }
        return result;
    }

    /**
     * Every non-null file is added under the same part name fileKey with type image/jpeg. params
     * must not be null, because encryptPostParams writes into it; a null map throws inside the try
     * and the call returns null.
     */
    public String executePost(String url, HashMap<String, String> params, String fileKey, File... files) {
        String result = null;
        HttpPost post = putPostHeadParams(url);
        HttpContext httpContext = new BasicHttpContext();
        try {

            MultipartEntity mutilEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
            // Text fields and the key part go into the entity before any file parts.
            encryptPostParams(mutilEntity, params);
            HttpClient httpClient = null;
            if (files != null) {
                for (File file : files) {
                    if (file != null) {
                        mutilEntity.addPart(fileKey, new FileBody(file, "image/jpeg"));
                    }
                }
            }
            post.setEntity(mutilEntity);
            httpClient = myApplication.getHttpClient();
            HttpResponse httpResponse = httpClient
                    .execute(post, httpContext);
            int responseCode = httpResponse.getStatusLine().getStatusCode();
            if (responseCode == HttpStatus.SC_OK) {
                result = EntityUtils.toString(httpResponse.getEntity());
                return result;
            }

        } catch (Exception e) {
            Logger.log("Exception:" + e);
        }
        return result;
    }

    /**
     * Same as the fileKey overload, but every file uses the fixed part name "myfile".
     */
    public String executePost(String url, HashMap<String, String> params, File... files) {
        String result = null;
        HttpPost post = putPostHeadParams(url);
        HttpContext httpContext = new BasicHttpContext();
        try {

            MultipartEntity mutilEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
            encryptPostParams(mutilEntity, params);
            HttpClient httpClient = null;
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    if (files[i] != null) {
                        mutilEntity.addPart("myfile", new FileBody(files[i], "image/jpeg"));
                    }
                }
            }
            post.setEntity(mutilEntity);
            httpClient = myApplication.getHttpClient();
            HttpResponse httpResponse = httpClient.execute(post, httpContext);
            int responseCode = httpResponse.getStatusLine().getStatusCode();
            if (responseCode == HttpStatus.SC_OK) {
                result = EntityUtils.toString(httpResponse.getEntity());
            }

        } catch (Exception e) {
            Logger.log("Exception:" + e);
        }
        return result;
    }


    /**
     * Each non-null bitmap is turned into bytes by BitmapUtils.getBitmapByte and sent as an
     * "image" part named "Multi-data". Null entries are skipped.
     */
    public String executePost(String url, HashMap<String, String> params, Bitmap... bitmaps) {
        String result = null;
        HttpPost post = putPostHeadParams(url);
        HttpContext httpContext = new BasicHttpContext();
        try {

            MultipartEntity mutilEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
            encryptPostParams(mutilEntity, params);
            HttpClient httpClient = null;
            if (bitmaps != null) {
                for (Bitmap bitmap : bitmaps) {
                    if (bitmap == null) {
                        continue;
                    } else {
                        ByteArrayBody bab = new ByteArrayBody(BitmapUtils.getBitmapByte(bitmap), "Multi-data");

                        mutilEntity.addPart("image", bab);
                    }
                }
            }
            post.setEntity(mutilEntity);
            httpClient = myApplication.getHttpClient();
            HttpResponse httpResponse = httpClient.execute(post, httpContext);
            int responseCode = httpResponse.getStatusLine().getStatusCode();
            if (responseCode == HttpStatus.SC_OK) {
                result = EntityUtils.toString(httpResponse.getEntity());
            }
        } catch (Exception e) {
            Logger.log("Exception:" + e);
        }
        return result;
    }


    /**
     * Each non-null ExFileBody is passed to addPart as it is, under the part name "File".
     */
    public String executePost(String url, HashMap<String, String> params, ExFileBody... exFileBody) {
        String result = null;
        HttpPost post = putPostHeadParams(url);
        HttpContext httpContext = new BasicHttpContext();
        try {
            MultipartEntity mutilEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
            encryptPostParams(mutilEntity, params);
            HttpClient httpClient = null;
            if (exFileBody != null) {
                for (ExFileBody exFileBodyItem : exFileBody) {
                    if (exFileBodyItem == null) {
                        continue;
                    } else {
                        mutilEntity.addPart("File", exFileBodyItem);
                    }
                }
            }
            post.setEntity(mutilEntity);
            httpClient = myApplication.getHttpClient();
            HttpResponse httpResponse = httpClient.execute(post, httpContext);
            int responseCode = httpResponse.getStatusLine().getStatusCode();
            if (responseCode == HttpStatus.SC_OK) {
                result = EntityUtils.toString(httpResponse.getEntity());
            }
        } catch (Exception e) {
            Logger.log("Exception:" + e);
        }
        return result;
    }

    /**
     * Uses the same signature scheme as encryptGetParams, but hashes the raw values with no %20
     * replacement, and writes each field as a UTF-8 text part. The caller's map gains the common
     * fields and loses its blank entries.
     */
    private void encryptPostParams(MultipartEntity mutilEntity, HashMap<String, String> params)
            throws NoSuchAlgorithmException, UnsupportedEncodingException {
        ArrayList<String> keys = new ArrayList<>();
        keys.add(privateKey);
        params.put("device", "android");
        params.put("version", myApplication.getVersion());
        params.put("deviceId", myApplication.getDeviceId_2());
        Iterator<String> it = params.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            String value = params.get(key);
            if (value == null || value.trim().equals("")) {
                it.remove();
                params.remove(key);
            } else {
                keys.add(value);
                mutilEntity.addPart(key, new StringBody(value, Charset.forName(HTTP.UTF_8)));
            }
        }
        String keyString = "";
        Collections.sort(keys);
        for (String key : keys) {
            keyString += key;
        }
        String signature = MD5.md5(keyString);
        // The signature part comes after all the field parts, and it is added to the entity before
        // the callers add any file parts.
        mutilEntity.addPart("key", new StringBody(signature, Charset.forName(HTTP.UTF_8)));
    }

    /**
     * Sends no cookie and no custom headers. Returns null for a null url or on a protocol or I/O
     * failure.
     */
    public Header[] executeHead(String url) {
        Header[] headers = null;
        if (url != null) {
            HttpClient httpClient = myApplication.getHttpClient();
            try {
                HttpHead head = new HttpHead(url);
                HttpResponse response = httpClient.execute(head);
                headers = response.getAllHeaders();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return headers;
    }

    /**
     * For example, a device id "abc" and version "1.0" give the cookie value "android&abc&1.0",
     * named environmentId followed by "&_device", for every path on the fixed domain. The client
     * must be a DefaultHttpClient, or the cast throws.
     */
    private void putCommonCookie(){
        CookieStore store = ((DefaultHttpClient)myApplication.getHttpClient()).getCookieStore();
        String did = myApplication.getDeviceId_2();
        String ver = myApplication.getVersion();
        BasicClientCookie cookie = new BasicClientCookie(AppConstants.environmentId + "&_device","android&"+did+"&"+ver);
        cookie.setDomain(".ximalaya.com");
        cookie.setPath("/");
        store.addCookie(cookie);

    }
}
