package com.dorrono.seesay;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.dorrono.ecsdk.ECSDK;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.function.BooleanSupplier;

/**
 * The backend stand-in (stubs/backend/server.py) for the tests: started once in its own process, unless the
 * system property seesay.api already names a running one, and reached through the app's own debug-API setting.
 */
public final class Backend {

    private Backend() {}

    public static synchronized String url() {
        String url = System.getProperty("seesay.api");
        if (url == null) {
            try {
                Process server = new ProcessBuilder("python3", "stubs/backend/server.py", "0").redirectErrorStream(true).start();
                Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
                String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
                url = "http://127.0.0.1:" + line.replaceAll("\\D", "") + "/";
            } catch (Exception e) {
                throw new IllegalStateException("the backend stand-in did not start", e);
            }
            System.setProperty("seesay.api", url);
        }
        return url;
    }

    /** Points the app at the stand-in, as the dev options do. */
    public static void point(Context context) {
        ECSDK.enableDebugMode(true, context);
        ECSDK.enableDebugAPI(true, url(), context);
    }

    /** Runs the main looper until done holds, while the app's requests go out on their own threads. */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
