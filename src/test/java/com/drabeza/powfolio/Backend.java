package com.drabeza.powfolio;

import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Shadows;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import bolts.Task;

/**
 * Test helper: waits on the main looper while the local Parse Server (stubs/parse-server) answers,
 * and reads the server's data with the master key to check what the app stored.
 */
public final class Backend {
    private static final String SERVER = "http://127.0.0.1:1337/parse/";

    private Backend() {
    }

    /** Runs the main looper until the condition holds; fails after the given seconds. */
    public static void idleUntil(BooleanSupplier condition, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the backend");
            }
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Whether Parse has no request and no file load in flight: they run on its network pool and
     * go on in Bolts' background pool (the network pool is read again after it, since work can pass
     * from one to the other between the reads). A row bound again (or removed) cancels its image's load,
     * and parse-android 1.17.3's ParseFile.cancel throws when a load of that file ends meanwhile.
     */
    public static boolean quiet() {
        try {
            Field network = Class.forName("com.parse.ParseRequest").getDeclaredField("NETWORK_EXECUTOR");
            network.setAccessible(true);
            return idle((ThreadPoolExecutor) network.get(null)) && idle((ThreadPoolExecutor) Task.BACKGROUND_EXECUTOR)
                    && idle((ThreadPoolExecutor) network.get(null));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static boolean idle(ThreadPoolExecutor pool) {
        return 0 == pool.getActiveCount() && pool.getQueue().isEmpty();
    }

    /** The rows of a class matching a REST `where` (JSON), read with the master key. */
    public static JSONArray find(String className, String where) throws Exception {
        String path = (className.startsWith("_") ? className.substring(1).toLowerCase() + "s"
                : "classes/" + className) + "?where=" + URLEncoder.encode(where, "UTF-8");
        return new JSONObject(request("GET", path, null)).getJSONArray("results");
    }

    /** Calls a cloud function with the master key and returns its result as JSON text. */
    public static String call(String function, String params) throws Exception {
        return request("POST", "functions/" + function, params);
    }

    /** Creates a row with the master key (data a test needs that clients may not write); returns its id. */
    public static String create(String className, String json) throws Exception {
        return new JSONObject(request("POST", "classes/" + className, json)).getString("objectId");
    }

    /** Creates (objectId null) or updates a row of a class from JSON with the master key; returns the answer. */
    public static JSONObject save(String className, String objectId, String json) throws Exception {
        return new JSONObject(request(null == objectId ? "POST" : "PUT", path(className) + (null == objectId ? "" : "/" + objectId), json));
    }

    /** Deletes a row of a class with the master key. */
    public static void delete(String className, String objectId) throws Exception {
        request("DELETE", path(className) + "/" + objectId, null);
    }

    /** The REST path of a class, as find builds it. */
    private static String path(String className) {
        return className.startsWith("_") ? className.substring(1).toLowerCase() + "s" : "classes/" + className;
    }

    private static String request(String method, String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(SERVER + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("X-Parse-Application-Id", "powfolio-local-app");
        connection.setRequestProperty("X-Parse-Master-Key", "powfolio-local-master");
        connection.setRequestProperty("Content-Type", "application/json");
        if (null != body) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toString("UTF-8");
    }
}
