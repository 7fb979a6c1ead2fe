/*
 * Drives the text menu of the editor over an 8 s video. It covers typed content and its fallback;
 * copying, splitting and deleting the selected text; the animation panel, both with an empty
 * category list and with categories; the cap of six text groups at one time; and the bubble entry
 * of the selected-text menu. Each test starts from withNewText, which leaves exactly one new text
 * track with its input panel open.
 */
package com.quaveren.jijian.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.quaveren.jijian.R;
import com.quaveren.jijian.StandIn;
import com.quaveren.jijian.edit.data.ActionItem;
import com.quaveren.jijian.edit.manager.ActionManager;
import com.quaveren.jijian.edit.menu.TextMenu;
import com.quaveren.sxedit.SXTextAnimationEffect;
import com.quaveren.sxedit.SXTextTrack;
import com.quaveren.sxedit.types.SXEffectTimeFollowType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TextTest extends TextRigFixture {
    /**
     * The text is created at the playhead's start position, 0 s, which the split and group tests
     * rely on.
     */
    private static EditActivity withNewText() throws Exception {
        EditActivity a = TextRig.start(TextRig.mp4("v.mp4", 8));
        TextRig.menu(a, "文本");
        TextRig.menu(a, "新建文本");
        return a;
    }

    @Test
    public void addsTextTypesContentAndFallsBackWhenEmpty() throws Exception {
        EditActivity a = withNewText();
        SXTextTrack text = (SXTextTrack) TextRig.tracks(2).get(0);
        // "输入文字" is the content of a fresh text. It is also what the track falls back to when the
        // input is cleared, as checked below.
        assertEquals("输入文字", text.getContent());
        EditText input = a.findViewById(R.id.et_input);
        input.setText("春天来了");
        assertEquals("春天来了", text.getContent());
        input.setText("");
        assertEquals("输入文字", text.getContent());
    }

    @Test
    public void copiesSplitsAndDeletesFromTheSelectedTextMenu() throws Exception {
        EditActivity a = withNewText();
        // Submitting closes the input panel, so the menu of the selected text, with copy, split
        // and delete, is what TextRig.menu finds.
        a.findViewById(R.id.iv_submit).performClick();
        TextRig.until(() -> true);
        TextRig.menu(a, "复制");
        assertEquals(2, TextRig.tracks(2).size());
        SXTextTrack copy = (SXTextTrack) TextRig.selected();
        // The copy becomes the selection, so the split below acts on the copy, not the original.
        assertNotEquals(TextRig.tracks(2).get(0), copy);

        TextRig.seek(a, 1.0);
        TextRig.menu(a, "分割");
        assertEquals(3, TextRig.tracks(2).size());
        // Splitting at 1.0 s cuts the copy to 1.0 s and adds a third track. The right part starts
        // at 1.0 s and is selected.
        assertEquals(1.0, copy.getDuration(), 1e-6);
        SXTextTrack right = (SXTextTrack) TextRig.selected();
        assertEquals(1.0, right.getDisplayTime(), 1e-6);

        // Delete removes the selected right part, leaving two texts and no selection.
        TextRig.menu(a, "删除");
        assertEquals(2, TextRig.tracks(2).size());
        assertNull(TextRig.selected());
    }

    /**
     * A text with no animations may report null rather than an empty list, so both count as 0.
     */
    private static int count(SXTextTrack text) {
        return text.getTextAnimations() == null ? 0 : text.getTextAnimations().size();
    }

    // a server with no animation categories leaves the panel empty instead of ending the editor
    @Test
    public void animationPanelStaysEmptyWhenTheServerHasNoCategories() throws Exception {
        EditActivity a = withNewText();
        try (StandIn.Empty server = new StandIn.Empty()) {
            // The tap on the animation tab runs inside server.answer, so the panel's category
            // request meets the empty server. The server is closed when the try block ends.
            server.answer(() -> TextRig.find(a.findViewById(R.id.title_recycler), "动画").performClick());
            assertEquals(0, ((RecyclerView) TextRig.inner(a).findViewById(R.id.item1_recycler)).getAdapter().getItemCount());
        }
    }

    @Test
    public void animatesInOutOrLoopWithinTheDurationLimits() throws Exception {
        EditActivity a = withNewText();
        SXTextTrack text = (SXTextTrack) TextRig.tracks(2).get(0);
        TextRig.find(a.findViewById(R.id.title_recycler), "动画").performClick();
        View anim = TextRig.inner(a);
        // Categories load asynchronously, so the test waits for the exit tab before tapping it.
        TextRig.until(() -> TextRig.find(anim.findViewById(R.id.title_recycler), "出场动画") != null);

        TextRig.find(anim.findViewById(R.id.title_recycler), "出场动画").performClick();
        TextRig.item(anim.findViewById(R.id.item1_recycler), 1);
        TextRig.until(() -> count(text) == 1);
        TextRig.find(anim.findViewById(R.id.title_recycler), "入场动画").performClick();
        TextRig.item(anim.findViewById(R.id.item1_recycler), 1);
        TextRig.until(() -> count(text) == 2);
        // The exit animation was added first, so it stays at index 0, following the end of the
        // text, and the entry animation is at index 1.
        assertEquals(SXEffectTimeFollowType.FOLLOW_END, text.getTextAnimations().get(0).getEffectFollowType());
        // 1.5 s is the most an entry animation of a 3 s text may last
        TextRig.slide(anim.findViewById(R.id.seekBar), 100);
        assertEquals(1.5, text.getTextAnimations().get(1).getDuration(), 1e-6);

        TextRig.find(anim.findViewById(R.id.title_recycler), "循环动画").performClick();
        TextRig.item(anim.findViewById(R.id.item1_recycler), 1);
        // A loop animation replaces both the entry and exit animations, leaving one.
        TextRig.until(() -> count(text) == 1);
        SXTextAnimationEffect loop = text.getTextAnimations().get(0);
        assertEquals(SXEffectTimeFollowType.FOLLOW_WHOLE_PROCESS, loop.getEffectFollowType());
        double whole = loop.getDuration();
        TextRig.slide(anim.findViewById(R.id.seekBar), 50);
        // For a loop the slider leaves the duration at the whole text. With the slider at 50, what
        // it changes instead is the saved cycle, 1.5 s.
        assertEquals(whole, loop.getDuration(), 1e-6);
        assertEquals(1.5, TextRig.json(a, text.getTrackId()).getJSONObject("x").getJSONArray("effects").getJSONObject(0).getDouble("cycle"), 1e-6);

        // Position 0 removes the animation at once, so no wait is needed.
        TextRig.item(anim.findViewById(R.id.item1_recycler), 0);
        assertEquals(0, count(text));
    }

    @Test
    public void sixTextGroupsAtOneTimeAtMost() throws Exception {
        EditActivity a = withNewText();
        // These six creations plus the one from withNewText make seven attempts at 0 s. Only six
        // texts fit, each in its own group, so the seventh is refused with a toast.
        for (int i = 0; i < 6; i++) {
            TextMenu.getInstance(a).onActionClick(new ActionItem("新建文本", R.drawable.icon_xinjianwenben));
        }
        assertEquals(6, TextRig.tracks(2).size());
        assertEquals(6, ActionManager.getInstance().getListener().getTextStickerGroups().size());
        // The toast is posted to the main looper, so the looper is idled before it is read.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals("添加失败", ShadowToast.getTextOfLatestToast());
        // later on the timeline there is room again in the first group
        TextRig.seek(a, 4.0);
        TextMenu.getInstance(a).onActionClick(new ActionItem("新建文本", R.drawable.icon_xinjianwenben));
        assertEquals(7, TextRig.tracks(2).size());
        // At 4.0 s the new text joins the first group instead of opening a seventh, so there are 7
        // texts and that group holds 2.
        assertEquals(2, ActionManager.getInstance().getListener().getTextStickerGroups().get(0).getTracks().size());
    }

    @Test
    public void theSelectedTextsBubbleEntryOpensTheBubblePanel() throws Exception {
        EditActivity a = withNewText();
        a.findViewById(R.id.iv_submit).performClick();
        TextRig.until(() -> true);
        // The bubble entry of the selected-text menu shows the same 19-entry bubble list as the
        // bubble tab of a new text.
        TextRig.menu(a, "气泡");
        View bubbles = a.findViewById(R.id.rv_item);
        assertEquals(View.VISIBLE, bubbles.getVisibility());
        assertEquals(19, ((androidx.recyclerview.widget.RecyclerView) bubbles).getAdapter().getItemCount());
    }
}
