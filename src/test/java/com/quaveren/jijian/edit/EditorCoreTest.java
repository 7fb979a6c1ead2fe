/*
 * Drives EditActivity under Robolectric the way a user would. Each test writes pictures and videos
 * into a TemporaryFolder, then opens the editor in one of three ways: empty, which starts a picker
 * the test answers; with a "resources" extra; or with a saved DraftData row. It then clicks, taps
 * and drags views. Results are read back from the main tracks of the ActionManager singleton, the
 * edit manager's size and duration, the tv_time label and LitePal rows. Main-looper work runs when
 * the helpers idle the looper, so each action is followed by idle or idleFor before asserting.
 */
package com.quaveren.jijian.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quaveren.jijian.R;
import com.quaveren.jijian.StandIn;
import com.quaveren.jijian.edit.data.TrackBean;
import com.quaveren.jijian.edit.fragment.export.ExportFragment;
import com.quaveren.jijian.edit.manager.ActionManager;
import com.quaveren.jijian.edit.utils.Constants;
import com.quaveren.jijian.edit.utils.TrackConfig;
import com.quaveren.jijian.edit.utils.TrackUtil;
import com.quaveren.jijian.edit.widget.VideoTrackView;
import com.quaveren.jijian.homepage.data.DraftData;
import com.quaveren.jijian.edit.listener.ActionListener;
import com.quaveren.jijian.edit.manager.TrackActionManager;
import com.quaveren.sxedit.SXMediaTrack;
import com.quaveren.sxedit.SXTextTrack;
import com.zhihu.matisse.Matisse;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.engine.MediaFacts;

/** The editor (EditActivity) driven as a user would: start, timeline, play, trim, split, export, drafts. */
@RunWith(RobolectricTestRunner.class)
public class EditorCoreTest {
    /**
     * A fresh folder for each test, removed afterwards; png and mp4 write their media here, so
     * names must differ within one test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Holds the most recently started editor; start replaces it, so after a reopen it points at
     * the new activity.
     */
    private ActivityController<EditActivity> controller;

    @BeforeClass
    public static void serve() {
        // Runs once before the first test of the class, ahead of any activity being built.
        StandIn.serve();
    }

    @Before
    public void grant() {
        // Granted before each test, so the permission is already held when setup() creates the
        // editor.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void close() {
        // Some tests destroy their controller themselves before ending; destroying it a second
        // time here is avoided by the isDestroyed check.
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    // ---- media made in the test

    private String png(String name, int w, int h) throws Exception {
        // TemporaryFolder.newFile throws if the name already exists in this test's folder.
        File f = tmp.newFile(name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // A blank ARGB_8888 bitmap of the requested size; PNG is lossless, so the quality of
            // 100 has no effect and only the size matters to the editor.
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f.getPath();
    }

    private String mp4(String name, double seconds, int w, int h) throws Exception {
        // Only a path is made here; MediaFacts.writeMp4 creates the file with the given length and
        // frame size.
        String path = new File(tmp.getRoot(), name).getPath();
        MediaFacts.writeMp4(path, seconds, w, h);
        return path;
    }

    // ---- acting as the user

    private static Intent picked(String... paths) {
        // Builds a result in the same shape as a Matisse pick, with the paths in order under
        // EXTRA_RESULT_SELECTION_PATH.
        return new Intent().putStringArrayListExtra(Matisse.EXTRA_RESULT_SELECTION_PATH, new ArrayList<>(Arrays.asList(paths)));
    }

    private EditActivity start(Intent intent) {
        // setup() takes the activity through create, start, resume and visible; a null intent is
        // the empty launch that opens a picker.
        controller = Robolectric.buildActivity(EditActivity.class, intent).setup();
        return controller.get();
    }

    /** Opens the editor from the creation card and answers the picker it opens. */
    private EditActivity openWithPick(String... paths) {
        EditActivity a = start(null);
        // The empty editor must have started a picker; the test reads that intent and answers it
        // as if files had been chosen.
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertNotNull("the picker opens", pick);
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, picked(paths));
        // Loading the picked files runs on the main looper, so it is drained before the editor is
        // handed back.
        idle();
        return a;
    }

    private static void idle() {
        // Runs every main-looper task already due, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long ms) {
        // Advances the looper clock by ms and runs each task that falls due on the way, which is
        // how playback and export progress here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static List<SXMediaTrack> main() {
        // The listener is global through the ActionManager singleton, so after a reopen this
        // returns the tracks of the newest editor.
        return ActionManager.getInstance().getListener().getMainTracks();
    }

    private static String time(EditActivity a) {
        return ((TextView) a.findViewById(R.id.tv_time)).getText().toString();
    }

    /** Scrubs the timeline to that many seconds, as a drag of hsView does. */
    private static void scrub(EditActivity a, double seconds) {
        idleFor(100); // the timeline's layout pass after the last change
        // getDurationWidth turns seconds into timeline pixels; the scroll position is read back as
        // the playhead time.
        a.findViewById(R.id.hsView).scrollTo(TrackUtil.getInstance().getDurationWidth(seconds), 0);
        // The scroll change is delivered on the main looper, so the playhead time is only updated
        // after this.
        idle();
    }

    private static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A fresh event with meta state 0; it is recycled after dispatch because obtain takes it
        // from a shared pool.
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Taps the middle of the index-th clip on the main track. */
    private static void tapClip(EditActivity a, int index) {
        VideoTrackView v = a.getVideoTrackView();
        TrackBean bean = v.getVideoTrackBeanList().get(index);
        // The midpoint of the clip's start and end x; for a clip spanning 0 to 300 px, the tap
        // lands at 150.
        float x = (bean.mStartX + bean.mEndX) / 2f;
        // Down and up at the same point with no move count as a tap, not a handle drag; y of 10
        // lies within the track.
        touch(v, MotionEvent.ACTION_DOWN, x, 10);
        touch(v, MotionEvent.ACTION_UP, x, 10);
        idle();
    }

    /** Appends files with iv_add and the picker it opens. */
    private static void add(EditActivity a, String... paths) {
        // The add button opens a picker just as the empty launch does, and it is answered the same
        // way.
        a.findViewById(R.id.iv_add).performClick();
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertNotNull(pick);
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, picked(paths));
        idle();
    }

    /** Clicks the entry of the bottom submenu that carries that name. */
    private static void clickMenu(EditActivity a, String name) {
        clickMenu(a, R.id.rv_submenu, name);
    }

    private static void clickMenu(EditActivity a, int strip, String name) {
        idle();
        // A one-element array lets the lambda below store the entry it finds, since a lambda
        // cannot assign a local.
        View[] item = {entry(a, strip, name)};
        if (item[0] == null) { // the strip's list is diffed off the main thread: wait for the entry
            try {
                // Polls until the entry appears; idleUntil's own AssertionError is replaced by one
                // that names the missing entry.
                StandIn.idleUntil(() -> (item[0] = entry(a, strip, name)) != null);
            } catch (AssertionError e) {
                throw new AssertionError("no menu entry " + name);
            }
        }
        item[0].performClick();
        idle();
    }

    private static View entry(EditActivity a, int strip, String name) {
        ViewGroup rv = a.findViewById(strip);
        // Measuring and laying out the strip in a fixed 2000 by 200 box makes it create its child
        // views before they are searched.
        rv.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 2000, 200);
        for (int i = 0; i < rv.getChildCount(); i++) {
            View item = rv.getChildAt(i);
            TextView label = item.findViewById(R.id.action_name);
            // Matches on the exact text of the action_name label; children without that label are
            // skipped, and null is returned when none match.
            if (label != null && name.contentEquals(label.getText())) {
                return item;
            }
        }
        return null;
    }

    private static double[] spans(List<SXMediaTrack> tracks) {
        // Flattens each track into a pair of display time and duration; two 3 s pictures give {0,
        // 3, 3, 3}.
        double[] d = new double[tracks.size() * 2];
        for (int i = 0; i < tracks.size(); i++) {
            d[2 * i] = tracks.get(i).getDisplayTime();
            d[2 * i + 1] = tracks.get(i).getDuration();
        }
        return d;
    }

    // ---- jobs

    @Test
    public void startsFromPickedFilesAndClosesWhenTheFirstPickIsCancelled() throws Exception {
        String a1 = png("a.png", 400, 300), b1 = png("b.png", 200, 200), v1 = mp4("c.mp4", 4, 1920, 1080);
        EditActivity a = openWithPick(a1, b1, v1);
        List<SXMediaTrack> tracks = main();
        // The picks keep their order on the main track, so the video picked third is at index 2.
        assertEquals(3, tracks.size());
        assertEquals(v1, tracks.get(2).getResource().getResourcePath());
        assertEquals(3, a.getVideoTrackView().getVideoTrackBeanList().size());
        // The project takes the 400 by 300 size of the first pick, a picture, not that of the 1920
        // by 1080 video.
        assertEquals(400, a.getEditManager().getSize().getWidth());
        assertEquals(300, a.getEditManager().getSize().getHeight());
        assertEquals(10.0, a.getEditManager().getDuration(), 1e-6); // two pictures of 3 s and the 4 s video
        assertEquals("00:00/00:10", time(a));
        // the edit assets are released on the disk executor
        File music = new File(Constants.resourcePath, "audio/music.mp3");
        // The assets are written off the main thread, so this polls up to 250 times at 20 ms,
        // about 5 s, before failing.
        for (int i = 0; i < 250 && !music.isFile(); i++) {
            Thread.sleep(20);
        }
        assertTrue(music.isFile());

        // The first editor is destroyed before a second empty launch, which answers its picker
        // with RESULT_CANCELED.
        controller.pause().stop().destroy();
        EditActivity cancelled = start(null);
        shadowOf(cancelled).receiveResult(shadowOf(cancelled).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.isFinishing());
    }

    @Test
    public void startsAtTheSizeAndLengthOfAVideoPickedFirstWithItsCoverAndThumbnails() throws Exception {
        EditActivity a = openWithPick(mp4("v.mp4", 4, 640, 360));
        assertEquals(640, a.getEditManager().getSize().getWidth());
        assertEquals(360, a.getEditManager().getSize().getHeight());
        assertEquals("00:00/00:04", time(a));
        // the default cover and the timeline's strip are taken from the video's frames on worker threads
        TrackBean clip = a.getVideoTrackView().getVideoTrackBeanList().get(0);
        // The condition passes only with exactly one cover of width 640 and a thumbnail strip at
        // least as wide as 4 s. A null listing or a half-written file throws a RuntimeException,
        // which counts as not yet done.
        StandIn.idleUntil(() -> {
            File[] covers = a.getExternalFilesDir("ClipCover").listFiles();
            try {
                return covers.length == 1 && MediaFacts.read(covers[0].getPath()).width == 640
                        && clip.shaderBitmap.getWidth() >= TrackUtil.getInstance().getDurationWidth(4);
            } catch (RuntimeException e) {
                return false; // the cover is still being written
            }
        });
    }

    @Test
    public void startsFromCameraShotsWithTheShortSideCappedAt720() throws Exception {
        String shot = mp4("shot.mp4", 2, 1080, 1920);
        // A "resources" extra hands files straight to the editor, so no picker is started.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditActivity.class)
                .putStringArrayListExtra("resources", new ArrayList<>(Arrays.asList(shot, png("p.png", 100, 100))));
        EditActivity a = start(intent);
        idle();
        assertNull("no picker", shadowOf(a).getNextStartedActivity());
        assertEquals(2, main().size());
        // The short side of 1080 is capped at 720 and the long side is scaled by the same ratio:
        // 1920 × 720 / 1080 = 1280.
        assertEquals(720, a.getEditManager().getSize().getWidth());
        assertEquals(1280, a.getEditManager().getSize().getHeight());
    }

    @Test
    public void playsPausesAndScrubsWithTheTimeShown() throws Exception {
        EditActivity a = openWithPick(png("a.png", 64, 64), png("b.png", 64, 64));
        a.findViewById(R.id.iv_play).performClick();
        // Two 3 s pictures make 6 s; after 1.6 s of playback the label shows whole seconds, so it
        // reads 00:01.
        idleFor(1600);
        assertEquals("00:01/00:06", time(a));
        a.findViewById(R.id.iv_play).performClick(); // pause
        double paused = ActionManager.getInstance().getListener().getCurrentTime();
        // While paused, moving the clock 2 s must leave the current time exactly where it stopped.
        idleFor(2000);
        assertEquals(paused, ActionManager.getInstance().getListener().getCurrentTime(), 1e-9);

        scrub(a, 4.5);
        assertEquals(4.5, ActionManager.getInstance().getListener().getCurrentTime(), 0.05);
        assertEquals("00:04/00:06", time(a));
    }

    @Test
    public void addsClipsAtThePlayhead() throws Exception {
        String a1 = png("a.png", 64, 64), b1 = png("b.png", 64, 64), c1 = png("c.png", 64, 64);
        EditActivity a = openWithPick(a1, b1);
        scrub(a, 1.5); // inside the first clip
        add(a, c1);
        List<SXMediaTrack> tracks = main();
        assertEquals(3, tracks.size());
        // 1.5 s lies in the first clip, which spans 0 to 3 s; c1 goes right after it, at 3 s, and
        // b moves from 3 s to 6 s.
        assertEquals("the new clip follows the clip under the playhead", c1, tracks.get(1).getResource().getResourcePath());
        assertEquals(3.0, tracks.get(1).getDisplayTime(), 1e-6);
        assertEquals(6.0, tracks.get(2).getDisplayTime(), 1e-6);
        assertEquals(9.0, a.getEditManager().getDuration(), 1e-6);
        assertEquals(3, a.getVideoTrackView().getVideoTrackBeanList().size());
    }

    @Test
    public void selectsAClipAndTrimsItByItsHandle() throws Exception {
        EditActivity a = openWithPick(png("a.png", 64, 64), mp4("v.mp4", 5, 320, 240));
        tapClip(a, 1);
        // Tapping a clip makes it the selected track and shows the submenu with the clip's
        // actions.
        assertEquals(main().get(1).getTrackId(), TrackActionManager.getInstance().getCurrentSelectTrack().getTrackId());
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_submenu_container).getVisibility());

        // drag the right handle of the 5 s video 2 s to the left
        VideoTrackView v = a.getVideoTrackView();
        TrackBean bean = v.getVideoTrackBeanList().get(1);
        float x = bean.mRightRect.centerX();
        int twoSeconds = TrackUtil.getInstance().getDurationWidth(2);
        touch(v, MotionEvent.ACTION_DOWN, x, 10);
        // Moving the right handle left by 2 s worth of pixels shortens the 5 s video to 3 s; the
        // project is then 3 + 3 = 6 s.
        touch(v, MotionEvent.ACTION_MOVE, x - twoSeconds, 10);
        touch(v, MotionEvent.ACTION_UP, x - twoSeconds, 10);
        idle();
        assertEquals(3.0, main().get(1).getDuration(), 0.05);
        assertEquals(6.0, a.getEditManager().getDuration(), 0.05);
    }

    @Test
    public void splitsAtThePlayheadCopiesAndDeletesButNeverTheLastClip() throws Exception {
        EditActivity a = openWithPick(mp4("v.mp4", 4, 320, 240));
        scrub(a, 1.5);
        tapClip(a, 0);
        // The cut at 1.5 s of the 4 s video leaves a 1.5 s part and a 2.5 s part that starts at
        // 1.5 s, so the total stays 4 s.
        clickMenu(a, "分割");
        List<SXMediaTrack> tracks = main();
        assertEquals(2, tracks.size());
        assertEquals(1.5, tracks.get(0).getDuration(), 0.05);
        assertEquals(1.5, tracks.get(1).getDisplayTime(), 0.05);
        assertEquals(2.5, tracks.get(1).getDuration(), 0.05);
        assertEquals(4.0, a.getEditManager().getDuration(), 0.05);

        tapClip(a, 1);
        // Copying the selected 2.5 s part adds a third clip: 4 + 2.5 = 6.5 s.
        clickMenu(a, "复制");
        assertEquals(3, main().size());
        assertEquals(6.5, a.getEditManager().getDuration(), 0.05);

        tapClip(a, 0);
        clickMenu(a, "删除");
        assertEquals(2, main().size());
        tapClip(a, 0);
        clickMenu(a, "删除");
        // By this point one clip remains; deleting it is refused, the count stays 1, and a toast
        // is shown.
        tapClip(a, 0);
        clickMenu(a, "删除");
        assertEquals(1, main().size());
        assertEquals("最后一个不能删除", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mutesAndUnmutesTheOriginalSoundOfEveryVideo() throws Exception {
        EditActivity a = openWithPick(mp4("v.mp4", 2, 320, 240), png("a.png", 64, 64), mp4("w.mp4", 2, 320, 240));
        View volume = a.findViewById(R.id.ll_volume);
        // One click sets every video clip's volume to 0 and a second click sets it back to 1; the
        // picture between them is not checked.
        volume.performClick();
        assertEquals("打开原声", ((TextView) a.findViewById(R.id.tv_mute)).getText().toString());
        assertEquals(0f, main().get(0).getAudio().getVolume(), 0);
        assertEquals(0f, main().get(2).getAudio().getVolume(), 0);
        volume.performClick();
        assertEquals("关闭原声", ((TextView) a.findViewById(R.id.tv_mute)).getText().toString());
        assertEquals(1f, main().get(0).getAudio().getVolume(), 0);
        assertEquals(1f, main().get(2).getAudio().getVolume(), 0);
    }

    @Test
    public void exportsThroughASecondManagerAndClosingCancels() throws Exception {
        EditActivity a = openWithPick(png("a.png", 400, 300));
        File camera = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM + "/Camera");
        View export = a.findViewById(R.id.export);
        export.performClick();
        idle();
        // The export button stays disabled while the export panel is open.
        assertFalse(export.isEnabled());
        ExportFragment panel = (ExportFragment) a.getSupportFragmentManager().findFragmentById(R.id.crop_container);
        View root = panel.getView();
        ((SeekBar) root.findViewById(R.id.seekbar_resolution)).setProgress(2); // 3/2 of the project size
        ((SeekBar) root.findViewById(R.id.seekbar_fps)).setProgress(4);
        assertEquals("高清视频", ((TextView) root.findViewById(R.id.export_tips)).getText().toString());
        root.findViewById(R.id.btn_export).performClick();
        View exportView = a.findViewById(R.id.export_view);
        assertEquals(View.VISIBLE, exportView.getVisibility());
        idleFor(5000);
        File[] out = camera.listFiles((dir, name) -> name.matches("SXEditDemo\\d+\\.mp4"));
        assertEquals(1, out.length);
        MediaFacts facts = MediaFacts.read(out[0].getPath());
        // Progress 2 gives 3/2 of the 400 by 300 project, so the file is 600 by 450; a single
        // picture gives 3 s.
        assertEquals(600, facts.width);
        assertEquals(450, facts.height);
        assertEquals(3.0, facts.duration, 0.05);
        assertEquals(View.VISIBLE, exportView.findViewById(R.id.tv_saved).getVisibility());
        // The export uses its own manager, so the preview's size stays 400 wide.
        assertEquals("the preview keeps its size", 400, a.getEditManager().getSize().getWidth());

        // a second export, closed at once: nothing is written
        exportView.findViewById(R.id.tv_edit_again).performClick();
        export.performClick();
        idle();
        ((ExportFragment) a.getSupportFragmentManager().findFragmentById(R.id.crop_container)).getView().findViewById(R.id.btn_export).performClick();
        // Closing right after starting cancels the export, so the count of matching files stays 1
        // even after 5 s.
        exportView.findViewById(R.id.btn_export_close).performClick();
        idleFor(5000);
        assertEquals(1, camera.listFiles((dir, name) -> name.startsWith("SXEditDemo")).length);
    }

    @Test
    public void savesTheDraftOnLeavingAndReopensTheSameTracks() throws Exception {
        String v1 = mp4("v.mp4", 65, 320, 240);
        EditActivity a = openWithPick(png("a.png", 64, 64), v1);
        // 10 s lies inside the 65 s video, which spans 3 to 68 s, so the cut gives three clips.
        scrub(a, 10);
        tapClip(a, 1);
        clickMenu(a, "分割");
        clickMenu(a, R.id.bottom_menu, "文本");
        clickMenu(a, "新建文本");
        double[] before = spans(main());
        // Pausing writes the draft row; its duration reads 01:08 for 3 + 65 = 68 s.
        controller.pause();
        List<DraftData> rows = LitePal.findAll(DraftData.class);
        assertEquals(1, rows.size());
        DraftData row = rows.get(0);
        assertEquals("01:08", row.getDuration());
        // The size is written as digits, a point, exactly two decimals and MB; the row itself is
        // the failure message.
        assertTrue(row.getSize(), row.getSize().matches("\\d+\\.\\d\\dMB"));
        assertEquals(64, row.getWidth());
        assertNotNull(row.getSxJson());
        assertNotNull(row.getMainTrackGroupId());
        assertNotNull(row.getCoverPath());
        controller.stop().destroy();
        idle();
        // The toast appears when the editor is destroyed, not at pause.
        assertEquals("作品已自动保存至草稿", ShadowToast.getTextOfLatestToast());

        Intent reopen = new Intent(RuntimeEnvironment.getApplication(), EditActivity.class).putExtra("DraftData", row);
        EditActivity again = start(reopen);
        idle();
        assertNull("no picker", shadowOf(again).getNextStartedActivity());
        assertEquals(3, main().size());
        // The reopened tracks must have exactly the same display times and durations as before the
        // draft was saved.
        assertTrue(Arrays.toString(spans(main())), Arrays.equals(before, spans(main())));
        assertEquals(v1, main().get(2).getResource().getResourcePath());
        assertEquals(3, again.getVideoTrackView().getVideoTrackBeanList().size());
        SXTextTrack text = (SXTextTrack) ActionManager.getInstance().getListener().getTextStickerGroups().get(0).getTracks().get(0);
        assertEquals("输入文字", text.getContent());
        assertEquals(100f, text.getFontSize(), 0);
        // A new text starts at font size 100, and its x of 32 is half the project width of 64.
        assertEquals(32f, text.getPosition()[0], 0); // centred on the 64x64 project
        controller.pause();
        // Saving the reopened draft updates the row it came from instead of adding a second one.
        assertEquals("reopening updates the same row", 1, LitePal.findAll(DraftData.class).size());
    }

    // ---- rules the jobs rest on

    @Test
    public void insertionAtThePlayheadGoesBeforeAClipStartingThereAndAfterTheLast() throws Exception {
        String a1 = png("a.png", 64, 64), b1 = png("b.png", 64, 64), c1 = png("c.png", 64, 64), d1 = png("d.png", 64, 64);
        EditActivity a = openWithPick(a1, b1);
        // At exactly 3.0 s the playhead touches the end of a and the start of b; the new clip goes
        // before b.
        scrub(a, 3.0); // exactly where the second clip starts
        add(a, c1);
        // After the first insert the project is 9 s long, so 9.0 is its end and d is appended
        // last.
        scrub(a, 9.0); // the very end
        add(a, d1);
        List<SXMediaTrack> tracks = main();
        assertEquals(Arrays.asList(a1, c1, b1, d1), Arrays.asList(tracks.get(0).getResource().getResourcePath(),
                tracks.get(1).getResource().getResourcePath(), tracks.get(2).getResource().getResourcePath(),
                tracks.get(3).getResource().getResourcePath()));
        assertTrue(Arrays.toString(spans(tracks)), Arrays.equals(new double[]{0, 3, 3, 3, 6, 3, 9, 3}, spans(tracks)));
        assertEquals(12.0, a.getEditManager().getDuration(), 1e-6);
    }

    @Test
    public void splitKeepsTheTrimmedInPointAndDoesNothingAtTheClipStart() throws Exception {
        // a is a 3 s picture, so the video starts at 3 s.
        EditActivity a = openWithPick(png("a.png", 64, 64), mp4("v.mp4", 6, 320, 240));
        // the left handle of the video, dragged 1 s to the right: the gap closes, the in-point moves
        tapClip(a, 1);
        VideoTrackView v = a.getVideoTrackView();
        float x = v.getVideoTrackBeanList().get(1).mLeftRect.centerX();
        int oneSecond = TrackUtil.getInstance().getDurationWidth(1);
        touch(v, MotionEvent.ACTION_DOWN, x, 10);
        // Moving the left handle 1 s to the right keeps the start at 3 s, shortens the video from
        // 6 s to 5 s and moves its source in-point to 1 s.
        touch(v, MotionEvent.ACTION_MOVE, x + oneSecond, 10);
        touch(v, MotionEvent.ACTION_UP, x + oneSecond, 10);
        idle();
        SXMediaTrack video = main().get(1);
        // handles move by whole pixels, so times are checked to a tenth
        assertEquals(3.0, video.getDisplayTime(), 0.1);
        assertEquals(5.0, video.getDuration(), 0.1);
        assertEquals(1.0, video.getOffsetTime(), 0.1);

        scrub(a, 3.0); // at the clip's own start: nothing to cut
        tapClip(a, 1);
        // The playhead sits on the clip's own first frame, so the cut changes nothing and two
        // clips remain.
        clickMenu(a, "分割");
        assertEquals(2, main().size());

        scrub(a, 5.0);
        // The clip selected by the last tap stays selected, so this cuts it 2 s in, giving parts
        // of 2 s and 3 s.
        clickMenu(a, "分割");
        List<SXMediaTrack> tracks = main();
        assertEquals(3, tracks.size());
        assertEquals(2.0, tracks.get(1).getDuration(), 0.1);
        assertEquals(5.0, tracks.get(2).getDisplayTime(), 0.1);
        assertEquals(3.0, tracks.get(2).getDuration(), 0.1);
        assertEquals("the second part starts 1 + 2 s into the source", 3.0, tracks.get(2).getOffsetTime(), 0.1);
        // The second part's in-point must equal the first part's in-point plus its duration: 1 + 2
        // = 3 s.
        assertEquals(tracks.get(1).getOffsetTime() + tracks.get(1).getDuration(), tracks.get(2).getOffsetTime(), 1e-9);
        assertEquals(8.0, a.getEditManager().getDuration(), 0.1);
    }

    @Test
    public void trimmingStopsAtTheEndOfAVideoButNotOfAPicture() throws Exception {
        EditActivity a = openWithPick(mp4("v.mp4", 4, 320, 240), png("a.png", 64, 64));
        VideoTrackView v = a.getVideoTrackView();
        int twoSeconds = TrackUtil.getInstance().getDurationWidth(2);
        // Each clip is selected first and then its right handle is dragged 2 s to the right.
        for (int i = 0; i < 2; i++) {
            tapClip(a, i);
            float x = v.getVideoTrackBeanList().get(i).mRightRect.centerX();
            touch(v, MotionEvent.ACTION_DOWN, x, 10);
            touch(v, MotionEvent.ACTION_MOVE, x + twoSeconds, 10);
            touch(v, MotionEvent.ACTION_UP, x + twoSeconds, 10);
            idle();
        }
        assertEquals("the 4 s video cannot grow", 4.0, main().get(0).getDuration(), 0.05);
        assertEquals("the picture can", 5.0, main().get(1).getDuration(), 0.05);
        // The video stays at 4 s, the length of its source, and the picture grows from 3 s to 5 s:
        // 4 + 5 = 9 s.
        assertEquals(9.0, a.getEditManager().getDuration(), 0.05);
    }

    @Test
    public void whileAHandleIsDraggedTheTimelineStillSubtractsTheOtherClipsTransitions() throws Exception {
        EditActivity a = openWithPick(png("a.png", 64, 64), png("b.png", 64, 64));
        // A 1 s transition on the first clip makes the two pictures overlap by 1 s.
        ActionManager.getInstance().getListener().addTransition(main().get(0), png("t.png", 8, 8), 1.0);
        // The main track is handed back to the timeline view so that it draws the transition.
        TrackActionManager.getInstance().addMainTrack(main());
        idle();
        // the right handle of the second picture dragged 1 s to the right, not yet released: 3 + 4 - 1 s
        tapClip(a, 1);
        VideoTrackView v = a.getVideoTrackView();
        float x = v.getVideoTrackBeanList().get(1).mRightRect.centerX();
        touch(v, MotionEvent.ACTION_DOWN, x, 10);
        // No ACTION_UP follows, so the handle is still being dragged when the view is measured.
        touch(v, MotionEvent.ACTION_MOVE, x + TrackUtil.getInstance().getDurationWidth(1), 10);
        v.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // Minus the half-screen padding on each side, the width must equal 3 + 4 − 1 = 6 s of
        // pixels, within 2 px.
        assertEquals(TrackUtil.getInstance().getDurationWidth(6), v.getMeasuredWidth() - 2 * TrackConfig.SCREEN_WIDTH_HALF, 2);
    }

    @Test
    public void speedScalesTheClipAndTheTotalAndSurvivesTheDraft() throws Exception {
        EditActivity a = openWithPick(mp4("v.mp4", 4, 320, 240), png("a.png", 64, 64));
        ActionListener editor = ActionManager.getInstance().getListener();
        // Speed 2 halves the 4 s video to 2 s, so the picture starts at 2 s and the total is 2 + 3
        // = 5 s.
        assertTrue(editor.changeSpeed(main().get(0), 2f));
        editor.updateMainGroup();
        assertEquals(2.0, main().get(0).getDuration(), 1e-6);
        assertEquals(2.0, main().get(1).getDisplayTime(), 1e-6);
        assertEquals(5.0, a.getEditManager().getDuration(), 1e-6);
        controller.pause();
        DraftData row = LitePal.findAll(DraftData.class).get(0);
        assertEquals("00:05", row.getDuration());
        controller.stop().destroy();

        start(new Intent(RuntimeEnvironment.getApplication(), EditActivity.class).putExtra("DraftData", row));
        // The reopened draft must restore the speed itself, not just the shortened duration.
        assertEquals(2.0, main().get(0).getSpeed(), 1e-6);
        assertEquals(2.0, main().get(0).getDuration(), 1e-6);
        assertEquals(5.0, controller.get().getEditManager().getDuration(), 1e-6);
    }

    @Test
    public void aReopenedDraftGetsShorterWhenAClipIsDeleted() throws Exception {
        openWithPick(png("a.png", 64, 64), png("b.png", 64, 64));
        controller.pause();
        DraftData row = LitePal.findAll(DraftData.class).get(0);
        controller.stop().destroy();
        // The draft row saved by the first editor is passed to a new one.
        EditActivity again = start(new Intent(RuntimeEnvironment.getApplication(), EditActivity.class).putExtra("DraftData", row));
        idle();
        tapClip(again, 1);
        clickMenu(again, "删除");
        // Deleting the second 3 s picture from the reopened draft leaves 3 s, so the total is
        // recomputed from the remaining tracks.
        assertEquals(3.0, again.getEditManager().getDuration(), 1e-6);
    }
}
