/*
 * Tests the editor's cover panel and its tutorial player panel under Robolectric. Each test starts
 * an editor on an mp4 made by TextRig, opens a panel by clicking, and waits on fragment tags with
 * TextRig.until. It then checks the result in views, in the private mCoverPath field read by
 * reflection, and in the JSON of the export manager. The chooser helper must run before any view
 * inside the ChooseCover fragment is looked up, because that view exists only after the click and
 * the wait.
 */
package com.quaveren.jijian.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.TextView;

import com.quaveren.jijian.R;
import com.quaveren.sxedit.SXEditManager;
import com.zhihu.matisse.Matisse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class CoverTest extends TextRigFixture {
    /** The cover panel, opened from the cover button left of the timeline. */
    private static View chooser(EditActivity a) {
        a.findViewById(R.id.ll_cover).performClick();
        // Both the fragment and its view are checked, because a fragment can be found by tag
        // before its view has been created.
        TextRig.until(() -> a.getSupportFragmentManager().findFragmentByTag("ChooseCover") != null
                && a.getSupportFragmentManager().findFragmentByTag("ChooseCover").getView() != null);
        return a.getSupportFragmentManager().findFragmentByTag("ChooseCover").getView();
    }

    private static String cover(EditActivity a) throws Exception {
        // Reads the private field by reflection, so renaming mCoverPath in EditActivity makes this
        // throw NoSuchFieldException.
        Field f = EditActivity.class.getDeclaredField("mCoverPath");
        f.setAccessible(true);
        return (String) f.get(a);
    }

    @Test
    public void frameOfTheVideoBecomesTheCoverAndTheExportStartsWithIt() throws Exception {
        EditActivity a = TextRig.start(TextRig.mp4("v.mp4", 8));
        View choose = chooser(a);
        choose.findViewById(R.id.video).performClick();
        choose.findViewById(R.id.save).performClick();
        // The set_cover label switching to 封面 is what marks the cover as saved, so mCoverPath is
        // read only after this wait.
        TextRig.until(() -> "封面".contentEquals(((TextView) a.findViewById(R.id.set_cover)).getText()));
        String path = cover(a);
        assertEquals(720, BitmapFactory.decodeFile(path).getWidth());
        assertEquals(View.GONE, a.findViewById(R.id.cover_container).getVisibility());

        a.export(1, 25);
        Field f = EditActivity.class.getDeclaredField("mRenderEditManager");
        f.setAccessible(true);
        // A JSON encoder may write each slash as backslash-slash; undoing that lets the plain file
        // path be found with contains.
        String json = ((SXEditManager) f.get(a)).toJson().replace("\\/", "/");
        assertTrue(json.contains(path));
        // 0.04 is 1/25, the reciprocal of the second export argument; the JSON is passed as the
        // failure message so a mismatch shows the whole document.
        assertTrue(json, json.contains("\"t_dur\":0.04"));
    }

    @Test
    public void croppedPhotoBecomesTheCover() throws Exception {
        EditActivity a = TextRig.start(TextRig.mp4("v.mp4", 8));
        View choose = chooser(a);
        choose.findViewById(R.id.image).performClick();
        choose.findViewById(R.id.iv_preview).performClick();
        Intent picker = shadowOf(a).getNextStartedActivity();
        String photo = TextRig.png("photo.png", 800, 600);
        // Answers the picker in the shape Matisse returns: a one-element path list under
        // EXTRA_RESULT_SELECTION_PATH.
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                Matisse.EXTRA_RESULT_SELECTION_PATH, new ArrayList<>(Collections.singletonList(photo))));
        TextRig.until(() -> a.getSupportFragmentManager().findFragmentByTag("ClipCover") != null);
        TextRig.until(() -> true);
        a.getSupportFragmentManager().findFragmentByTag("ClipCover").getView().findViewById(R.id.save).performClick();
        // The crop_container going back to GONE marks the cropper as closed, so the chooser's own
        // save is clicked only after the cropped photo is back.
        TextRig.until(() -> a.findViewById(R.id.crop_container).getVisibility() == View.GONE);
        choose.findViewById(R.id.save).performClick();
        TextRig.until(() -> "封面".contentEquals(((TextView) a.findViewById(R.id.set_cover)).getText()));
        assertNotNull(BitmapFactory.decodeFile(cover(a)));
        // A cropped photo is expected to be written into a directory whose name ends with
        // ClipCover, not to reuse the picked file.
        assertTrue(new File(cover(a)).getParent().endsWith("ClipCover"));
    }

    @Test
    public void tutorialVideoOpensInThePlayerPanel() throws Exception {
        EditActivity a = TextRig.start(TextRig.mp4("v.mp4", 8));
        TextRig.menu(a, "特效");
        TextRig.menu(a, "添加特效");
        a.findViewById(R.id.video).performClick();
        TextRig.until(() -> a.getSupportFragmentManager().findFragmentByTag("video") != null);
        // The tutorial fragment is shown inside crop_container; the back press must both hide that
        // container and remove the fragment tagged video.
        assertEquals(View.VISIBLE, a.findViewById(R.id.crop_container).getVisibility());
        a.onBackPressed();
        assertEquals(View.GONE, a.findViewById(R.id.crop_container).getVisibility());
        assertEquals(null, a.getSupportFragmentManager().findFragmentByTag("video"));
    }
}
