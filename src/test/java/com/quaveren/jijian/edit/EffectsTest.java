package com.quaveren.jijian.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.quaveren.jijian.R;
import com.quaveren.jijian.StandIn;
import com.quaveren.jijian.edit.manager.ActionManager;
import com.quaveren.jijian.edit.manager.TrackActionManager;
import com.quaveren.sxedit.SXEffect;
import com.quaveren.sxedit.SXFilterEffect;
import com.quaveren.sxedit.SXGenericEffect;

import org.json.JSONArray;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EffectsTest {
    @BeforeClass
    public static void serve() {
        StandIn.serve();
    }

    @After
    public void close() {
        TextRig.finish();
    }

    private static SXEffect selected() {
        return TrackActionManager.getInstance().getCurrentSelectEffect();
    }

    /** The effects the engine keeps on the main composition's track. */
    private static JSONArray mainEffects(EditActivity a) throws Exception {
        return TextRig.json(a, ActionManager.getInstance().getListener().getMainTrack().getTrackId()).getJSONObject("x").getJSONArray("effects");
    }

    @Test
    public void videoEffectAtThePlayheadIsReplacedThenDeleted() throws Exception {
        EditActivity a = TextRig.start(TextRig.mp4("v.mp4", 8));
        TextRig.scrollTo(a, 2.0);
        TextRig.menu(a, "特效");
        TextRig.menu(a, "添加特效");
        TextRig.item(a.findViewById(R.id.item1_recycler), 0);
        TextRig.until(() -> selected() != null);
        SXEffect effect = selected();
        assertEquals(2.0, effect.getStartTime(), 0.05);
        assertEquals(3.0, effect.getDuration(), 1e-6);
        String first = effect.getResource().getResourcePath();
        assertTrue(first, first.contains("/resource/effects/"));

        TextRig.item(a.findViewById(R.id.item1_recycler), 1);
        TextRig.until(() -> !first.equals(effect.getResource().getResourcePath()));
        assertEquals(1, mainEffects(a).length());

        a.onBackPressed();
        TextRig.menu(a, "删除");
        assertEquals(0, mainEffects(a).length());
        assertNull(selected());
    }

    @Test
    public void noEffectWhenUnderATenthOfASecondRemains() throws Exception {
        EditActivity a = TextRig.start(TextRig.mp4("v.mp4", 8));
        TextRig.scrollTo(a, 7.95);
        TextRig.menu(a, "特效");
        TextRig.menu(a, "添加特效");
        ShadowLooper.idleMainLooper();
        assertEquals("当前位置不支持添加", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, a.findViewById(R.id.menu_container).getVisibility());
        TextRig.scrollTo(a, 7.8);
        TextRig.menu(a, "添加特效");
        assertEquals(View.VISIBLE, a.findViewById(R.id.menu_container).getVisibility());
    }

    @Test
    public void filterSegmentWithStrengthReplacedThenDeleted() throws Exception {
        EditActivity a = TextRig.start(TextRig.mp4("v.mp4", 8));
        TextRig.scrollTo(a, 1.0);
        TextRig.menu(a, "滤镜");
        TextRig.menu(a, "新增滤镜");
        TextRig.item(a.findViewById(R.id.item1_recycler), 0);
        TextRig.until(() -> selected() != null);
        SXFilterEffect filter = (SXFilterEffect) selected();
        assertEquals(1.0, filter.getStartTime(), 0.05);
        TextRig.slide(a.findViewById(R.id.seekBar), 60);
        assertEquals(0.6f, filter.getAlpha(), 1e-4);
        String first = filter.getResource().getResourcePath();
        TextRig.item(a.findViewById(R.id.item1_recycler), 1);
        TextRig.until(() -> !first.equals(filter.getResource().getResourcePath()));
        assertEquals(1, mainEffects(a).length());

        a.onBackPressed();
        TextRig.menu(a, "删除");
        assertEquals(0, mainEffects(a).length());
        assertNull(selected());
    }

    @Test
    public void adjustmentSegmentAtThePlayheadThenDeleted() throws Exception {
        EditActivity a = TextRig.start(TextRig.mp4("v.mp4", 8));
        TextRig.scrollTo(a, 3.0);
        TextRig.menu(a, "调节");
        TextRig.menu(a, "新增调节");
        SXGenericEffect adjust = (SXGenericEffect) selected();
        assertEquals(3.0, adjust.getStartTime(), 0.05);
        float before = adjust.getAttributeFloat(SXGenericEffect.ColorAdjustmentAttrs.values()[0].name);
        TextRig.slide(a.findViewById(R.id.seekBar), 180);
        assertNotEquals(before, adjust.getAttributeFloat(SXGenericEffect.ColorAdjustmentAttrs.values()[0].name), 1e-6);

        a.onBackPressed();
        TextRig.menu(a, "删除");
        assertEquals(0, mainEffects(a).length());
    }
}
