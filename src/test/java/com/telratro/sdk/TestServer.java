package com.telratro.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.telratro.sdk.api.Service;

import org.robolectric.Robolectric;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs the stand-in server (stubs/AdServer.java) once, points the SDK's addresses at it and keeps
 * what it prints; it also gives each test a game that starts the SDK afresh.
 */
public final class TestServer {
    private static final List<String> lines = new CopyOnWriteArrayList<>();
    private static boolean started;

    private TestServer() {}

    public static synchronized void start() throws Exception {
        if (started) return;
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        final Process process = new ProcessBuilder(java, "stubs/AdServer.java", "0").redirectErrorStream(true).start();
        final BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
        String line;
        while ((line = reader.readLine()) != null && !line.contains("listening on")) {
            System.out.println(line);
        }
        if (line == null) throw new IllegalStateException("AdServer did not start");
        String url = line.substring(line.indexOf("http"));
        System.setProperty("telratro.api.url", url);
        System.setProperty("telratro.stat.url", url);
        System.setProperty("telratro.consent.url", url + "pp.php");
        Thread pump = new Thread(() -> {
            try {
                String printed;
                while ((printed = reader.readLine()) != null) lines.add(printed);
            } catch (Exception ignored) {
            }
        });
        pump.setDaemon(true);
        pump.start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        started = true;
    }

    /** Starts the server, forgets the SDK instance of an earlier test and opens a game's activity. */
    public static Activity newGame() throws Exception {
        start();
        Field instance = WazzApplication.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The number of lines printed so far, to look only at what comes after it. */
    public static int mark() {
        return lines.size();
    }

    /** Sends the queued events, then waits for a line after the mark that holds every part. */
    public static String awaitEvent(int mark, String... parts) throws Exception {
        Service.getInstance().flushEvents();
        return await(mark, parts);
    }

    /** The lines printed after the mark. */
    public static List<String> printed(int mark) {
        return lines.subList(mark, lines.size());
    }

    /** How many lines after the mark hold the part. */
    public static int count(int mark, String part) {
        int n = 0;
        for (String line : printed(mark)) if (line.contains(part)) n++;
        return n;
    }

    /** Waits up to 10 s for a line after the mark that holds every part. */
    public static String await(final int mark, final String... parts) throws Exception {
        final String[] found = new String[1];
        idleUntil(() -> {
            for (String line : printed(mark)) {
                boolean all = true;
                for (String part : parts) all &= line.contains(part);
                if (all) {
                    found[0] = line;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Runs the main looper until the condition holds, failing after 10 s. */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(20);
        }
        fail("timed out; the server printed " + lines);
    }
}
