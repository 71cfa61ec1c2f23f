/*
 * Queues each request on a thread pool and builds either a query string for GET or a JSON object
 * body for POST. It sends the request over HttpURLConnection and turns the answer into an onFinish
 * or onFail call posted to the main thread. The base URL and user id are read on the calling
 * thread when exec runs. Every answer's Date header updates one static server clock shared by all
 * instances.
 */
package com.zalterix.util.http;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zalterix.account.AccountService;
import com.zalterix.app.NVContext;
import com.zalterix.config.ConfigService;
import com.zalterix.model.api.ApiResponse;
import com.zalterix.util.JacksonUtils;
import com.zalterix.util.Log;
import com.zalterix.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs API requests over HTTP off the main thread against the server the settings name, and answers
 * each listener on the main thread. The signed-in account goes with each request as "X-Uid".
 */
public class ApiService {
    /**
     * Volatile because worker threads write it and any thread may read it.
     */
    private static volatile long serverTime;

    private final NVContext context;
    /**
     * A cached pool runs requests concurrently, so listeners may be answered in any order.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public ApiService(NVContext context) {
        this.context = context;
    }

    /**
     * The server's time (ms) from the latest answer's Date header; 0 before any answer.
     */
    public static long timestamp() {
        return serverTime;
    }

    /**
     * An absolute URL as it is; a path is resolved against the server the settings name.
     */
    public String absoluteUrl(String url) {
        // Example: "/feed" becomes the base URL followed by "/feed", while a string containing
        // "://" and a null value come back unchanged.
        return url == null || url.contains("://") ? url
                : ((ConfigService) context.getService("config")).getApiBaseUrl() + url;
    }

    public void exec(final ApiRequest req, final ApiResponseListener<?> listener) {
        // Read here, before the handoff, so the request uses the base URL and account that are
        // current when exec is called.
        final String base = ((ConfigService) context.getService("config")).getApiBaseUrl();
        final String uid = ((AccountService) context.getService("account")).getUserId();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                call(base, uid, req, listener);
            }
        });
    }

    @SuppressWarnings("unchecked")
    private <T> void call(String base, String uid, final ApiRequest req, final ApiResponseListener<T> listener) {
        int status = 0;
        List<NameValuePair> headers = null;
        String body = null;
        try {
            // A missing base URL takes the IOException path and reaches onFail with status 0 and
            // no headers.
            if (base == null) throw new IOException("no API server is set");
            StringBuilder query = new StringBuilder();
            ObjectNode form = JacksonUtils.createObjectNode();
            for (NameValuePair p : req.params) {
                if (req.post) {
                    // POST params become string fields of one JSON object, so a repeated name
                    // keeps only its last value.
                    form.put(p.name, p.value);
                } else {
                    // GET params are URL-encoded, the first prefixed with ? and the rest with &.
                    // Example: a=1 and b="x y" give ?a=1&b=x+y.
                    query.append(query.length() == 0 ? '?' : '&').append(URLEncoder.encode(p.name, "UTF-8"))
                            .append('=').append(URLEncoder.encode(p.value, "UTF-8"));
                }
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(base + req.path + query).openConnection();
            if (uid != null) conn.setRequestProperty("X-Uid", uid);
            if (req.post) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                OutputStream out = conn.getOutputStream();
                out.write(form.toString().getBytes("UTF-8"));
                out.close();
            }
            status = conn.getResponseCode();
            // getDate is 0 when the Date header is absent, so the clock keeps its previous value.
            if (conn.getDate() != 0) serverTime = conn.getDate();
            headers = new ArrayList<>();
            for (Map.Entry<String, List<String>> h : conn.getHeaderFields().entrySet()) {
                // The status line comes back under a null key and is skipped; only the first value
                // of a repeated header is kept.
                if (h.getKey() != null) headers.add(new NameValuePair(h.getKey(), h.getValue().get(0)));
            }
            // A status of 400 or above is read from the error stream, because getInputStream
            // throws for error codes.
            body = read(status < 400 ? conn.getInputStream() : conn.getErrorStream());
            if (status < 400) {
                final T resp = JacksonUtils.readAs(body, listener.type);
                // A success body that cannot be read as the listener's type goes to onFail like a
                // network error, keeping the status, headers and body.
                if (resp == null) throw new IOException("unreadable answer to " + req.path);
                Utils.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onFinish(req, resp);
                        } catch (Exception e) {
                            // Exceptions from onFinish are logged and dropped, so they do not
                            // escape into the main looper.
                            Log.w("answer to " + req.path + " failed: " + e);
                        }
                    }
                });
                return;
            }
            fail(req, listener, status, headers, null, body);
        } catch (final IOException e) {
            fail(req, listener, status, headers, e, body);
        }
    }

    private void fail(final ApiRequest req, final ApiResponseListener<?> listener, final int status,
                      final List<NameValuePair> headers, final Throwable t, String body) {
        // The body is tried as an ApiResponse: its message wins, then the exception's message,
        // then a text such as "HTTP 404".
        final ApiResponse resp = JacksonUtils.readAs(body, ApiResponse.class);
        final String message = resp != null && resp.message != null ? resp.message
                : t != null ? t.getMessage() : "HTTP " + status;
        Utils.post(new Runnable() {
            @Override
            public void run() {
                listener.onFail(req, status, headers, message, resp, t);
            }
        });
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // read returns -1 at the end of the stream, which ends the loop.
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        in.close();
        return out.toString("UTF-8");
    }
}
