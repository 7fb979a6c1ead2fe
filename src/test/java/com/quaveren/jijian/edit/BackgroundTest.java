/*
 * Drives the editor's background menus in an EditActivity run under Robolectric and checks the
 * result in the project JSON that the edit manager writes. One test sets a colour, then an image
 * returned through the picker, then none. The other test checks that an image background grows to
 * the whole edit length after a clip is appended. Both tests read state from the "base" object
 * through the base helper.
 */
package com.quaveren.jijian.edit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.quaveren.jijian.R;
import com.quaveren.jijian.edit.manager.ActionManager;
import com.zhihu.matisse.Matisse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest extends TextRigFixture {
    /** The editor's project as the engine saves it ("base": background colour, groups, tracks). */
    private static JSONObject base(EditActivity a) throws Exception {
        // Each call serialises and parses again, so every assertion sees the project as it is
        // after the preceding taps.
        return new JSONObject(a.getEditManager().toJson()).getJSONObject("base");
    }

    @Test
    public void colourThenImageFromThePickerThenNone() throws Exception {
        EditActivity a = TextRig.start(TextRig.png("p.png", 720, 1280));
        TextRig.menu(a, "背景");
        TextRig.menu(a, "颜色");
        TextRig.item(a.findViewById(R.id.item1_recycler), 4);
        int colour = a.getResources().getColor(R.color.bg_color_4);
        JSONArray bg = base(a).getJSONArray("bg");
        // The colour int packs ARGB, so shifting by 16 and masking gives the red byte, and
        // dividing by 255 matches the 0..1 components stored in "bg" (0xff gives 1.0). Index 2 is
        // compared with the blue byte in the same way.
        assertEquals(((colour >> 16) & 0xff) / 255.0, bg.getDouble(0), 0.01);
        assertEquals((colour & 0xff) / 255.0, bg.getDouble(2), 0.01);

        a.onBackPressed();
        TextRig.menu(a, "样式");
        TextRig.item(a.findViewById(R.id.item1_recycler), 1);
        // Item 1 starts the picker. The test takes that intent and answers it with a one-path
        // selection list under the Matisse result key, as the picker would.
        Intent picker = shadowOf(a).getNextStartedActivity();
        String image = TextRig.png("bg.png", 300, 300);
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                Matisse.EXTRA_RESULT_SELECTION_PATH, new ArrayList<>(Collections.singletonList(image))));
        JSONArray groups = base(a).getJSONArray("groups");
        assertEquals(1, groups.getJSONObject(0).getJSONArray("tracks").length());
        // The serialised JSON escapes slashes as "\/", so they are turned back before the file
        // path is searched for.
        assertEquals(true, a.getEditManager().toJson().replace("\\/", "/").contains(image));

        TextRig.menu(a, "样式");
        TextRig.item(a.findViewById(R.id.item1_recycler), 0);
        // Item 0 in the same list leaves the first group with no tracks, so the image background
        // is gone.
        assertEquals(0, base(a).getJSONArray("groups").getJSONObject(0).getJSONArray("tracks").length());
    }

    @Test
    public void imageBackgroundLastsAsLongAsTheEditAfterAClipIsAdded() throws Exception {
        EditActivity a = TextRig.start(TextRig.mp4("v.mp4", 2));
        TextRig.menu(a, "背景");
        TextRig.menu(a, "样式");
        TextRig.item(a.findViewById(R.id.item1_recycler), 1);
        Intent picker = shadowOf(a).getNextStartedActivity();
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                Matisse.EXTRA_RESULT_SELECTION_PATH, new ArrayList<>(Collections.singletonList(TextRig.png("bg.png", 300, 300)))));
        ActionManager.getInstance().getListener().addMainTrack(TextRig.mp4("w.mp4", 3));
        String bg = base(a).getJSONArray("groups").getJSONObject(0).getJSONArray("tracks").getString(0);
        // 2 s for the opening clip plus 3 s for the appended one gives 5 s, and the background
        // track, looked up by the id in the first group, must match it.
        assertEquals(5.0, a.getEditManager().getDuration(), 0.05);
        assertEquals(5.0, a.getEditManager().getTrack(bg).getDuration(), 0.05);
    }
}
