/*
 * Builds the create tab: four cards launch the editor, the camera, the template tab and the
 * dynamic template screen, and rows of template items are added below them. initView starts a
 * background job that fetches the category list and then the items of each category one request at
 * a time, storing raw responses and parsed lists in step by index. Results reach the UI only as
 * messages to the handler, which builds rows, toasts an error or opens the template preview, and
 * hides the progress bar that initView shows in each of these cases. The raw response strings are
 * cached so the template card can hand them to MainActivity.
 */
package com.quaveren.jijian.homepage.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;

import com.quaveren.jijian.R;
import com.quaveren.jijian.base.BaseFragment;
import com.quaveren.jijian.base.CategoryModel;
import com.quaveren.jijian.base.ListData;
import com.quaveren.jijian.camera.CameraActivity;
import com.quaveren.jijian.dynamictemplate.DynamicTemplateActivity;
import com.quaveren.jijian.edit.EditActivity;
import com.quaveren.jijian.homepage.MainActivity;
import com.quaveren.jijian.homepage.widget.HomePageRecyclerItem;
import com.quaveren.jijian.standardtemplate.TemplatePreviewActivity;
import com.quaveren.jijian.utils.AppExecutors;
import com.quaveren.jijian.utils.OkHttpPool;
import com.quaveren.jijian.utils.ScreenUtil;
import com.quaveren.jijian.utils.ToastUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CreateFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Intent extra keys: one for the local template folder path, one for the template item as
     * JSON.
     */
    private final static String KEY_FOLDER = "KEY_FOLDER";
    private final static String DEMO_VIDEO = "DEMO_VIDEO";
    /**
     * Handler codes: rows are ready; a request failed with the toast text in obj; a download
     * finished with its ListData in obj.
     */
    private static final int INIT_RECYCLER = 1001;
    private static final int NETWORK_ERROR = 1002;
    private static final int DOWNLOAD_FINISH = 1003;
    /**
     * Entry i holds the items of category i in categoryArrayList, and initRecycler pairs the two
     * lists by that index.
     */
    private List<List<ListData>> itemArrayList = new ArrayList<>();
    private List<ListData> categoryArrayList = new ArrayList<>();
    private LinearLayout container;
    private CardView cvEdit;
    /**
     * Raw JSON of the category response and, per category, the raw item response; both are written
     * on the network thread and read by the template card click.
     */
    public String categoryString;
    public ArrayList<String> itemString = new ArrayList<>();
    private String downloadPath;

    /**
     * Bound to the looper of the thread that constructs the fragment, so these cases run there and
     * not on the network thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case INIT_RECYCLER:
                    initRecycler();
                    ((MainActivity) mActivity).showProgressBar(false);
                    break;
                case NETWORK_ERROR:
                    ToastUtil.showToast(getActivity(), (String) msg.obj);
                    ((MainActivity) mActivity).showProgressBar(false);
                    break;
                case DOWNLOAD_FINISH:

                    ToastUtil.showToast(getActivity(), "下载完成。");
                    ((MainActivity) mActivity).showProgressBar(false);
                    // Opens the preview with the folder path built from downloadPath plus the name
                    // OkHttpPool derives from the item url, along with the item itself as JSON.
                    Intent intent = new Intent(getActivity(), TemplatePreviewActivity.class);
                    ListData listData = (ListData) msg.obj;
                    intent.putExtra(KEY_FOLDER, downloadPath + "/" + OkHttpPool.getUrlName(listData.url));
                    intent.putExtra(DEMO_VIDEO, OkHttpPool.GSON_INSTANCE.toJson(listData));
                    getActivity().startActivity(intent);
                    break;
                default:
                    break;
            }
        }
    };

    public static CreateFragment newInstance() {
        CreateFragment fragment = new CreateFragment();
        return fragment;
    }

    @Override
    protected int initRootView() {
        return R.layout.fragment_create;
    }

    @Override
    protected void initView() {
        // Download root: the app-specific external resource directory with a StandardTemplate
        // subfolder; DOWNLOAD_FINISH appends the template name to it.
        downloadPath = getActivity().getExternalFilesDir("resource").getAbsolutePath() + "/StandardTemplate";
        cvEdit = mRootView.findViewById(R.id.cv_edit);
        cvEdit.setOnClickListener(this);
        findViewById(R.id.template_edit).setOnClickListener(this);
        findViewById(R.id.cv_paishe).setOnClickListener(this);
        findViewById(R.id.cv_yijiandapian).setOnClickListener(this);
        container = mRootView.findViewById(R.id.container);
        // Requests run on the network executor, so the main thread never blocks on them.
        AppExecutors.getInstance().networkIO().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    //获取所有分类
                    String url1 = "https://api.templates.example/source/category/list";
                    String params1 = "{\"type\":1}";
                    categoryString = OkHttpPool.request(url1, params1);
                    CategoryModel categoryModel = OkHttpPool.GSON_INSTANCE.fromJson(categoryString, CategoryModel.class);
                    // A non-zero errno on the category request ends the whole load with a toast,
                    // and no rows are built.
                    if (categoryModel.errno != 0) {
                        Message message = handler.obtainMessage();
                        message.what = NETWORK_ERROR;
                        message.obj = "Unexpected code " + categoryModel.errno;
                        handler.sendMessage(message);
                        return;
                    }
                    // Arrays.asList gives a fixed-size view over the response array, read later by
                    // index.
                    categoryArrayList = Arrays.asList(categoryModel.data.list);
                    //根据分类获得相应的视频
                    String url2 = "https://api.templates.example/source/sources/list";
                    ListData[] listDataCategory = categoryModel.data.list;
                    // Clearing first keeps index i of both lists tied to category i of this
                    // response even if an earlier load had filled them.
                    itemArrayList.clear();
                    itemString.clear();
                    for (int i = 0; i < listDataCategory.length; i++) {
                        // Example: a category with id 7 gives {"type": 1,"page_size":10000,
                        // "category_id":7}, one page of up to 10000 items.
                        String params2 = "{\"type\": 1,\"page_size\":10000,  \"category_id\":"
                                + listDataCategory[i].id + "}";
                        String tempString = OkHttpPool.request(url2, params2);
                        CategoryModel categoryModelInfo = OkHttpPool.GSON_INSTANCE.fromJson(tempString, CategoryModel.class);
                        // A failed category shows an error toast and gets an empty item list, and
                        // the loop goes on with the remaining categories.
                        if (categoryModelInfo.errno == 0) {
                            itemString.add(tempString);
                            itemArrayList.add(Arrays.asList(categoryModelInfo.data.list));
                        } else {
                            // The placeholder is an empty successful response, so readers of
                            // itemString parse it like any other entry and index alignment holds.
                            itemString.add("{\"errno\":0,\"data\":{\"list\":[]}}");
                            itemArrayList.add(new ArrayList<>());
                            Message message = handler.obtainMessage();
                            message.what = NETWORK_ERROR;
                            message.obj = "Unexpected code " + categoryModelInfo.errno;
                            handler.sendMessage(message);
                        }
                    }
                    // Rows are built only when there is at least one category and one item list.
                    // Otherwise only the progress bar is hidden.
                    if (categoryArrayList.size() > 0 && itemArrayList.size() > 0) {
                        handler.sendEmptyMessage(INIT_RECYCLER);
                    } else {
                        handler.post(() -> ((MainActivity) mActivity).showProgressBar(false));
                    }
                } catch (IOException | RuntimeException e) {
                    Message message = handler.obtainMessage();
                    message.what = NETWORK_ERROR;
                    message.obj = e.getMessage();
                    handler.sendMessage(message);
                }
            }
        });
        ((MainActivity) mActivity).showProgressBar(true);

    }

    /**
     * Adds one 260 dp row for each category whose name matches one of the two titles compared
     * below; other categories are fetched but get no row.
     */
    private void initRecycler() {
        for (int i = 0; i < categoryArrayList.size(); i++) {
            if ("动感卡点".equals(categoryArrayList.get(i).name) || "时尚潮流".equals(categoryArrayList.get(i).name)) {
                HomePageRecyclerItem item = new HomePageRecyclerItem(mActivity);
                item.setUpRecycler(itemArrayList.get(i));
                item.setCategoryText(categoryArrayList.get(i).name);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ScreenUtil.INSTANCE.dp2px(260));
                container.addView(item, params);
                // Tapping an item opens the preview with only the item JSON and no folder path;
                // items with a null url are ignored.
                item.addListener(data -> {
                    if (data.url != null) {
                        Intent intent = new Intent(getActivity(), TemplatePreviewActivity.class);
                        intent.putExtra(DEMO_VIDEO, OkHttpPool.GSON_INSTANCE.toJson(data));
                        getActivity().startActivity(intent);
                    }
                });
            }
        }
    }


    @Override
    protected void initListener() {
    }

    @Override
    protected void initArguments(Bundle savedInstanceState) {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cv_edit:
                startActivity(new Intent(mActivity, EditActivity.class));
                break;
            case R.id.template_edit:
                ((MainActivity) mActivity).goToTemplateFragment(categoryString, itemString);
                break;
            case R.id.cv_paishe:
                startActivity(new Intent(mActivity, CameraActivity.class));
                break;
            case R.id.cv_yijiandapian:
                startActivity(new Intent(mActivity, DynamicTemplateActivity.class));

        }
    }

    @Override
    protected void onLazyLoad() {
    }


}
