/*
 * Lets the user browse template categories and open one template for preview. On start, initData
 * fetches the category list on the network executor, fills titleList and the name-to-id titleMap,
 * and shows the names in the title row. It then loads the first category's templates through
 * changeTitle, and tapping a title runs changeTitle again on that executor. The loaded templates
 * go to TemplateTrackAdapter, whose callbacks show or hide the activity's progress bar and start
 * TemplateTrackPreviewActivity with request code REQUEST_PREVIEW_TEMPLATE.
 */
package com.quaveren.jijian.edit.fragment.templatetrack;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quaveren.jijian.R;
import com.quaveren.jijian.base.BaseFragment;
import com.quaveren.jijian.base.CategoryModel;
import com.quaveren.jijian.base.ListData;
import com.quaveren.jijian.edit.EditActivity;
import com.quaveren.jijian.edit.adapter.TemplateTrackAdapter;
import com.quaveren.jijian.edit.adapter.TitleAdapter;
import com.quaveren.jijian.edit.data.ActionItem;
import com.quaveren.jijian.utils.AppExecutors;
import com.quaveren.jijian.utils.OkHttpPool;
import com.quaveren.jijian.utils.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class TemplateTrackFragment extends BaseFragment implements View.OnClickListener {

    private RecyclerView mTitle_recycler;

    private RecyclerView mItem1_recycler;

    private TitleAdapter titleAdapter;

    private TemplateTrackAdapter templateTrackAdapter;

    private EditActivity editActivity;

    /**
     * Request code given to startActivityForResult for the preview screen, so the host activity
     * can match the returned result.
     */
    public static final int REQUEST_PREVIEW_TEMPLATE = 1001;

    public static final String TRACK_RESOURCE_PATH = "TrackResourcePath";

    public static final String TRACK_DISPLAY_NAME = "TrackDisplayName";

    public static final String TRACK_TEXT_NUM = "TrackTextNum";

    private ImageView iv_submit;

    private ArrayList<String> titleList;

    private HashMap<String,String> titleMap;

    private ArrayList<ActionItem> items;

    @Override
    protected void initArguments(Bundle arguments) {

    }

    @Override
    protected int initRootView() {
        return R.layout.fragment_template_track;
    }

    @Override
    protected void initView() {
        // The host must be an EditActivity; the cast throws otherwise.
        editActivity = (EditActivity) mActivity;
        mTitle_recycler = mRootView.findViewById(R.id.title_recycler);
        mItem1_recycler = mRootView.findViewById(R.id.item1_recycler);
        iv_submit = mRootView.findViewById(R.id.iv_submit);

        iv_submit.setOnClickListener(this::onClick);
        titleList = new ArrayList<>();
        titleMap = new HashMap<>();
        items = new ArrayList<>();

        titleAdapter = new TitleAdapter(mActivity);
        titleAdapter.setActionClickListener(actionItem -> {
            // changeTitle makes a blocking request that returns the response body, so it runs on
            // the network executor and not on the main thread.
            AppExecutors.getInstance().networkIO().execute(()->{
                changeTitle(actionItem.actionName);
            });
        });
        mTitle_recycler.setAdapter(titleAdapter);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mActivity,LinearLayoutManager.HORIZONTAL,false);
        mTitle_recycler.setLayoutManager(linearLayoutManager);

        // The same directory the preview activity uses as downloadPath, so a template downloaded
        // on either screen counts as present on the other.
        templateTrackAdapter = new TemplateTrackAdapter(mActivity,mActivity.getExternalFilesDir("resource").getAbsolutePath()+"/StandardTemplate");
        mItem1_recycler.setAdapter(templateTrackAdapter);
        LinearLayoutManager linearLayoutManager2 = new LinearLayoutManager(mActivity,LinearLayoutManager.HORIZONTAL,false);
        mItem1_recycler.setLayoutManager(linearLayoutManager2);

        templateTrackAdapter.setActionClickListener(new TemplateTrackAdapter.OnItemClick() {
            @Override
            public void onClick(int pos) {
            }

            @Override
            public void onActionClick(ActionItem actionItem, int pos){
                // Hides the progress bar that onDownloadStart showed, then opens the preview with
                // actionItem.id, which changeTitle fills with the item's whole record as JSON.
                mActivity.runOnUiThread(()->{
                    editActivity.showProgressBar(false);
                    TemplateTrackPreviewActivity.start(mActivity,actionItem.id,REQUEST_PREVIEW_TEMPLATE);
                });
            }

            @Override
            public void onDownloadStart() {
                editActivity.showProgressBar(true);
            }
        });

        initData();
    }

    /**
     * Loads the templates of the category named titleStr. Its id comes from titleMap and is sent
     * as category_id, with page_size 10000 to ask for up to that many items in one page. The
     * method must run off the main thread. On a nonzero errno it returns and leaves the shown list
     * as it was, and any exception is only printed.
     */
    private void changeTitle(String titleStr) {
        try {
            String id = titleMap.get(titleStr);
            //请求分类参数
            JSONObject body = new JSONObject();
            body.put("type",1);
            body.put("page_size",10000);
            body.put("category_id",id);
            body.put("app_version","1.0.16");

            String responseList = OkHttpPool.request(body.toString(),OkHttpPool.getHeader("/source/sources/list", body));

            CategoryModel categoryModel = OkHttpPool.GSON_INSTANCE.fromJson(responseList,CategoryModel.class);
            ArrayList<ActionItem> newItems = new ArrayList<>();
            if (categoryModel.errno == 0) {
                // Each load fills its own list, which is then handed to the adapter on the main thread.
                for(int i = 0;i < categoryModel.data.list.length; i++) {
                    ActionItem actionItem = OkHttpPool.changeData(categoryModel.data.list[i]);
                    // id holds the raw list entry serialized as JSON, not an identifier;
                    // TemplateTrackPreviewActivity parses it back into ListData.
                    actionItem.id = OkHttpPool.GSON_INSTANCE.toJson(categoryModel.data.list[i]);
                    newItems.add(actionItem);
                }
            }else {
                return;
            }
            // The adapter is touched only on the main thread; because newItems is a fresh list on
            // each call, a later load never alters a list already handed over.
            mActivity.runOnUiThread(()->{
                templateTrackAdapter.updateData(newItems);
                templateTrackAdapter.notifyDataSetChanged();
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Requests the categories on the network executor. On a nonzero errno a toast shows the code
     * and nothing else happens. Otherwise the titles are rebuilt and posted, and the first
     * category is loaded on the same worker thread. If the category list is empty,
     * titleList.get(0) throws, and like any exception here its message is shown as a toast.
     */
    private void initData() {

        AppExecutors.getInstance().networkIO().execute(()->{
            try {


            //获取分类
            JSONObject body = new JSONObject();
            body.put("type", 1);


            String response = OkHttpPool.request(body.toString(),OkHttpPool.getHeader("/source/category/list", body));
            CategoryModel categoryList = OkHttpPool.GSON_INSTANCE.fromJson(response,CategoryModel.class);

            if(categoryList.errno != 0) {
                mActivity.runOnUiThread(()-> ToastUtil.showToast(getActivity(),"Unexpected code " + categoryList.errno));
                return;
            }

            List<ListData> listDataList = java.util.Arrays.asList(categoryList.data.list);
            // Both are cleared before refilling so a repeated load doesn't append duplicates; when
            // two categories share a name, the map keeps the later id.
            titleList.clear();
            titleMap.clear();
            for(int i = 0;i < listDataList.size(); i++) {
                titleList.add(listDataList.get(i).name);
                titleMap.put(listDataList.get(i).name,listDataList.get(i).id);
            }
            mActivity.runOnUiThread(()->{
                titleAdapter.updateData(titleList);
                titleAdapter.notifyDataSetChanged();
            });
            changeTitle(titleList.get(0));
            }catch (Exception e){
                mActivity.runOnUiThread(()-> ToastUtil.showToast(getActivity(),e.getMessage()));
            }

        });
    }

    @Override
    protected void initListener() {

    }

    @Override
    protected void onLazyLoad() {

    }

    @Override
    public void onClick(View view) {
        // The submit button closes this panel through the host activity.
        editActivity.hideDetailFragment();
    }
}
