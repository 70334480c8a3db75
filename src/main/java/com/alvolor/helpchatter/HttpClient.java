/*
 * Runs GET requests on a shared cached thread pool and delivers each outcome on the main thread
 * through HttpResponseListener. init, setTimeout and setRetryPolicy change static state that all
 * requests share. A request uses the client that exists when it is queued. Only I/O failures are
 * retried, up to maxRetries extra times.
 */
package com.alvolor.helpchatter;

import android.os.Handler;
import android.os.Looper;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.HttpResponseException;
import cz.msebera.android.httpclient.client.config.RequestConfig;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.utils.URIBuilder;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Small asynchronous HTTP client (Apache HttpClient for Android). Requests run on a background
 * thread; the answer is handed to the listener on the main thread, with the caller's token.
 */
public final class HttpClient {

    /**
     * isError is true when error is non-null. resultcode is 0 and result is null if no response
     * arrived. A non-200 status still passes its body as result.
     */
    public interface HttpResponseListener {
        void onHttpRequestComplete(boolean isError, int resultcode, String result, Object token, Throwable error);
    }

    private static ExecutorService executor;
    private static CloseableHttpClient client;
    /**
     * A new client is built at every change, because the timeout is part of the client's default
     * request config.
     */
    private static int timeoutSeconds = 10;
    /**
     * Defaults to 0, which means exactly one attempt.
     */
    private static int maxRetries;
    private static int retryDelayMillis;

    private HttpClient() {}

    /**
     * The executor is created only once, but every call replaces the client.
     */
    public static synchronized void init() {
        if (executor == null) executor = Executors.newCachedThreadPool();
        rebuild();
    }

    /** Connect and read timeout, in seconds. */
    public static synchronized void setTimeout(int seconds) {
        timeoutSeconds = seconds;
        rebuild();
    }

    /** Retries after an I/O failure (no answer at all), waiting delayMillis between tries. */
    public static synchronized void setRetryPolicy(int retries, int delayMillis) {
        maxRetries = retries;
        retryDelayMillis = delayMillis;
    }

    private static void rebuild() {
        // One value serves as the connect, socket and pool-wait timeout. Example: 10 s becomes
        // 10000 ms for each.
        int ms = timeoutSeconds * 1000;
        RequestConfig config = RequestConfig.custom().setConnectTimeout(ms).setSocketTimeout(ms)
                .setConnectionRequestTimeout(ms).build();
        // The library's own retries are turned off, so only the loop in sendRequest retries.
        client = HttpClients.custom().setDefaultRequestConfig(config).disableAutomaticRetries().build();
    }

    /** GET of url with params (every caller passes post=false); 200 is success, any other status an HttpResponseException. */
    public static void sendRequest(String url, boolean post, Map<String, String> params, Object token, HttpResponseListener listener) {
        // Lets a request be sent before any explicit init.
        if (executor == null) init();
        // Captured now, so a setTimeout that runs while this request waits cannot swap its client.
        final CloseableHttpClient http = client;
        executor.execute(() -> {
            int code = 0;
            String body = null;
            Throwable error = null;
            // Runs at most maxRetries + 1 times. Example: with setRetryPolicy(2, 500), three
            // failed connects take three attempts with two 500 ms waits before the error is
            // reported.
            for (int attempt = 0; ; attempt++) {
                try {
                    URIBuilder uri = new URIBuilder(url);
                    for (Map.Entry<String, String> e : params.entrySet()) uri.addParameter(e.getKey(), e.getValue());
                    HttpResponse response = http.execute(new HttpGet(uri.build()));
                    code = response.getStatusLine().getStatusCode();
                    body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
                    // Any received status ends the loop, even a non-200 one, so HTTP errors are
                    // never retried.
                    error = code == 200 ? null : new HttpResponseException(code, body);
                    break;
                } catch (IOException e) {
                    error = e;
                    if (attempt >= maxRetries) break;
                    try {
                        Thread.sleep(retryDelayMillis);
                    } catch (InterruptedException ie) {
                        // An interrupt stops the retries and keeps the last IOException as the
                        // error.
                        break;
                    }
                } catch (Exception e) {
                    error = e;
                    break;
                }
            }
            final int resultCode = code;
            final String result = body;
            final Throwable failure = error;
            // The listener always runs on the main looper, so it may touch views.
            new Handler(Looper.getMainLooper()).post(() ->
                    listener.onHttpRequestComplete(failure != null, resultCode, result, token, failure));
        });
    }
}
