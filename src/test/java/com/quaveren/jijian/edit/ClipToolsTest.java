/*
 * Exercises the clip tools of EditActivity under Robolectric by building media files in the
 * fixture's temp folder, opening the editor and tapping menus by their visible labels. Assertions
 * read the selected SXMediaTrack, the main track list from the ActionManager listener, files the
 * tools write under the app's external folders, or the engine's project JSON. RecyclerViews are
 * measured and laid out at a fixed size before their children are searched, because rows exist
 * only after layout. Work that finishes later, such as server catalogues, reversing or menu diffs,
 * is awaited with StandIn.idleUntil and a predicate. Clicks are followed by idling the main looper
 * so that posted work has run before anything is checked.
 */
package com.quaveren.jijian.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quaveren.jijian.R;
import com.quaveren.jijian.StandIn;
import com.quaveren.jijian.edit.manager.ActionManager;
import com.quaveren.jijian.edit.manager.TrackActionManager;
import com.quaveren.jijian.edit.utils.ColorAdjustmentUtil;
import com.quaveren.jijian.edit.utils.EffectUtils;
import com.quaveren.jijian.edit.widget.CurveSpeedView;
import com.quaveren.sxedit.SXGenericEffect;
import com.quaveren.sxedit.types.SXEffectTimeFollowType;
import com.quaveren.sxedit.SXMediaTrack;
import com.yalantis.ucrop.view.GestureCropImageView;
import com.yalantis.ucrop.view.UCropView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import stubs.engine.MediaFacts;

@RunWith(RobolectricTestRunner.class)
public class ClipToolsTest extends EditorFixture {
    /**
     * Writes a blank ARGB_8888 bitmap of the given size to dir/name as PNG and returns the file's
     * path.
     */
    static String png(File dir, String name, int w, int h) throws Exception {
        File f = new File(dir, name);
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f.getPath();
    }

    /**
     * Writes a 640x360 MP4 of the given length in seconds through MediaFacts and returns the
     * file's path.
     */
    static String mp4(File dir, String name, double seconds) throws Exception {
        File f = new File(dir, name);
        MediaFacts.writeMp4(f.getPath(), seconds, 640, 360);
        return f.getPath();
    }

    /**
     * Passes the paths in order under the "resources" extra. Storage permission is granted before
     * setup, so the activity sees it while it is created, and the looper is idled so that work
     * posted during creation has run.
     */
    static ActivityController<EditActivity> open(String... paths) {
        ArrayList<String> list = new ArrayList<>();
        for (String p : paths) {
            list.add(p);
        }
        Intent intent = new Intent().putStringArrayListExtra("resources", list);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<EditActivity> c = Robolectric.buildActivity(EditActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return c;
    }

    /**
     * A RecyclerView only creates child views during layout, so the list is measured and laid out
     * at an exact 3000x200. Only items that fit in that width become children that can be
     * searched.
     */
    private static RecyclerView laid(EditActivity a, int id) {
        RecyclerView rv = a.findViewById(id);
        rv.measure(View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 3000, 200);
        return rv;
    }

    /** Clicks the entry with the given label in the sub menu (or the bottom menu). */
    static void tap(EditActivity a, String label) {
        tapIn(a, R.id.rv_submenu, label);
    }

    static void tapMain(EditActivity a, String label) {
        tapIn(a, R.id.bottom_menu, label);
    }

    /** The sub menu's list is diffed off the main thread, so this waits for the label to show. */
    private static void tapIn(EditActivity a, int id, String label) {
        // A one-element array lets the lambda hand the matching view out, because captured locals
        // must be effectively final.
        View[] found = new View[1];
        try {
            StandIn.idleUntil(() -> {
                RecyclerView rv = laid(a, id);
                for (int i = 0; i < rv.getChildCount(); i++) {
                    if (label.equals(((TextView) rv.getChildAt(i).findViewById(R.id.action_name)).getText().toString())) {
                        found[0] = rv.getChildAt(i);
                        return true;
                    }
                }
                return false;
            });
        } catch (AssertionError e) {
            throw new AssertionError("no " + label + " in " + labels(a));
        }
        // The click happens once, after the wait, and the looper is then idled so that panels
        // opened by the click are in place for the caller.
        found[0].performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Joins the action_name text of each laid-out sub menu row, each followed by '|'. Tests wait
     * on contains() against this string.
     */
    static String labels(EditActivity a) {
        RecyclerView rv = laid(a, R.id.rv_submenu);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rv.getChildCount(); i++) {
            sb.append(((TextView) rv.getChildAt(i).findViewById(R.id.action_name)).getText()).append('|');
        }
        return sb.toString();
    }

    /**
     * The cast assumes the current selection is a media track; any other selected type throws
     * ClassCastException.
     */
    static SXMediaTrack selected() {
        return (SXMediaTrack) TrackActionManager.getInstance().getCurrentSelectTrack();
    }

    /**
     * Idles first so that a panel shown by the preceding click has been added before it is looked
     * up by id.
     */
    static <T extends View> T panel(EditActivity a, int id) {
        ShadowLooper.idleMainLooper();
        return a.findViewById(id);
    }

    /**
     * Opens the "剪辑" entry of the bottom menu after launching, so every test starts with the clip
     * tools in the sub menu.
     */
    private EditActivity start(String... paths) {
        EditActivity a = launch(paths);
        tapMain(a, "剪辑");
        return a;
    }

    @Test
    public void regularSpeedWithPitchShortensTheClip() throws Exception {
        EditActivity a = start(mp4(tmp.getRoot(), "v.mp4", 7), png(tmp.getRoot(), "p.png", 64, 64));
        tap(a, "变速");
        tap(a, "常规变速");
        SeekBar bar = panel(a, R.id.seekBar);
        bar.setProgress(50); // 2 + 10 * 3 / 20 = 3.5x
        ((CheckBox) a.findViewById(R.id.checkbox)).setChecked(true);
        a.findViewById(R.id.iv_submit).performClick();
        SXMediaTrack t = ActionManager.getInstance().getListener().getMainTracks().get(0);
        // 7 s at 3.5x gives 2 s.
        assertEquals(2.0, t.getDuration(), 0.01);
        assertEquals(3.5f, t.getAudio().getPitch(), 0.01f);
        assertEquals(2.0 + 3.0, a.getEditManager().getDuration(), 0.05); // the picture keeps its 3 s
    }

    @Test
    public void curvePresetsSetTheMeanSpeedAndNoneRestoresIt() throws Exception {
        EditActivity a = start(mp4(tmp.getRoot(), "v.mp4", 6));
        tap(a, "变速");
        tap(a, "曲线变速");
        RecyclerView presets = panel(a, R.id.recycler);
        click(presets, "闪出"); // 1,1,3,8 spread evenly: mean (1 + 2 + 5.5) / 3
        double fast = ActionManager.getInstance().getListener().getMainTracks().get(0).getDuration();
        // The mean speed lies between 2x and 3.5x, so a 6 s clip must last between 6/3.5 ≈ 1.71 s
        // and 3 s.
        assertTrue("" + fast, fast < 6 / 2.0 && fast > 6 / 3.5);
        click(presets, "无");
        // Choosing "无" brings the clip back to its original 6 s and records "无" as the curve name.
        assertEquals(6.0, ActionManager.getInstance().getListener().getMainTracks().get(0).getDuration(), 0.01);
        assertEquals("无", a.getCurveSpeedName());
    }

    @Test
    public void curveEditorAddsAPointAndResets() throws Exception {
        EditActivity a = start(mp4(tmp.getRoot(), "v.mp4", 6));
        tap(a, "变速");
        tap(a, "曲线变速");
        RecyclerView presets = panel(a, R.id.recycler);
        click(presets, "跳接");
        click(presets, "跳接"); // a second tap on the chosen preset opens its editor
        CurveSpeedView view = panel(a, R.id.curve_speed_view);
        // The view is given a 600x300 size before its points are read or edited.
        view.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 600, 300);
        ShadowLooper.idleMainLooper();
        // The preset shows 5 points. After updateTime(0.3), add_point grows the list to 6,
        // tv_bottom_left takes it back to the preset's 5, and confirming stores 5 points under
        // "跳接".
        assertEquals(5, view.getPoints().size());
        view.updateTime(0.3);
        a.findViewById(R.id.add_point).performClick();
        assertEquals(6, view.getPoints().size());
        a.findViewById(R.id.tv_bottom_left).performClick();
        assertEquals(5, view.getPoints().size());
        a.findViewById(R.id.iv_submit_edit).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(5, a.getPointInfo("跳接").size());
    }

    @Test
    public void freezeFrameSplitsAndInsertsThePlayheadFrameAsPicture() throws Exception {
        String vid = mp4(tmp.getRoot(), "v.mp4", 4);
        EditActivity a = start(vid);
        // The playhead is moved to 1.0 s of the 4 s clip before the freeze frame is made.
        ActionManager.getInstance().getListener().seekTo(1.0);
        tap(a, "变速");
        tap(a, "定格");
        List<SXMediaTrack> tracks = ActionManager.getInstance().getListener().getMainTracks();
        // The clip is split in two at the playhead and the frame is inserted as a picture, giving
        // 3 main tracks, and exactly one frame file is written to the "dingge" folder.
        assertEquals(3, tracks.size());
        File[] frames = a.getExternalFilesDir("dingge").listFiles();
        assertEquals(1, frames.length);
        boolean inserted = false;
        for (SXMediaTrack t : tracks) {
            // The |= keeps the flag set once any static image track uses the written frame file.
            inserted |= t.isStaticImage() && t.getResource().getResourcePath().equals(frames[0].getPath());
        }
        assertTrue(inserted);
    }

    @Test
    public void reverseSwapsInAReversedFileAndUndoRestoresTheOriginal() throws Exception {
        String vid = mp4(tmp.getRoot(), "v.mp4", 4);
        EditActivity a = start(vid);
        SXMediaTrack t = selected();
        tap(a, "倒放");
        // Reversing finishes later, so the test waits until the sub menu offers "取消倒放", then idles
        // so the progress dialog's dismissal has run.
        StandIn.idleUntil(() -> labels(a).contains("取消倒放"));
        ShadowLooper.idleMainLooper();
        assertEquals(null, a.getSupportFragmentManager().findFragmentByTag("reversing")); // ReversingDialog closed
        String reversed = t.getResource().getResourcePath();
        // The reversed file lives under a "/reverse/" folder and must exist on disk.
        assertTrue(reversed, reversed.contains("/reverse/") && new File(reversed).isFile());
        tap(a, "取消倒放");
        // Undoing puts the original path back on the same track object.
        assertEquals(vid, t.getResource().getResourcePath());
        StandIn.idleUntil(() -> labels(a).contains("倒放|"));
        tap(a, "倒放"); // the reversed file is made once per clip
        // The second reverse ends with the same path string as the first.
        assertEquals(reversed, t.getResource().getResourcePath());
    }

    @Test
    public void volumeMirrorRotateAndOpacityChangeTheClip() throws Exception {
        EditActivity a = start(mp4(tmp.getRoot(), "v.mp4", 4));
        SXMediaTrack t = selected();
        tap(a, "音量");
        SeekBar volume = panel(a, R.id.seekBar);
        // Dragging to the maximum gives a volume of 2.0.
        drag(volume, volume.getMax());
        a.findViewById(R.id.iv_submit).performClick();
        assertEquals(2.0f, t.getAudio().getVolume(), 0.01f);
        tap(a, "编辑");
        tap(a, "镜像");
        // One tap on "旋转" turns the clip by 90 degrees.
        tap(a, "旋转");
        assertEquals(90f, t.getRotation(), 0.01f);
        tap(a, "不透明");
        SeekBar opacity = panel(a, R.id.seekBar);
        drag(opacity, 40);
        // Progress 40 gives an opacity of 0.4.
        assertEquals(0.4f, t.getOpacity(), 0.01f);
    }

    @Test
    public void cropWritesASmallerPictureAndClosesThePanel() throws Exception {
        EditActivity a = start(png(tmp.getRoot(), "p.png", 400, 300));
        tap(a, "编辑");
        tap(a, "剪裁");
        GestureCropImageView crop = ((UCropView) panel(a, R.id.UCropView)).getCropImageView();
        // Spreading the fingers to twice their distance zooms the image, so the crop frame covers
        // less of it and the saved picture comes out smaller than 400x300.
        pinch(crop, 2f);
        a.findViewById(R.id.save).performClick();
        ShadowLooper.idleMainLooper();
        // Only .jpg files in the "crop" folder are counted, and exactly one is expected after one
        // save.
        File[] out = a.getExternalFilesDir("crop").listFiles((d, n) -> n.endsWith(".jpg"));
        assertEquals(1, out.length);
        BitmapFactory.Options o = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile fills in only the width and height without
        // decoding pixels.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(out[0].getPath(), o);
        assertTrue(o.outWidth + "x" + o.outHeight, o.outWidth < 400 && o.outHeight < 300 && o.outWidth > 0);
        // Saving also hides the crop container.
        assertEquals(View.GONE, a.findViewById(R.id.crop_container).getVisibility());
    }

    @Test
    public void cropShowsTheCroppedAreaAtItsSize() throws Exception {
        EditActivity a = start(png(tmp.getRoot(), "p.png", 400, 300));
        SXMediaTrack t = selected();
        tap(a, "编辑");
        tap(a, "剪裁");
        pinch(((UCropView) panel(a, R.id.UCropView)).getCropImageView(), 2f);
        a.findViewById(R.id.save).performClick();
        ShadowLooper.idleMainLooper();
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(a.getExternalFilesDir("crop").listFiles((d, n) -> n.endsWith(".jpg"))[0].getPath(), o);
        // The track's size must equal the size of the cropped file.
        assertEquals(o.outWidth + "x" + o.outHeight, t.getTrackSize().getWidth() + "x" + t.getTrackSize().getHeight());
        JSONArray m = engineTrack(a, t.getTrackId()).getJSONObject("x").getJSONArray("crop_mat");
        // Indices 2 and 5 of crop_mat must be negative and no lower than the cropped size minus
        // the full size. For a 200 px wide crop of the 400 px picture, m[2] must lie in [-200, 0).
        assertTrue(m + "", m.getDouble(2) < 0 && m.getDouble(2) - o.outWidth >= -400 // the area lies inside the picture
                && m.getDouble(5) < 0 && m.getDouble(5) - o.outHeight >= -300);
    }

    /**
     * Puts the first finger at cx - 60 and adds a second at cx + 60, then sends five moves 10 ms
     * apart that spread both fingers evenly to 60 * factor from the centre. The second finger
     * lifts at 60 ms and the first at 70 ms, so the final distance over the starting one equals
     * factor.
     */
    static void pinch(View v, float factor) {
        long t = SystemClock.uptimeMillis();
        float cx = 200, cy = 150, d0 = 60, d1 = d0 * factor;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx - d0, cy, 0));
        // The pointer index 1 is shifted into the action's index bits, so the event reports that
        // the second pointer went down. The same is done for its ACTION_POINTER_UP.
        v.dispatchTouchEvent(two(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, d0));
        for (int i = 1; i <= 5; i++) {
            v.dispatchTouchEvent(two(t + i * 10, MotionEvent.ACTION_MOVE, cx, cy, d0 + (d1 - d0) * i / 5));
        }
        v.dispatchTouchEvent(two(t + 60, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, d1));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 70, MotionEvent.ACTION_UP, cx - d1, cy, 0));
    }

    /**
     * Builds a two-pointer event with the fingers at cx - d and cx + d on the same y. Down time
     * and event time are both t, and meta state, buttons, device, edge flags, source and flags are
     * 0, with precision 1.
     */
    private static MotionEvent two(long t, int action, float cx, float cy, float d) {
        MotionEvent.PointerProperties[] pp = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        pp[0].id = 0;
        pp[1].id = 1;
        MotionEvent.PointerCoords[] pc = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        pc[0].x = cx - d;
        pc[0].y = cy;
        pc[1].x = cx + d;
        pc[1].y = cy;
        return MotionEvent.obtain(t, t, action, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Moves a seek bar as the user's finger does (fromUser true). */
    static void drag(SeekBar bar, int progress) {
        // setProgress alone reports fromUser as false, so the bar's registered listener is called
        // directly with true. The start and stop calls bracket it as a touch would.
        Shadows.shadowOf(bar).getOnSeekBarChangeListener().onStartTrackingTouch(bar);
        bar.setProgress(progress);
        Shadows.shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
        Shadows.shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        ShadowLooper.idleMainLooper();
    }

    /** Clicks the item of a panel's list whose action_name reads label. */
    static void click(RecyclerView rv, String label) {
        // Lays the list out at 3000x400 so that its rows become children that can be searched.
        rv.measure(View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 3000, 400);
        for (int i = 0; i < rv.getChildCount(); i++) {
            View item = rv.getChildAt(i);
            if (shows(item, label)) {
                item.performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // Throws AssertionError when no row matches, which pick catches in order to retry.
        throw new AssertionError("no " + label);
    }

    /**
     * Searches depth first through a row's view tree for any TextView whose text equals label
     * exactly.
     */
    private static boolean shows(View v, String label) {
        if (v instanceof TextView) {
            return label.equals(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shows(((ViewGroup) v).getChildAt(i), label)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Waits for a panel's catalogue from the stand-in server, then taps the named item. */
    static void pick(RecyclerView rv, String label) {
        // Each attempt lays out and searches the list again. A miss returns false so idling
        // continues, and the click happens only on the attempt that finds the label.
        StandIn.idleUntil(() -> {
            try {
                click(rv, label);
                return true;
            } catch (AssertionError notYet) {
                return false;
            }
        });
    }

    @Test
    public void clipFilterWithStrengthApplyToAllAndRemove() throws Exception {
        EditActivity a = start(mp4(tmp.getRoot(), "v.mp4", 4), png(tmp.getRoot(), "p.png", 64, 64));
        tap(a, "滤镜");
        RecyclerView items = panel(a, R.id.item1_recycler);
        pick(items, "奶油");
        SXMediaTrack t = selected();
        // The filter is attached after its resource arrives, so the test waits until the clip has
        // exactly one filter, whose file lies under "/resource/filter/".
        StandIn.idleUntil(() -> t.getFilters().size() == 1);
        assertTrue(t.getFilters().get(0).getResource().getResourcePath().contains("/resource/filter/"));
        drag(a.findViewById(R.id.seekBar), 40);
        // Progress 40 gives a filter alpha of 0.4.
        assertEquals(0.4f, t.getFilters().get(0).getAlpha(), 0.01f);
        // Apply-to-all gives the second clip, the picture, one filter with the same resource path.
        a.findViewById(R.id.tv_applyall).performClick();
        SXMediaTrack other = ActionManager.getInstance().getListener().getMainTracks().get(1);
        assertEquals(1, other.getFilters().size());
        assertEquals(t.getFilters().get(0).getResource().getResourcePath(), other.getFilters().get(0).getResource().getResourcePath());
        a.findViewById(R.id.remove_filter).performClick();
        assertEquals(0, t.getFilters().size());
        // Removing the filter also hides the strength slider group.
        assertEquals(View.GONE, a.findViewById(R.id.group_seekbar).getVisibility());
    }

    @Test
    public void colourAdjustmentSliderResetAndApplyToAll() throws Exception {
        EditActivity a = start(mp4(tmp.getRoot(), "v.mp4", 4), png(tmp.getRoot(), "p.png", 64, 64));
        tap(a, "调节");
        RecyclerView items = panel(a, R.id.item1_recycler);
        // The adjustment list holds 8 entries.
        assertEquals(8, items.getAdapter().getItemCount());
        click(items, "对比度");
        SeekBar bar = a.findViewById(R.id.seekBar);
        // Dragging to the maximum sets contrast to the upper end of the range from EffectUtils for
        // CONTRAST.
        drag(bar, bar.getMax());
        SXGenericEffect effect = ColorAdjustmentUtil.getColorAdjustEffects(selected()).get(0);
        float contrast = effect.getAttributeFloat(SXGenericEffect.ColorAdjustmentAttrs.CONTRAST.name);
        assertEquals(EffectUtils.getValueRangeForColorSetting(SXGenericEffect.ColorAdjustmentAttrs.CONTRAST)[1], contrast, 0.001f);
        a.findViewById(R.id.apply_all).performClick();
        SXMediaTrack other = ActionManager.getInstance().getListener().getMainTracks().get(1);
        assertEquals(contrast, ColorAdjustmentUtil.getColorAdjustEffects(other).get(0)
                .getAttributeFloat(SXGenericEffect.ColorAdjustmentAttrs.CONTRAST.name), 0.001f);
        // tv_bottom_right resets: the contrast falls below the value that was set, and the slider
        // moves off its maximum.
        a.findViewById(R.id.tv_bottom_right).performClick();
        assertTrue(effect.getAttributeFloat(SXGenericEffect.ColorAdjustmentAttrs.CONTRAST.name) < contrast);
        assertTrue(bar.getProgress() < bar.getMax());
    }

    @Test
    public void clipVideoEffectIsAddedOverTheWholeClipAndRemoved() throws Exception {
        EditActivity a = start(mp4(tmp.getRoot(), "v.mp4", 4));
        tap(a, "特效");
        pick(panel(a, R.id.item1_recycler), "抖动");
        SXMediaTrack t = selected();
        StandIn.idleUntil(() -> t.getVideoEffects().size() == 1);
        // The effect follows the whole clip rather than a time span.
        assertEquals(SXEffectTimeFollowType.FOLLOW_WHOLE_PROCESS, t.getVideoEffects().get(0).getEffectFollowType());
        a.findViewById(R.id.remove_filter).performClick();
        assertEquals(0, t.getVideoEffects().size());
    }

    @Test
    public void entranceAnimationFromTheServerWithItsDuration() throws Exception {
        EditActivity a = start(mp4(tmp.getRoot(), "v.mp4", 4));
        tap(a, "动画");
        // The animation sub menu fills in later, so the test waits for the three entries in this
        // order.
        StandIn.idleUntil(() -> labels(a).contains("入场动画|出场动画|循环动画"));
        tap(a, "入场动画");
        pick(panel(a, R.id.item1_recycler), "放大");
        SXMediaTrack t = selected();
        StandIn.idleUntil(() -> t.getAnimations().size() == 1);
        assertTrue(t.getAnimations().get(0).getResource().getResourcePath().contains("/resource/videoAnim"));
        drag(a.findViewById(R.id.seekBar), 50);
        // Progress 50 gives the entrance animation 2.0 s on the 4 s clip.
        assertEquals(2.0, t.getAnimations().get(0).getDuration(), 0.05);
        click(a.findViewById(R.id.item1_recycler), "无");
        // Choosing "无" in the same list removes the animation.
        assertEquals(0, t.getAnimations().size());
    }

    /** The track's entry in the engine's project JSON. */
    static JSONObject engineTrack(EditActivity a, String id) throws Exception {
        return find(new JSONObject(a.getEditManager().toJson()), id);
    }

    /**
     * Walks objects and arrays depth first and returns the first object whose "base" child has an
     * "id" equal to id. Returns null when no object matches.
     */
    private static JSONObject find(Object o, String id) {
        if (o instanceof JSONObject) {
            JSONObject j = (JSONObject) o;
            JSONObject base = j.optJSONObject("base");
            if (base != null && id.equals(base.optString("id"))) {
                return j;
            }
            for (java.util.Iterator<String> it = j.keys(); it.hasNext(); ) {
                JSONObject r = find(j.opt(it.next()), id);
                if (r != null) {
                    return r;
                }
            }
        } else if (o instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) o).length(); i++) {
                JSONObject r = find(((JSONArray) o).opt(i), id);
                if (r != null) {
                    return r;
                }
            }
        }
        return null;
    }

    private static JSONArray mask(EditActivity a) throws Exception {
        // optJSONArray gives null when the track has no "mask" entry, which the final assertion of
        // the mask test relies on.
        return engineTrack(a, selected().getTrackId()).getJSONObject("x").optJSONArray("mask");
    }

    @Test
    public void maskShapesInvertAndDraggingOnThePreviewLeavesTheClipInPlace() throws Exception {
        EditActivity a = start(png(tmp.getRoot(), "p.png", 400, 300));
        tap(a, "蒙版");
        RecyclerView shapes = panel(a, R.id.item1_recycler);
        assertEquals(5, shapes.getAdapter().getItemCount());
        click(shapes, "圆形");
        assertEquals(4, mask(a).getInt(0)); // CIRCLE cx cy r
        // 0.4 of the 300 px short side gives a radius of 120.
        assertEquals(120.0, mask(a).getDouble(3), 0.5); // 0.4 of the short side
        click(shapes, "星型");
        assertEquals(0, mask(a).getInt(0)); // MOVE, then ten points
        // tv_bottom_right turns the selected clip's mask into an inverted one.
        a.findViewById(R.id.tv_bottom_right).performClick();
        assertTrue(selected().isInverseMaskShape());
        float[] before = selected().getPosition().clone();
        View overlay = a.getOverlay();
        long t = SystemClock.uptimeMillis();
        // Drags across the preview overlay from (100, 100) to (160, 140) while the mask panel is
        // open. The clip's position must stay the same on both axes within 0.01.
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 160, 140, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 160, 140, 0));
        assertEquals(before[0], selected().getPosition()[0], 0.01f);
        assertEquals(before[1], selected().getPosition()[1], 0.01f);
        click(shapes, "无");
        // Choosing "无" removes the mask, so the track has no "mask" array left.
        assertEquals(null, mask(a));
    }

    private static String transition(SXMediaTrack t) {
        String path = t.getTransitionResource().getResourcePath();
        // A null or empty resource path both read as having no transition.
        return path == null || path.isEmpty() ? null : path;
    }

    @Test
    public void transitionPickDurationNoneAndApplyToAll() throws Exception {
        EditActivity a = start(mp4(tmp.getRoot(), "v.mp4", 4), mp4(tmp.getRoot(), "w.mp4", 4), png(tmp.getRoot(), "p.png", 64, 64));
        List<SXMediaTrack> tracks = ActionManager.getInstance().getListener().getMainTracks();
        SXMediaTrack first = tracks.get(0);
        a.onClickTransition(first); // the mark between the first two clips was tapped
        RecyclerView items = panel(a, R.id.item1_recycler);
        pick(items, "叠化");
        StandIn.idleUntil(() -> transition(first) != null);
        assertEquals(1.0, first.getTransitionDuration(), 0.01); // half of the 2 s most
        // Two 4 s clips plus the 3 s picture make 11 s, and the 1 s transition overlaps two clips,
        // leaving 10 s.
        assertEquals(4 + 4 + 3 - 1.0, a.getEditManager().getDuration(), 0.05);
        drag(a.findViewById(R.id.seekBar), 25);
        // Progress 25 gives a 0.5 s transition.
        assertEquals(0.5, first.getTransitionDuration(), 0.01);
        click(items, "无");
        assertEquals(null, transition(first));
        click(items, "闪白");
        StandIn.idleUntil(() -> transition(first) != null);
        a.findViewById(R.id.tv_applyall).performClick();
        // Apply-to-all puts the transition on the next clip as well, with the same resource path
        // as the first.
        StandIn.idleUntil(() -> transition(tracks.get(1)) != null);
        assertEquals(transition(first), transition(tracks.get(1)));
    }

    @Test
    public void regularSpeedConfirmedUntouchedKeepsTheSpeed() throws Exception {
        EditActivity a = start(mp4(tmp.getRoot(), "v.mp4", 4));
        tap(a, "变速");
        tap(a, "常规变速");
        panel(a, R.id.iv_submit).performClick();
        // Confirming the panel without moving the bar must leave the speed at 1.0.
        assertEquals(1.0, ActionManager.getInstance().getListener().getMainTracks().get(0).getSpeed(), 1e-6);
    }

    @Test
    public void fastestRegularSpeedConfirmedAgainKeepsTheSpeed() throws Exception {
        EditActivity a = start(mp4(tmp.getRoot(), "v.mp4", 4));
        tap(a, "变速");
        tap(a, "常规变速");
        ((SeekBar) panel(a, R.id.seekBar)).setProgress(100); // 10 + 20 * 100 / 20 = 110x
        a.findViewById(R.id.iv_submit).performClick();
        SXMediaTrack t = ActionManager.getInstance().getListener().getMainTracks().get(0);
        assertEquals(110.0, t.getSpeed(), 1e-4);
        // Selects the track again, so reopening the panel starts from the stored 110x and
        // confirming must not change it.
        TrackActionManager.getInstance().onTrackSelect(t, false);
        tap(a, "变速");
        tap(a, "常规变速");
        panel(a, R.id.iv_submit).performClick();
        assertEquals(110.0, ActionManager.getInstance().getListener().getMainTracks().get(0).getSpeed(), 1e-4);
    }

    @Test
    public void transitionNoneThenApplyToAllRemovesEveryTransition() throws Exception {
        EditActivity a = start(mp4(tmp.getRoot(), "v.mp4", 4), mp4(tmp.getRoot(), "w.mp4", 4), png(tmp.getRoot(), "p.png", 64, 64));
        List<SXMediaTrack> tracks = ActionManager.getInstance().getListener().getMainTracks();
        SXMediaTrack first = tracks.get(0);
        a.onClickTransition(first);
        RecyclerView items = panel(a, R.id.item1_recycler);
        pick(items, "叠化");
        StandIn.idleUntil(() -> transition(first) != null);
        click(items, "无");
        // With "无" chosen, apply-to-all clears the transition from every clip, not just the first.
        a.findViewById(R.id.tv_applyall).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(null, transition(first));
        assertEquals(null, transition(tracks.get(1)));
    }

    // a server with no categories leaves each resource panel empty instead of ending the editor
    @Test
    public void panelsStayEmptyWhenTheServerHasNoCategories() throws Exception {
        EditActivity a = start(mp4(tmp.getRoot(), "v.mp4", 4), mp4(tmp.getRoot(), "w.mp4", 4));
        SXMediaTrack first = ActionManager.getInstance().getListener().getMainTracks().get(0);
        // The Empty server is closed by try-with-resources when the loop ends. Each of the six
        // ways into a resource panel runs through server.answer, must leave an empty list, and is
        // left with back so the next one starts from the editor.
        try (StandIn.Empty server = new StandIn.Empty()) {
            for (Runnable open : new Runnable[]{() -> tap(a, "滤镜"), () -> tap(a, "特效"), () -> a.onClickTransition(first),
                    () -> { a.onBackPressed(); tapMain(a, "滤镜"); tap(a, "新增滤镜"); },
                    () -> { a.onBackPressed(); tapMain(a, "特效"); tap(a, "添加特效"); },
                    () -> { a.onBackPressed(); tapMain(a, "贴纸"); tap(a, "添加贴纸"); }}) {
                server.answer(open);
                assertEquals(0, ((RecyclerView) a.findViewById(R.id.item1_recycler)).getAdapter().getItemCount());
                a.onBackPressed();
                ShadowLooper.idleMainLooper();
            }
        }
    }
}
