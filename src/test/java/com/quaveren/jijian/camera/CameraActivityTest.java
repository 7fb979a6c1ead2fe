/*
 * Robolectric tests that drive CameraActivity through its buttons and check the results through
 * reflection on its fields and through the engine shadow classes. Every test opens a fresh
 * activity through open() with camera and microphone granted, except the two permission tests,
 * which build it themselves. Work that ends on worker threads is awaited with until(), which
 * advances the main looper's clock in 50 ms steps. photo(), video() and pickMagic() chain clicks
 * and waits so that tests can take shots and pick templates before they assert.
 */
package com.quaveren.jijian.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quaveren.jijian.R;
import com.quaveren.jijian.StandIn;
import com.quaveren.jijian.camera.manager.CameraManager;
import com.quaveren.jijian.edit.EditActivity;
import com.quaveren.jijian.edit.manager.ActionManager;
import com.quaveren.sxvideoengine.SXCamera;
import com.quaveren.sxvideoengine.SXTemplate;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;

import stubs.engine.MediaFacts;
import stubs.engine.ShadowSXCamera;
import stubs.engine.ShadowSXCameraFilter;
import stubs.engine.ShadowSXCameraTemplate;
import stubs.engine.ShadowSXTemplate;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

    /**
     * Runs before any test so the activity's network requests go to the server StandIn starts.
     * StandIn.serve sets the jijian.server property to that server.
     */
    @BeforeClass
    public static void serve() {
        StandIn.serve();
    }

    /**
     * Grants both permissions before building, so CameraActivity goes straight to the camera
     * instead of asking. setup() takes the activity through create, start and resume.
     */
    static CameraActivity open() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        return Robolectric.buildActivity(CameraActivity.class).setup().get();
    }

    /**
     * Reads a private field by reflection. getDeclaredField looks only at the object's own class,
     * so a field declared in a superclass throws NoSuchFieldException.
     */
    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * The SXTemplate that the camera manager holds in mTemplate. The tests pass it to the shadows
     * to learn which folder, filter or camera template it carries.
     */
    static SXTemplate template(CameraActivity a) throws Exception {
        return (SXTemplate) field(a.getCameraManager(), "mTemplate");
    }

    static SXCamera camera(CameraActivity a) throws Exception {
        return (SXCamera) field(a.getCameraManager(), "mSxCamera");
    }

    /**
     * Lays the thumbnail strip out by hand at 1080x200, because the window is never drawn and a
     * RecyclerView creates no child views until it is laid out. Every getChildAt on the strip
     * depends on this.
     */
    static RecyclerView strip(CameraActivity a) {
        RecyclerView r = a.findViewById(R.id.thumb_recycler);
        r.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        r.layout(0, 0, 1080, 200);
        return r;
    }

    /** Takes a photo with the capture button and returns its file once written. */
    @SuppressWarnings("unchecked")
    static File photo(CameraActivity a) throws Exception {
        // pathList is the activity's own list of shot paths, so once the list has grown by one,
        // the new photo's path is the entry at index before.
        java.util.List<String> paths = (java.util.List<String>) field(a, "pathList");
        int before = paths.size();
        a.findViewById(R.id.capture).performClick();
        until(() -> paths.size() == before + 1);
        File file = new File(paths.get(before));
        // The path is listed before the file is fully written, so this waits until whole() finds
        // the closing bytes before the caller decodes the file.
        until(() -> whole(file));
        return file;
    }

    /** Records a video of the given seconds (looper time) and returns its path. */
    static String video(CameraActivity a, int seconds) throws Exception {
        // Switches to video mode before capture is pressed, because the same capture button takes
        // a photo otherwise.
        a.findViewById(R.id.video).performClick();
        a.findViewById(R.id.capture).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.record_view).getVisibility());
        // mOutputPath is read while recording, when it names the file being recorded.
        String path = (String) field(a, "mOutputPath");
        // Moving the looper clock by seconds sets the recorded length. For example, video(a, 2)
        // gives the 2 s counted in the 00:05 total.
        ShadowLooper.idleMainLooper(seconds, java.util.concurrent.TimeUnit.SECONDS);
        // The record button ends the recording. Idling lets the activity handle the finish, and
        // image mode is chosen again so that a later photo() takes a photo.
        a.findViewById(R.id.record).performClick();
        ShadowLooper.idleMainLooper();
        a.findViewById(R.id.image).performClick();
        return path;
    }

    @Test
    public void opensOnTheDefaultTemplateWithRatioFlashAndSwitch() throws Exception {
        CameraActivity a = open();
        // The camera starts on the default template's 720x1280 folder, and that folder holds a
        // config.json.
        String folder = ShadowSXCameraTemplate.folderOf(template(a));
        assertTrue(folder, folder.endsWith("/cameraTemplate/无效果/720x1280"));
        assertTrue(new File(folder, "config.json").isFile());

        a.findViewById(R.id.camera_ratio).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.ratio_menu).getVisibility());
        // Choosing 4:3 closes the menu and leaves a template 960 wide and 720 high.
        a.findViewById(R.id.camera_ratio_43).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.ratio_menu).getVisibility());
        assertEquals(960, template(a).getOutputWidth());
        assertEquals(720, template(a).getOutputHeight());

        // flash: the torch is lit while recording
        a.findViewById(R.id.camera_flash).performClick();
        // The torch is checked between the capture and record clicks: it is lit while recording
        // and off once the recording ends.
        a.findViewById(R.id.video).performClick();
        a.findViewById(R.id.capture).performClick();
        assertTrue(ShadowSXCamera.isTorch(camera(a)));
        a.findViewById(R.id.record).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(ShadowSXCamera.isTorch(camera(a)));
        a.findViewById(R.id.image).performClick();

        // The front camera disables the flash button and the back camera enables it again. The
        // position is read from the camera manager.
        a.findViewById(R.id.camera_switch).performClick();
        assertEquals(CameraManager.FRONT_CAMERA, a.getCameraManager().getCameraPosition());
        assertFalse(a.findViewById(R.id.camera_flash).isEnabled());
        a.findViewById(R.id.camera_switch).performClick();
        assertEquals(CameraManager.BACK_CAMERA, a.getCameraManager().getCameraPosition());
        assertTrue(a.findViewById(R.id.camera_flash).isEnabled());
    }

    @Test
    public void refusedCameraPermissionClosesTheScreen() {
        // With the camera denied, the activity makes no manager and asks for the permission.
        // Answering denied must show the toast and finish the screen.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        CameraActivity a = Robolectric.buildActivity(CameraActivity.class).setup().get();
        assertNull(a.getCameraManager());
        // The request code is taken from the recorded request rather than written out, so the test
        // does not depend on the activity's constant.
        int code = shadowOf(a).getLastRequestedPermission().requestCode;
        a.onRequestPermissionsResult(code, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("请开启相机权限", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    @Test
    public void takesAPhotoIntoFilesCamera() throws Exception {
        CameraActivity a = open();
        File file = photo(a);
        // The name is camera_template, then digits, then .jpg, and the size is the default
        // template's 720x1280.
        assertTrue(file.getName(), file.getName().matches("camera_template\\d+\\.jpg"));
        Bitmap b = BitmapFactory.decodeFile(file.getPath());
        assertEquals(720, b.getWidth());
        assertEquals(1280, b.getHeight());
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_next).getVisibility());
        // After one shot the next button shows and the ratio button is disabled. The deletion test
        // checks that both return once the strip is empty.
        assertFalse(a.findViewById(R.id.camera_ratio).isEnabled());
    }

    @Test
    public void recordsAVideoWithSoundIntoFilesCamera() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Camera granted but microphone denied, so pressing capture in video mode asks for
        // RECORD_AUDIO first instead of recording.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        CameraActivity a = Robolectric.buildActivity(CameraActivity.class).setup().get();
        a.findViewById(R.id.video).performClick();
        a.findViewById(R.id.capture).performClick();
        // the microphone is asked for first; refused, nothing records
        ShadowActivity.PermissionsRequest ask = shadowOf(a).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, ask.requestedPermissions[0]);
        // The same request is answered twice. Denied shows the toast and records nothing; granted
        // then starts recording without another click.
        a.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("请开启录音权限", ShadowToast.getTextOfLatestToast());
        assertFalse(a.getCameraManager().isRecording());
        a.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(a.getCameraManager().isRecording());
        assertEquals(View.VISIBLE, a.findViewById(R.id.record_view).getVisibility());

        String path = (String) field(a, "mOutputPath");
        // Two seconds of looper time give a file of 2.0 s, within 0.1 s, read back through
        // MediaFacts.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        a.findViewById(R.id.record).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(path, path.startsWith(a.getExternalFilesDir("camera").getPath()) && path.endsWith(".mp4"));
        MediaFacts facts = MediaFacts.read(path);
        assertEquals(MediaFacts.VIDEO, facts.type);
        assertEquals(2.0, facts.duration, 0.1);
        // The strip holds the one video, and the recording overlay gives way to the bottom menu.
        assertEquals(1, strip(a).getAdapter().getItemCount());
        assertEquals(View.GONE, a.findViewById(R.id.record_view).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.bottom_menu).getVisibility());
    }

    @Test
    public void beautySlidersSetTheTemplateAndResetRestoresDefaults() {
        CameraActivity a = open();
        a.findViewById(R.id.btn_beauty).performClick();
        ShadowLooper.idleMainLooper();
        RecyclerView items = a.findViewById(R.id.recycler);
        // The item list is laid out so getChildAt finds items by position: item 0 resets, and
        // items 1 and 3 are the sliders used here.
        layout(items);
        SeekBar bar = a.findViewById(R.id.beauty_seek_bar);
        TextView label = a.findViewById(R.id.seek_bar_text);

        items.getChildAt(3).performClick(); // 大眼
        // Progress 80 on item 3 shows 30 and sets the template's big-eye value to 30, while item
        // 1's progress 70 reaches the blur amount as 70.
        bar.setProgress(80);
        assertEquals("30", label.getText().toString());
        items.getChildAt(1).performClick(); // 磨皮
        bar.setProgress(70);
        assertEquals(30, a.getCameraManager().getCameraTemplate().getBigEye());
        assertEquals(70, (int) a.getCameraManager().getCameraTemplate().getBlurAmount());

        // Reset hides the slider and returns the two values to 0 and 50.
        items.getChildAt(0).performClick(); // 重置
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(0, a.getCameraManager().getCameraTemplate().getBigEye());
        assertEquals(50, (int) a.getCameraManager().getCameraTemplate().getBlurAmount());
    }

    @Test
    public void anInterruptedPermissionRequestKeepsTheScreenOpen() {
        CameraActivity a = open();
        // the system answers with no results when the request is interrupted
        a.onRequestPermissionsResult(0x21, new String[0], new int[0]);
        assertFalse(a.isFinishing());
    }

    @Test
    public void beautyGoesToTheTemplateShownAfterARatioChangeAndAMagicTemplate() throws Exception {
        CameraActivity a = open();
        a.findViewById(R.id.camera_ratio_34).performClick();
        // After the ratio change, and again after a magic template, the handle of the camera
        // template the manager edits must equal the one set on the shown template, so beauty
        // changes reach what is on screen.
        assertEquals(shown(a), field(a.getCameraManager().getCameraTemplate(), "mNativeCameraTemplate"));
        pickMagic(a);
        assertEquals(shown(a), field(a.getCameraManager().getCameraTemplate(), "mNativeCameraTemplate"));
    }

    /** Opens 魔法 and picks the first template of the server's list, downloaded and set. */
    private static void pickMagic(CameraActivity a) {
        // Waits for the list to fill from the server, then for the activity's cameraTemplate field
        // to be set.
        a.findViewById(R.id.btn_magic).performClick();
        ShadowLooper.idleMainLooper();
        RecyclerView list = a.findViewById(R.id.camera_template_recycler);
        until(() -> layout(list).getChildCount() > 0);
        list.getChildAt(0).performClick();
        until(() -> a.cameraTemplate != null);
    }

    /** The handle of the camera template set on the camera's template, the one the camera shows. */
    static Object shown(CameraActivity a) throws Exception {
        // ShadowSXTemplate.model gives the shadow's record of the template, and its cameraTemplate
        // field is compared with the manager's handle.
        return field(ShadowSXTemplate.model(template(a)), "cameraTemplate");
    }

    // a server with no filter categories leaves the list empty instead of ending the camera
    @Test
    public void filterListStaysEmptyWhenTheServerHasNoCategories() throws Exception {
        CameraActivity a = open();
        // StandIn.Empty changes the server property only inside the try block. answer() waits
        // until the request is served and the network threads are idle, so the count is read after
        // the empty list arrived.
        try (StandIn.Empty server = new StandIn.Empty()) {
            server.answer(() -> a.findViewById(R.id.btn_filter).performClick());
            assertEquals(0, ((RecyclerView) a.findViewById(R.id.recycler_filter)).getAdapter().getItemCount());
        }
    }

    @Test
    public void filterFromTheCatalogueWithStrengthAndRemoval() throws Exception {
        CameraActivity a = open();
        a.findViewById(R.id.btn_filter).performClick();
        ShadowLooper.idleMainLooper();
        RecyclerView filters = a.findViewById(R.id.recycler_filter);
        until(() -> layout(filters).getChildCount() > 0);
        filters.getChildAt(0).performClick();
        // applied once downloaded and unpacked (worker thread): the strength label then reads 100
        TextView strength = a.findViewById(R.id.seek_bar_text_filter);
        until(() -> "100".equals(strength.getText().toString()));
        assertEquals(View.VISIBLE, a.findViewById(R.id.seekbar_group).getVisibility());
        String folder = ShadowSXCameraFilter.folderOf(template(a));
        // The filter folder lies under the resource files dir in cameraFilter and exists on disk,
        // and the activity's filter field is set.
        assertTrue(folder, folder.startsWith(a.getExternalFilesDir("resource") + "/cameraFilter/") && new File(folder).isDirectory());
        assertNotNull(a.filter);

        SeekBar bar = a.findViewById(R.id.seek_bar_filter);
        // The listener is called directly with fromUser true. Progress 40 gives alpha 0.4, that
        // is, progress divided by 100.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 40, true);
        assertEquals(0.4f, ShadowSXCameraFilter.alphaOf(template(a)), 0.001f);

        // Removing the filter clears the template's filter folder and the activity's filter field,
        // and hides the strength group.
        a.findViewById(R.id.remove_filter).performClick();
        assertNull(ShadowSXCameraFilter.folderOf(template(a)));
        assertNull(a.filter);
        assertEquals(View.GONE, a.findViewById(R.id.seekbar_group).getVisibility());
    }

    @Test
    public void magicTemplateFromTheServerAndReset() throws Exception {
        CameraActivity a = open();
        pickMagic(a);
        String folder = ShadowSXCameraTemplate.folderOf(template(a));
        // A magic template sits under resource/cameraTemplate in a folder named after
        // a.cameraTemplate. Reset sets that field to null and goes back to the default 720x1280
        // folder.
        assertEquals(a.getExternalFilesDir("resource") + "/cameraTemplate/" + a.cameraTemplate, folder);
        assertTrue(new File(folder, "config.json").isFile());

        a.findViewById(R.id.camera_template_reset).performClick();
        assertNull(a.cameraTemplate);
        assertTrue(ShadowSXCameraTemplate.folderOf(template(a)).endsWith("/无效果/720x1280"));
    }

    @Test
    public void portraitMattingOnAndOffFollowsTheCamera() throws Exception {
        CameraActivity a = open();
        // Matting is read from whichever SXCamera the manager holds at that moment, so after a
        // ratio change the check is on the newly built camera.
        a.findViewById(R.id.matting).performClick();
        assertTrue(ShadowSXCamera.isMatting(camera(a)));
        // a new ratio builds a new camera, which keeps matting on
        a.findViewById(R.id.camera_ratio_11).performClick();
        assertTrue(ShadowSXCamera.isMatting(camera(a)));
        a.findViewById(R.id.matting).performClick();
        assertFalse(ShadowSXCamera.isMatting(camera(a)));
    }

    @Test
    public void shotsStripShowsAPhotoPlaysAVideoAndDeletesWithConfirm() throws Exception {
        CameraActivity a = open();
        photo(a);
        String video = video(a, 1);
        RecyclerView strip = strip(a);

        // Strip positions follow shot order. Item 0 is the photo, shown over the preview and
        // hidden by tapping it. Item 1 is the video, which starts VideoPreviewActivity with its
        // path in the url extra.
        strip.getChildAt(0).findViewById(R.id.iv).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.iv_camera_preview).getVisibility());
        a.findViewById(R.id.iv_camera_preview).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.iv_camera_preview).getVisibility());

        strip.getChildAt(1).findViewById(R.id.iv).performClick();
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals(VideoPreviewActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(video, play.getStringExtra("url"));
        // The preview activity is also built with that intent, so its start runs too.
        Robolectric.buildActivity(VideoPreviewActivity.class, play).setup();

        // Deleting asks first in view_delete. Once both shots are gone, next hides and the ratio
        // button is enabled again.
        strip.getChildAt(0).findViewById(R.id.delete).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.view_delete).getVisibility());
        a.findViewById(R.id.tv_confirm).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.view_delete).getVisibility());
        assertEquals(1, strip(a).getAdapter().getItemCount());
        strip(a).getChildAt(0).findViewById(R.id.delete).performClick();
        a.findViewById(R.id.tv_confirm).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.btn_next).getVisibility());
        assertTrue(a.findViewById(R.id.camera_ratio).isEnabled());
    }

    @Test
    public void aPhotoFromTheStripShowsOverThePreviewFittedToTheScreen() throws Exception {
        CameraActivity a = open();
        photo(a);
        // Idling lets layout run after the click, so the preview has its final size, which must
        // equal the content view's.
        strip(a).getChildAt(0).findViewById(R.id.iv).performClick();
        ShadowLooper.idleMainLooper();
        View screen = a.findViewById(android.R.id.content);
        assertEquals(screen.getWidth(), a.findViewById(R.id.iv_camera_preview).getWidth());
        assertEquals(screen.getHeight(), a.findViewById(R.id.iv_camera_preview).getHeight());
    }

    @Test
    public void nextPlaysTheShotsThenSavesOrSendsThemToTheEditor() throws Exception {
        CameraActivity a = open();
        File photo = photo(a);
        String video = video(a, 2);
        a.findViewById(R.id.btn_next).performClick();
        ShadowLooper.idleMainLooper();
        // the device makes the preview's surface
        SurfaceView surface = a.findViewById(R.id.surface);
        // Robolectric's fake holder creates no surface, so the test calls surfaceCreated on every
        // registered callback itself.
        for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceCreated(surface.getHolder());
        }
        // Two seconds of looper time let playback start and the total duration be shown.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        TextView total = a.findViewById(R.id.tv_total);
        assertEquals("00:05", total.getText().toString()); // 3 s still photo + 2 s video

        a.findViewById(R.id.tv_save).performClick();
        File dcim = new File(android.os.Environment.getExternalStorageDirectory(), "DCIM/Camera");
        // Saving writes one file starting with SXEditDemo to DCIM/Camera. A duration over 4.9 s of
        // the expected 5 s is accepted, and until() also waits for the write to finish, because
        // MediaFacts.read runs on each step.
        until(() -> {
            File[] out = dcim.listFiles((d, n) -> n.startsWith("SXEditDemo"));
            return out != null && out.length == 1 && MediaFacts.read(out[0].getPath()).duration > 4.9;
        });

        a.findViewById(R.id.tv_import).performClick();
        Intent edit = shadowOf(a).getNextStartedActivity();
        assertEquals(EditActivity.class.getName(), edit.getComponent().getClassName());
        // Import sends the photo path and the video path, in shot order, in the resources extra.
        assertEquals(java.util.Arrays.asList(photo.getPath(), video), edit.getStringArrayListExtra("resources"));
    }

    @Test
    public void importAsksForStorageThenSendsTheShotsToTheEditor() throws Exception {
        CameraActivity a = open();
        photo(a);
        a.findViewById(R.id.btn_next).performClick();
        ShadowLooper.idleMainLooper();
        a.findViewById(R.id.tv_import).performClick();
        // EditActivity asks for storage when it starts. Granting it and answering the request must
        // give one main track, built from the shot.
        EditActivity e = Robolectric.buildActivity(EditActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        ShadowActivity.PermissionsRequest ask = shadowOf(e).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        e.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowLooper.idleMainLooper();
        assertEquals(1, ActionManager.getInstance().getListener().getMainTracks().size()); // the shot, not the picker
    }

    /** Runs the main looper, 50 ms of its clock at a time, until the condition holds (worker threads go on). */
    static void until(java.util.function.BooleanSupplier condition) {
        // Runs 400 steps of 50 ms looper time, 20 s in all, with a 20 ms real sleep in each so
        // worker threads can run, then fails.
        for (int i = 0; i < 400; i++) {
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out waiting");
    }

    /**
     * True once the file holds a whole PNG, its closing IEND chunk written (the app writes it on a worker thread).
     * The host's decoder can't tell: it gives a half-written file a 100x100 bitmap.
     */
    static boolean whole(File file) {
        // The 12 bytes a complete file ends with. They are compared with the file's last 12 bytes.
        byte[] end = {0, 0, 0, 0, 'I', 'E', 'N', 'D', (byte) 0xAE, 0x42, 0x60, (byte) 0x82};
        try (java.io.RandomAccessFile f = new java.io.RandomAccessFile(file, "r")) {
            byte[] tail = new byte[end.length];
            // Math.max keeps the seek at 0 for a file shorter than 12 bytes. readFully then throws
            // EOFException, an IOException, so such a file counts as not whole.
            f.seek(Math.max(0, f.length() - end.length));
            f.readFully(tail);
            return java.util.Arrays.equals(tail, end);
        } catch (java.io.IOException e) {
            // A missing file also lands here, so whole() stays false until the file exists.
            return false;
        }
    }

    /**
     * Idles first so pending adapter updates are handled, then lays the group out at 1080x400 so
     * its children exist. It returns the group so it can be used inside until() conditions.
     */
    static <T extends ViewGroup> T layout(T v) {
        ShadowLooper.idleMainLooper();
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 400);
        return v;
    }
}
