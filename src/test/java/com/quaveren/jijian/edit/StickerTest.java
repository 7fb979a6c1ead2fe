/*
 * Robolectric tests of stickers: adding one from the catalogue, mirroring it, entry, exit and loop
 * animations, copy, delete, the cap of six, and tap selection on the preview. addSticker opens 贴纸
 * and its add entry, picks item 0, and waits until TextRig.tracks(1) holds one track. The tests
 * start from the sticker that helper returns. Animation tests wait for each package's config.json
 * to exist where a duration read from it matters.
 */
package com.quaveren.jijian.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quaveren.jijian.R;
import com.quaveren.jijian.edit.utils.Constants;
import com.quaveren.sxedit.SXMediaTrack;
import com.quaveren.sxedit.SXStickerTrack;
import com.quaveren.sxedit.SXTrackAnimationEffect;
import com.quaveren.sxedit.types.SXEffectTimeFollowType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StickerTest extends TextRigFixture {
    private static SXStickerTrack addSticker(EditActivity a) {
        TextRig.menu(a, "贴纸");
        TextRig.menu(a, "添加贴纸");
        TextRig.item(a.findViewById(R.id.item1_recycler), 0);
        // The sticker appears only after the pick is handled, so this waits for it before casting
        // index 0.
        TextRig.until(() -> TextRig.tracks(1).size() == 1);
        return (SXStickerTrack) TextRig.tracks(1).get(0);
    }

    @Test
    public void addsAStickerFromTheCatalogue() throws Exception {
        EditActivity a = TextRig.start(TextRig.mp4("v.mp4", 8));
        SXStickerTrack sticker = addSticker(a);
        assertEquals(sticker, TextRig.selected());
        // The JSON escapes slashes as \/, and undoing that lets the plain path be found.
        assertTrue(a.getEditManager().toJson().replace("\\/", "/").contains("/resource/sticker/"));
        // The sticker starts centred across the width: its x equals half the editor's size.
        assertEquals(a.getEditManager().getSize().getWidth() / 2f, sticker.getPosition()[0], 1e-3);
    }

    @Test
    public void mirrorsAnimatesCopiesAndDeletesTheSticker() throws Exception {
        EditActivity a = TextRig.start(TextRig.mp4("v.mp4", 8));
        SXStickerTrack sticker = addSticker(a);
        TextRig.menu(a, "镜像");
        // 镜像 turns on horizontal flip.
        assertTrue(sticker.isHorizontalFlip());

        TextRig.menu(a, "动画");
        TextRig.item(a.findViewById(R.id.item1_recycler), 2);
        List<SXTrackAnimationEffect> anims = sticker.getTrackAnimations();
        assertEquals(1, anims.size());
        // Item 2 of the entry list is se2 under Constants.resourcePath. The wait that follows
        // holds until its config.json exists on disk, before leaving the panel.
        assertEquals(Constants.resourcePath + "/轨道动画/入场动画/se2", anims.get(0).getResource().getResourcePath());
        TextRig.until(() -> new File(anims.get(0).getResource().getResourcePath(), "config.json").isFile());
        a.onBackPressed();

        TextRig.menu(a, "复制");
        // The copy becomes the selection and carries its own animation. 删除 then removes only the
        // copy.
        assertEquals(2, TextRig.tracks(1).size());
        assertEquals(1, ((SXStickerTrack) TextRig.selected()).getTrackAnimations().size());
        TextRig.menu(a, "删除");
        assertEquals(1, TextRig.tracks(1).size());
    }

    @Test
    public void loopAnimationExcludesEntryAndExitAndKeepsToTheTrack() throws Exception {
        EditActivity a = TextRig.start(TextRig.mp4("v.mp4", 8));
        SXStickerTrack sticker = addSticker(a);
        TextRig.menu(a, "动画");
        TextRig.item(a.findViewById(R.id.item1_recycler), 1);
        TextRig.find(a.findViewById(R.id.title_recycler), "出场动画").performClick();
        TextRig.item(a.findViewById(R.id.item1_recycler), 1);
        // One entry and one exit animation can be held together on the sticker.
        assertEquals(2, sticker.getTrackAnimations().size());
        double half = sticker.getDuration() / 2;
        // Slide 100 sets the animation at index 0, which follows the end, to half the sticker's
        // duration.
        TextRig.slide(a.findViewById(R.id.seekBar), 100);
        assertEquals(SXEffectTimeFollowType.FOLLOW_END, sticker.getTrackAnimations().get(0).getEffectFollowType());
        assertEquals(half, sticker.getTrackAnimations().get(0).getDuration(), 1e-6);

        TextRig.find(a.findViewById(R.id.title_recycler), "循环动画").performClick();
        // A loop animation replaces both entry and exit animations, follows the whole track, and
        // fits within the sticker. Picking item 0 afterwards clears them all.
        TextRig.item(a.findViewById(R.id.item1_recycler), 3);
        assertEquals(1, sticker.getTrackAnimations().size());
        SXTrackAnimationEffect loop = sticker.getTrackAnimations().get(0);
        assertEquals(SXEffectTimeFollowType.FOLLOW_WHOLE_PROCESS, loop.getEffectFollowType());
        assertTrue(loop.getDuration() <= sticker.getDuration());
        TextRig.item(a.findViewById(R.id.item1_recycler), 0);
        assertTrue(sticker.getTrackAnimations().isEmpty());
    }

    @Test
    public void entryAnimationLongerThanHalfTheStickerIsCutToHalf() throws Exception {
        EditActivity a = TextRig.start(TextRig.mp4("v.mp4", 8));
        SXStickerTrack sticker = addSticker(a);
        // 动画2 (se2) lasts 2 s by its package; a 3 s sticker allows 1.5 s
        TextRig.until(() -> new File(Constants.resourcePath + "/轨道动画/入场动画/se2", "config.json").isFile());
        TextRig.menu(a, "动画");
        TextRig.item(a.findViewById(R.id.item1_recycler), 2);
        // The animation is cut to 1.5 s, the seek bar sits at 100, and the track JSON stores the
        // same 1.5 as "cycle".
        assertEquals(1.5, sticker.getTrackAnimations().get(0).getDuration(), 1e-6);
        assertEquals(100, ((android.widget.SeekBar) a.findViewById(R.id.seekBar)).getProgress());
        assertEquals(1.5, TextRig.json(a, sticker.getTrackId()).getJSONObject("x").getJSONArray("effects").getJSONObject(0).getDouble("cycle"), 1e-6);
    }

    @Test
    public void copyRefusedBeyondSixGroups() throws Exception {
        EditActivity a = TextRig.start(TextRig.mp4("v.mp4", 8));
        addSticker(a);
        // Five copies on top of the added sticker make six tracks.
        for (int i = 0; i < 5; i++) {
            TextRig.menu(a, "复制");
        }
        assertEquals(6, TextRig.tracks(1).size());
        TextRig.menu(a, "复制");
        assertEquals(6, TextRig.tracks(1).size());
        // The toast is posted, so idling lets it appear before it is read.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals("超过最大层级限制", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTapWhereTheUnselectedStickerIsSelectsIt() throws Exception {
        EditActivity a = TextRig.start(TextRig.mp4("v.mp4", 8));
        SXStickerTrack sticker = addSticker(a);
        TextRig.tap(a, 100, 100); // empty canvas: the box is emptied
        assertEquals(null, TextRig.selected());
        TextRig.tap(a, 470, 750); // on the sticker, where its box's rotate icon was
        assertEquals(sticker, TextRig.selected());
    }

    @Test
    public void aTapOnTheSelectedStickersBodyKeepsItAndItsDeleteCornerDeletesIt() throws Exception {
        EditActivity a = TextRig.start(TextRig.mp4("v.mp4", 8));
        SXStickerTrack sticker = addSticker(a);
        TextRig.tap(a, 330, 610); // on its body, off the corner icons
        assertEquals(sticker, TextRig.selected());
        assertEquals(1, TextRig.tracks(1).size());
        // Corner 0 is the delete icon, and tapping it removes the only sticker.
        float[] delete = TextRig.corner(sticker, 0);
        TextRig.tap(a, delete[0], delete[1]);
        assertEquals(0, TextRig.tracks(1).size());
    }

    @Test
    public void theStickerIsSelectedAgainAfterAMainClip() throws Exception {
        EditActivity a = TextRig.start(TextRig.mp4("v.mp4", 8));
        SXStickerTrack sticker = addSticker(a);
        // 剪辑 moves the selection to the main clip. After 贴纸 is opened again, a tap on the
        // sticker's area selects it once more.
        TextRig.menu(a, "剪辑");
        assertTrue(TextRig.selected() instanceof SXMediaTrack);
        TextRig.menu(a, "贴纸");
        TextRig.tap(a, 400, 680);
        assertEquals(sticker, TextRig.selected());
    }
}
