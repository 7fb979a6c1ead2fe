/*
 * Robolectric tests of picture-in-picture layers: adding one through the media picker, its blend
 * mode, moving it between layers, the cap of six layers, and moving it in time with a long-press
 * drag. start opens a 6 s clip and taps 画中画. addPip taps 新增画中画 and answers the picker it starts
 * with one file. The tests read layers as the PIP groups of the ActionManager listener. Each added
 * layer takes a new group, and the seventh is refused.
 */
package com.quaveren.jijian.edit;

import static com.quaveren.jijian.edit.ClipToolsTest.click;
import static com.quaveren.jijian.edit.ClipToolsTest.labels;
import static com.quaveren.jijian.edit.ClipToolsTest.mp4;
import static com.quaveren.jijian.edit.ClipToolsTest.open;
import static com.quaveren.jijian.edit.ClipToolsTest.panel;
import static com.quaveren.jijian.edit.ClipToolsTest.png;
import static com.quaveren.jijian.edit.ClipToolsTest.selected;
import static com.quaveren.jijian.edit.ClipToolsTest.tap;
import static com.quaveren.jijian.edit.ClipToolsTest.tapMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.quaveren.jijian.R;
import com.quaveren.jijian.StandIn;
import com.quaveren.jijian.edit.manager.ActionManager;
import com.quaveren.jijian.edit.utils.TrackConfig;
import com.quaveren.jijian.edit.utils.TrackUtil;
import com.quaveren.sxedit.SXMediaTrack;
import com.quaveren.sxedit.types.SXBlendMode;
import com.zhihu.matisse.Matisse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PipTest extends EditorFixture {
    private EditActivity start() throws Exception {
        EditActivity a = launch(mp4(tmp.getRoot(), "v.mp4", 6));
        tapMain(a, "画中画");
        return a;
    }

    /** 新增画中画, answered by the picker with one file. */
    static void addPip(EditActivity a, String path) {
        tap(a, "新增画中画");
        // getNextStartedActivity returns the picker intent, so receiveResult delivers the answer
        // to that request. Idling lets the result handling add the layer.
        Intent pick = shadowOf(a).getNextStartedActivity();
        Intent data = new Intent().putStringArrayListExtra(Matisse.EXTRA_RESULT_SELECTION_PATH, new ArrayList<>(Collections.singletonList(path)));
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, data);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void pickedPictureBecomesAPipWithBlendModeAndLayer() throws Exception {
        EditActivity a = start();
        addPip(a, png(tmp.getRoot(), "p.png", 100, 80));
        SXMediaTrack pip = selected();
        // The new layer is not part of the main group.
        assertFalse(a.trackInMainGroup(pip));
        // Waits until the menu entries, as labels joins them, include the blend mode and layer
        // entries.
        StandIn.idleUntil(() -> labels(a).contains("混合模式|层级|"));
        tap(a, "混合模式");
        RecyclerView modes = panel(a, R.id.list_blend);
        // The blend list has 10 modes, and clicking the multiply label sets MULTIPLY on the layer.
        assertEquals(10, modes.getAdapter().getItemCount());
        click(modes, a.getString(R.string.blend_multiply));
        assertEquals(SXBlendMode.MULTIPLY, pip.getBlendMode());
        // Submitting closes the blend panel, and 画中画 is tapped again before adding the second
        // layer.
        a.findViewById(R.id.iv_submit).performClick();
        tapMain(a, "画中画");
        addPip(a, png(tmp.getRoot(), "q.png", 100, 80)); // a second layer above the first
        SXMediaTrack top = selected();
        // The second layer lands in group 1, above the first.
        assertTrue(ActionManager.getInstance().getListener().getPIPGroups().get(1).getTracks().contains(top));
        tap(a, "层级");
        // In the 层级 panel btn_3 is hidden here. btn_1 moves the top layer to group 0, which puts
        // the first layer in group 1.
        assertEquals(View.GONE, panel(a, R.id.btn_3).getVisibility());
        a.findViewById(R.id.btn_1).performClick();
        assertTrue(ActionManager.getInstance().getListener().getPIPGroups().get(0).getTracks().contains(top));
        assertTrue(ActionManager.getInstance().getListener().getPIPGroups().get(1).getTracks().contains(pip));
    }

    @Test
    public void aSeventhLayerIsRefusedWithAToast() throws Exception {
        EditActivity a = start();
        String img = png(tmp.getRoot(), "p.png", 40, 40);
        // Six adds fill six groups. The seventh add shows the toast and leaves the count at 6.
        for (int i = 0; i < 6; i++) {
            tapMain(a, "画中画");
            addPip(a, img);
        }
        assertEquals(6, ActionManager.getInstance().getListener().getPIPGroups().size());
        tapMain(a, "画中画");
        addPip(a, img);
        assertEquals("超过最大层级限制", ShadowToast.getTextOfLatestToast());
        assertEquals(6, ActionManager.getInstance().getListener().getPIPGroups().size());
    }

    @Test
    public void longPressDragMovesThePipInTime() throws Exception {
        EditActivity a = start();
        addPip(a, png(tmp.getRoot(), "p.png", 40, 40));
        SXMediaTrack pip = selected();
        View row = a.getTrackGroupView();
        // The formula places time 0 at half the screen width, so x points at 1.0 s on the row, and
        // y is the middle of the row's height. dx is the width of 2.0 s.
        float x = TrackConfig.SCREEN_WIDTH_HALF + TrackUtil.getInstance().getDurationWidth(1.0);
        float y = TrackConfig.TRACK_HEIGHT / 2f;
        int dx = TrackUtil.getInstance().getDurationWidth(2.0);
        long t = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Advancing the looper by a second lets the long-press delay pass before any move arrives,
        // so the moves drag the layer instead of scrolling.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_MOVE, x + dx / 2f, y, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 1200, MotionEvent.ACTION_MOVE, x + dx, y, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 1300, MotionEvent.ACTION_UP, x + dx, y, 0));
        // The layer was added with the playhead at 0, so moving it by 2.0 s puts its display time
        // at 2.0 within 0.1.
        assertEquals(2.0, pip.getDisplayTime(), 0.1);
    }
}
