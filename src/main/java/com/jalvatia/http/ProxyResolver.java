/*
 * Picks an HTTP proxy for the current network: none on Wi-Fi, none without an active network,
 * otherwise the system default proxy host and port.
 */
package com.jalvatia.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;

import org.apache.http.HttpHost;

public final class ProxyResolver
{
    public static HttpHost resolve(Context context)
    {
        if (context == null)
            return null;

        int port = 0;
        String proxyHost = null;
        ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        if (networkInfo != null)
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                proxyHost = null;
            } else {
                proxyHost = Proxy.getDefaultHost();
                port = Proxy.getDefaultPort();
            }
        HttpHost proxy = null;
        // A null default host, as on a mobile network with no proxy set, leaves the result null so
        // HttpRequester clears its proxy parameter.
        if (proxyHost != null) {
            proxy = new HttpHost(proxyHost, port);
        }
        return proxy;
    }
}
