/*
 * Runs RealtimePreviewActivity in Robolectric on a template package fetched from the server at
 * StandIn.serve() and unpacked into the app cache. The tests drive the edit controls the way a
 * user would: the round move pad, a number field and the size sliders with their binding toggle.
 * Each test then reads the activity's private mTemplate by reflection to check the engine-side
 * value, or taps done to check the "json" result extra. Every test first waits for the preview to
 * be ready, which is shown by the first group's open button becoming enabled.
 */
package com.quaveren.jijian.standardtemplate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.quaveren.common.editable.SXEditableGroup;
import com.quaveren.common.editable.SXEditableProperty;
import com.quaveren.jijian.R;
import com.quaveren.jijian.StandIn;
import com.quaveren.jijian.standardtemplate.model.SXEditablePropertyEx;
import com.quaveren.jijian.standardtemplate.widget.EditTextLayout;
import com.quaveren.jijian.standardtemplate.widget.MoveLayout;
import com.quaveren.jijian.utils.OkHttpPool;
import com.quaveren.sxvideoengine.SXTemplate;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RealtimePreviewActivityTest {

    /** Downloads and unpacks a served template (one with editable properties) the way the app does. */
    private static File template(String base) throws Exception {
        // The cache dir is both the download target and the unzip target, so the template ends up
        // in a folder next to the zip, named after it.
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        CountDownLatch done = new CountDownLatch(1);
        OkHttpPool.download(base + "/packages/dyn-pulse/律动.zip", dir.getPath(), new OkHttpPool.DownloadListener() {
            @Override
            public void onSuccess(File file) {
                OkHttpPool.unZipFile(file, dir.getPath(), true);
                // The latch is released only after unZipFile returns, so the folder exists once
                // await succeeds.
                done.countDown();
            }

            @Override
            public void onProgress(int progress) {
            }

            // A failure leaves the latch up, so a failed download shows up as the 10-second await
            // below returning false and the assertTrue failing.
            @Override
            public void onFail(Exception e) {
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return new File(dir, "律动");
    }

    @Test
    public void editsAPropertyThroughItsControlAndReturnsTheEdits() throws Exception {
        File folder = template(StandIn.serve());
        Intent start = new Intent(RuntimeEnvironment.getApplication(), RealtimePreviewActivity.class)
                .putExtra("resources", "[]").putExtra("templatePath", folder.getPath());
        // setup() takes the activity through create, start and resume, so its views and the
        // template load are started before any lookup.
        RealtimePreviewActivity a = Robolectric.buildActivity(RealtimePreviewActivity.class, start).setup().get();
        ViewGroup groups = a.findViewById(R.id.container);
        // The container has one child view per editable group, and this template has two groups:
        // the image group at index 0 and the title group at index 1.
        assertEquals(2, groups.getChildCount());
        View open = groups.getChildAt(0).findViewById(R.id.tv_zuhe1_btn);
        // Each check idles the main looper by 50 ms so that posted preview work can run. The loop
        // ends once the open button is enabled.
        StandIn.idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return open.isEnabled();
        });
        assertEquals("00:06", ((TextView) a.findViewById(R.id.tv_total)).getText().toString());
        open.performClick();

        ViewGroup edit = a.findViewById(R.id.edit_layout);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // Opening the first group's editor puts a MoveLayout for its first property (the position)
        // as the edit layout's first child.
        MoveLayout move = (MoveLayout) edit.getChildAt(0);
        View pad = move.findViewById(R.id.roundMenuView);
        long now = SystemClock.uptimeMillis();
        // the right arrow (of the round pad drawn from the view's top-left) moves x by +5
        int radius = (Integer) field(pad, "radius");
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, radius * 1.8f, radius, 0));
        assertEquals(185, move.getXX());

        // The move is written into the default value of the first group's first editable: x
        // becomes 185 and y stays 320.
        SXTemplate template = (SXTemplate) field(a, "mTemplate");
        SXEditableGroup first = (SXEditableGroup) template.getEditableProperties().get(0);
        assertArrayEquals(new float[]{185, 320}, (float[]) ((SXEditableProperty) first.getEditables().get(0)).getDefaultValue(), 0);

        // Done finishes with RESULT_OK and a "json" extra keyed by property path, holding the
        // edited value as an array.
        a.findViewById(R.id.tv_done).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        JSONObject json = new JSONObject(shadowOf(a).getResultIntent().getStringExtra("json"));
        assertEquals("[185,320]", json.getJSONArray("img1/position").toString());
    }

    /** The screen on the served template, once its preview is ready to edit. */
    private static RealtimePreviewActivity opened() throws Exception {
        // Same start-up as the first test, without its checks, so the following tests can begin
        // from a ready preview.
        File folder = template(StandIn.serve());
        Intent start = new Intent(RuntimeEnvironment.getApplication(), RealtimePreviewActivity.class)
                .putExtra("resources", "[]").putExtra("templatePath", folder.getPath());
        RealtimePreviewActivity a = Robolectric.buildActivity(RealtimePreviewActivity.class, start).setup().get();
        View open = ((ViewGroup) a.findViewById(R.id.container)).getChildAt(0).findViewById(R.id.tv_zuhe1_btn);
        StandIn.idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return open.isEnabled();
        });
        return a;
    }

    // a lone "." typed into a number field becomes "0." and 0 is what the engine and the edits get
    @Test
    public void aLoneDotInANumberFieldIsSentAsZero() throws Exception {
        RealtimePreviewActivity a = opened();
        SXTemplate template = (SXTemplate) field(a, "mTemplate");
        SXEditableGroup title = (SXEditableGroup) template.getEditableProperties().get(1);
        SXEditableGroup style = (SXEditableGroup) title.getEditables().get(1);
        // 间距 (text1/tracking), a number field
        a.judgeViewFromProperty(new SXEditablePropertyEx((SXEditableProperty) style.getEditables().get(3), 1, 3));
        EditText input = ((EditTextLayout) ((ViewGroup) a.findViewById(R.id.edit_layout)).getChildAt(0)).getEditText();
        input.setText(".");
        // setText runs the field's watchers at once, so the rewrite to "0." is already visible
        // here.
        assertEquals("0.", input.getText().toString());

        a.findViewById(R.id.tv_done).performClick();
        JSONObject json = new JSONObject(shadowOf(a).getResultIntent().getStringExtra("json"));
        assertEquals("[0]", json.getJSONArray("text1/tracking").toString());
    }

    /** Drags the slider by dx pixels, as a finger does. */
    private static void slide(View slider, float dx) {
        // Both events use one timestamp. The press is at x 500 and the move shifts the finger by
        // dx, so the slider only sees a drag of dx pixels.
        long now = SystemClock.uptimeMillis();
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 500, 10, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 500 + dx, 10, 0));
    }

    // with the height at 0, binding keeps the height at 0 and the width slider still sets the width
    @Test
    public void bindingSizeWithTheHeightAtZeroKeepsItAndScalesTheWidth() throws Exception {
        RealtimePreviewActivity a = opened();
        SXTemplate template = (SXTemplate) field(a, "mTemplate");
        SXEditableGroup image = (SXEditableGroup) template.getEditableProperties().get(0);
        // 缩放 (img1/scale), width and height at 100
        a.judgeViewFromProperty(new SXEditablePropertyEx((SXEditableProperty) image.getEditables().get(1), 0, 1));
        View size = ((ViewGroup) a.findViewById(R.id.edit_layout)).getChildAt(0);
        // Measuring at an exact width of 1000 and up to 800 high, then laying out, gives the
        // sliders real sizes. Without this, getWidth() is 0 and touch positions map to nothing.
        size.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        size.layout(0, 0, 1000, size.getMeasuredHeight());
        View width = size.findViewById(R.id.progress_width);
        // A drag of 5000 px to the left is wider than the 1000 px layout, so it pins the height at
        // 0.
        slide(size.findViewById(R.id.progress_height), -5000);
        size.findViewById(R.id.tv_banding).performClick();
        // Dragging left by half the slider width takes the width from 100 to 50. Because the sizes
        // are bound, the height must stay at 0, and the label shows both values as "50% 0%".
        slide(width, -width.getWidth() / 2f);
        assertEquals("50% 0%", ((TextView) size.findViewById(R.id.tv_width_value)).getText().toString());
        // Unbinding switches the label back to the width alone.
        size.findViewById(R.id.tv_banding).performClick();
        assertEquals("50%", ((TextView) size.findViewById(R.id.tv_width_value)).getText().toString());

        a.findViewById(R.id.tv_done).performClick();
        JSONObject json = new JSONObject(shadowOf(a).getResultIntent().getStringExtra("json"));
        assertEquals(50, json.getJSONArray("img1/scale").getInt(0));
        assertEquals(0, json.getJSONArray("img1/scale").getInt(1));
    }

    /**
     * getDeclaredField searches only the runtime class's own fields and not inherited ones, so the
     * name must be declared on that exact class. setAccessible lets private fields be read.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
