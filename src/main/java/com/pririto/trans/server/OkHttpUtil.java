/*
 * Lazily builds two process-wide OkHttp clients that share timeouts and a host-rewriting
 * interceptor. The second client adds a disk cache. The plain client also serves a blocking file
 * download. Both factory methods are synchronized on the class, so each client is built at most
 * once. cacheClient derives from client(), so the cache client always has the interceptor and
 * timeouts too.
 */
package com.pririto.trans.server;

import android.text.TextUtils;

import com.pririto.trans.BaseApplication;
import com.pririto.trans.util.Logger;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.BufferedSink;
import okio.Okio;

/**
 * The shared HTTP clients of the app. When the system property trans.server is set (for example
 * http://127.0.0.1:18080), every request of these clients goes to that server instead, with the
 * same path and query.
 */
public class OkHttpUtil {
    private static final String TAG = "OkHttpUtil";

    public static final String SERVER_PROPERTY = "trans.server";

    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes.
     */
    private static final long CACHE_SIZE = 10 * 1024 * 1024;

    private static OkHttpClient sClient;
    private static OkHttpClient sCacheClient;

    /**
     * Read per request, so the setting may change after the clients are built.
     */
    private static final Interceptor SERVER_INTERCEPTOR = chain -> {
        Request request = chain.request();
        String server = System.getProperty(SERVER_PROPERTY);
        if (!TextUtils.isEmpty(server)) {
            // A value HttpUrl cannot parse gives null, and the request then goes out unchanged.
            HttpUrl target = HttpUrl.parse(server);
            if (target != null) {
                // Only scheme, host and port change. Path, query, headers and body are kept, so a
                // request for /x?y=1 keeps that path and query on the new server.
                HttpUrl url = request.url().newBuilder()
                        .scheme(target.scheme())
                        .host(target.host())
                        .port(target.port())
                        .build();
                request = request.newBuilder().url(url).build();
            }
        }
        return chain.proceed(request);
    };

    /**
     * Built on the first call and reused afterwards.
     */
    public static synchronized OkHttpClient client() {
        if (sClient == null) {
            // 10 seconds each for connecting, reading and writing.
            sClient = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(10, TimeUnit.SECONDS)
                    .addInterceptor(SERVER_INTERCEPTOR)
                    .build();
        }
        return sClient;
    }

    /**
     * Same as client(), with an HTTP cache in the app's cache folder.
     */
    public static synchronized OkHttpClient cacheClient() {
        if (sCacheClient == null) {
            File dir = new File(BaseApplication.getContext().getCacheDir(), "http");
            // newBuilder starts from client()'s settings, so the interceptor and timeouts carry
            // over.
            sCacheClient = client().newBuilder()
                    .cache(new Cache(dir, CACHE_SIZE))
                    .build();
        }
        return sCacheClient;
    }

    /**
     * Blocking. The body goes to a temporary file beside dest, which is renamed to dest only when
     * the whole body was read, so a failure leaves no partial file.
     */
    public static boolean download(String url, File dest) {
        // Stays null until the temporary file exists, so the cleanup at the end only deletes a
        // file that was created.
        File tmp = null;
        try {
            Request request = new Request.Builder().url(url).build();
            try (Response response = client().newCall(request).execute()) {
                ResponseBody body = response.body();
                // A non-2xx response returns before any file is created.
                if (!response.isSuccessful() || body == null) {
                    Logger.e(TAG, "download failed: " + response.code() + " " + url);
                    return false;
                }
                // getAbsoluteFile gives a parent directory even for a bare relative name. If
                // mkdirs fails, createTempFile throws and the catch returns false.
                File dir = dest.getAbsoluteFile().getParentFile();
                if (dir != null && !dir.exists()) {
                    dir.mkdirs();
                }
                // The name starts with dest's name and ends in .tmp, in the same directory, so the
                // rename stays within one directory.
                tmp = File.createTempFile(dest.getName(), ".tmp", dir);
                try (BufferedSink sink = Okio.buffer(Okio.sink(tmp))) {
                    sink.writeAll(body.source());
                }
            }
            // An existing dest is removed before the rename.
            if (dest.exists()) {
                dest.delete();
            }
            if (tmp.renameTo(dest)) {
                return true;
            }
            Logger.e(TAG, "download rename failed: " + dest);
        } catch (Exception e) {
            Logger.e(TAG, "download failed: " + url, e);
        }
        // Reached after any failure. It removes the partly written or unrenamed temporary file.
        if (tmp != null) {
            tmp.delete();
        }
        return false;
    }
}
