/*
 * Robolectric tests that drive the editor's effect, filter and adjustment menus on one 8 s clip
 * and check what reaches the engine. Each test checks two things: the effect TrackActionManager
 * reports as selected, and the "effects" array that TextRig.json gives for the main track. Every
 * test starts through open, which moves the playhead before opening a menu and its add entry, so
 * start times are checked against that second. The helpers use TextRig.until to wait on the
 * selection or the resource path before asserting, and delete steps back out before tapping 删除.
 * One more test checks that the tutorial player loads media from StandIn's server.
 */
package com.quaveren.jijian.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.quaveren.jijian.R;
import com.quaveren.jijian.StandIn;
import com.quaveren.jijian.edit.manager.ActionManager;
import com.quaveren.jijian.edit.manager.TrackActionManager;
import com.quaveren.sxedit.SXEffect;
import com.quaveren.sxedit.SXFilterEffect;
import com.quaveren.sxedit.SXGenericEffect;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EffectsTest extends TextRigFixture {
    /**
     * Returns null once the effect is deleted, as the tests assert after delete. The other helpers
     * poll this value.
     */
    private static SXEffect selected() {
        return TrackActionManager.getInstance().getCurrentSelectEffect();
    }

    /** The effects the engine keeps on the main composition's track. */
    private static JSONArray mainEffects(EditActivity a) throws Exception {
        // Reads the main track's id from the ActionManager listener, then looks up "x" and its
        // "effects" in that track's JSON. The array's length is the number of effects on the
        // track. The org.json getters throw if either key is absent.
        return TextRig.json(a, ActionManager.getInstance().getListener().getMainTrack().getTrackId()).getJSONObject("x").getJSONArray("effects");
    }

    /** The editor on an 8 s clip with the playhead at the given second: a menu entry, then its add entry. */
    private static EditActivity open(double seconds, String menu, String add) throws Exception {
        EditActivity a = TextRig.start(TextRig.mp4("v.mp4", 8));
        // The scroll comes before the menu taps so the add entry sees the playhead at this second.
        // For example, open(2.0, ...) gives a start time within 0.05 of 2.0.
        TextRig.scrollTo(a, seconds);
        TextRig.menu(a, menu);
        TextRig.menu(a, add);
        return a;
    }

    /** Picks the first item of the list and waits until it is the selected effect. */
    private static SXEffect pickFirst(EditActivity a) {
        TextRig.item(a.findViewById(R.id.item1_recycler), 0);
        // The pick is not checked at once: this waits until some effect is selected and then
        // returns it.
        TextRig.until(() -> selected() != null);
        return selected();
    }

    /** The second item replaces the effect's resource; the main track keeps one effect. */
    private static void pickSecond(EditActivity a, SXEffect effect) throws Exception {
        // The path is captured before the tap, so the wait below can tell when the same effect
        // object has had its resource swapped.
        String first = effect.getResource().getResourcePath();
        TextRig.item(a.findViewById(R.id.item1_recycler), 1);
        // The wait watches the old effect object, not a new selection, and the count of 1 then
        // confirms that no second effect was added.
        TextRig.until(() -> !first.equals(effect.getResource().getResourcePath()));
        assertEquals(1, mainEffects(a).length());
    }

    /** Back to the effect's menu and 删除: no effect is left on the main track. */
    private static void delete(EditActivity a) throws Exception {
        a.onBackPressed();
        TextRig.menu(a, "删除");
        assertEquals(0, mainEffects(a).length());
    }

    @Test
    public void videoEffectAtThePlayheadIsReplacedThenDeleted() throws Exception {
        EditActivity a = open(2.0, "特效", "添加特效");
        SXEffect effect = pickFirst(a);
        // The new effect starts at the playhead and lasts exactly 3 s, running from 2.0 to 5.0
        // inside the 8 s clip.
        assertEquals(2.0, effect.getStartTime(), 0.05);
        assertEquals(3.0, effect.getDuration(), 1e-6);
        String first = effect.getResource().getResourcePath();
        assertTrue(first, first.contains("/resource/effects/"));
        pickSecond(a, effect);
        delete(a);
        assertNull(selected());
    }

    @Test
    public void noEffectWhenUnderATenthOfASecondRemains() throws Exception {
        // At 7.95 s only 0.05 s of the 8 s clip remains, which is under a tenth of a second, so
        // the add is refused. Idling the main looper lets the toast post before it is read.
        EditActivity a = open(7.95, "特效", "添加特效");
        ShadowLooper.idleMainLooper();
        assertEquals("当前位置不支持添加", ShadowToast.getTextOfLatestToast());
        // A refused add opens no list, so menu_container stays GONE.
        assertEquals(View.GONE, a.findViewById(R.id.menu_container).getVisibility());
        // At 7.8 s, 0.2 s remains, so the same add entry now opens the list.
        TextRig.scrollTo(a, 7.8);
        TextRig.menu(a, "添加特效");
        assertEquals(View.VISIBLE, a.findViewById(R.id.menu_container).getVisibility());
    }

    @Test
    public void filterSegmentWithStrengthReplacedThenDeleted() throws Exception {
        EditActivity a = open(1.0, "滤镜", "新增滤镜");
        SXFilterEffect filter = (SXFilterEffect) pickFirst(a);
        assertEquals(1.0, filter.getStartTime(), 0.05);
        // Seek bar progress maps to the filter's alpha out of 100: progress 60 gives 0.6.
        TextRig.slide(a.findViewById(R.id.seekBar), 60);
        assertEquals(0.6f, filter.getAlpha(), 1e-4);
        pickSecond(a, filter);
        delete(a);
        assertNull(selected());
    }

    @Test
    public void adjustmentSegmentAtThePlayheadThenDeleted() throws Exception {
        EditActivity a = open(3.0, "调节", "新增调节");
        // This add entry selects the new adjustment directly, with no item pick, so the cast reads
        // the selection right away.
        SXGenericEffect adjust = (SXGenericEffect) selected();
        assertEquals(3.0, adjust.getStartTime(), 0.05);
        // The first ColorAdjustmentAttrs attribute is read before sliding to 180. The test
        // requires only that the value changes, not what it becomes.
        float before = adjust.getAttributeFloat(SXGenericEffect.ColorAdjustmentAttrs.values()[0].name);
        TextRig.slide(a.findViewById(R.id.seekBar), 180);
        assertNotEquals(before, adjust.getAttributeFloat(SXGenericEffect.ColorAdjustmentAttrs.values()[0].name), 1e-6);
        delete(a);
    }

    /** The height of the filter and adjustment rows on the timeline: 0 when they hold nothing. */
    private static int rows(EditActivity a) {
        return a.getTrackGroupView().getFilterOrAdjustTrackInstance().getHeight();
    }

    @Test
    public void removedFiltersLeaveTheTimelineRow() throws Exception {
        EditActivity a = open(1.0, "滤镜", "新增滤镜");
        pickFirst(a);
        // remove_filter empties the main track's effects and collapses the row, but the list stays
        // open, so item 0 can add a filter again.
        a.findViewById(R.id.remove_filter).performClick();
        assertEquals(0, mainEffects(a).length());
        assertEquals(0, rows(a));
        TextRig.item(a.findViewById(R.id.item1_recycler), 0);
        assertTrue(rows(a) > 0);
        // Deleting the re-added filter collapses the row back to height 0.
        delete(a);
        assertEquals(0, rows(a));
    }

    @Test
    public void tutorialVideoPlaysFromTheServer() throws Exception {
        EditActivity a = open(1.0, "滤镜", "新增滤镜");
        // The click opens a fragment tagged "video"; idling lets the fragment transaction run
        // before it is looked up.
        a.findViewById(R.id.video).performClick();
        ShadowLooper.idleMainLooper();
        View video = a.getSupportFragmentManager().findFragmentByTag("video").getView();
        Player player = ((StyledPlayerView) video.findViewById(R.id.player_view)).getPlayer();
        // the player's own thread times its work on the looper clock, which this wait moves on
        StandIn.idleUntil(() -> player.getPlaybackState() >= Player.STATE_READY || player.getPlayerError() != null);
        // The wait above ends on either ready or error, so both assertions are needed: no error,
        // and a positive duration to show the media loaded.
        assertNull(player.getPlayerError());
        assertTrue(player.getDuration() > 0);
    }
}
