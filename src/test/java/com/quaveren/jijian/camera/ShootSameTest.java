/*
 * Robolectric tests for the shoot-same flow. They cover picking a template on the camera screen,
 * shooting each template segment in CameraTemplateShotActivity, and editing the segments in
 * CameraResourcePreviewActivity by re-shooting, replacing, trimming and exporting them. template()
 * writes a two-segment template folder into the JUnit temporary folder. Tests pass that folder's
 * path in "templatePath" and the shot list in "resourcePaths". Results from child activities are
 * fed back with receiveResult, and engine state is read with ShadowSXTemplate.model on the
 * activity's mTemplate field.
 */
package com.quaveren.jijian.camera;

import static com.quaveren.jijian.camera.CameraActivityTest.field;
import static com.quaveren.jijian.camera.CameraActivityTest.layout;
import static com.quaveren.jijian.camera.CameraActivityTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quaveren.jijian.R;
import com.quaveren.jijian.StandIn;
import com.quaveren.jijian.camera.data.TemplateData;
import com.quaveren.jijian.homepage.VideoClipActivity;
import com.quaveren.sxvideoengine.SXTemplate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import stubs.engine.MediaFacts;
import stubs.engine.ShadowSXTemplate;

@RunWith(RobolectricTestRunner.class)
public class ShootSameTest {
    /**
     * TemporaryFolder gives each test a fresh directory and deletes it after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void serve() {
        StandIn.serve();
    }

    @Before
    public void grant() {
        // Camera, audio and storage permissions are granted before every test, so no activity
        // stops at a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** A template of two segments at 25 fps: 75 frames (3 s) then 50 frames (2 s), 360x640. */
    private String template() throws Exception {
        // newFolder fails if the folder already exists, so each test may call template() only
        // once.
        File dir = tmp.newFolder("shot");
        new File(dir, "assets").mkdirs();
        png(new File(dir, "assets/s1.png").getPath());
        png(new File(dir, "assets/s2.png").getPath());
        // Segment lengths are given in frames at the template's fps: 75/25 = 3 s and 50/25 = 2 s,
        // making the total duration of 125 frames 5 s. Both assets use the 360x640 size written by
        // png().
        String config = "{\"width\":360,\"height\":640,\"fps\":25,\"duration\":125,\"assets\":["
                + "{\"name\":\"s1.png\",\"type\":1,\"size\":[360,640],\"ui\":{\"type\":1,\"group\":1,\"duration\":75}},"
                + "{\"name\":\"s2.png\",\"type\":1,\"size\":[360,640],\"ui\":{\"type\":1,\"group\":2,\"duration\":50}}]}";
        Files.write(new File(dir, "config.json").toPath(), config.getBytes(StandardCharsets.UTF_8));
        return dir.getPath();
    }

    /**
     * Writes a blank 360x640 ARGB bitmap as a PNG and returns the same path, so a call can sit
     * inline where a path is expected.
     */
    private String png(String path) throws Exception {
        try (FileOutputStream out = new FileOutputStream(path)) {
            Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return path;
    }

    /**
     * The index counts the views laid out through CameraActivityTest.layout, not adapter
     * positions.
     */
    private static View child(RecyclerView r, int i) {
        return layout(r).getChildAt(i);
    }

    /** The camera with 拍同款 open; the first template of the list is downloaded and chosen by itself. */
    private static CameraActivity openTemplates() {
        // Idling the main looper runs the work the button click posted. The wait then needs two
        // things: the first template's config.json must exist, and the downloading view must be
        // hidden, which shows the template was chosen by itself.
        CameraActivity a = CameraActivityTest.open();
        a.findViewById(R.id.btn_template).performClick();
        ShadowLooper.idleMainLooper();
        String first = a.getExternalFilesDir("resource") + "/StandardTemplate/拍同款-双镜";
        until(() -> new File(first, "config.json").isFile()
                && a.findViewById(R.id.view_downloading).getVisibility() == View.GONE);
        return a;
    }

    @Test
    public void pickingATemplateStartsTheGuidedShoot() {
        CameraActivity a = openTemplates();
        String expected = a.getExternalFilesDir("resource") + "/StandardTemplate/拍同款-双镜";
        // This is the capture button inside the template fragment, not the activity's own capture
        // button.
        a.findViewById(R.id.fragment_container).findViewById(R.id.capture).performClick();
        // getNextStartedActivity consumes the intent, so each started activity can be read only
        // once.
        Intent shot = shadowOf(a).getNextStartedActivity();
        assertEquals(CameraTemplateShotActivity.class.getName(), shot.getComponent().getClassName());
        assertEquals(expected, shot.getStringExtra("templatePath"));
    }

    @Test
    public void oneTapChoosesAnotherTemplate() {
        CameraActivity a = openTemplates();
        String folder = a.getExternalFilesDir("resource") + "/StandardTemplate/";
        View downloading = a.findViewById(R.id.view_downloading);
        RecyclerView list = a.findViewById(R.id.fragment_container).findViewById(R.id.recycler);
        // Tapping row 1 selects the second template and starts its download. The until() waits for
        // its config.json and for the downloading view to hide.
        child(list, 1).performClick();
        until(() -> new File(folder + "拍同款-对比", "config.json").isFile() && downloading.getVisibility() == View.GONE);
        layout(list); // the next layout pass rebinds the rows
        a.findViewById(R.id.fragment_container).findViewById(R.id.capture).performClick();
        assertEquals(folder + "拍同款-对比", shadowOf(a).getNextStartedActivity().getStringExtra("templatePath"));
    }

    @Test
    public void guidedShootTakesEachSegmentForItsTemplateLength() throws Exception {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), CameraTemplateShotActivity.class).putExtra("templatePath", template());
        CameraTemplateShotActivity a = Robolectric.buildActivity(CameraTemplateShotActivity.class, start).setup().get();
        RecyclerView strip = a.findViewById(R.id.recycler);
        // The strip labels come from the template's frame counts: 75 frames at 25 fps is 3.0s, and
        // 50 frames is 2.0s.
        assertEquals("3.0s", ((TextView) child(strip, 0).findViewById(R.id.tv)).getText().toString());
        assertEquals("2.0s", ((TextView) child(strip, 1).findViewById(R.id.tv)).getText().toString());

        // The confirm view appears only while a shot waits for confirmation, so until() polls for
        // it before it is tapped.
        a.findViewById(R.id.capture).performClick(); // a photo for segment 1
        until(() -> a.findViewById(R.id.confirm) != null);
        a.findViewById(R.id.confirm).performClick();

        a.findViewById(R.id.video).performClick(); // a video for segment 2, stopped by itself after 2 s
        a.findViewById(R.id.capture).performClick();
        // 1900 ms is just short of the 2 s segment, so recording must still be showing. until()
        // then waits for the recording to stop by itself.
        ShadowLooper.idleMainLooper(1900, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, a.findViewById(R.id.record_view).getVisibility());
        until(() -> a.findViewById(R.id.confirm) != null);
        a.findViewById(R.id.confirm).performClick();

        // Confirming the last segment starts the preview screen for a result, carrying every
        // segment in "resourcePaths".
        ShadowActivity.IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(CameraResourcePreviewActivity.class.getName(), next.intent.getComponent().getClassName());
        ArrayList<TemplateData> segments = next.intent.getParcelableArrayListExtra("resourcePaths");
        assertTrue(segments.get(0).srcPath.endsWith(".jpg"));
        assertTrue(segments.get(1).srcPath.endsWith(".mp4"));
        assertEquals(2.0, MediaFacts.read(segments.get(1).srcPath).duration, 0.1);
        // Segment 2 starts after the 3 s of segment 1 and ends 2 s later, at 5 s.
        assertEquals(3.0, segments.get(1).startTime, 1e-9);
        assertEquals(5.0, segments.get(1).endTime, 1e-9);
    }

    @Test
    public void previewShowsTheTemplateLengthAsTotal() throws Exception {
        ArrayList<TemplateData> list = new ArrayList<>();
        // Each TemplateData gets a label, a source path, a start and end time in seconds, and the
        // template's 360x640 size.
        list.add(new TemplateData("3.0s", png(tmp.newFile("p.png").getPath()), 0, 3, 360, 640));
        list.add(new TemplateData("2.0s", png(tmp.newFile("q.png").getPath()), 3, 5, 360, 640));
        Intent start = new Intent(RuntimeEnvironment.getApplication(), CameraResourcePreviewActivity.class)
                .putExtra("templatePath", template()).putParcelableArrayListExtra("resourcePaths", list);
        CameraResourcePreviewActivity a = Robolectric.buildActivity(CameraResourcePreviewActivity.class, start).setup().get();
        TextView total = a.findViewById(R.id.tv_total);
        until(() -> total.getText().length() > 0);
        assertEquals("00:05", total.getText().toString()); // 125 frames at 25 fps
    }

    @Test
    public void deletingAShotAfterComingBackRestartsThePreview() throws Exception {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), CameraTemplateShotActivity.class).putExtra("templatePath", template());
        // The controller, not the activity, is passed on so the helper can pause and resume the
        // screen.
        deleteAfterComingBack(Robolectric.buildActivity(CameraTemplateShotActivity.class, start).setup());
    }

    @Test
    public void deletingAReshotAfterComingBackRestartsThePreview() throws Exception {
        // The same delete-after-return flow is run on the single-segment re-shoot screen with a
        // 2.0 s segment.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), CameraReplaceShotActivity.class).putExtra("timeStr", "2.0s");
        deleteAfterComingBack(Robolectric.buildActivity(CameraReplaceShotActivity.class, start).setup());
    }

    /** Shoots, leaves the screen and comes back while the shot waits for confirmation, then deletes the shot. */
    private static void deleteAfterComingBack(org.robolectric.android.controller.ActivityController<? extends Activity> c) throws Exception {
        // Pausing and resuming while confirm is shown acts as leaving the screen and coming back.
        // Closing the shot and confirming the delete must then show the preview surface again and
        // leave the camera running.
        Activity a = c.get();
        a.findViewById(R.id.capture).performClick();
        until(() -> a.findViewById(R.id.confirm) != null);
        c.pause().resume();
        a.findViewById(R.id.iv_close).performClick();
        a.findViewById(R.id.tips_delete).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.player_surface_view).getVisibility());
        // The private fields are walked from the activity to its camera manager and then to its
        // camera object.
        assertTrue(started(field(field(a, "mCameraManager"), "mSxCamera")));
    }

    /** Whether the stand-in camera is running. */
    private static boolean started(Object camera) throws Exception {
        // The shadow keeps a private static map, CAMERAS, keyed by each camera's mNativeCamera
        // value. The entry's private started flag is read by reflection. If the camera has no
        // entry, c is null and the lookup of its class throws.
        java.lang.reflect.Field cameras = stubs.engine.ShadowSXCamera.class.getDeclaredField("CAMERAS");
        cameras.setAccessible(true);
        Object c = ((java.util.Map<?, ?>) cameras.get(null)).get(field(camera, "mNativeCamera"));
        java.lang.reflect.Field started = c.getClass().getDeclaredField("started");
        started.setAccessible(true);
        return started.getBoolean(c);
    }

    @Test
    public void segmentsAreReshotReplacedTrimmedAndExported() throws Exception {
        String template = template();
        String photo = png(tmp.newFile("p.png").getPath());
        String video = tmp.newFile("v.mp4").getPath();
        // Writes a 2 s 360x640 video, matching the length of segment 2.
        MediaFacts.writeMp4(video, 2, 360, 640);
        ArrayList<TemplateData> list = new ArrayList<>();
        list.add(new TemplateData("3.0s", photo, 0, 3, 360, 640));
        list.add(new TemplateData("2.0s", video, 3, 5, 360, 640));
        Intent start = new Intent(RuntimeEnvironment.getApplication(), CameraResourcePreviewActivity.class)
                .putExtra("templatePath", template).putParcelableArrayListExtra("resourcePaths", list);
        CameraResourcePreviewActivity a = Robolectric.buildActivity(CameraResourcePreviewActivity.class, start).setup().get();
        // The preview loads sources asynchronously, so the test waits until the template holds the
        // photo and the video in segment order.
        until(() -> sources(a).equals(java.util.Arrays.asList(photo, video)));
        RecyclerView clips = a.findViewById(R.id.recycler);

        // re-shoot segment 2: a 2 s video confirmed with 替换原素材
        Intent shoot = menu(a, clips, 1, R.id.capture);
        // The re-shoot screen receives segment 2's label as its length.
        assertEquals("2.0s", shoot.getStringExtra("timeStr"));
        CameraReplaceShotActivity r = Robolectric.buildActivity(CameraReplaceShotActivity.class, shoot).setup().get();
        r.findViewById(R.id.video).performClick();
        r.findViewById(R.id.capture).performClick();
        // Two seconds of looper time let recording reach the segment length and stop by itself.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        until(() -> r.findViewById(R.id.confirm) != null);
        assertEquals("替换原素材", ((TextView) r.findViewById(R.id.confirm)).getText().toString());
        r.findViewById(R.id.confirm).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(r).getResultCode());
        String reshot = shadowOf(r).getResultIntent().getStringExtra("path");
        // receiveResult hands the re-shoot screen's result back to the preview as if that screen
        // had finished. Segment 2's source then becomes the new recording.
        shadowOf(a).receiveResult(shoot, Activity.RESULT_OK, shadowOf(r).getResultIntent());
        until(() -> sources(a).equals(java.util.Arrays.asList(photo, reshot)));

        // replace segment 1 from the picker
        String picked = png(tmp.newFile("picked.png").getPath());
        // The picker returns its choice as a one-path list under "extra_result_selection_path",
        // and that path replaces segment 1.
        Intent pick = menu(a, clips, 0, R.id.replace);
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("extra_result_selection_path", new ArrayList<>(Collections.singletonList(picked))));
        until(() -> sources(a).get(0).equals(picked));

        // trim: a photo opens ClipImageActivity at the slot's ratio, a video VideoClipActivity at its length
        Intent clipImage = menu(a, clips, 0, R.id.clip);
        assertEquals(ClipImageActivity.class.getName(), clipImage.getComponent().getClassName());
        // The crop ratio is the slot's width over its height: 360/640 = 0.5625.
        assertEquals(0.5625f, clipImage.getFloatExtra("ratio", 0), 1e-6f);
        ClipImageActivity c = Robolectric.buildActivity(ClipImageActivity.class, clipImage).setup().get();
        // Saving writes the cropped image and returns its path, which must exist before it is fed
        // back as segment 1.
        c.findViewById(R.id.save).performClick();
        until(() -> shadowOf(c).getResultIntent() != null);
        String cropped = shadowOf(c).getResultIntent().getStringExtra("path");
        assertTrue(new File(cropped).isFile());
        shadowOf(a).receiveResult(clipImage, Activity.RESULT_OK, shadowOf(c).getResultIntent());
        until(() -> sources(a).get(0).equals(cropped));
        Intent clipVideo = menu(a, clips, 1, R.id.clip);
        assertEquals(VideoClipActivity.class.getName(), clipVideo.getComponent().getClassName());
        // The video trimmer receives segment 2's length of 2 s as the template duration.
        assertEquals(2.0f, clipVideo.getFloatExtra(VideoClipActivity.KEY_TEMPLATE_DURATION, 0), 1e-6f);

        a.findViewById(R.id.export).performClick();
        // Export must produce exactly one file with the checked name prefix, lasting close to the
        // template's 5 s total.
        File dcim = new File(android.os.Environment.getExternalStorageDirectory(), "DCIM/Camera");
        until(() -> {
            File[] out = dcim.listFiles((d, n) -> n.startsWith("SXEditDemo"));
            return out != null && out.length == 1 && MediaFacts.read(out[0].getPath()).duration > 4.9;
        });
    }

    @Test
    public void trimmedSegmentTakesItsStartAndMuteIntoTheTemplate() throws Exception {
        String video = tmp.newFile("v.mp4").getPath();
        // The 4 s video is longer than its 2 s slot, so a start of 1.5 s still leaves 2 s to use
        // (1.5 + 2 = 3.5 ≤ 4).
        MediaFacts.writeMp4(video, 4, 360, 640);
        ArrayList<TemplateData> list = new ArrayList<>();
        list.add(new TemplateData("3.0s", png(tmp.newFile("p.png").getPath()), 0, 3, 360, 640));
        list.add(new TemplateData("2.0s", video, 3, 5, 360, 640));
        Intent start = new Intent(RuntimeEnvironment.getApplication(), CameraResourcePreviewActivity.class)
                .putExtra("templatePath", template()).putParcelableArrayListExtra("resourcePaths", list);
        CameraResourcePreviewActivity a = Robolectric.buildActivity(CameraResourcePreviewActivity.class, start).setup().get();
        Intent clip = menu(a, a.findViewById(R.id.recycler), 1, R.id.clip);
        // what VideoClipActivity returns from 下一步
        shadowOf(a).receiveResult(clip, Activity.RESULT_OK, new Intent().putExtra("path", video).putExtra("mute", true).putExtra("start_time", 1.5f));
        // Entry 1 of the replace JSON belongs to segment 2. Its attr object must carry the start
        // time and mute flag returned by the trimmer.
        JSONObject attr = new JSONArray(ShadowSXTemplate.model((SXTemplate) field(a, "mTemplate")).replaceJson()).getJSONObject(1).getJSONObject("attr");
        assertEquals(1.5, attr.getDouble("clip_start"), 1e-6);
        assertTrue(attr.getBoolean("mute"));
    }

    /** Selects clip i, opens its pop-up menu, taps the item and returns the Intent it started. */
    private static Intent menu(CameraResourcePreviewActivity a, RecyclerView clips, int i, int item) {
        // Tapping the thumbnail selects the clip before view_select opens the pop-up. The latest
        // pop-up shown by the application is the one whose item is tapped.
        child(clips, i).findViewById(R.id.iv).performClick();
        child(clips, i).findViewById(R.id.view_select).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(item).performClick();
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * Reflection failures are rethrown as AssertionError, so callers, including until()
     * conditions, need no throws clause.
     */
    @SuppressWarnings("unchecked")
    private static java.util.List<String> sources(CameraResourcePreviewActivity a) {
        try {
            return ShadowSXTemplate.model((SXTemplate) field(a, "mTemplate")).sources();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
