/*
 * Drives TemplateTrackPreviewActivity under Robolectric with a template item passed as JSON in the
 * "json" extra, its URLs built on the base address that StandIn.serve returns. One test lets the
 * package download and unpack before tapping start, and expects an OK result carrying the item.
 * The other taps start while a download of a package the server lacks is failing, and expects the
 * screen to close with a canceled result and its progress view hidden.
 */
package com.quaveren.jijian.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.quaveren.jijian.R;
import com.quaveren.jijian.StandIn;
import com.quaveren.jijian.edit.fragment.templatetrack.TemplateTrackPreviewActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class TemplateTrackPreviewActivityTest {

    @Test
    public void startDownloadsTheTemplateAndReturnsIt() throws Exception {
        String base = StandIn.serve();
        String item = new JSONObject().put("name", "节拍律动").put("url", base + "/packages/std-beat/节拍律动.zip")
                .put("demo_video", base + "/media/demo1.mp4").put("duration", "5").put("image_num", "2").put("text_num", "1").toString();
        Intent start = new Intent(RuntimeEnvironment.getApplication(), TemplateTrackPreviewActivity.class).putExtra("json", item);
        // setup() runs create, start and resume, so the download begins here, before any wait.
        TemplateTrackPreviewActivity a = Robolectric.buildActivity(TemplateTrackPreviewActivity.class, start).setup().get();
        assertEquals("节拍律动", ((TextView) a.findViewById(R.id.tv_template_name)).getText().toString());
        // The material count is image_num plus text_num (2 + 1 = 3), and a duration of "5" seconds
        // shows as 00:05.
        assertEquals("共3个素材 | 时长00:05", ((TextView) a.findViewById(R.id.tv_template_duration)).getText().toString());

        // the download starts with the screen; the zip is deleted once it is all unpacked
        File config = new File(a.getExternalFilesDir("resource"), "StandardTemplate/节拍律动/config.json");
        File zip = new File(a.getExternalFilesDir("resource"), "StandardTemplate/节拍律动.zip");
        // Both conditions are needed: config.json can exist while unpacking is still going on, and
        // the zip is removed only after all of it is unpacked.
        StandIn.idleUntil(() -> config.isFile() && !zip.exists());
        a.findViewById(R.id.start).performClick();
        // With the template in place, start closes the screen and hands the item's JSON, package
        // URL included, back under "dataJson".
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(shadowOf(a).getResultIntent().getStringExtra("dataJson").contains("节拍律动.zip"));
    }

    @Test
    public void startTappedWhileTheDownloadFailsLeavesTheScreen() throws Exception {
        String base = StandIn.serve();
        // The package path names a template the server does not hold, so this download fails.
        String item = new JSONObject().put("name", "不存在").put("url", base + "/packages/no-such-template/不存在.zip")
                .put("demo_video", base + "/media/demo1.mp4").put("duration", "5").put("image_num", "2").put("text_num", "1").toString();
        Intent start = new Intent(RuntimeEnvironment.getApplication(), TemplateTrackPreviewActivity.class).putExtra("json", item);
        // Only create() is run, so the tap below comes before the failed download's result has
        // been handled on the main thread.
        TemplateTrackPreviewActivity a = Robolectric.buildActivity(TemplateTrackPreviewActivity.class, start).create().get();
        // tapped before the failed download's result reaches the main thread
        a.findViewById(R.id.start).performClick();
        // Idling the main looper lets the failure arrive; the activity must finish, not wait on
        // the progress view.
        StandIn.idleUntil(a::isFinishing);
        assertEquals(View.GONE, a.findViewById(R.id.progress_container).getVisibility());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    }
}
