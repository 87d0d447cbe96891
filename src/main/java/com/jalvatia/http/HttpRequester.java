/*
 * Process-wide HTTP transport on Apache HttpClient: getInstance lazily creates one requester whose
 * pooled client is reused for every call. request() builds a GET or POST, applies the current
 * mobile proxy to the shared client parameters, then executes it as bytes or as a UTF-8 string.
 * Build errors make request() return null, while execution failures surface as PBException -300,
 * so callers must handle both.
 */
package com.jalvatia.http;

import android.content.Context;
import android.text.TextUtils;

import com.jalvatia.device.Logger;
import com.jalvatia.exception.PBException;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class HttpRequester
{
    private Context context;
    /**
     * Holds the single instance; the Context passed to the first getInstance call is kept and
     * later contexts are ignored.
     */
    private static HttpRequester instance;
    private HttpClient client;
    HttpRequestRetryHandler retryHandler = new RetryPolicy(this);

    private HttpRequester(Context context)
    {
        this.context = context;
        initClient();
    }

    public static HttpRequester getInstance(Context context)
    {
        if (instance == null)
            instance = new HttpRequester(context);
        return instance;
    }

    /**
     * Returns null instead of throwing when validation or construction fails, for instance for a
     * PUT method, a null method or an empty URL, since every exception here is caught.
     */
    private HttpRequestBase createRequest(String url, String method, HttpEntity entity)
    {
        HttpRequestBase request = null;
        try {
            validateRequest(url, method);
            if (method.equalsIgnoreCase("GET")) {
                request = new HttpGet(url);
            } else {
                HttpPost postRequest = new HttpPost(url);
                if (entity != null) {
                    postRequest.setEntity(entity);
                }
                request = postRequest;
            }
            // The proxy is written to the shared client's parameters, so it applies to every
            // request on this client until a later createRequest call sets or removes it.
            HttpHost proxy = ProxyResolver.resolve(this.context);
            if (proxy != null)
                this.client.getParams().setParameter("http.route.default-proxy", proxy);
            else
                this.client.getParams().removeParameter("http.route.default-proxy");
        }
        catch (Exception e) {
            e.printStackTrace();
            request = null;
        }
        return request;
    }

    /**
     * 初始化连接客户端
     */
    private void initClient() {
        this.client = createClient();
    }

    private final static void log(String msg) {
    }

    /**
     * Comparison is case-insensitive, so "get" and "Post" pass; a null method throws
     * NullPointerException, which createRequest also catches.
     */
    private void validateRequest(String url, String method)
    {
        if (TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException("Request url MUST NOT be null");
        }

        if ((!method.equalsIgnoreCase("GET")) && (!method.equalsIgnoreCase("POST"))) {
            throw new IllegalArgumentException("Only support GET and POST");
        }
    }

    private void abortRequest(HttpRequestBase request)
    {
        request.abort();
    }

    /**
     * 实例化一个连接客户端
     */
    private DefaultHttpClient createClient() {
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        // Registers default ports 80 and 443 so URLs without an explicit port route correctly.
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

        HttpParams params = createParams();
        ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(params, schemeRegistry);

        DefaultHttpClient httpClient = new DefaultHttpClient(manager, params);
        // 设置http的请求重试次数为2次,true表示请求已发送后也可重试
        httpClient.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(2, true));
        return httpClient;
    }

    /**
     * Any failure, including a timeout or an error from the handler, aborts the request so its
     * connection is released, and is reported as PBException -300.
     */
    private byte[] executeForBytes(HttpRequestBase request) throws PBException
    {
        byte[] result = null;
        try {
            // Drops pooled connections past their keep-alive before reusing the pool, since stale
            // checking is disabled in createParams.
            closeExpiredConnections();
            ByteArrayResponseHandler arrayResponseHandler = new ByteArrayResponseHandler(this);
            result = this.client.execute(request, arrayResponseHandler);
        }
        catch (Exception e) {
            abortRequest(request);
            throw new PBException(-300);
        }
        return result;
    }

    /**
     * Returns the body as UTF-8 text only for status 200; a non-200 status aborts and returns "",
     * and an IOException while reading the body also leaves "" instead of throwing.
     */
    private String executeForString(HttpRequestBase request) throws PBException
    {
        String result = "";
        try {
            closeExpiredConnections();

            HttpResponse response = client.execute(request);

            // Check to see if we got success (200)
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                // The HTTP call did not succeed
                request.abort();
            }
            else {
                try{ 
                    log("[JalvaTiaHttp]:: getReturn");
                    
                    result = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
                    
                    // Success.
                    return result;
                } catch(IOException ex) {
                    // I/O exception - log it
                    ex.printStackTrace();
                }
            }
        } catch (Exception e) {
            // Exceptions from execute itself, such as connect or socket timeouts after the
            // retries, abort the request and become -300.
            abortRequest(request);
            throw new PBException(-300);
        }

        return result;
    }

    private HttpParams createParams()
    {
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setStaleCheckingEnabled(params, false);
        // Connect, socket read and pool wait timeouts are all 15000 ms, so each of these waits can
        // last up to 15 s.
        HttpConnectionParams.setConnectionTimeout(params, 15000);
        HttpConnectionParams.setSoTimeout(params, 15000);
        HttpConnectionParams.setSocketBufferSize(params, 8192);
        HttpConnectionParams.setTcpNoDelay(params, true);
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setUseExpectContinue(params, false);
        // Redirects are not followed, so a 3xx reaches executeForString as a non-200 and yields
        // "".
        HttpClientParams.setRedirecting(params, false);
        // At most 50 pooled connections overall and 20 to any one route.
        ConnManagerParams.setMaxTotalConnections(params, 50);
        ConnManagerParams.setTimeout(params, 15000L);
        ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(20));
        return params;
    }

    private void closeExpiredConnections() {
        client.getConnectionManager().closeExpiredConnections();
    }

    /**
     * Dispatches on resoureType: byte[] and String are the only accepted types, and any other type
     * throws RuntimeException only after the request has been built. Returns null when
     * createRequest fails, and the caller's cast then yields null.
     */
    public Object request(Class resoureType, String url, String method, HttpEntity entity) throws PBException
    {
        Logger.info("JalvaTiaHttp","[[request url]]:" + url);

        HttpRequestBase request = createRequest(url, method, entity);

        if (request == null) {
            return null;
        }

        if (resoureType == byte[].class) {
            return executeForBytes(request);
        }
        if (resoureType == String.class) {
            return executeForString(request);
        }
        throw new RuntimeException("Unknown resoureType :" + resoureType);
    }
}
