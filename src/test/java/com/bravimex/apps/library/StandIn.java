package com.bravimex.apps.library;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test helper: lets background work finish under Robolectric and reads back what the stand-in servers received. */
public final class StandIn {

    /**
     * Static helpers only.
     */
    private StandIn() {
    }

    /** Runs the main looper until done says so, failing after 20 seconds. */
    public static void await(BooleanSupplier done) {
        // Deadline of 20 seconds from the first call.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Posted callbacks from background threads run only when the main looper is idled, so
            // idle before each check.
            shadowOf(Looper.getMainLooper()).idle();
            // Checked before the deadline, so a condition met on the last pass still passes.
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                // Short sleeps let background threads make progress between checks.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The requests the stand-in server at 443/2728 received on this path, oldest first. */
    public static List<JSONObject> received(String path) {
        List<JSONObject> found = new ArrayList<>();
        try {
            // Rereads the whole log on every call; the "stubs.dir" property must be set.
            for (String line : Files.readAllLines(Paths.get(System.getProperty("stubs.dir"), "received.jsonl"), StandardCharsets.UTF_8)) {
                JSONObject request = new JSONObject(line);
                // A line without "path" throws and fails the test.
                if (request.getString("path").equals(path)) found.add(request);
            }
        } catch (java.nio.file.NoSuchFileException e) {
            // No log file yet means nothing was received.
            return found;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return found;
    }
}
