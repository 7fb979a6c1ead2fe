/*
 * Robolectric tests for three camera screen rules: the aspect-ratio buttons set the template's
 * output size, the countdown timer delays the shot, and a replacement shot's video stops at the
 * segment length given in "timeStr". Each test opens an activity, either through the
 * CameraActivityTest helpers or with Robolectric.buildActivity, and drives it by clicking views.
 * Timed behaviour is stepped by advancing the main looper by hand, and until() waits for work that
 * finishes asynchronously. StandIn.serve() runs once before any test in the class.
 */
package com.quaveren.jijian.camera;

import static com.quaveren.jijian.camera.CameraActivityTest.field;
import static com.quaveren.jijian.camera.CameraActivityTest.open;
import static com.quaveren.jijian.camera.CameraActivityTest.photo;
import static com.quaveren.jijian.camera.CameraActivityTest.template;
import static com.quaveren.jijian.camera.CameraActivityTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.TextView;

import com.quaveren.jijian.R;
import com.quaveren.jijian.StandIn;
import com.quaveren.jijian.camera.manager.CameraManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubs.engine.MediaFacts;

@RunWith(RobolectricTestRunner.class)
public class CameraRulesTest {

    @BeforeClass
    public static void serve() {
        StandIn.serve();
    }

    @Test
    public void eachRatioGivesItsSizeOnTheSameCameraSide() throws Exception {
        // The camera is switched to the front side first, and every ratio button is then tapped in
        // table order. Each table row holds a button id, the expected output width and the
        // expected output height, so 3:4 gives 720x960. After each tap the test checks that the
        // button is at full alpha and that the camera is still the front one.
        CameraActivity a = open();
        a.findViewById(R.id.camera_switch).performClick();
        int[][] ratios = {{R.id.camera_ratio_169, 1280, 720}, {R.id.camera_ratio_34, 720, 960},
                {R.id.camera_ratio_43, 960, 720}, {R.id.camera_ratio_916, 720, 1280}, {R.id.camera_ratio_11, 720, 720}};
        for (int[] r : ratios) {
            a.findViewById(r[0]).performClick();
            assertEquals(r[1], template(a).getOutputWidth());
            assertEquals(r[2], template(a).getOutputHeight());
            assertEquals(1.0f, a.findViewById(r[0]).getAlpha(), 0);
            assertEquals(CameraManager.FRONT_CAMERA, a.getCameraManager().getCameraPosition());
        }
        // shots take the chosen size, and the ratio is locked while they exist
        assertEquals(720, BitmapFactory.decodeFile(photo(a).getPath()).getHeight());
        assertFalse(a.findViewById(R.id.camera_ratio).isEnabled());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void timerCountsDownBeforeTheShotAndCyclesZeroThreeSeven() throws Exception {
        CameraActivity a = open();
        List<String> shots = (List<String>) field(a, "pathList");
        TextView timer = a.findViewById(R.id.tv_timer);
        a.findViewById(R.id.camera_yanshi).performClick(); // 3 s
        a.findViewById(R.id.capture).performClick();
        assertEquals("3", timer.getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.bottom_menu).getVisibility());
        // Advancing 1100 ms moves past the first one-second tick, so the display reads 2. After
        // another 1000 ms (2100 ms in all) it reads 1.
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        assertEquals("2", timer.getText().toString());
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals("1", timer.getText().toString());
        // No shot may exist before the countdown ends; until() then waits for the single delayed
        // shot.
        assertTrue(shots.isEmpty());
        until(() -> shots.size() == 1);
        assertEquals(View.GONE, timer.getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.bottom_menu).getVisibility());

        // Each tap on this button advances the timer setting. The two taps here move it from 3 s
        // to 7 s and then to none, so the next capture shoots at once and the timer never shows.
        a.findViewById(R.id.camera_yanshi).performClick(); // 7 s
        a.findViewById(R.id.camera_yanshi).performClick(); // none
        a.findViewById(R.id.capture).performClick();
        assertEquals(View.GONE, timer.getVisibility());
        until(() -> shots.size() == 2);
    }

    @Test
    public void reshotVideoRecordsExactlyTheSegmentLength() throws Exception {
        // Granting both permissions up front means the activity's permission checks pass without a
        // request dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        Intent start = new Intent(RuntimeEnvironment.getApplication(), CameraReplaceShotActivity.class).putExtra("timeStr", "2.5s");
        CameraReplaceShotActivity r = Robolectric.buildActivity(CameraReplaceShotActivity.class, start).setup().get();
        // frames wait for the looper clock as on a device (else each frame moves the clock on by one frame delay)
        ShadowChoreographer.setPaused(true);
        r.findViewById(R.id.video).performClick();
        r.findViewById(R.id.capture).performClick();
        // the timer's first tick waits for the frame that lays out the record view; then 1 s of ticks
        ShadowLooper.idleMainLooper(ShadowChoreographer.getFrameDelay().toMillis(), TimeUnit.MILLISECONDS);
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        // The text shows elapsed time over the segment length. After the one frame delay plus 1000
        // ms it reads 1.0s.
        assertEquals("1.0s / 2.5s", ((TextView) r.findViewById(R.id.tv_timestamp)).getText().toString());
        // This brings the total to 2.4 s, so recording must still be running. The next 100 ms
        // reaches 2.5 s, where recording stops by itself.
        ShadowLooper.idleMainLooper(1400, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, r.findViewById(R.id.record_view).getVisibility());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        until(() -> r.findViewById(R.id.confirm) != null);
        assertEquals(View.GONE, r.findViewById(R.id.record_view).getVisibility());
        String path = (String) field(r, "mOutputPath");
        // The recorded file must last within 0.05 s of the 2.5 s segment and must sit in a folder
        // named camera.
        assertEquals(2.5, MediaFacts.read(path).duration, 0.05);
        assertTrue(new File(path).getParent().endsWith("/camera"));
    }
}
