/*
 * Drives the drafts list on MainActivity through Robolectric, with drafts saved straight into
 * LitePal before the screen opens. Each test saves DraftData rows with draft(), calls openDrafts()
 * to switch to the drafts tab, then acts on rows through row() or the activity's menu views. It
 * compares the screen with the database through names() and stored(), which join draft names with
 * '|' so that order and count are checked in one string. openDrafts() sets the activity and list
 * fields, so it must run before row() or names(). The list shows the newest draft first, while
 * stored() keeps the order in which drafts were saved.
 */
package com.quaveren.jijian.homepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quaveren.jijian.R;
import com.quaveren.jijian.StandIn;
import com.quaveren.jijian.edit.EditActivity;
import com.quaveren.jijian.homepage.data.DraftData;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class DraftFragmentTest {
    /**
     * Supplies real files for resource paths: a file made with newFile exists, while a path built
     * under getRoot() without creating it stands for a lost resource.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Both fields are set only by openDrafts(); row() and names() read list and fail with a
     * NullPointerException if it has not run.
     */
    private MainActivity activity;
    private RecyclerView list;

    /**
     * Runs once for the class, before any test builds an activity.
     */
    @BeforeClass
    public static void serve() {
        StandIn.serve();
    }

    /**
     * The first constructor argument is the cover path, left null here so the row has no cover
     * (compare the cover test below); each draft gets the duration "00:05" and a JSON resource
     * list with one type-0 entry at path, and tests that never tap a row pass "" as the path.
     */
    private static void draft(String name, String updateTime, String size, String path) {
        new DraftData(null, name, updateTime, size, "00:05",
                "{\"resources\":[{\"type\":0,\"path\":\"" + path + "\"}]}").save();
    }

    private void openDrafts() {
        // setup() takes the activity through create, start and resume, so its views exist and can
        // be clicked.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Switching tabs posts work to the main looper, and idling runs it so that the drafts page
        // and its recycler exist before the lookup below.
        activity.findViewById(R.id.tv_draft).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        list = activity.findViewById(R.id.recycler);
    }

    /**
     * Idles first so adapter updates from earlier clicks are laid out; i is the index among the
     * recycler's current children, which the tests treat as the list position.
     */
    private View row(int i, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        return list.getChildAt(i).findViewById(id);
    }

    /**
     * The tests expect each row's tv_date view to hold the draft name, so this reads it from every
     * laid-out row in order, giving for example "新|旧|" for two rows.
     */
    private String names() {
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            sb.append(((TextView) list.getChildAt(i).findViewById(R.id.tv_date)).getText()).append('|');
        }
        return sb.toString();
    }

    /**
     * Reads the database directly, in the order findAll returns, so an entry gone from the screen
     * but still stored, or the reverse, shows up as a mismatch.
     */
    private static String stored() {
        StringBuilder sb = new StringBuilder();
        for (DraftData d : LitePal.findAll(DraftData.class)) {
            sb.append(d.getName()).append('|');
        }
        return sb.toString();
    }

    @Test
    public void savedDraftsComeBackAfterRestartNewestFirst() {
        draft("旧", "更新于1", "1MB", "");
        draft("新", "更新于2", "2MB", "");
        // LitePal is initialized again before the activity is built, so the rows on screen must
        // come from what was saved rather than from anything held in memory.
        LitePal.initialize(RuntimeEnvironment.getApplication());
        openDrafts();
        // "新" was saved second yet comes first, and row 0 shows its size "2MB", so the size
        // travels with its own row.
        assertEquals("新|旧|", names());
        assertEquals("2MB", ((TextView) row(0, R.id.tv_size)).getText().toString());
    }

    @Test
    public void purgesOnlyDraftsWithNeitherUpdateTimeNorSize() {
        // Only the draft with a null update time and an empty size is expected to go, both from
        // the screen and from the database; a null time with a size, or a time with a null size,
        // is kept.
        draft("空", null, "", "");
        draft("无时间", null, "1MB", "");
        draft("无大小", "更新于1", null, "");
        openDrafts();
        assertEquals("无大小|无时间|", names());
        assertEquals("无时间|无大小|", stored());
    }

    @Test
    public void tapOpensTheEditorOrShowsResourceLost() throws Exception {
        // "在" points at a file that exists and "丢" at one that does not; "丢" is newer, so it
        // becomes row 0 and "在" row 1.
        draft("在", "更新于1", "1MB", tmp.newFile("a.png").getPath());
        draft("丢", "更新于2", "1MB", new File(tmp.getRoot(), "gone.png").getPath());
        openDrafts();

        row(0, R.id.cl_content).performClick();
        View lost = activity.findViewById(R.id.resource_lost_view);
        assertEquals(View.VISIBLE, lost.getVisibility());
        // No EditActivity may start for a draft whose resource is gone; the lost-resource view is
        // the only reaction.
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.findViewById(R.id.resource_lost_confirm).performClick();
        assertEquals(View.GONE, lost.getVisibility());

        row(1, R.id.cl_content).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditActivity.class.getName(), intent.getComponent().getClassName());
        // The editor gets the whole DraftData as a Serializable extra under "DraftData", and it is
        // the draft from the tapped row.
        assertEquals("在", ((DraftData) intent.getSerializableExtra("DraftData")).getName());
    }

    @Test
    public void optionMenuRenamesCopiesAndDeletes() {
        draft("片", "更新于1", "1MB", "");
        openDrafts();

        // The option button opens the bottom menu; tvRename, tvCopy and tvDelete are fields on the
        // activity that the menu uses.
        row(0, R.id.option).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottom_menu).getVisibility());
        activity.tvRename.performClick();
        EditText name = activity.findViewById(R.id.et_rename);
        // The rename box starts filled with the current name.
        assertEquals("片", name.getText().toString());
        name.setText("旅行");
        activity.findViewById(R.id.confirm).performClick();
        assertEquals("旅行|", stored());
        assertEquals("旅行|", names());

        row(0, R.id.option).performClick();
        activity.tvCopy.performClick();
        // The copy gets the suffix "_copy" and, being newest, is shown first, while in the
        // database it follows the original.
        assertEquals("旅行_copy|旅行|", names());
        assertEquals("旅行|旅行_copy|", stored());

        // Row 0 is now the copy, so deleting it after the single-delete confirmation leaves only
        // the renamed original.
        row(0, R.id.option).performClick();
        activity.tvDelete.performClick();
        View confirm = activity.findViewById(R.id.delete_single_confirm_view);
        assertEquals(View.VISIBLE, confirm.getVisibility());
        activity.findViewById(R.id.delete_single_confirm).performClick();
        assertEquals(View.GONE, confirm.getVisibility());
        assertEquals("旅行|", stored());
        assertEquals("旅行|", names());
    }

    @Test
    public void editModeDeletesTheTickedDraftsAfterConfirm() {
        // The screen shows 三, 二, 一, so ticking rows 0 and 2 picks 三 and 一 and leaves 二.
        draft("一", "更新于1", "1MB", "");
        draft("二", "更新于2", "1MB", "");
        draft("三", "更新于3", "1MB", "");
        openDrafts();

        // Entering edit mode is what makes the delete icon visible.
        activity.findViewById(R.id.tv_draft_edit).performClick();
        assertEquals(View.VISIBLE, activity.ivDelete.getVisibility());
        row(0, R.id.check_view).performClick();
        row(2, R.id.check_view).performClick();
        activity.ivDelete.performClick();
        View confirm = activity.findViewById(R.id.delete_multi_confirm_view);
        assertEquals(View.VISIBLE, confirm.getVisibility());
        activity.findViewById(R.id.delete_multi_confirm).performClick();
        assertEquals("二|", stored());
        assertEquals("二|", names());
    }

    @Test
    public void deleteIconNeedsATickAndDeletingAllShowsTheEmptyPage() {
        draft("一", "更新于1", "1MB", "");
        openDrafts();
        activity.findViewById(R.id.tv_draft_edit).performClick();
        View confirm = activity.findViewById(R.id.delete_multi_confirm_view);
        // With nothing ticked the delete icon must not open the confirmation.
        activity.ivDelete.performClick();
        assertEquals(View.GONE, confirm.getVisibility());

        row(0, R.id.check_view).performClick();
        activity.ivDelete.performClick();
        activity.findViewById(R.id.delete_multi_confirm).performClick();
        assertEquals("", stored());
        // Once the last draft is gone, the empty-page tips show, the delete icon hides and the
        // draft tab label returns, so the screen leaves edit mode by itself.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.draft_tips).getVisibility());
        assertEquals(View.GONE, activity.ivDelete.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_draft).getVisibility());
    }

    @Test
    public void aDraftWithoutCoverShowsNoOtherDraftsCover() throws Exception {
        // A real 40 by 30 PNG is written because the row loads the cover image from this file.
        File cover = tmp.newFile("cover.png");
        try (FileOutputStream out = new FileOutputStream(cover)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        draft("无封面", "更新于1", "1MB", "");
        // The draft with a cover is newer, so it is row 0, and its image loads after the list is
        // laid out, hence the wait below.
        new DraftData(cover.getPath(), "有封面", "更新于2", "1MB", "00:05", "{\"resources\":[]}").save();
        openDrafts();
        StandIn.idleUntil(() -> ((ImageView) row(0, R.id.iv)).getDrawable() != null);
        assertNotNull(((ImageView) row(0, R.id.iv)).getDrawable());

        // After the covered draft is deleted, row 0 belongs to the draft without a cover, and its
        // ImageView must hold no drawable, so the deleted draft's cover may not linger in that
        // row.
        row(0, R.id.option).performClick();
        activity.tvDelete.performClick();
        activity.findViewById(R.id.delete_single_confirm).performClick();
        assertEquals("无封面|", names());
        assertNull(((ImageView) row(0, R.id.iv)).getDrawable());
    }
}
