/*
 * Tests VajraTemplateListActivity, which receives an int "type" extra that chooses the categories
 * it loads. Tapping a category refills the template grid, and tapping a template starts
 * TemplatePreviewActivity. Type 3 uses the "token" entry of the app's cache helper: a token got
 * from a real login brings the test templates, while an unknown token is cleared and the screen
 * closes with a toast. shows() is how each test waits for a list to reach the expected rows.
 */
package com.quaveren.jijian.homepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quaveren.jijian.Myapplication;
import com.quaveren.jijian.R;
import com.quaveren.jijian.StandIn;
import com.quaveren.jijian.standardtemplate.TemplatePreviewActivity;
import com.quaveren.jijian.utils.OkHttpPool;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class VajraTemplateListActivityTest {

    @BeforeClass
    public static void serve() {
        StandIn.serve();
    }

    private static VajraTemplateListActivity open(int type) {
        // The activity reads the category choice from the "type" extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VajraTemplateListActivity.class).putExtra("type", type);
        return Robolectric.buildActivity(VajraTemplateListActivity.class, intent).setup().get();
    }

    /** Waits until the recycler's rows show these texts (view `text` of each row, joined by "|"). */
    private static void shows(RecyclerView rv, int text, String expected) {
        StandIn.idleUntil(() -> {
            // Each poll lets 50 ms of looper time pass so delayed posts and layout can run, then
            // joins the row texts with '|' and no trailing separator, for example "动感卡点|时尚潮流".
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < rv.getChildCount(); i++) {
                sb.append(i > 0 ? "|" : "").append(((TextView) rv.getChildAt(i).findViewById(text)).getText());
            }
            return sb.toString().equals(expected);
        });
    }

    @Test
    public void categoriesByTypeAndTheirTemplatesOpenThePreview() {
        VajraTemplateListActivity a = open(2);
        // Type 2 lists the 旅行日记 and 拍同款 categories, and the grid shows the templates of the first
        // one.
        shows(a.findViewById(R.id.recycler_category), R.id.test, "旅行日记|拍同款");
        shows(a.findViewById(R.id.recycler_template), R.id.tv_name, "旅途");

        VajraTemplateListActivity first = open(1);
        RecyclerView categories = first.findViewById(R.id.recycler_category);
        RecyclerView grid = first.findViewById(R.id.recycler_template);
        shows(categories, R.id.test, "动感卡点|时尚潮流");
        shows(grid, R.id.tv_name, "节拍律动|炫彩卡点");
        // Tapping the second category replaces the grid with that category's templates.
        categories.getChildAt(1).performClick();
        shows(grid, R.id.tv_name, "潮流街拍|时尚大片");
        grid.getChildAt(1).performClick();
        Intent preview = shadowOf(first).getNextStartedActivity();
        assertEquals(TemplatePreviewActivity.class.getName(), preview.getComponent().getClassName());
        // The DEMO_VIDEO extra describes the tapped template, here the second grid item.
        assertTrue(preview.getStringExtra("DEMO_VIDEO").contains("时尚大片"));
    }

    @Test
    public void testTemplatesWithTheStoredToken() throws Exception {
        JSONObject uid = new JSONObject().put("uid", "tester");
        // Logs in with uid "tester" through OkHttpPool and keeps data.token from the JSON reply
        // under the cache key "token", where the screen finds it.
        String login = OkHttpPool.request(uid.toString(), OkHttpPool.getHeader("/app/auth/login", uid));
        Myapplication.getInstance().getCacheHelper().put("token", new JSONObject(login).getJSONObject("data").getString("token"));
        VajraTemplateListActivity a = open(3);
        RecyclerView grid = a.findViewById(R.id.recycler_template);
        shows(grid, R.id.tv_name, "测试模板一|测试模板二");
        // The time text of a template reads "5s | P2".
        assertEquals("5s | P2", ((TextView) grid.getChildAt(0).findViewById(R.id.tv_time)).getText().toString());
        grid.getChildAt(1).performClick();
        String item = shadowOf(a).getNextStartedActivity().getStringExtra("DEMO_VIDEO");
        // The extra carries the template's fields as JSON, including a duration of "6" and the zip
        // file name.
        assertTrue(item, item.contains("\"duration\":\"6\"") && item.contains("测试模板二.zip"));
    }

    @Test
    public void expiredTokenIsClearedAndTheScreenCloses() {
        Myapplication.getInstance().getCacheHelper().put("token", "expired");
        VajraTemplateListActivity a = open(3);
        StandIn.idleUntil(a::isFinishing);
        // The rejected token is replaced with an empty string before the failure toast shows.
        assertEquals("", Myapplication.getInstance().getCacheHelper().getAsString("token"));
        StandIn.idleUntil(() -> "登录已失效，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
    }
}
