/*
 * Wraps an async HTTP client so that every request goes to server_url plus a path and carries the
 * persisted cookies. Parameters collect in one RequestParams per instance and are never cleared,
 * so reusing an instance posts the earlier values again; get sends none of them.
 */
package com.zenderen.ChopInkMerchant;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import java.util.List;

import org.apache.http.cookie.Cookie;

/**
 * HTTP client for the server API. The session cookie is kept in a persistent store, so it outlives
 * the process. post sends every parameter added before it.
 */
public class RestClient {

    private final AsyncHttpClient client = new AsyncHttpClient();
    private final PersistentCookieStore cookieStore;
    private final RequestParams params = new RequestParams();
    private final String baseUrl;

    public RestClient(Context context) {
        cookieStore = new PersistentCookieStore(context);
        client.setCookieStore(cookieStore);
        // Paths passed to get and post are appended as they are, so they must start with a slash.
        baseUrl = context.getString(R.string.server_url);
    }

    public void addParam(String key, String value) {
        params.put(key, value);
    }

    public void addParam(String key, double value) {
        // Doubles are sent as their String.valueOf text; for example 1.5 is sent as "1.5".
        params.put(key, String.valueOf(value));
    }

    public void get(String path, AsyncHttpResponseHandler handler) {
        client.get(baseUrl + path, handler);
    }

    public void post(String path, AsyncHttpResponseHandler handler) {
        client.post(baseUrl + path, params, handler);
    }

    public List<Cookie> getCookies() {
        return cookieStore.getCookies();
    }

    public void clearCookies() {
        // Removes the saved cookies from the persistent store, so RestClients built later start
        // without the session too.
        cookieStore.clear();
    }
}
