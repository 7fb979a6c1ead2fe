/*
 * Opens TemplatePreviewActivity with a home-screen item built as JSON in the DEMO_VIDEO extra,
 * pointing at packages on the server whose base URL StandIn.serve() returns. The tests check the
 * labels built from the item's counts and duration, and that start downloads and unzips the
 * package into external files under resource/StandardTemplate before opening TemplateEditActivity.
 * Two branches are also covered: a folder already on disk opens at once with no download, and a
 * failed download hides the progress and opens nothing. Each test sets the controller field, which
 * @After destroys.
 */
package com.quaveren.jijian.standardtemplate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.quaveren.jijian.R;
import com.quaveren.jijian.StandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class TemplatePreviewActivityTest {
    /**
     * The base URL is set once per class and used both for the package URL and for the demo video
     * URL.
     */
    private static String base;
    private ActivityController<TemplatePreviewActivity> controller;

    @BeforeClass
    public static void serve() {
        base = StandIn.serve();
    }

    /** A home-screen item of the server's list, as CreateFragment passes it on. */
    private static Intent item() throws Exception {
        return item(base + "/packages/std-beat/节拍律动.zip");
    }

    /**
     * image_num 2 plus text_num 1 gives the "共3个素材" total, and a duration of "5" is shown as
     * 00:05.
     */
    private static Intent item(String url) throws Exception {
        JSONObject data = new JSONObject()
                .put("id", "1101").put("name", "节拍律动").put("image_num", "2").put("text_num", "1").put("duration", "5")
                .put("url", url).put("demo_video", base + "/media/demo1.mp4");
        return new Intent(RuntimeEnvironment.getApplication(), TemplatePreviewActivity.class).putExtra("DEMO_VIDEO", data.toString());
    }

    private TemplatePreviewActivity open() throws Exception {
        controller = Robolectric.buildActivity(TemplatePreviewActivity.class, item()).setup();
        return controller.get();
    }

    @After
    public void close() {
        controller.destroy();
    }

    private static File folder() {
        // The unzipped package is expected in a folder named after the template, under
        // resource/StandardTemplate in external files.
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir("resource"), "StandardTemplate/节拍律动");
    }

    // job 1: name, counts and duration; the package downloads and unzips; start opens the editor
    @Test
    public void showsTheTemplateDownloadsItAndStartOpensTheEditor() throws Exception {
        TemplatePreviewActivity activity = open();
        assertEquals("节拍律动", text(activity, R.id.tv_template_name));
        assertEquals("导入2个图片或视频素材，1个文字素材即可制作", text(activity, R.id.tv_template_number));
        assertEquals("共3个素材 | 时长00:05", text(activity, R.id.tv_template_duration));

        // a tap while the package may still be on its way: the editor opens once it is unzipped
        activity.findViewById(R.id.start).performClick();
        Fixtures.runUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(TemplateEditActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(folder().getPath(), editor.getStringExtra("KEY_FOLDER"));
        assertEquals(1, editor.getIntExtra("TV_NUMBER", 0));
        // The test waits until no zip is left beside the folder, which shows the unzip has
        // finished before the extracted files are checked.
        Fixtures.runUntil(() -> folder().getParentFile().list((dir, name) -> name.endsWith(".zip")).length == 0);
        assertTrue(new File(folder(), "config.json").isFile());
        assertTrue(new File(folder(), "assets/img1.png").isFile());
    }

    // branch: a package already on disk is not fetched again and start opens the editor at once
    @Test
    public void aTemplateOnDiskOpensAtOnce() throws Exception {
        File folder = folder();
        // The folder is created empty before the activity opens, so its mere presence counts as a
        // template on disk.
        assertTrue(folder.mkdirs());
        TemplatePreviewActivity activity = open();
        activity.findViewById(R.id.start).performClick();
        assertEquals(folder.getPath(), shadowOf(activity).getNextStartedActivity().getStringExtra("KEY_FOLDER"));
        Fixtures.pass(500);
        // After 500 ms the folder is still empty, which shows nothing was downloaded or unzipped
        // into it.
        assertEquals(0, folder.list().length);
    }

    // branch: a package that cannot be fetched hides the progress again and opens nothing
    @Test
    public void aFailedDownloadHidesTheProgress() throws Exception {
        controller = Robolectric.buildActivity(TemplatePreviewActivity.class, item(base + "/packages/none/无.zip")).setup();
        TemplatePreviewActivity activity = controller.get();
        activity.findViewById(R.id.start).performClick();
        View progress = activity.findViewById(R.id.progress_container);
        // The test waits for the progress view to be hidden after the fetch fails, then checks
        // that nothing was started.
        Fixtures.runUntil(() -> progress.getVisibility() == View.GONE);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private static String text(TemplatePreviewActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
