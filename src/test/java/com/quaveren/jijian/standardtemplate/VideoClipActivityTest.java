package com.quaveren.jijian.standardtemplate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quaveren.jijian.R;
import com.quaveren.jijian.StandIn;
import com.quaveren.jijian.homepage.VideoClipActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

@RunWith(RobolectricTestRunner.class)
public class VideoClipActivityTest {
    private ActivityController<VideoClipActivity> controller;

    @BeforeClass
    public static void serve() {
        // Runs once for the class, before any activity is built; its return value is not needed
        // here.
        StandIn.serve();
    }

    /** The server's 2 s 90x160 demo video, for a 0.5 s template slot. */
    private VideoClipActivity open() throws Exception {
        // The video goes into a DCIM folder under external storage, and that path is what the
        // activity is given and returns as "path".
        File video = new File(Environment.getExternalStorageDirectory(), "DCIM/clip.mp4");
        // Files.copy does not create missing parent folders, so the folder must exist first.
        video.getParentFile().mkdirs();
        // REPLACE_EXISTING lets each test copy over the file the previous test left; without it
        // the copy would throw FileAlreadyExistsException.
        Files.copy(Paths.get("stubs/server/data/media/demo1.mp4"), video.toPath(), StandardCopyOption.REPLACE_EXISTING);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoClipActivity.class)
                .putExtra("KEY_TEMPLATE_WIDTH", 360).putExtra(VideoClipActivity.KEY_TEMPLATE_HEIGHT, 640)
                .putExtra(VideoClipActivity.KEY_TEMPLATE_DURATION, 0.5f).putExtra(VideoClipActivity.KEY_VIDEO_PATH, video.getPath())
                .putExtra(VideoClipActivity.KEY_IF_USE_KX, true).putExtra(VideoClipActivity.KEY_IF_KX, false);
        // setup() takes the activity through create, start, resume and visible, so its views exist
        // and the clicks below reach their listeners.
        controller = Robolectric.buildActivity(VideoClipActivity.class, intent).setup();
        return controller.get();
    }

    @After
    public void close() {
        controller.destroy(); // releases its player, which would go on posting to the main looper
    }

    // job 3: mute, matting on (turning it off asks first), next returns path, mute, start and matting
    @Test
    public void nextReturnsTheChoices() throws Exception {
        VideoClipActivity activity = open();
        // The 0.5f slot duration passed in the intent is shown as "0.5s".
        assertEquals("0.5s", ((TextView) activity.findViewById(R.id.duration)).getText().toString());
        activity.findViewById(R.id.cb_mute).performClick();
        // Matting starts off, so the first click turns it on without asking; the second click only
        // opens the confirmation.
        activity.findViewById(R.id.btn_kx).performClick();
        activity.findViewById(R.id.btn_kx).performClick();
        View confirm = activity.findViewById(R.id.kx_confirm);
        assertEquals(View.VISIBLE, confirm.getVisibility());
        // Cancelling hides the confirmation and leaves matting on, which is why "ifMatting" is
        // true below.
        activity.findViewById(R.id.btn_kx_cancel).performClick();
        assertEquals(View.GONE, confirm.getVisibility());

        activity.findViewById(R.id.tv_next).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(activity.getIntent().getStringExtra(VideoClipActivity.KEY_VIDEO_PATH), result.getStringExtra("path"));
        assertTrue(result.getBooleanExtra("mute", false));
        // The strip was never moved, so the window starts at 0; the default of -1 makes a missing
        // extra fail.
        assertEquals(0f, result.getFloatExtra("start_time", -1), 0f);
        assertTrue(result.getBooleanExtra("ifMatting", false));
    }

    // rule: the strip spans the video; dragging it to its end puts the window's end at the video's end
    @Test
    public void draggingTheStripToItsEndPutsTheWindowAtTheVideosEnd() throws Exception {
        VideoClipActivity activity = open();
        RecyclerView strip = activity.findViewById(R.id.list_thumb);
        // Waits until thumbnails are loaded and the strip is wider than its view; a drag before
        // that would have nothing to scroll.
        Fixtures.runUntil(() -> strip.getAdapter().getItemCount() > 2 && strip.canScrollHorizontally(1));
        // Moving the finger 5000 px left scrolls toward the video's end, and 5000 px is more than
        // the strip can scroll, so it stops at the end.
        drag(strip, -5000);
        Fixtures.runUntil(() -> !strip.canScrollHorizontally(1) && strip.getScrollState() == RecyclerView.SCROLL_STATE_IDLE);
        activity.findViewById(R.id.btn_kx).performClick();
        activity.findViewById(R.id.btn_kx).performClick();
        // The second click asks first, and confirming turns matting back off, which is why
        // "ifMatting" is false below.
        activity.findViewById(R.id.btn_kx_confirm).performClick(); // matting back off

        activity.findViewById(R.id.tv_next).performClick();
        Intent result = shadowOf(activity).getResultIntent();
        // A 2 s video with a 0.5 s window gives an end-aligned start of 2 - 0.5 = 1.5 s, checked
        // to within 0.1 s.
        assertEquals(1.5f, result.getFloatExtra("start_time", -1), 0.1f);
        assertFalse(result.getBooleanExtra("ifMatting", true));
    }

    /** A slow finger drag by dx (no fling). */
    private static void drag(View view, int dx) {
        float y = view.getHeight() / 2f;
        float x = view.getWidth() / 2f;
        // Event times count up from the current uptime, so the velocity tracker sees real gaps
        // between events.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves, one second apart, of dx/10 each (500 px for -5000) keep the speed far too low
        // for a fling, so the strip stops where the finger lifts.
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 1000L, MotionEvent.ACTION_MOVE, x + dx * i / 10f, y, 0));
        }
        // The finger lifts two seconds after the last move, at the full dx, so no velocity is left
        // at release.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 12_000L, MotionEvent.ACTION_UP, x + dx, y, 0));
    }
}
