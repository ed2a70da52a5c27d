package com.syberia.alyaqeen.alyaqeen;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Brings up the stand-in server (stubs/server) in its own JVM, once per test JVM; it ends with
 * this JVM. Also idles Robolectric's main looper while Volley's threads answer.
 */
public final class StandIn {
    private static Process server;
    private static File data;

    public static synchronized void start() throws Exception {
        if (server != null) return;
        // The server works on a copy of its data, which tests may change.
        data = Files.createTempDirectory("standin-data").toFile();
        for (File f : new File(System.getProperty("standin.data")).listFiles()) {
            Files.copy(f.toPath(), new File(data, f.getName()).toPath());
        }
        ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"),
                "-Dstandin.keystore=" + System.getProperty("standin.keystore"),
                "-Dstandin.password=" + System.getProperty("standin.password"),
                "-Dstandin.data=" + data,
                "standin.StandInServer");
        pb.redirectError(ProcessBuilder.Redirect.INHERIT);
        server = pb.start();
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        if (line == null) throw new IllegalStateException("stand-in server did not start");
        final Process p = server;
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
    }

    public static File data(String name) {
        return new File(data, name);
    }

    /**
     * Lets Robolectric's MediaPlayer know a served file's length, read from its WAV header, as a
     * device's decoder would.
     */
    public static void mediaFromServer() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            try {
                Field f = DataSource.class.getDeclaredField("dataSource");
                f.setAccessible(true);
                try (InputStream in = new URL((String) f.get(source)).openStream()) {
                    ByteBuffer header = ByteBuffer.wrap(in.readNBytes(44)).order(ByteOrder.LITTLE_ENDIAN);
                    return new ShadowMediaPlayer.MediaInfo((int) (header.getInt(40) * 1000L / header.getInt(28)), 0);
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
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
