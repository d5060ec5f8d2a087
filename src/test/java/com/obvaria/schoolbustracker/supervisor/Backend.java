package com.obvaria.schoolbustracker.supervisor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The backend stand-in of stubs/backend, started once for the test JVM and stopped with it; each
 * run of the app resets it to its data file.
 */
public final class Backend {

    /**
     * Control paths are on the same host as the app's API base.
     */
    private static final String CONTROL = "https://panel.backend.example/__stub/";
    private static Process server;

    private Backend() {
    }

    /** Starts the stand-in when it is not answering yet, then resets its state. */
    public static synchronized void reset() {
        // A failed reset means nothing is answering, so a server is started. start ends with a
        // successful reset of its own.
        if (!call("POST", "reset")) {
            start();
        }
    }

    /** Stops the stand-in, as a backend that goes down; the next reset starts it again. */
    public static synchronized void stop() throws InterruptedException {
        // server is set only by start, so this needs an earlier reset in this JVM that started it.
        // A later reset finds nothing answering and starts it again.
        server.destroy();
        server.waitFor();
    }

    /** The stand-in's whole state. */
    public static JSONObject state() {
        try {
            return new JSONObject(read(open("GET", "state")));
        } catch (Exception e) {
            throw new AssertionError("the backend stand-in did not answer", e);
        }
    }

    /** One list of the stand-in's state, such as the status updates or the positions it keeps. */
    public static JSONArray list(String name) {
        try {
            return state().getJSONArray(name);
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    private static void start() {
        try {
            server = new ProcessBuilder("python3", "stubs/backend/server.py",
                    "--cert", "target/backend.pem", "--key", "target/backend.key")
                    .redirectErrorStream(true)
                    .redirectOutput(new File("target/backend.log"))
                    .start();
        } catch (IOException e) {
            throw new AssertionError("could not start the backend stand-in", e);
        }
        // Kills the server when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        // Up to 100 tries, 100 ms apart: about ten seconds, plus connect time.
        for (int i = 0; i < 100; i++) {
            // A process that has exited fails at once instead of waiting out every try.
            if (!server.isAlive()) {
                throw new AssertionError("the backend stand-in stopped: see target/backend.log");
            }
            if (call("POST", "reset")) {
                return;
            }
            sleep();
        }
        throw new AssertionError("the backend stand-in did not start: see target/backend.log");
    }

    private static boolean call(String method, String path) {
        try {
            // Any IO failure counts as not answering, including an error status, for which
            // getInputStream throws.
            read(open(method, path));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static HttpURLConnection open(String method, String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(CONTROL + path).openConnection();
        connection.setRequestMethod(method);
        // Only the connect wait is bounded; reading has no timeout set.
        connection.setConnectTimeout(1000);
        return connection;
    }

    private static String read(HttpURLConnection connection) throws IOException {
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the polling loop goes on regardless.
            Thread.currentThread().interrupt();
        }
    }
}
