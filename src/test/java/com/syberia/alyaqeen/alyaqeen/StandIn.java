package com.syberia.alyaqeen.alyaqeen;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Brings up the stand-in server (stubs/server) in its own JVM, once per test JVM; it ends with
 * this JVM. Also idles Robolectric's main looper while Volley's threads answer.
 */
public final class StandIn {
    private static Process server;

    public static synchronized void start() throws Exception {
        if (server != null) return;
        ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"),
                "-Dstandin.keystore=" + System.getProperty("standin.keystore"),
                "-Dstandin.password=" + System.getProperty("standin.password"),
                "-Dstandin.data=" + System.getProperty("standin.data"),
                "standin.StandInServer");
        pb.redirectError(ProcessBuilder.Redirect.INHERIT);
        server = pb.start();
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        if (line == null) throw new IllegalStateException("stand-in server did not start");
        final Process p = server;
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
    }

    public static File data(String name) {
        return new File(System.getProperty("standin.data"), name);
    }

    /** Idles the main looper, moving its clock on, until the condition holds; fails after 15 s. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            idle(50);
        }
    }

    /** Runs the main looper for the given milliseconds of its clock, letting other threads work. */
    public static void idle(long millis) {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
