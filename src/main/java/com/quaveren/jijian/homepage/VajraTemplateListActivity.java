/*
 * Shows a titled screen of templates in a two-column grid below a horizontal category strip, with
 * the mode taken from the "type" extra. Outside mode 3, categories are fetched from the server,
 * the first one's templates load automatically, and tapping a category reloads the grid. In mode 3
 * a single local category is shown and a token-authenticated test list is fetched instead. Every
 * request runs on the network executor and touches adapters only after returning through
 * runOnUiThread. Both grids open TemplatePreviewActivity with a ListData serialized as JSON under
 * "DEMO_VIDEO".
 */
package com.quaveren.jijian.homepage;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quaveren.jijian.Myapplication;
import com.quaveren.jijian.R;
import com.quaveren.jijian.base.CategoryModel;
import com.quaveren.jijian.base.ListData;
import com.quaveren.jijian.homepage.adapter.CategoryAdapter;
import com.quaveren.jijian.homepage.adapter.TestTemplateListAdapter;
import com.quaveren.jijian.homepage.data.TemplateTestBean;
import com.quaveren.jijian.homepage.fragment.GridTemplateFragment;
import com.quaveren.jijian.homepage.widget.TitleBar;
import com.quaveren.jijian.standardtemplate.TemplatePreviewActivity;
import com.quaveren.jijian.utils.AppExecutors;
import com.quaveren.jijian.utils.OkHttpPool;
import com.quaveren.jijian.utils.ScreenUtil;
import com.quaveren.jijian.utils.ToastUtil;
import com.quaveren.sxvideoengine.SXTemplate;
import com.zhihu.matisse.internal.ui.widget.MediaGridInset;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class VajraTemplateListActivity extends AppCompatActivity {

    private RecyclerView categoryRecycler;
    private RecyclerView templateRecycler;
    /**
     * Screen mode from the intent. Values 1, 2 and 3 get their own titles, and the value is also
     * sent as the "vajra" field of the category request.
     */
    private int type;
    private CategoryAdapter categoryAdapter;
    private GridTemplateFragment.GridTemplatePageAdapter gridTemplatePageAdapter;
    private TestTemplateListAdapter testTemplateListAdapter;


    /**
     * Callers pick the mode here; initView falls back to 1 when the extra is absent.
     */
    public static void start(Context context, int type) {
        Intent intent = new Intent(context, VajraTemplateListActivity.class);
        intent.putExtra("type", type);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vajra_template_list);
        initView();
    }

    private void initView() {
        type = getIntent().getIntExtra("type", 1);
        TitleBar titleBar = findViewById(R.id.title_bar);
        categoryRecycler = findViewById(R.id.recycler_category);
        templateRecycler = findViewById(R.id.recycler_template);
        categoryAdapter = new CategoryAdapter(this);
        categoryRecycler.setAdapter(categoryAdapter);
        categoryRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL,false));
        // Two grid columns, separated by a 16dp gap converted to pixels for the current screen.
        templateRecycler.setLayoutManager(new GridLayoutManager(this,2));
        templateRecycler.addItemDecoration(new MediaGridInset(2, ScreenUtil.INSTANCE.dp2px(16.0F),false));
        // Any value other than 1, 2 or 3 leaves the title bar untouched but still takes the
        // category path below.
        if (type == 1) {
            titleBar.setTitle("精选模板");
        } else if (type == 2) {
            titleBar.setTitle("行业模板");
        } else if (type == 3) {
            titleBar.setTitle("测试模板");
            ListData listData = new ListData();
            listData.name = "标准模板";
            List<ListData> listDataList = new ArrayList<>();
            listDataList.add(listData);
            categoryAdapter.setListData(listDataList);
            // The early return keeps mode 3 from also firing the category request and replacing
            // the test adapter with the category grid adapter.
            getTestTemplateList();
            return;
        }
        getCategoryList();
    }

    private void getCategoryList() {
        // gridTemplatePageAdapter must be assigned here before any getTemplateList callback runs,
        // since that method's UI update writes into it.
        gridTemplatePageAdapter = new GridTemplateFragment.GridTemplatePageAdapter(this);
        templateRecycler.setAdapter(gridTemplatePageAdapter);
        gridTemplatePageAdapter.setListener(data -> {
            // Entries without a url are ignored on tap, so they cannot open the preview.
            if (data.url != null) {
                Intent intent = new Intent(this, TemplatePreviewActivity.class);
                intent.putExtra("DEMO_VIDEO", OkHttpPool.GSON_INSTANCE.toJson(data));
                startActivity(intent);
            }
        });
        //获取分类列表
        AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                JSONObject categoryJson = new JSONObject();
                categoryJson.put("vajra", type);
                categoryJson.put("type", 1);
                String result = OkHttpPool.request(categoryJson.toString(), OkHttpPool.getHeader("/source/category/list", categoryJson));
                // An empty response ends the task silently and the category strip stays empty.
                if (TextUtils.isEmpty(result)) return;
                CategoryModel categoryModel = OkHttpPool.GSON_INSTANCE.fromJson(result, CategoryModel.class);
                if (categoryModel.errno == 0){
                    runOnUiThread(() -> {
                        // A null list becomes an empty list so the adapter never receives null;
                        // otherwise the array is wrapped by Arrays.asList.
                        categoryAdapter.setListData(categoryModel.data.list == null ? new ArrayList<>() : java.util.Arrays.asList(categoryModel.data.list));
                        if (categoryModel.data.list != null && categoryModel.data.list.length > 0) {
                            // CategoryAdapter highlights position 0 by default, so loading the
                            // first category's templates here keeps the grid in step with the
                            // highlighted tab.
                            getTemplateList(categoryModel.data.list[0].id);
                        }
                    });
                }

            } catch (Exception e) {
                // Any failure, including a JSON or parse error, is only printed; the user sees no
                // message.
                e.printStackTrace();
            }
        });

        // Setting this after the request is queued is still in time, because the listener fires
        // only on user taps.
        categoryAdapter.setListener(data -> getTemplateList(data.id));
    }

    private void getTemplateList(String id) {
        AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                JSONObject dataJson = new JSONObject();
                dataJson.put("type", 1);
                dataJson.put("category_id", id);
                dataJson.put("core_version", SXTemplate.getVECurrentVersion());
                dataJson.put("app_version", "1.0.16");
                // 1000 * 10 asks for up to 10000 items, so a whole category arrives in one page
                // and no paging is done.
                dataJson.put("page_size", 1000 * 10);
                String result = OkHttpPool.request(dataJson.toString(), OkHttpPool.getHeader("/source/sources/list", dataJson));
                if (TextUtils.isEmpty(result)) return;
                // The template list reuses CategoryModel, so its data.list entries are parsed as
                // ListData, the same element type the category strip uses.
                CategoryModel dataModel = OkHttpPool.GSON_INSTANCE.fromJson(result, CategoryModel.class);
                if (dataModel.errno == 0){
                    runOnUiThread(() -> gridTemplatePageAdapter.updateData(dataModel.data.list == null ? new ArrayList<>() : java.util.Arrays.asList(dataModel.data.list)));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    private void getTestTemplateList() {
        testTemplateListAdapter = new TestTemplateListAdapter(this);
        templateRecycler.setAdapter(testTemplateListAdapter);
        testTemplateListAdapter.setListener(data -> {
            Intent intent = new Intent(this, TemplatePreviewActivity.class);
            // Test-template fields are copied into a ListData so the preview screen receives the
            // same JSON shape as in the category path. For example, duration_sec 15 becomes the
            // string "15".
            ListData listData = new ListData();
            listData.demo_video = data.template_demo_video;
            listData.name = data.template_name;
            listData.url = data.template_url;
            listData.text_num = data.text_num;
            listData.image_num = data.image_num;
            listData.duration = data.duration_sec + "";
            intent.putExtra("DEMO_VIDEO", OkHttpPool.GSON_INSTANCE.toJson(listData));
            startActivity(intent);
        });
        //获取测试模板列表
        AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                JSONObject objectJson = new JSONObject();
                // The cached "token" is sent in the request body for this list.
                objectJson.put("token", Myapplication.getInstance().getCacheHelper().getAsString("token"));
                String result = OkHttpPool.request(objectJson.toString(), OkHttpPool.getHeader("/app/test-template/list", objectJson));
                if (TextUtils.isEmpty(result)) return;
                TemplateTestBean testBean = OkHttpPool.GSON_INSTANCE.fromJson(result, TemplateTestBean.class);
                if (testBean.errno ==0){
                    runOnUiThread(() -> {
                        testTemplateListAdapter.updateData(testBean.data.list);
                    });
                }else{
                    // A non-zero errno shows the server's message. Errno 40015 also blanks the
                    // cached token and closes this screen.
                    ToastUtil.showToast(this,testBean.errormsg);
                    if (testBean.errno == 40015){
                        Myapplication.getInstance().getCacheHelper().put("token","");
                        finish();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }
}
