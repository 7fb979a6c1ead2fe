/*
 * Drives TemplateEditActivity on the "std-beat" package. The checks cover filling media slots from
 * the picker or from batch import, passing picked videos through VideoClipActivity, editing the
 * text slot, the matting confirm before preview, and rendering to the camera folder. Before each
 * test, open() grants storage, waits for the font download, starts the activity and waits until
 * mTemplateModel is loaded. Picker and clip results are delivered with receiveResult on the shadow
 * activity, so no real picker UI is needed except in the batch-import test, which builds
 * MatisseActivity itself. Most checks read the model's replace JSON, where index 0 is the first
 * media slot (groups.get(1)), index 1 is the text slot and index 2 is the second media slot
 * (groups.get(2)).
 */
package com.quaveren.jijian.standardtemplate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quaveren.jijian.R;
import com.quaveren.jijian.StandIn;
import com.quaveren.jijian.homepage.VideoClipActivity;
import com.quaveren.jijian.standardtemplate.model.MediaUiModel;
import com.quaveren.jijian.standardtemplate.widget.TemplateView;
import com.quaveren.sxvideoengine.SXTemplatePlayer;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.internal.entity.Item;
import com.zhihu.matisse.ui.MatisseActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import stubs.engine.ShadowSXTemplate;
import stubs.engine.TemplateModelStub;

@RunWith(RobolectricTestRunner.class)
public class TemplateEditActivityTest {
    /**
     * These request codes must equal the ones the activity passes to startActivityForResult,
     * because the tests assert them and reuse them in receiveResult.
     */
    private static final int REQUEST_SINGLE_MEDIA = 11;
    private static final int REQUEST_MULTI_IMAGE = 12;
    private ActivityController<TemplateEditActivity> controller;
    private TemplateEditActivity activity;

    @BeforeClass
    public static void serve() {
        StandIn.serve();
    }

    @Before
    public void open() throws Exception {
        // The permission is granted before the activity is built, so the activity finds storage
        // access already held when it starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // text slots take the first font in files/fonts when the template loads: wait for the app's font download
        File fonts = RuntimeEnvironment.getApplication().getExternalFilesDir("fonts");
        Fixtures.runUntil(() -> fonts.list().length > 0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TemplateEditActivity.class)
                .putExtra("KEY_FOLDER", Fixtures.template("std-beat")).putExtra("TV_NUMBER", 1);
        controller = Robolectric.buildActivity(TemplateEditActivity.class, intent).setup();
        activity = controller.get();
        // The template loads on AsyncTask's serial executor and not during setup(), so tests must
        // wait for the model before using it.
        Fixtures.runUntil(() -> activity.mTemplateModel != null);
    }

    @After
    public void close() {
        controller.destroy();
    }

    // job 2: one canvas per group and the strip; a tap on a media slot picks a photo into it
    @Test
    public void showsGroupsAndPutsPickedPhotoIntoTappedSlot() throws Exception {
        // There are two group canvases and two thumbnails in the strip. The text count in the
        // label comes from the TV_NUMBER extra of 1.
        assertEquals(2, ((ViewGroup) activity.findViewById(R.id.edit_view_container)).getChildCount());
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.list_thumb)).getAdapter().getItemCount());
        assertEquals("作品中包含1个可替换文字", ((TextView) activity.findViewById(R.id.tv_number)).getText().toString());

        String photo = Fixtures.png("a.png", 90, 160, Color.RED);
        // In the 360x640 template space, (180, 200) hits the first media slot, and a tap there
        // opens the single-media picker.
        tapCanvas(180, 200);
        answerPicker(REQUEST_SINGLE_MEDIA, photo);

        // The photo lands in groups.get(1), the first media slot, and shows up as entry 0 of the
        // replace JSON.
        assertEquals(photo, activity.mTemplateModel.groups.get(1).getFirstAssetModel().newAssetPath);
        JSONArray json = replaceJson();
        assertEquals(photo, json.getJSONObject(0).getString("main_file"));
        assertTrue(json.getJSONObject(2).getString("main_file").endsWith("/assets/img2.png")); // unfilled: the template's own
    }

    // job 2 (video) with job 3's result: a picked video goes through VideoClipActivity into the slot
    @Test
    public void pickedVideoIsClippedAndItsChoicesGoIntoTheReplaceJson() throws Exception {
        String video = Fixtures.mp4("v.mp4", 8);
        tapCanvas(180, 200);
        answerPicker(REQUEST_SINGLE_MEDIA, video);

        // A picked video is not put into the slot directly; the activity first starts
        // VideoClipActivity with the video path and the slot's duration.
        ShadowActivity.IntentForResult clip = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(VideoClipActivity.class.getName(), clip.intent.getComponent().getClassName());
        assertEquals(video, clip.intent.getStringExtra(VideoClipActivity.KEY_VIDEO_PATH));
        assertEquals(3f, clip.intent.getFloatExtra(VideoClipActivity.KEY_TEMPLATE_DURATION, 0), 0f); // 75 frames at 25 fps
        // The clip result's extras map as follows: start_time becomes attr.clip_start, mute
        // becomes attr.mute, ifMatting becomes attr.matting, and path becomes main_file.
        shadowOf(activity).receiveResult(clip.intent, Activity.RESULT_OK, new Intent()
                .putExtra("path", video).putExtra("mute", true).putExtra("start_time", 2.5f).putExtra("ifMatting", true));

        JSONObject slot = replaceJson().getJSONObject(0);
        assertEquals(video, slot.getString("main_file"));
        JSONObject attr = slot.getJSONObject("attr");
        assertEquals(2.5, attr.getDouble("clip_start"), 1e-6);
        assertTrue(attr.getBoolean("mute"));
        assertTrue(attr.getBoolean("matting"));
    }

    // job 2: 批量导入 through the picker itself fills the empty slots in the order picked
    @Test
    public void batchImportFillsEmptySlotsFromThePicker() throws Exception {
        String first = Fixtures.png("b1.png", 90, 160, Color.GREEN);
        String second = Fixtures.png("b2.png", 90, 160, Color.BLUE);
        activity.findViewById(R.id.batch_import).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(REQUEST_MULTI_IMAGE, pick.requestCode);

        // The real picker is built from the activity's request intent, so the selection limit and
        // the result intent come from Matisse itself.
        MatisseActivity picker = Robolectric.buildActivity(MatisseActivity.class, pick.intent).setup().get();
        RecyclerView grid = picker.findViewById(R.id.matisse_grid);
        // The grid needs a layout before findViewHolderForAdapterPosition can return holders to
        // tick.
        layout(grid);
        // The paths come back in the order they are ticked, and batch import fills the empty slots
        // in that order.
        tick(grid, indexOf(picker, first));
        tick(grid, indexOf(picker, second));
        picker.findViewById(R.id.matisse_apply).performClick();
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(Arrays.asList(first, second), Matisse.obtainPathResult(result));

        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, result);
        // Batch filling finishes asynchronously, so the test waits for the last slot before
        // checking both.
        Fixtures.runUntil(() -> activity.mTemplateModel.groups.get(2).getFirstAssetModel().newAssetPath != null);
        assertEquals(first, activity.mTemplateModel.groups.get(1).getFirstAssetModel().newAssetPath);
        assertEquals(second, activity.mTemplateModel.groups.get(2).getFirstAssetModel().newAssetPath);
    }

    // rule: batch import asks only for the empty slots and leaves filled ones alone
    @Test
    public void batchImportSkipsFilledSlots() throws Exception {
        String mine = Fixtures.png("mine.png", 90, 160, Color.RED);
        String other = Fixtures.png("other.png", 90, 160, Color.GREEN);
        tapCanvas(180, 200);
        answerPicker(REQUEST_SINGLE_MEDIA, mine);

        activity.findViewById(R.id.batch_import).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // With the first slot already filled, only one empty slot is left, so the picker is
        // limited to one selection.
        assertEquals(1, pick.intent.getIntExtra(MatisseActivity.EXTRA_MAX_SELECTABLE, 0));
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, pickResult(other));
        Fixtures.runUntil(() -> activity.mTemplateModel.groups.get(2).getFirstAssetModel().newAssetPath != null);

        JSONArray json = replaceJson();
        assertEquals(mine, json.getJSONObject(0).getString("main_file"));
        assertEquals(other, json.getJSONObject(2).getString("main_file"));

        // every slot filled: a toast, no picker
        activity.findViewById(R.id.batch_import).performClick();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    // job 2: a tap on the text slot opens the text editor; what is typed is the slot's text
    @Test
    public void editedTextGoesIntoTheReplaceJson() throws Exception {
        View editor = activity.findViewById(R.id.text_edit_layout);
        // (180, 530) in template space hits the text slot, which shows the text editor instead of
        // opening a picker.
        tapCanvas(180, 530);
        assertEquals(View.VISIBLE, editor.getVisibility());
        EditText input = findEditText((ViewGroup) editor);
        assertEquals("节拍律动", input.getText().toString());
        // The replace JSON is read right after typing, without any confirm step, so the typed text
        // must reach the model as it changes.
        input.setText("新的标题");

        JSONObject attr = replaceJson().getJSONObject(1).getJSONObject("attr");
        assertEquals("新的标题", attr.getString("text"));
        // The slot's font file is the font downloaded in open(), so it must exist on disk.
        assertTrue(new File(attr.getString("font_file")).isFile());
        activity.onBackPressed();
        assertEquals(View.GONE, editor.getVisibility());
    }

    // job 2's matting toggle and job 4: the confirm panel first, then the filled template plays
    @Test
    public void mattingIsConfirmedBeforeThePreviewPlaysTheFilledTemplate() throws Exception {
        RecyclerView strip = activity.findViewById(R.id.list_thumb);
        layout(strip);
        // Clicking the strip item of the group that is already selected opens its editor fragment
        // in fragment_container.
        strip.findViewHolderForAdapterPosition(0).itemView.performClick(); // the selected group: edit it
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fragment_container).getVisibility());
        // btn_kx belongs to the fragment's view, which exists only after the fragment has been
        // created.
        Fixtures.runUntil(() -> activity.findViewById(R.id.btn_kx) != null);
        activity.findViewById(R.id.btn_kx).performClick();
        assertTrue(((MediaUiModel) activity.mTemplateModel.groups.get(1).getFirstAssetModel().ui).getIfMatting());
        activity.findViewById(R.id.save).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.fragment_container).getVisibility());

        activity.findViewById(R.id.tv_preview).performClick();
        // With matting on for a slot, preview first shows the kx_confirm panel, and the preview
        // fragment opens only after it is confirmed.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.kx_confirm).getVisibility());
        activity.findViewById(R.id.btn_kx_confirm).performClick();
        Fixtures.runUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof RealtimePreviewFragment);
        RealtimePreviewFragment preview = (RealtimePreviewFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        SXTemplatePlayer player = field(preview, "mPlayer");
        Fixtures.runUntil(player::isPlaying);
        // ShadowSXTemplate.model gives the TemplateModelStub recorded for the fragment's template.
        // The checks are that it was committed, has three slots, and was given exactly the
        // activity's replace JSON.
        TemplateModelStub played = ShadowSXTemplate.model(field(preview, "mTemplate"));
        assertTrue(played.isCommitted());
        assertEquals(3, played.slots().size());
        assertEquals(replaceJson().toString(), played.replaceJson());
        assertTrue(new JSONArray(played.replaceJson()).getJSONObject(0).getJSONObject("attr").getBoolean("matting"));
    }

    // job 5: done renders DCIM/Camera/SXEditDemo<ms>.mp4 with progress, then ExportActivity shows it
    @Test
    public void doneRendersIntoTheCameraFolderAndOpensTheExportScreen() throws Exception {
        String photo = Fixtures.png("cover.png", 90, 160, Color.RED);
        tapCanvas(180, 200);
        answerPicker(REQUEST_SINGLE_MEDIA, photo);
        // Done shows export_view while rendering. When the render finishes, the view is hidden and
        // ExportActivity is started.
        activity.findViewById(R.id.tv_done).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.export_view).getVisibility());

        // peek leaves the intent in the queue, so getNextStartedActivity below still returns it.
        Fixtures.runUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent shown = shadowOf(activity).getNextStartedActivity();
        assertEquals(ExportActivity.class.getName(), shown.getComponent().getClassName());
        // The output path must sit directly in DCIM/Camera on external storage and be named
        // SXEditDemo followed by digits and ".mp4".
        File out = new File(shown.getStringExtra("path"));
        assertEquals(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera"), out.getParentFile());
        assertTrue(out.getName().matches("SXEditDemo\\d+\\.mp4"));
        assertTrue(out.isFile());
        // imgPath carries the photo picked into the first slot.
        assertEquals(photo, shown.getStringExtra("imgPath"));
        assertEquals(View.GONE, activity.findViewById(R.id.export_view).getVisibility());

        // ExportActivity is started from the exact intent the edit screen sent, so its extras are
        // the ones asserted above.
        ExportActivity export = Robolectric.buildActivity(ExportActivity.class, shown).setup().get();
        assertEquals(View.VISIBLE, export.findViewById(R.id.tv_saved).getVisibility());
        export.findViewById(R.id.tv_export_finish).performClick();
        assertTrue(export.isFinishing());
    }

    // job 5: hiding the export view cancels the render: no file, no result screen
    @Test
    public void closingTheExportViewCancelsTheRender() throws Exception {
        File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        // The folder's listing before the render, or an empty list if the folder does not exist
        // yet, is the baseline for the final check.
        List<String> before = camera.isDirectory() ? Arrays.asList(camera.list()) : new ArrayList<>();
        activity.findViewById(R.id.tv_done).performClick();
        activity.findViewById(R.id.btn_export_close).performClick();
        // Waiting for the camera folder to exist shows the render had started. The extra 2 s give
        // any output file time to appear.
        Fixtures.runUntil(camera::isDirectory);
        Fixtures.pass(2000);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(before, Arrays.asList(camera.list()));
    }

    // rule: done and 批量导入 tapped before the template has loaded do nothing (no crash, no export)
    @Test
    public void doneAndBatchImportBeforeTheTemplateHasLoadedDoNothing() throws Exception {
        // The task queued here blocks AsyncTask's serial executor until hold is counted down, so
        // the template load queued after it cannot run.
        CountDownLatch hold = new CountDownLatch(1);
        // the load task queues behind this one
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TemplateEditActivity.class)
                .putExtra("KEY_FOLDER", Fixtures.template("std-beat")).putExtra("TV_NUMBER", 1);
        ActivityController<TemplateEditActivity> early = Robolectric.buildActivity(TemplateEditActivity.class, intent).setup();
        try {
            // The model is still null here because the load is held behind the blocking task.
            assertNull(early.get().mTemplateModel);
            early.get().findViewById(R.id.tv_done).performClick();
            early.get().findViewById(R.id.batch_import).performClick();
            assertEquals(View.GONE, early.get().findViewById(R.id.export_view).getVisibility());
            assertNull(shadowOf(early.get()).getNextStartedActivity());
        } finally {
            // Releasing in finally frees the serial executor even if an assertion fails, so the
            // load and later tests can still run.
            hold.countDown();
        }
        // The test waits for the held load to finish before destroying the activity.
        Fixtures.runUntil(() -> early.get().mTemplateModel != null);
        early.destroy();
    }

    // job 2 and 3: a clip started from the strip's edit goes into that group, not into the slot picked before
    @Test
    public void clipFromTheStripGoesIntoTheEditedGroup() throws Exception {
        String photo = Fixtures.png("first.png", 90, 160, Color.RED);
        tapCanvas(180, 200);
        answerPicker(REQUEST_SINGLE_MEDIA, photo);
        String video = Fixtures.mp4("second.mp4", 8);
        // With only the second slot empty, batch import puts the video into groups.get(2) without
        // opening the clip screen.
        activity.findViewById(R.id.batch_import).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, pickResult(video));
        Fixtures.runUntil(() -> activity.mTemplateModel.groups.get(2).getFirstAssetModel().newAssetPath != null);

        RecyclerView strip = activity.findViewById(R.id.list_thumb);
        layout(strip);
        strip.findViewHolderForAdapterPosition(1).itemView.performClick(); // select the second group
        // Selecting a group rebinds the strip, so it is laid out again before the holder is
        // fetched for the second click.
        layout(strip);
        strip.findViewHolderForAdapterPosition(1).itemView.performClick(); // edit it: its video goes to the clip screen
        ShadowActivity.IntentForResult clip = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(VideoClipActivity.class.getName(), clip.intent.getComponent().getClassName());
        assertEquals(video, clip.intent.getStringExtra(VideoClipActivity.KEY_VIDEO_PATH));
        shadowOf(activity).receiveResult(clip.intent, Activity.RESULT_OK, new Intent()
                .putExtra("path", video).putExtra("mute", false).putExtra("start_time", 1.5f).putExtra("ifMatting", false));

        // The clip result goes to the group edited from the strip, so the first slot keeps the
        // photo picked earlier.
        assertEquals(photo, activity.mTemplateModel.groups.get(1).getFirstAssetModel().newAssetPath);
        JSONArray json = replaceJson();
        assertEquals(photo, json.getJSONObject(0).getString("main_file"));
        assertEquals(video, json.getJSONObject(2).getString("main_file"));
        assertEquals(1.5, json.getJSONObject(2).getJSONObject("attr").getDouble("clip_start"), 1e-6);
    }

    /**
     * Maps a point in the 360x640 template space onto the canvas, which scales the template to fit
     * and centres it. For example, a 480x800 canvas gives s = min(1.333, 1.25) = 1.25 and a
     * horizontal margin of (480 − 450) / 2 = 15. The point (180, 200) then becomes the tap (240,
     * 250).
     */
    private void tapCanvas(float cx, float cy) {
        TemplateView view = (TemplateView) ((ViewGroup) activity.findViewById(R.id.edit_view_container)).getChildAt(0);
        layout(view);
        float s = Math.min(view.getWidth() / 360f, view.getHeight() / 640f);
        Fixtures.tap(view, (view.getWidth() - 360 * s) / 2 + cx * s, (view.getHeight() - 640 * s) / 2 + cy * s);
    }

    /**
     * Robolectric records startActivityForResult both among results and among started activities.
     * Reading both removes the picker from each queue, so later started-activity checks see only
     * what follows.
     */
    private void answerPicker(int request, String path) {
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MatisseActivity.class.getName(), pick.intent.getComponent().getClassName());
        assertEquals(request, pick.requestCode);
        assertEquals(pick.intent, shadowOf(activity).getNextStartedActivity());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, pickResult(path));
    }

    /**
     * Builds the result intent in the form Matisse returns, under the extra that
     * Matisse.obtainPathResult reads.
     */
    private static Intent pickResult(String... paths) {
        return new Intent().putStringArrayListExtra(Matisse.EXTRA_RESULT_SELECTION_PATH, new ArrayList<>(Arrays.asList(paths)));
    }

    private JSONArray replaceJson() throws Exception {
        // The external cache dir is passed to getReplaceableJson, and the returned string is
        // parsed so that entries can be read by slot index.
        return new JSONArray(activity.mTemplateModel.getReplaceableJson(activity.getExternalCacheDir().getPath()));
    }

    /**
     * Measures and lays out the whole window at exactly 480x800, so the view has a size and
     * RecyclerViews bind their holders.
     */
    private static void layout(View view) {
        View root = view.getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
    }

    /**
     * Searches depth-first and returns the first EditText in child order, or null if the tree has
     * none.
     */
    private static EditText findEditText(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            EditText found = child instanceof EditText ? (EditText) child
                    : child instanceof ViewGroup ? findEditText((ViewGroup) child) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static int indexOf(MatisseActivity picker, String path) throws Exception {
        // Reads the picker's private mItems list. If the path is not in it, the test fails with an
        // AssertionError.
        List<Item> items = field(picker, "mItems");
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).path.equals(path)) {
                return i;
            }
        }
        throw new AssertionError(path + " not listed");
    }

    private static void tick(RecyclerView grid, int position) {
        // The holder is null until the grid has been laid out, hence the assertNotNull before
        // clicking the check box.
        RecyclerView.ViewHolder holder = grid.findViewHolderForAdapterPosition(position);
        assertNotNull(holder);
        holder.itemView.findViewById(R.id.matisse_check).performClick();
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner);
    }
}
