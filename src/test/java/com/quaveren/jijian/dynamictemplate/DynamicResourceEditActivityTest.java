/*
 * Drives the material editor screen under Robolectric. It starts with the first two of three
 * generated PNGs and index 1, replaces that item with an MP4 through a picker result, deletes down
 * to one item, checks that the last one cannot be deleted, and saves. The save result is read back
 * through the same "path" and "index" extras the screen was started with.
 */
package com.quaveren.jijian.dynamictemplate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.quaveren.jijian.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import stubs.engine.MediaFacts;

@RunWith(RobolectricTestRunner.class)
public class DynamicResourceEditActivityTest {

    @Test
    public void replaceDeleteKeepsLastAndSaveReturnsList() throws Exception {
        // Only the first two paths go into the start intent, and index 1 points at the second, so
        // the counter must read 2/2.
        ArrayList<String> pngs = DynamicTemplateActivityTest.pngs("edit", 3);
        String video = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4").getPath();
        // Writes a real MP4, so the replaced item is a video and the screen has to switch its
        // preview to the video view.
        MediaFacts.writeMp4(video, 2, 64, 48);
        Intent start = new Intent(RuntimeEnvironment.getApplication(), DynamicResourceEditActivity.class)
                .putStringArrayListExtra("path", new ArrayList<>(pngs.subList(0, 2))).putExtra("index", 1);
        DynamicResourceEditActivity a = Robolectric.buildActivity(DynamicResourceEditActivity.class, start).setup().get();
        assertEquals("2/2", ((TextView) a.findViewById(R.id.tv_number)).getText().toString());

        a.findViewById(R.id.tv_replace).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        // The reply uses the same selection extra as the template tests, and it replaces the item
        // at index 1.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, DynamicTemplateActivityTest.picked(Arrays.asList(video)));
        assertEquals(View.VISIBLE, a.findViewById(R.id.video_view).getVisibility());

        // Deleting the video at index 1 leaves only the first PNG, so the counter becomes 1/1.
        a.findViewById(R.id.iv_delete).performClick();
        assertEquals("1/1", ((TextView) a.findViewById(R.id.tv_number)).getText().toString());
        a.findViewById(R.id.iv_delete).performClick();
        // Idles the main looper so that any work posted by the refused delete has run before the
        // latest toast text is read.
        ShadowLooper.idleMainLooper();
        assertEquals("最后一个素材不可删除。", ShadowToast.getTextOfLatestToast());

        a.findViewById(R.id.tv_save).performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // Trace: start [p0, p1], replace p1 with the video, then delete it, which leaves [p0] with
        // index 0.
        assertEquals(Arrays.asList(pngs.get(0)), shadowOf(a).getResultIntent().getStringArrayListExtra("path"));
        assertEquals(0, shadowOf(a).getResultIntent().getIntExtra("index", -1));
    }
}
