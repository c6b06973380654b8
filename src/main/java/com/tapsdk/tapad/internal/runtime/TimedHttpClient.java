/*
 * Sends HTTP requests through one shared OkHttp client and returns results, with per-phase
 * timings, to a host bridge on the Android main thread. send turns a method code, a JSON header
 * string and a byte body into an OkHttp Request, tags it with a RequestTimings and enqueues it
 * with a RequestCallback. TimingListener fills a RequestTimings from OkHttp's call events.
 * postResponse and postResponseWithoutBody hop onto mainHandler, where the dispatch methods time
 * the hop and the host call, then call finish. The shared callback field must be a
 * HostAPIImpl.HostApiBridge, because dispatch casts it to that type.
 */
package com.tapsdk.tapad.internal.runtime;

import android.os.Handler;
import android.os.Looper;

import com.tapsdk.tapad.Strings;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.ConnectionPool;
import okhttp3.EventListener;
import okhttp3.Handshake;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public final class TimedHttpClient {
    /**
     * Volatile is what makes the double-checked locking in getInstance publish a fully constructed
     * client to other threads.
     */
    public static volatile TimedHttpClient instance;

    public final OkHttpClient client;
    /**
     * Bound to the main looper, so every posted dispatch runs on the main thread whichever OkHttp
     * thread produced the result.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Read when an error is reported. Dispatch casts it to HostAPIImpl.HostApiBridge, so any other
     * ResponseCallback implementation fails there with ClassCastException. While it is null, the
     * unsupported-method error is dropped.
     */
    public ResponseCallback callback;

    static {
        MediaType.parse("application/octet-stream");
    }

    public interface ResponseCallback {
    }

    public TimedHttpClient() {
        // Keeps up to 5 idle connections for 5 minutes. Connect is limited to 12 s and each read
        // or write to 25 s. callTimeout caps the whole call at 35 s, including retries and
        // redirects, so a call can time out even when every single step stays under its own limit.
        client = new OkHttpClient.Builder()
                .connectionPool(new ConnectionPool(5, 5, TimeUnit.MINUTES))
                .eventListenerFactory(new TimingListenerFactory())
                .connectTimeout(12, TimeUnit.SECONDS)
                .readTimeout(25, TimeUnit.SECONDS)
                .writeTimeout(25, TimeUnit.SECONDS)
                .callTimeout(35, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .followRedirects(true)
                .followSslRedirects(true)
                .build();
    }

    /**
     * The unlocked check skips the monitor once the client exists. The locked recheck stops two
     * threads that both saw null from each building a client.
     */
    public static TimedHttpClient getInstance() {
        if (instance == null) {
            synchronized (TimedHttpClient.class) {
                if (instance == null) {
                    instance = new TimedHttpClient();
                }
            }
        }
        return instance;
    }

    public final void send(int requestId,
                     String url,
                     String headersJson,
                     byte[] body,
                     int method) {
        // Request.Builder.url throws IllegalArgumentException for an unparsable URL, before any
        // timing starts or any callback is posted.
        Request.Builder builder = new Request.Builder().url(url);
        final RequestTimings timings = new RequestTimings(requestId, url);
        // The timings travel as the request's tag, so they stay attached to the Request handed to
        // the client.
        builder.tag(timings);

        switch (method) {
            case 0: // GET
                builder.get();
                break;
            case 1: // POST
                String contentType = null;
                // Only Content-Type is looked up here, case-insensitively, and the first matching
                // key wins. Malformed JSON just leaves the content type unset.
                if (headersJson != null && !headersJson.isEmpty()) {
                    try {
                        JSONObject headers = new JSONObject(headersJson);
                        Iterator<String> keys = headers.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            if (key.equalsIgnoreCase("Content-Type")) {
                                contentType = headers.optString(key, null);
                                break;
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }

                // Example: headers {"content-type":"application/json"} send the body as
                // application/json. With no such header it goes out as application/octet-stream.
                String mediaType =
                        contentType != null && !contentType.isEmpty() ? contentType : "application/octet-stream";

                // A null body becomes a zero-length array, so a POST always carries a body.
                builder.post(RequestBody.create(MediaType.parse(mediaType), body != null ? body : new byte[0]));
                break;
            default:
                // 不支持的 HTTP 方法：回调错误后结束
                if (requestId > 0) {
                    final ResponseCallback callbackForError = callback;
                    if (callbackForError != null) {
                        postResponse(callbackForError, requestId, 100002, Strings.concat("Unsupported HTTP method: ", method), timings);
                    }
                }
                return; // 终止请求
        }
        // 解析 headers
        if (headersJson != null && !headersJson.isEmpty()) {
            try {
                JSONObject headers = new JSONObject(headersJson);
                Iterator<String> it = headers.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    builder.addHeader(key, headers.getString(key));
                }
            } catch (Exception ignored) {
            }
        }

        Request request = builder.build();
        // Stamped just before enqueue, so callStart's queueMillis measures the wait between
        // enqueue and the call actually starting.
        timings.startNanos = System.nanoTime();
        client.newCall(request).enqueue(new RequestCallback(this, request, requestId, timings));
    }

    public static void dispatchResponse(TimedHttpClient.RequestTimings timings,
                                         long enqueueNanos,
                                         TimedHttpClient.ResponseCallback callback,
                                         int nativeHandle,
                                         int statusCode,
                                         String responseBody) {
        long dispatchStartNanos = System.nanoTime();
        // postDelayMillis is the wait between post() and running on the main thread. Example:
        // enqueue at 5,000,000 ns and start at 17,000,000 ns give 12 ms.
        timings.postDelayMillis = TimedHttpClient.elapsedMillis(enqueueNanos, dispatchStartNanos);
        HostAPIImpl.HostApiBridge adapter = (HostAPIImpl.HostApiBridge) callback;
        adapter.host.dispatchHttpResponse(
                nativeHandle,
                statusCode,
                responseBody
        );
        // dispatchMillis covers only the synchronous host call that just returned.
        timings.dispatchMillis = TimedHttpClient.elapsedMillis(dispatchStartNanos, System.nanoTime());
        timings.finish(responseBody);
    }

    public final void postResponse(final ResponseCallback callback,
                              final int nativeHandle,
                              final int statusCode,
                              final String responseBody,
                              final RequestTimings timings) {
        // The time is taken on the posting thread, so postDelayMillis includes the time spent
        // queued behind other main-thread work.
        final long enqueueNanos = System.nanoTime();
        mainHandler.post(() -> dispatchResponse(timings, enqueueNanos, callback, nativeHandle, statusCode, responseBody));
    }

    public static void dispatchResponseWithoutBody(TimedHttpClient.RequestTimings timings,
                                                    long enqueueNanos,
                                                    TimedHttpClient.ResponseCallback callback,
                                                    int nativeHandle,
                                                    int statusCode,
                                                    String message) {
        long dispatchStartNanos = System.nanoTime();
        timings.postDelayMillis = TimedHttpClient.elapsedMillis(enqueueNanos, dispatchStartNanos);
        HostAPIImpl.HostApiBridge adapter = (HostAPIImpl.HostApiBridge) callback;
        adapter.host.dispatchHttpResponse(nativeHandle, statusCode, message);
        timings.dispatchMillis = TimedHttpClient.elapsedMillis(dispatchStartNanos, System.nanoTime());
        // Unlike dispatchResponse, finish receives null here, so the message given to the host is
        // not passed on to finish.
        timings.finish(null);
    }

    public final void postResponseWithoutBody(final ResponseCallback callback,
                                         final int nativeHandle,
                                         final int statusCode,
                                         final String message,
                                         final RequestTimings timings) {
        final long enqueueNanos = System.nanoTime();
        mainHandler.post(() -> dispatchResponseWithoutBody(timings, enqueueNanos, callback, nativeHandle, statusCode, message));
    }

    public static long elapsedMillis(long startNanos, long endNanos) {
        // Returns -1 when either stamp is unset (0 or less) or the end comes before the start.
        // Example: 1,000,000,000 to 1,250,000,000 ns gives 250. Durations under 1 ms truncate to
        // 0.
        if (startNanos <= 0L || endNanos <= 0L || endNanos < startNanos) {
            return -1L;
        }
        return TimeUnit.NANOSECONDS.toMillis(endNanos - startNanos);
    }

    public static int toErrorCode(IOException error) {
        // Walks the cause chain, testing each level against all four cases before moving to its
        // cause. An outer SSLException therefore returns 102005 even if it wraps a timeout. An
        // IOException caused by UnknownHostException gives 102004. No match at any level gives
        // 102001.
        Throwable cursor = error;
        while (cursor != null) {
            if (cursor instanceof SocketTimeoutException) {
                return 102002;
            }
            if (cursor instanceof InterruptedIOException && isTimeout(cursor.getMessage())) {
                return 102002;
            }
            if (cursor instanceof UnknownHostException) {
                return 102004;
            }
            if (cursor instanceof SSLException) {
                return 102005;
            }
            cursor = cursor.getCause();
        }
        return 102001;
    }

    private static boolean isTimeout(String message) {
        // Locale.US keeps lowercasing independent of the device locale. Under Turkish rules,
        // "TIMEOUT" would lowercase to a dotless-i form and miss the match.
        return message != null && message.toLowerCase(Locale.US).contains("timeout");
    }

    public static void logDuration(long durationMillis) {
        // Negative values are the "not measured" marker from elapsedMillis or the field defaults,
        // and are skipped.
        if (durationMillis < 0L) {
            return;
        }
        Long.toString(durationMillis);
    }

    /**
     * Written from OkHttp's threads and read on the main thread, hence volatile. The nanos stamps
     * stay 0 until their event fires, and the millis fields start at -1 to mean "not measured".
     */
    public final static class RequestTimings {
        public volatile long startNanos;
        public volatile long callStartNanos;
        public volatile long dnsStartNanos;
        public volatile long connectStartNanos;
        public volatile long secureConnectStartNanos;
        public volatile long requestHeadersStartNanos;
        public volatile long requestHeadersEndNanos;
        public volatile long requestBodyStartNanos;
        public volatile long requestBodyEndNanos;
        public volatile long responseHeadersStartNanos;
        public volatile long responseBodyStartNanos;

        public volatile long queueMillis = -1L;
        public volatile long dnsMillis = -1L;
        public volatile long connectMillis = -1L;
        public volatile long secureConnectMillis = -1L;
        public volatile long requestHeadersMillis = -1L;
        public volatile long requestBodyMillis = -1L;
        public volatile long serverWaitMillis = -1L;
        public volatile long responseHeadersMillis = -1L;
        public volatile long responseBodyMillis = -1L;
        public volatile long idleMillis = -1L;
        public volatile long postDelayMillis = -1L;
        public volatile long dispatchMillis = -1L;
        public volatile long totalMillis = -1L;

        public RequestTimings(int requestId, String url) {
        }

        public final void finish(String responseBody) {
            // callEnd or callFailed normally set the total. This fallback measures up to now, and
            // still yields -1 if callStart never fired.
            if (totalMillis < 0L) {
                totalMillis = elapsedMillis(callStartNanos, System.nanoTime());
            }
            logDuration(totalMillis);
            logDuration(queueMillis);
            logDuration(dnsMillis);
            logDuration(connectMillis);
            logDuration(secureConnectMillis);
            logDuration(requestHeadersMillis);
            logDuration(requestBodyMillis);
            logDuration(serverWaitMillis);
            logDuration(responseHeadersMillis);
            logDuration(responseBodyMillis);
            logDuration(idleMillis);
            logDuration(postDelayMillis);
            logDuration(dispatchMillis);
            if (responseBody != null) {
                " error=".concat(responseBody);
            }
        }
    }

    /**
     * Each start hook stamps System.nanoTime and each end hook turns that stamp into a duration. A
     * repeated phase, such as a second connect attempt after a retry, overwrites the earlier
     * values.
     */
    public static final class TimingListener extends EventListener {
        public final RequestTimings timings;

        public TimingListener(RequestTimings timings) {
            this.timings = timings;
        }

        @Override
        public final void callStart(Call call) {
            timings.callStartNanos = System.nanoTime();
            // Relies on send having set startNanos. Without it the stamp is 0, so queueMillis
            // stays -1.
            timings.queueMillis = elapsedMillis(timings.startNanos, timings.callStartNanos);
        }

        @Override
        public final void callEnd(Call call) {
            // Both callEnd and callFailed set the total, so finish falls back to its own
            // measurement only when neither fired.
            timings.totalMillis = elapsedMillis(timings.callStartNanos, System.nanoTime());
        }

        @Override
        public final void callFailed(Call call, IOException ioe) {
            timings.totalMillis = elapsedMillis(timings.callStartNanos, System.nanoTime());
        }

        @Override
        public final void dnsStart(Call call, String domainName) {
            timings.dnsStartNanos = System.nanoTime();
        }

        @Override
        public final void dnsEnd(Call call, String domainName, List<InetAddress> inetAddressList) {
            timings.dnsMillis = elapsedMillis(timings.dnsStartNanos, System.nanoTime());
        }

        @Override
        public final void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
            timings.connectStartNanos = System.nanoTime();
        }

        @Override
        public final void connectEnd(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol) {
            timings.connectMillis = elapsedMillis(timings.connectStartNanos, System.nanoTime());
        }

        @Override
        public final void connectFailed(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol, IOException ioe) {
            // A failed attempt still records how long it took before failing.
            timings.connectMillis = elapsedMillis(timings.connectStartNanos, System.nanoTime());
        }

        @Override
        public final void secureConnectStart(Call call) {
            timings.secureConnectStartNanos = System.nanoTime();
        }

        @Override
        public final void secureConnectEnd(Call call, Handshake handshake) {
            timings.secureConnectMillis = elapsedMillis(timings.secureConnectStartNanos, System.nanoTime());
        }

        @Override
        public final void connectionAcquired(Call call, Connection connection) {
            timings.getClass();
        }

        @Override
        public final void requestHeadersStart(Call call) {
            timings.requestHeadersStartNanos = System.nanoTime();
        }

        @Override
        public final void requestHeadersEnd(Call call, Request request) {
            timings.requestHeadersEndNanos = System.nanoTime();
            timings.requestHeadersMillis = elapsedMillis(timings.requestHeadersStartNanos, timings.requestHeadersEndNanos);
        }

        @Override
        public final void requestBodyStart(Call call) {
            timings.requestBodyStartNanos = System.nanoTime();
        }

        @Override
        public final void requestBodyEnd(Call call, long byteCount) {
            timings.requestBodyEndNanos = System.nanoTime();
            timings.requestBodyMillis = elapsedMillis(timings.requestBodyStartNanos, timings.requestBodyEndNanos);
        }

        @Override
        public final void responseHeadersStart(Call call) {
            timings.responseHeadersStartNanos = System.nanoTime();
        }

        @Override
        public final void responseHeadersEnd(Call call, Response response) {
            long responseHeadersEndNanos = System.nanoTime();
            // 无请求体时以请求头结束时间为起点
            long requestReference = timings.requestBodyEndNanos > 0L ? timings.requestBodyEndNanos : timings.requestHeadersEndNanos;
            timings.serverWaitMillis = elapsedMillis(requestReference, responseHeadersEndNanos);
            // Measures only the reading of the response headers, separate from the server wait
            // before them.
            timings.responseHeadersMillis = elapsedMillis(timings.responseHeadersStartNanos, responseHeadersEndNanos);
        }

        @Override
        public final void responseBodyStart(Call call) {
            timings.responseBodyStartNanos = System.nanoTime();
        }

        @Override
        public final void responseBodyEnd(Call call, long byteCount) {
            // Covers the time from the first body byte event to the end of the body read.
            timings.responseBodyMillis = elapsedMillis(timings.responseBodyStartNanos, System.nanoTime());
        }
    }
}
