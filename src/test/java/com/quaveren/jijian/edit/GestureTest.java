/*
 * Tests of touch gestures on the editor's preview, sent through TextRig as drags, taps, a
 * pinch-and-turn and taps on box corner icons. The gestures act on text tracks, the main clip with
 * and without keyframes, a picture-in-picture layer and a clip's mask. newText adds a text track
 * and returns it selected. The tests take 360,640 as the spot where new text appears, since
 * dragging from there moves the first text to 360,240. The mask test subclasses Canvas to capture
 * the path the overlay draws and compares its bounds with the mask's.
 */
package com.quaveren.jijian.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.quaveren.jijian.R;
import com.quaveren.jijian.edit.data.ActionItem;
import com.quaveren.jijian.edit.fragment.text.TextFragment;
import com.quaveren.jijian.edit.manager.TrackActionManager;
import com.quaveren.jijian.edit.manager.ActionManager;
import com.quaveren.jijian.edit.menu.TextMenu;
import com.quaveren.sxedit.SXMediaTrack;
import com.quaveren.sxedit.SXRenderTrack;
import com.quaveren.sxedit.SXTextTrack;
import com.quaveren.sxedit.SXTrack;
import com.zhihu.matisse.Matisse;
import com.quaveren.sxedit.types.SXKeyframeType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class GestureTest extends TextRigFixture {
    /**
     * Fires the 新建文本 action and confirms with iv_submit. Each TextRig.until gets a condition that
     * is already true, so it is called only for whatever idling it does before checking. The cast
     * fails if the selection is not a text track.
     */
    private static SXTextTrack newText(EditActivity a) {
        TextMenu.getInstance(a).onActionClick(new ActionItem("新建文本", R.drawable.icon_xinjianwenben));
        TextRig.until(() -> true);
        a.findViewById(R.id.iv_submit).performClick();
        TextRig.until(() -> true);
        return (SXTextTrack) TextRig.selected();
    }

    @Test
    public void dragMovesTheTextAndATapSelectsTheTextUnderTheFinger() throws Exception {
        EditActivity a = TextRig.start(TextRig.mp4("v.mp4", 8));
        TextRig.menu(a, "文本");
        SXTextTrack first = newText(a);
        // The text follows the finger's movement: a text under 360,640 dragged to 360,240 ends
        // with its position at 360,240 within a pixel.
        TextRig.drag(a, 360, 640, 360, 240);
        assertEquals(240, first.getPosition()[1], 1);
        assertEquals(360, first.getPosition()[0], 1);

        // The second text appears at the same default spot and becomes the selection.
        SXTextTrack second = newText(a);
        assertEquals(second, TextRig.selected());
        // Selection follows hit testing, not order of creation. A tap at 360,240 reaches only the
        // moved first text, and a tap at 360,640 selects the second text again.
        TextRig.tap(a, 360, 240);
        assertEquals(first, TextRig.selected());
        TextRig.tap(a, 360, 640);
        assertEquals(second, TextRig.selected());
    }

    @Test
    public void pinchScalesAndTwoFingersRotate() throws Exception {
        EditActivity a = TextRig.start(TextRig.mp4("v.mp4", 8));
        TextRig.menu(a, "文本");
        SXTextTrack text = newText(a);
        // The gesture is centred on the text. The rotation must be 90 within half a degree, while
        // the scale is only bounded, to between 1.2 and 2.01.
        TextRig.pinchAndTurn(a, 360, 640);
        assertEquals(90, text.getRotation(), 0.5);
        assertTrue("scale " + text.getScale()[0], text.getScale()[0] > 1.2 && text.getScale()[0] <= 2.01);
    }

    @Test
    public void withKeyframesADragOfTheClipRecordsAKeyframe() throws Exception {
        EditActivity a = TextRig.start(TextRig.mp4("v.mp4", 8));
        TextRig.menu(a, "剪辑");
        SXMediaTrack clip = (SXMediaTrack) TextRig.selected();
        // With no keyframes, a 40 px drag moves the clip to x 400 and records no POSITION
        // keyframe.
        TextRig.drag(a, 360, 640, 400, 640);
        assertEquals(400, clip.getPosition()[0], 1);
        assertEquals(0, clip.getKeyframeSize(SXKeyframeType.POSITION));

        // The button records one keyframe. SCALE is checked later to show the button keys more
        // than POSITION.
        a.findViewById(R.id.iv_add_key_frame).performClick();
        assertEquals(1, clip.getKeyframeSize(SXKeyframeType.POSITION));
        // Once a keyframe exists, a drag at 2.0 s records a second POSITION keyframe on its own.
        // SCALE still has only the button's key, so a drag keys position alone.
        TextRig.scrollTo(a, 2.0);
        TextRig.drag(a, 400, 640, 400, 700);
        assertEquals(2, clip.getKeyframeSize(SXKeyframeType.POSITION));
        assertEquals(1, clip.getKeyframeSize(SXKeyframeType.SCALE));
    }

    @Test
    public void textBoxIconsCopyDeleteAndEdit() throws Exception {
        EditActivity a = TextRig.start(TextRig.mp4("v.mp4", 8));
        TextRig.menu(a, "文本");
        SXTextTrack text = newText(a);
        // The corner indices here are 3 for copy, 0 for delete and 1 for edit, taken from the
        // box's corner icons.
        float[] copyIcon = TextRig.corner(text, 3);
        TextRig.tap(a, copyIcon[0], copyIcon[1]);
        // The copy adds a second entry to TextRig.tracks(2), and the copy, a different object,
        // becomes the selection.
        assertEquals(2, TextRig.tracks(2).size());
        SXTextTrack copy = (SXTextTrack) TextRig.selected();
        assertTrue(copy != text);

        float[] deleteIcon = TextRig.corner(copy, 0);
        TextRig.tap(a, deleteIcon[0], deleteIcon[1]);
        assertEquals(1, TextRig.tracks(2).size());
        // Deleting the copy leaves the original as the only entry.
        assertEquals(text, TextRig.tracks(2).get(0));

        // The original is selected again through TrackActionManager before its edit corner is
        // found and tapped.
        TrackActionManager.getInstance().onTrackSelect(text, false);
        float[] editIcon = TextRig.corner(text, 1);
        TextRig.tap(a, editIcon[0], editIcon[1]);
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.menu_container) instanceof TextFragment);
    }

    @Test
    public void tapSelectsThePictureInPictureUnderTheFinger() throws Exception {
        EditActivity a = TextRig.start(TextRig.mp4("v.mp4", 8));
        TextRig.menu(a, "画中画");
        TextRig.menu(a, "新增画中画");
        String image = TextRig.png("pip.png", 200, 200);
        // Answers the picker started by 新增画中画 with one PNG path in Matisse's result extra. This
        // adds the layer and selects it.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                Matisse.EXTRA_RESULT_SELECTION_PATH, new ArrayList<>(Collections.singletonList(image))));
        SXTrack pip = TextRig.selected();
        // A click on cl_mid clears the selection, so the tap that follows must find the layer by
        // position alone.
        a.findViewById(R.id.cl_mid).performClick();
        assertEquals(null, TextRig.selected());
        TextRig.tap(a, 360, 640);
        assertEquals(pip, TextRig.selected());
    }

    @Test
    public void inMaskModeGesturesMoveScaleAndTurnTheClipsMaskAndItsOutline() throws Exception {
        EditActivity a = TextRig.start(TextRig.mp4("v.mp4", 8));
        TextRig.menu(a, "剪辑");
        SXMediaTrack clip = (SXMediaTrack) TextRig.selected();
        TextRig.menu(a, "蒙版");
        TextRig.item(a.findViewById(R.id.item1_recycler), 2); // 矩形: 576 x 345.6 about the middle
        // The drag moves the mask's centre from 360,640 to 420,700. The pinch then turns and
        // scales it about that new centre.
        TextRig.drag(a, 360, 640, 420, 700);
        TextRig.pinchAndTurn(a, 420, 700);
        RectF mask = new RectF();
        clip.getMaskShape().getPath().computeBounds(mask, true); // the clip fills the canvas at scale 1
        assertEquals(420, mask.centerX(), 1);
        assertEquals(700, mask.centerY(), 1);
        assertEquals(0.6f, mask.width() / mask.height(), 0.01f); // turned a quarter
        // After the quarter turn, the height holds the old 576 width, so a height over 576 × 1.2
        // shows the scale grew.
        assertTrue("" + mask, mask.height() > 576 * 1.2f);
        Path[] outline = new Path[1];
        // The Canvas subclass keeps the last path handed to drawPath while the overlay draws,
        // which is the mask outline compared below.
        a.getOverlay().draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawPath(Path path, Paint paint) {
                outline[0] = path;
            }
        });
        RectF drawn = new RectF();
        outline[0].computeBounds(drawn, true);
        // The bounds are compared as short strings, so the drawn outline must match the mask's
        // bounds as that string renders them.
        assertEquals(mask.toShortString(), drawn.toShortString());
    }
}
