/*
 * Helpers for the standardtemplate tests that make input files and drive time. template() copies a
 * package folder into a new folder under external storage, and png() and mp4() write media into
 * DCIM and return the paths. tap() sends a down and up touch pair to a view. runUntil() and pass()
 * let main-looper time pass in 40 ms steps with a real 5 ms sleep between them, so background
 * threads can progress while delayed posts on the main thread run.
 */
package com.quaveren.jijian.standardtemplate;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import stubs.engine.MediaFacts;

/** Template folders copied from the stand-in server's packages, media made on the fly, taps and waits. */
final class Fixtures {
    private Fixtures() {
    }

    /** A copy of stubs/server/data/packages/NAME in a fresh folder under external storage. */
    static String template(String name) throws IOException {
        // A relative path, resolved against the directory the tests run from.
        Path from = Paths.get("stubs/server/data/packages", name);
        // The nanoTime folder name gives every call its own copy, so tests that change a template
        // do not share files.
        Path to = new File(Environment.getExternalStorageDirectory(), "tpl-" + System.nanoTime() + "/" + name).toPath();
        try (Stream<Path> files = Files.walk(from)) {
            // Files.walk returns a folder before its contents, so each directory is created before
            // files are copied into it; a file at from/a/b.json lands at to/a/b.json.
            for (Path p : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        return to.toString();
    }

    /**
     * Writes a w by h PNG filled with one ARGB colour to DCIM/name and returns its path; the same
     * name overwrites the earlier file.
     */
    static String png(String name, int w, int h, int color) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), "DCIM/" + name);
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    static String mp4(String name, double seconds) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), "DCIM/" + name);
        file.getParentFile().mkdirs();
        // The video is 360 by 640 and lasts seconds.
        MediaFacts.writeMp4(file.getPath(), seconds, 360, 640);
        return file.getPath();
    }

    /** A finger tap at (x, y) of the view. */
    static void tap(View view, float x, float y) {
        // Both events share down time t, and the up comes 50 ms later at the same point; x and y
        // are in the view's own coordinates.
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        // The events go back to the pool only after both are dispatched.
        down.recycle();
        up.recycle();
    }

    /** Lets looper time pass (delayed posts run) while worker threads go on, until the condition holds; fails after 10 s. */
    static void runUntil(BooleanSupplier condition) {
        // The 10-second limit is wall-clock time, not looper time, so long looper waits still end.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            // The 5 ms sleep gives other threads real time to run, which looper time alone does
            // not.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets ms of looper time pass in small steps, worker threads going on meanwhile. */
    static void pass(int ms) {
        // Goes in 40 ms steps and rounds up: pass(100) runs steps at 0, 40 and 80, letting 120 ms
        // pass, and pass(0) does nothing.
        for (int t = 0; t < ms; t += 40) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
