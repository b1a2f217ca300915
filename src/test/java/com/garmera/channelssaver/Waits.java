package com.garmera.channelssaver;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import java.net.Socket;
import java.util.function.BooleanSupplier;

/** Runs the main looper while the app's worker threads finish, and waits for the stand-in. */
final class Waits {
    private Waits() {
    }

    static void until(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20_000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for " + what);
            try {
                Thread.sleep(20L);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void untilText(TextView view, String text) {
        until("\"" + text + "\", last \"" + view.getText() + "\"", () -> view.getText().toString().contains(text));
    }

    /** The stand-in runs as its own process, started by the build; it may still be starting. */
    static void standIn() {
        until("the stand-in on 127.0.0.1:443", () -> {
            try (Socket ignored = new Socket("127.0.0.1", 443)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        });
    }
}
