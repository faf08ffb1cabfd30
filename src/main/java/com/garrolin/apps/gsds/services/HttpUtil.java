/*
 * Holds one lazily made instance whose constructor creates the single OkHttpClient, so every
 * caller of getInstance().getClient() gets that same client.
 */
package com.garrolin.apps.gsds.services;

import com.squareup.okhttp.OkHttpClient;

/**
 * 共享的HTTP客户端
 */
public class HttpUtil {
    private static HttpUtil instance;
    private OkHttpClient client;

    public static HttpUtil getInstance() {
        if (instance == null) {
            instance = new HttpUtil();
        }
        return instance;
    }

    private HttpUtil() {
        client = new OkHttpClient();
    }

    public OkHttpClient getClient() {
        return client;
    }
}
