/*
 * Covers MainActivity as a whole: the first-run consent view, template rows loaded from the server
 * into the home page, the cards that start other screens, the template tab, and what happens when
 * the server cannot be reached. Consent depends on the FIRST file. The first two tests delete it
 * before building the activity, and every test deletes it afterwards, so no test sees an agreement
 * made by another. Helpers read the view tree depth-first: texts() joins every TextView's text
 * with '|', recycler() finds the first RecyclerView, and started() takes the next started Intent
 * and checks which screen it targets.
 */
package com.quaveren.jijian.homepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.quaveren.jijian.R;
import com.quaveren.jijian.StandIn;
import com.quaveren.jijian.camera.CameraActivity;
import com.quaveren.jijian.dynamictemplate.DynamicTemplateActivity;
import com.quaveren.jijian.edit.EditActivity;
import com.quaveren.jijian.homepage.fragment.TemplateFragment;
import com.quaveren.jijian.standardtemplate.TemplatePreviewActivity;
import com.quaveren.jijian.utils.Utils;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * When this file is deleted before the activity is built, the consent view shows; after the
     * user agrees, Utils.ifFirst() returns false and a new activity hides the view.
     */
    private static final File FIRST = new File("/sdcard/Android/data/com.quaveren.jijian/files/first");

    @BeforeClass
    public static void serve() {
        StandIn.serve();
    }

    @After
    public void forget() {
        // Deleting it after each test keeps a consent given in one test from hiding the view in
        // the next.
        FIRST.delete();
    }

    @Test
    public void startsToHomeWithConsentAndBothTemplateRows() {
        FIRST.delete();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View consent = activity.findViewById(R.id.first_view);
        assertEquals(View.VISIBLE, consent.getVisibility());
        ViewGroup rows = activity.findViewById(R.id.container);
        // Two children of the container are the two template rows; their texts are read only after
        // both have arrived.
        StandIn.idleUntil(() -> rows.getChildCount() == 2);
        String shown = texts(rows);
        // The joined text is passed as the failure message, so a failing run shows what the rows
        // held.
        assertTrue(shown, shown.contains("动感卡点") && shown.contains("时尚潮流"));

        activity.findViewById(R.id.agree).performClick();
        assertEquals(View.GONE, consent.getVisibility());
        assertFalse(Utils.ifFirst());
        // A second activity, built after the agreement, must hide the consent view, so the
        // agreement outlives the first activity.
        View again = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.first_view);
        assertEquals(View.GONE, again.getVisibility());
    }

    @Test
    public void consentLinksOpenTheTextPagesAndNotUseIsWired() {
        FIRST.delete();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.privacy).performClick();
        assertEquals("隐私协议", started(activity, TextActivity.class).getStringExtra("title"));
        activity.findViewById(R.id.user).performClick();
        assertEquals("用户协议", started(activity, TextActivity.class).getStringExtra("title"));
        // 不使用 calls System.exit(0), which cannot run inside the test JVM.
        assertTrue(activity.findViewById(R.id.not_use).hasOnClickListeners());
    }

    @Test
    public void createTabItemOpensPreviewAndCardsOpenTheirScreens() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup rows = activity.findViewById(R.id.container);
        StandIn.idleUntil(() -> rows.getChildCount() == 2);
        // The first row's list is found depth-first inside the row, and the test waits for its
        // items before tapping the first one.
        RecyclerView row = recycler(rows.getChildAt(0));
        StandIn.idleUntil(() -> row.getChildCount() > 0);
        row.getChildAt(0).performClick();
        String demo = started(activity, TemplatePreviewActivity.class).getStringExtra("DEMO_VIDEO");
        // The preview receives the template as the DEMO_VIDEO string extra, and it names the
        // tapped template.
        assertTrue(demo, demo.contains("节拍律动"));

        // getNextStartedActivity removes each Intent it returns, so every click must be matched
        // with started() right away, in this order.
        activity.findViewById(R.id.cv_edit).performClick();
        started(activity, EditActivity.class);
        activity.findViewById(R.id.cv_paishe).performClick();
        started(activity, CameraActivity.class);
        activity.findViewById(R.id.cv_yijiandapian).performClick();
        started(activity, DynamicTemplateActivity.class);
        activity.findViewById(R.id.template_edit).performClick();
        // template_edit starts no activity; it swaps the fragment in fragment_container for the
        // TemplateFragment.
        StandIn.idleUntil(() -> shown(activity) instanceof TemplateFragment);
    }

    @Test
    public void templateTabShowsATitlePerCategoryAndAGridThatOpensThePreview() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup rows = activity.findViewById(R.id.container);
        StandIn.idleUntil(() -> rows.getChildCount() == 2);
        activity.findViewById(R.id.tv_template).performClick();
        StandIn.idleUntil(() -> shown(activity) instanceof TemplateFragment && shown(activity).getView() != null);
        View page = shown(activity).getView();
        // Four category titles are expected in this order, more than the two rows shown on the
        // home page.
        assertEquals("动感卡点|时尚潮流|旅行日记|拍同款|", texts(page.findViewById(R.id.indicator)));

        // The first RecyclerView found depth-first inside the pager is taken as the grid of the
        // first category.
        RecyclerView grid = recycler(page.findViewById(R.id.view_pager));
        StandIn.idleUntil(() -> grid.getChildCount() == 2);
        // Each grid item shows its name and then the time text "5s | P2".
        assertEquals("节拍律动|5s | P2|", texts(grid.getChildAt(0)));
        grid.getChildAt(1).performClick();
        String demo = started(activity, TemplatePreviewActivity.class).getStringExtra("DEMO_VIDEO");
        assertTrue(demo, demo.contains("炫彩卡点"));

        // A tap on a title moves the pager there, and the titles follow.
        TextView second = title(page, "时尚潮流");
        ((View) second.getParent().getParent()).performClick();
        StandIn.idleUntil(() -> ((ViewPager) page.findViewById(R.id.view_pager)).getCurrentItem() == 1);
        // The selected title turns white and the others use text_unselect, so the colours follow
        // the pager's page.
        assertEquals(activity.getResources().getColor(R.color.white), second.getCurrentTextColor());
        assertEquals(activity.getResources().getColor(R.color.text_unselect), title(page, "动感卡点").getCurrentTextColor());
    }

    @Test
    public void unreachableServerShowsTheErrorToastWithoutCrash() {
        String server = System.getProperty("jijian.server");
        // Nothing listens on port 1 of the loopback address, so every request fails; the old value
        // is restored in the finally block for later tests.
        System.setProperty("jijian.server", "http://127.0.0.1:1");
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            StandIn.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
            // After the failure the progress view is hidden and no template row is added.
            assertEquals(View.GONE, activity.findViewById(R.id.progress_view).getVisibility());
            assertEquals(0, ((ViewGroup) activity.findViewById(R.id.container)).getChildCount());
        } finally {
            System.setProperty("jijian.server", server);
        }
    }

    /**
     * findViewsWithText matches any view whose text contains name, ignoring case; get(0) throws if
     * the indicator has no such title, which fails the test.
     */
    private static TextView title(View page, String name) {
        ArrayList<View> found = new ArrayList<>();
        page.findViewById(R.id.indicator).findViewsWithText(found, name, View.FIND_VIEWS_WITH_TEXT);
        return (TextView) found.get(0);
    }

    private static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Returns the Intent so callers can read its extras after the target class is checked.
     */
    private static Intent started(MainActivity activity, Class<?> screen) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Checks v itself first, then its children in order, recursing; returns null when the tree
     * holds no RecyclerView.
     */
    private static RecyclerView recycler(View v) {
        if (v instanceof RecyclerView) {
            return (RecyclerView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                RecyclerView found = recycler(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * A TextView ends the walk with its text plus '|'; a group adds its children's results in
     * child order, and any other view adds nothing, so a group of TextViews "A" and "B" gives
     * "A|B|".
     */
    private static String texts(View v) {
        if (v instanceof TextView) {
            return ((TextView) v).getText() + "|";
        }
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return sb.toString();
    }
}
