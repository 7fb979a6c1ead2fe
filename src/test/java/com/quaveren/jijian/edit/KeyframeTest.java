/*
 * Robolectric tests of keyframes on the main clip and a picture-in-picture layer: adding them,
 * deleting one or all, reversing, and the hold, ease and curve easings. The helpers build on
 * EditorFixture.launch and ClipToolsTest. start moves the playhead and taps 剪辑 to select the clip
 * under it. addAt moves the playhead and taps a keyframe button, and tapMark taps a mark to open
 * the keyframe panel. times reads the sorted keyframe times of the selected track. Times are in
 * milliseconds from the track's own start, and reverse maps each time t to the track length minus
 * t.
 */
package com.quaveren.jijian.edit;

import static com.quaveren.jijian.edit.ClipToolsTest.click;
import static com.quaveren.jijian.edit.ClipToolsTest.mp4;
import static com.quaveren.jijian.edit.ClipToolsTest.open;
import static com.quaveren.jijian.edit.ClipToolsTest.panel;
import static com.quaveren.jijian.edit.ClipToolsTest.png;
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
import com.quaveren.jijian.edit.listener.KeyFrame;
import com.quaveren.jijian.edit.utils.TrackUtil;
import com.quaveren.sxedit.SXMediaTrack;
import com.quaveren.sxedit.SXRenderTrack;
import com.quaveren.sxedit.types.SXKeyframeType;
import com.quaveren.sxedit.types.SXProgressInterpolatorType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class KeyframeTest extends EditorFixture {
    private EditActivity start() throws Exception {
        // One 4 s clip with the playhead at 0. The 4000 in the reverse test comes from this
        // length.
        return start(0, mp4(tmp.getRoot(), "v.mp4", 4));
    }

    /** The editor on the given files, laid out, with the playhead at the given second; 剪辑 selects the clip under it. */
    private EditActivity start(double at, String... paths) throws Exception {
        EditActivity a = launch(paths);
        // getDurationWidth turns seconds into timeline pixels. Idling lets the scroll settle
        // before 剪辑 picks the clip under the playhead.
        a.scrollTo(TrackUtil.getInstance().getDurationWidth(at));
        ShadowLooper.idleMainLooper();
        tapMain(a, "剪辑");
        return a;
    }

    private static void addAt(EditActivity a, double seconds) {
        addAt(a, seconds, R.id.iv_add_key_frame);
    }

    /** Scrolls the timeline so the playhead stands at the given second, then taps the keyframe button. */
    private static void addAt(EditActivity a, double seconds, int button) {
        // Idling after the scroll means the click reads the new playhead time.
        a.scrollTo(TrackUtil.getInstance().getDurationWidth(seconds));
        ShadowLooper.idleMainLooper();
        a.findViewById(button).performClick();

    }

    private static void tapMark(EditActivity a, int n) {
        // Picks the mark at index n in the order getAllKeyFrame lists the video track's marks.
        tapMark(a.getVideoTrackView(), a.getVideoTrackView().getAllKeyFrame().get(n).rectF);
    }

    /** Taps a keyframe mark in its track view, which opens the keyframe panel. */
    private static void tapMark(View track, RectF r) {
        long t = SystemClock.uptimeMillis();
        // Down and up fall at the rect's centre, 50 ms apart, so the view gets a short tap and not
        // a long press. Idling lets the panel open.
        track.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
        track.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, r.centerX(), r.centerY(), 0));
        ShadowLooper.idleMainLooper();
    }

    private static TreeSet<Long> times(SXKeyframeType type) {
        Map<Long, SXRenderTrack.SXKeyframeData> k = selected().getKeyframes(type);
        // getKeyframes can return null when the type has no keys, and that case reads as empty.
        // The TreeSet makes first and last the earliest and latest time.
        return k == null ? new TreeSet<>() : new TreeSet<>(k.keySet());
    }

    @Test
    public void addAtThePlayheadThenDeleteOneAndAll() throws Exception {
        EditActivity a = start();
        addAt(a, 1.0);
        addAt(a, 3.0);
        TreeSet<Long> t = times(SXKeyframeType.POSITION);
        assertEquals(t.toString(), 2, t.size());
        // One button press keys several types at once, so POSITION and OPACITY hold the same two
        // times.
        assertEquals(t, times(SXKeyframeType.OPACITY));
        tapMark(a, 1);
        panel(a, R.id.iv_delete).performClick();
        // Deleting from the panel removes the tapped time from every type, which is why SCALE, not
        // POSITION, is checked.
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
        // Over the 4 s clip, keys at 1000 and 1500 become 2500 and 3000, so first and last swap
        // places. A second reverse brings them back.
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
        // Hold is set through the POSITION key, while the ease button is checked on SCALE at the
        // same time. This shows the buttons act on every type at that time.
        assertEquals(SXProgressInterpolatorType.HOLD, t.getKeyframes(SXKeyframeType.POSITION).get(time).getInterpolatorType());
        panel(a, R.id.iv_huandong).performClick();
        assertEquals(SXProgressInterpolatorType.SINE_IN_OUT, t.getKeyframes(SXKeyframeType.SCALE).get(time).getInterpolatorType());
        addAt(a, 2.0);
        tapMark(a, 0);
        // The curve easing list has 9 entries. 弹出 maps to ELASTIC_OUT, and tv_applyall spreads it
        // to both keys, the one at 1.0 and the one at 2.0.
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
        // After apply-all, the panel with its delete button is still shown.
        assertTrue(a.findViewById(R.id.iv_delete).isShown());
    }

    @Test
    public void holdOrEaseTurnedOffAgainLeavesAPlainKeyframe() throws Exception {
        EditActivity a = start();
        addAt(a, 1.0);
        SXMediaTrack t = selected();
        long time = times(SXKeyframeType.POSITION).first();
        tapMark(a, 0);
        panel(a, R.id.iv_hardSwitch).performClick();
        // Pressing the same button twice turns the easing off and back to LINEAR. The count of 1
        // at the end shows the toggling added no keys.
        panel(a, R.id.iv_hardSwitch).performClick();
        assertEquals(SXProgressInterpolatorType.LINEAR, t.getKeyframes(SXKeyframeType.POSITION).get(time).getInterpolatorType());
        panel(a, R.id.iv_huandong).performClick();
        panel(a, R.id.iv_huandong).performClick();
        assertEquals(SXProgressInterpolatorType.LINEAR, t.getKeyframes(SXKeyframeType.SCALE).get(time).getInterpolatorType());
        assertEquals(1, times(SXKeyframeType.POSITION).size());
    }

    @Test
    public void deleteAfterReverseRemovesTheReversedKeyframe() throws Exception {
        EditActivity a = start();
        addAt(a, 1.0);
        tapMark(a, 0);
        panel(a, R.id.iv_reverse).performClick();
        tapMark(a, 0);
        // The delete acts on the key at its mirrored time after reverse, so nothing is left.
        panel(a, R.id.iv_delete).performClick();
        assertEquals(0, times(SXKeyframeType.POSITION).size());
    }

    @Test
    public void reverseOnALaterClipKeepsTheKeysInsideIt() throws Exception {
        // Two clips of 4 s and 6 s with the playhead at 5.0 s, so 剪辑 selects the second clip,
        // which is shown from 4.0 s.
        EditActivity a = start(5.0, mp4(tmp.getRoot(), "v.mp4", 4), mp4(tmp.getRoot(), "w.mp4", 6));
        assertEquals(4.0, selected().getDisplayTime(), 0.01);
        addAt(a, 5.0);
        addAt(a, 6.0);
        long first = times(SXKeyframeType.SCALE).first();
        long last = times(SXKeyframeType.SCALE).last();
        // A key at 5.0 s on a clip shown from 4.0 s is stored at 1000.
        assertEquals(1000, first, 20); // counted from the clip's source time 0
        tapMark(a, 0);
        panel(a, R.id.iv_reverse).performClick();
        // Mirrored over the 6 s clip, not the 10 s timeline: 1000 and 2000 become 5000 and 4000.
        assertEquals(new TreeSet<>(Arrays.asList(6000 - last, 6000 - first)), times(SXKeyframeType.SCALE));
        tapMark(a, 0);
        panel(a, R.id.iv_delete).performClick();
        assertEquals(new TreeSet<>(Arrays.asList(6000 - last)), times(SXKeyframeType.SCALE));
    }

    @Test
    public void pipKeysCountFromThePipAndReverseInsideIt() throws Exception {
        // The layer is added at the 1.0 s playhead, so its display time is 1.0 and its keys at 1.5
        // and 2.5 s are stored at 500 and 1500.
        EditActivity a = start(1.0, mp4(tmp.getRoot(), "v.mp4", 6));
        tapMain(a, "画中画");
        PipTest.addPip(a, png(tmp.getRoot(), "p.png", 100, 80));
        assertEquals(1.0, selected().getDisplayTime(), 0.05);
        addAt(a, 1.5, R.id.iv_add_key_frame_pip);
        addAt(a, 2.5, R.id.iv_add_key_frame_pip);
        long first = times(SXKeyframeType.OPACITY).first();
        long last = times(SXKeyframeType.OPACITY).last();
        assertEquals(500, first, 20);
        // Reverse mirrors over the layer's own duration in milliseconds, so each time t becomes
        // end minus t.
        long end = (long) (selected().getDuration() * 1000);
        KeyFrame pip = a.getTrackGroupView().getPipTrack();
        // The layer's marks are laid out in the track group view, so the tap goes to that view at
        // the layer's mark rect.
        tapMark(a.getTrackGroupView(), pip.getAllKeyFrame().get(0).rectF);
        panel(a, R.id.iv_reverse).performClick();
        assertEquals(new TreeSet<>(Arrays.asList(end - last, end - first)), times(SXKeyframeType.OPACITY));
        tapMark(a.getTrackGroupView(), pip.getAllKeyFrame().get(0).rectF);
        panel(a, R.id.iv_delete).performClick();
        assertEquals(new TreeSet<>(Arrays.asList(end - last)), times(SXKeyframeType.OPACITY));
    }
}
