package com.quaveren.jijian.edit;

import static com.quaveren.jijian.edit.ClipToolsTest.click;
import static com.quaveren.jijian.edit.ClipToolsTest.mp4;
import static com.quaveren.jijian.edit.ClipToolsTest.open;
import static com.quaveren.jijian.edit.ClipToolsTest.panel;
import static com.quaveren.jijian.edit.ClipToolsTest.selected;
import static com.quaveren.jijian.edit.ClipToolsTest.tapMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.quaveren.jijian.R;
import com.quaveren.jijian.edit.utils.TrackUtil;
import com.quaveren.sxedit.SXMediaTrack;
import com.quaveren.sxedit.SXRenderTrack;
import com.quaveren.sxedit.types.SXKeyframeType;
import com.quaveren.sxedit.types.SXProgressInterpolatorType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class KeyframeTest extends EditorFixture {
    private EditActivity start() throws Exception {
        EditActivity a = launch(mp4(tmp.getRoot(), "v.mp4", 4));
        View decor = a.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        tapMain(a, "剪辑");
        return a;
    }

    /** Scrolls the timeline so the playhead stands at the given second, then taps the keyframe button. */
    private static void addAt(EditActivity a, double seconds) {
        a.scrollTo(TrackUtil.getInstance().getDurationWidth(seconds));
        ShadowLooper.idleMainLooper();
        a.findViewById(R.id.iv_add_key_frame).performClick();
    }

    /** Taps the n-th keyframe mark on the main track, which opens the keyframe panel. */
    private static void tapMark(EditActivity a, int n) {
        RectF r = a.getVideoTrackView().getAllKeyFrame().get(n).rectF;
        long t = SystemClock.uptimeMillis();
        a.getVideoTrackView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
        a.getVideoTrackView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, r.centerX(), r.centerY(), 0));
        ShadowLooper.idleMainLooper();
    }

    private static TreeSet<Long> times(SXKeyframeType type) {
        Map<Long, SXRenderTrack.SXKeyframeData> k = selected().getKeyframes(type);
        return k == null ? new TreeSet<>() : new TreeSet<>(k.keySet());
    }

    @Test
    public void addAtThePlayheadThenDeleteOneAndAll() throws Exception {
        EditActivity a = start();
        addAt(a, 1.0);
        addAt(a, 3.0);
        TreeSet<Long> t = times(SXKeyframeType.POSITION);
        assertEquals(t.toString(), 2, t.size());
        assertEquals(t, times(SXKeyframeType.OPACITY));
        tapMark(a, 1);
        panel(a, R.id.iv_delete).performClick();
        assertEquals(1, times(SXKeyframeType.SCALE).size());
        tapMark(a, 0);
        panel(a, R.id.iv_delete_all).performClick();
        assertEquals(0, times(SXKeyframeType.POSITION).size());
        assertEquals(0, a.getVideoTrackView().getAllKeyFrame().size());
    }

    @Test
    public void reverseMirrorsTheKeyframeTimesOverTheClip() throws Exception {
        EditActivity a = start();
        addAt(a, 1.0);
        addAt(a, 1.5);
        long first = times(SXKeyframeType.ROTATION).first();
        long last = times(SXKeyframeType.ROTATION).last();
        tapMark(a, 0);
        panel(a, R.id.iv_reverse).performClick();
        TreeSet<Long> reversed = times(SXKeyframeType.ROTATION);
        assertEquals(4000 - last, (long) reversed.first());
        assertEquals(4000 - first, (long) reversed.last());
        tapMark(a, 0);
        panel(a, R.id.iv_reverse).performClick();
        assertEquals(first, (long) times(SXKeyframeType.ROTATION).first());
    }

    @Test
    public void holdEaseAndCurveEasingsWithApplyAll() throws Exception {
        EditActivity a = start();
        addAt(a, 1.0);
        SXMediaTrack t = selected();
        long time = times(SXKeyframeType.POSITION).first();
        tapMark(a, 0);
        panel(a, R.id.iv_hardSwitch).performClick();
        assertEquals(SXProgressInterpolatorType.HOLD, t.getKeyframes(SXKeyframeType.POSITION).get(time).getInterpolatorType());
        panel(a, R.id.iv_huandong).performClick();
        assertEquals(SXProgressInterpolatorType.SINE_IN_OUT, t.getKeyframes(SXKeyframeType.SCALE).get(time).getInterpolatorType());
        addAt(a, 2.0);
        tapMark(a, 0);
        panel(a, R.id.iv_quxianhuandong).performClick();
        RecyclerView eases = panel(a, R.id.ease_recycler);
        assertEquals(9, eases.getAdapter().getItemCount());
        click(eases, "弹出");
        a.findViewById(R.id.tv_applyall).performClick();
        ShadowLooper.idleMainLooper();
        for (SXRenderTrack.SXKeyframeData k : t.getKeyframes(SXKeyframeType.OPACITY).values()) {
            assertEquals(SXProgressInterpolatorType.ELASTIC_OUT, k.getInterpolatorType());
        }
        assertEquals(2, t.getKeyframes(SXKeyframeType.OPACITY).size());
        assertTrue(a.findViewById(R.id.iv_delete).isShown());
    }

    @Test
    public void deleteAfterReverseRemovesTheReversedKeyframe() throws Exception {
        EditActivity a = start();
        addAt(a, 1.0);
        tapMark(a, 0);
        panel(a, R.id.iv_reverse).performClick();
        tapMark(a, 0);
        panel(a, R.id.iv_delete).performClick();
        assertEquals(0, times(SXKeyframeType.POSITION).size());
    }
}
