/*
 * Lists the saved video drafts and runs the actions on them: open, rename, copy, delete one, and
 * delete several. On every resume it reloads the drafts from the LitePal database. It deletes
 * records whose update time and size are both empty, reverses the query order, switches between
 * the list and the empty tip, and builds a fresh adapter. The adapter reports item taps through
 * onContentClick, checkbox changes through onChecked, and a per-item edit button through
 * onEditClick. onEditClick stores editPosition, which the later copy, rename and single-delete
 * clicks in onClick read, so it must fire before them. Clicks from this fragment's panels and from
 * MainActivity's bottom menu and delete icon all go through the one onClick switch.
 */
package com.quaveren.jijian.homepage.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quaveren.jijian.R;
import com.quaveren.jijian.base.BaseFragment;
import com.quaveren.jijian.edit.EditActivity;
import com.quaveren.jijian.edit.data.TrackActionBean;
import com.quaveren.jijian.homepage.MainActivity;
import com.quaveren.jijian.homepage.SettingActivity;
import com.quaveren.jijian.homepage.adapter.DraftAdapter;
import com.quaveren.jijian.homepage.data.DraftData;
import com.quaveren.jijian.utils.OkHttpPool;
import com.quaveren.jijian.utils.ToastUtil;
import com.quaveren.jijian.utils.Utils;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.litepal.LitePal;

/**
 * Acts as the click listener for its own views and for several views owned by MainActivity, and as
 * the DraftAdapter callback. Because of this, every draft action funnels into the four callbacks
 * below.
 */
public class DraftFragment extends BaseFragment implements View.OnClickListener, DraftAdapter.OnDraftItemClick {

    /**
     * The drafts as shown, newest query results first. After a deletion it is replaced with
     * adapter.getDataList(), so that editPosition and the adapter index the same list.
     */
    private List<DraftData> dataList;
    private RecyclerView recyclerView;
    private DraftAdapter adapter;
    private LinearLayout btnSetting;
    private ConstraintLayout draft_cl;
    /**
     * These four panels are overlays shown and hidden by visibility. The rename and both delete
     * panel roots also get click listeners, so a tap on the backdrop closes them; the
     * resource-lost panel closes only through its confirm button.
     */
    private ConstraintLayout renameView;
    private ConstraintLayout deleteSingleConfirmCl;
    private ConstraintLayout deleteMultiConfirmCl;
    private ConstraintLayout resourceLostCl;
    private EditText etRename;
    private TextView tvRenameConfirm;
    private ImageView ivRenameClose;
    private TextView tvCancel;
    private LinearLayout tvEdit;
    private TextView tvDraft;
    private TextView tvDeleteSingleConfirm;
    private TextView tvDeleteSingleCancel;
    private TextView tvDeleteMultiConfirm;
    private TextView tvDeleteMultiCancel;
    private TextView tvResourceConfirm;
    private TextView tvTips;    //草稿箱界面暂无草稿时的文案
    /**
     * Written only by onEditClick. It is read by the copy, rename, rename-confirm and
     * single-delete branches of onClick.
     */
    private int editPosition;    // 重命名或复制操作的选中position


    public static DraftFragment newInstance() {
        return new DraftFragment();
    }

    @Override
    protected void initArguments(Bundle bundle) {

    }

    @Override
    protected int initRootView() {
        return R.layout.fragment_draft;
    }

    @Override
    protected void initView() {
        tvTips = mRootView.findViewById(R.id.draft_tips);
        btnSetting = (LinearLayout) mRootView.findViewById(R.id.btn_setting);
        // tvDraft and tvCancel are both bound to R.id.tv_draft_cancel, so they hold the same view
        // and share one case in onClick.
        tvDraft = (TextView) mRootView.findViewById(R.id.tv_draft_cancel);
        tvEdit = (LinearLayout) mRootView.findViewById(R.id.tv_draft_edit);
        draft_cl = (ConstraintLayout) mRootView.findViewById(R.id.draft_cl);
        recyclerView = (RecyclerView) mRootView.findViewById(R.id.recycler);
        tvCancel = (TextView) mRootView.findViewById(R.id.tv_draft_cancel);
        renameView = (ConstraintLayout) mRootView.findViewById(R.id.rename_view);
        etRename = (EditText) mRootView.findViewById(R.id.et_rename);
        tvRenameConfirm = (TextView) mRootView.findViewById(R.id.confirm);
        ivRenameClose = (ImageView) mRootView.findViewById(R.id.rename_close);
        deleteSingleConfirmCl = (ConstraintLayout) mRootView.findViewById(R.id.delete_single_confirm_view);
        tvDeleteSingleCancel = (TextView) mRootView.findViewById(R.id.delete_single_cancel);
        tvDeleteSingleConfirm = (TextView) mRootView.findViewById(R.id.delete_single_confirm);
        deleteMultiConfirmCl = (ConstraintLayout) mRootView.findViewById(R.id.delete_multi_confirm_view);
        tvDeleteMultiCancel = (TextView) mRootView.findViewById(R.id.delete_multi_cancel);
        tvDeleteMultiConfirm = (TextView) mRootView.findViewById(R.id.delete_multi_confirm);
        resourceLostCl = (ConstraintLayout) mRootView.findViewById(R.id.resource_lost_view);
        tvResourceConfirm = (TextView) mRootView.findViewById(R.id.resource_lost_confirm);
    }

    @Override
    protected void onLazyLoad() {
    }

    /**
     * 设置适配器接口监听
     */
    private void initRecycler() {
        // Called from every onResume, so each resume replaces the adapter and re-registers this
        // fragment as its listener.
        adapter = new DraftAdapter(mActivity);
        adapter.setListener(this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // Hands over the list that checkHistory has just filtered and reversed, which is why
        // onResume calls checkHistory first.
        adapter.updateData(dataList);
    }

    @Override
    protected void initListener() {
        tvEdit.setOnClickListener(this);
        btnSetting.setOnClickListener(this);
        tvDraft.setOnClickListener(this);
        tvCancel.setOnClickListener(this);
        ivRenameClose.setOnClickListener(this);
        tvRenameConfirm.setOnClickListener(this);
        tvDeleteSingleCancel.setOnClickListener(this);
        tvDeleteSingleConfirm.setOnClickListener(this);
        // Listening on the panel roots themselves is what makes the delete_single_confirm_view and
        // delete_multi_confirm_view cases in onClick work as tap-outside-to-dismiss.
        deleteSingleConfirmCl.setOnClickListener(this);
        tvDeleteMultiCancel.setOnClickListener(this);
        tvDeleteMultiConfirm.setOnClickListener(this);
        deleteMultiConfirmCl.setOnClickListener(this);
        tvResourceConfirm.setOnClickListener(this);
        ((MainActivity) mActivity).ivDelete.setOnClickListener(this);
        ((MainActivity) mActivity).tvRename.setOnClickListener(this);
        ((MainActivity) mActivity).tvCopy.setOnClickListener(this);
        ((MainActivity) mActivity).tvDelete.setOnClickListener(this);
        renameView.setOnClickListener(this);
    }

    /**
     * 切换页面状态
     *
     * @param isEmpty
     */
    private void emptyUi(boolean isEmpty) {
        // true shows only the no-draft tip; false hides the tip and shows the header bar and list.
        if (isEmpty) {
            tvTips.setVisibility(View.VISIBLE);
            draft_cl.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
        } else {
            tvTips.setVisibility(View.GONE);
            draft_cl.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 检测数据库
     */
    private void checkHistory() {
        // Walks backwards so that removing index i does not shift entries still to be visited. For
        // example, with 3 rows where row 2 is blank: it removes index 2, then checks 1 and 0
        // unchanged. A blank row, with empty update time and empty size, is deleted from both the
        // database and the list.
        dataList = LitePal.findAll(DraftData.class);
        for (int i = dataList.size() - 1; i >= 0; i--) {
            if (TextUtils.isEmpty(dataList.get(i).getUpdateTime()) && TextUtils.isEmpty(dataList.get(i).getSize())) {
                dataList.get(i).delete();
                dataList.remove(i);
            }
        }

        // Reverses the order the query returned, so the record returned last appears at the top.
        Collections.reverse(dataList);
        if (dataList.size() > 0) {
            emptyUi(false);
        } else {
            emptyUi(true);
        }
    }

    @Override
    public void onResume() {
        // Reloads from the database before building the adapter, so drafts changed in other
        // screens show up on return.
        checkHistory();
        initRecycler();
        super.onResume();
    }

    /**
     * 删除草稿后更新dataList
     */
    public void updateDataSet() {
        // Pulls the adapter's current list back into dataList after the adapter has removed
        // drafts, then redraws.
        dataList = adapter.getDataList();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.btn_setting:
                intent = new Intent(mActivity, SettingActivity.class);
                mActivity.startActivity(intent);
                break;
            // Leaves multi-select mode: swaps the edit and cancel buttons back, clears edit mode
            // in the adapter and hides MainActivity's delete icon.
            case R.id.tv_draft_cancel:
                tvEdit.setVisibility(View.VISIBLE);
                tvCancel.setVisibility(View.GONE);
                adapter.editAll(false);
                ((MainActivity) mActivity).showDeleteIcon(false);
                break;
            // Enters multi-select mode; the reverse of the cancel case.
            case R.id.tv_draft_edit:
                tvEdit.setVisibility(View.GONE);
                tvCancel.setVisibility(View.VISIBLE);
                adapter.editAll(true);
                ((MainActivity) mActivity).showDeleteIcon(true);
                break;
            // Only opens the confirmation panel; the draft is removed in the delete_single_confirm
            // case.
            case R.id.delete:
                ((MainActivity) mActivity).showBottomMenu(false);
                deleteSingleConfirmCl.setVisibility(View.VISIBLE);
                break;
            case R.id.copy:
                ((MainActivity) mActivity).showBottomMenu(false);
                // Duplicates the draft at editPosition field by field, without its id, so a new
                // database row is created. The name gets a "_copy" suffix, e.g. "Trip" becomes
                // "Trip_copy", and the update time is reset to now.
                DraftData oldData = dataList.get(editPosition);
                DraftData newData = new DraftData();
                newData.setCoverPath(oldData.getCoverPath());
                newData.setName(oldData.getName() + "_copy");
                newData.setUpdateTime("更新于" + Utils.getTimeStamp());
                newData.setSize(oldData.getSize());
                newData.setDuration(oldData.getDuration());
                newData.setSxJson(oldData.getSxJson());
                newData.setBgGroupId(oldData.getBgGroupId());
                newData.setMainCompId(oldData.getMainCompId());
                newData.setMainCompTrackId(oldData.getMainCompTrackId());
                newData.setMainTrackGroupId(oldData.getMainTrackGroupId());
                newData.setAudioGroupIds(oldData.getAudioGroupIds());
                newData.setTextStickerGroupIds(oldData.getTextStickerGroupIds());
                newData.setPipGroupIds(oldData.getPipGroupIds());
                newData.setEffectInfo(oldData.getEffectInfo());
                newData.setFilterOrAdjustInfo(oldData.getFilterOrAdjustInfo());
                newData.setVideoTrackKeyFrameInfo(oldData.getVideoTrackKeyFrameInfo());
                newData.setPipTrackKeyFrameInfo(oldData.getPipTrackKeyFrameInfo());
                newData.setHeight(oldData.getHeight());
                newData.setWidth(oldData.getWidth());
                newData.setIfSetCoverImage(oldData.getIfSetCoverImage());
                // Persisted first, then placed at the head of dataList and redrawn.
                newData.save();
                dataList.add(0, newData);
                adapter.notifyDataSetChanged();
                break;
            case R.id.rename:
                ((MainActivity) mActivity).showBottomMenu(false);
                renameView.setVisibility(View.VISIBLE);
                // Prefills the input with the current name so the user edits rather than retypes
                // it.
                etRename.setText(dataList.get(editPosition).getName());
                break;
            case R.id.confirm:
                // An empty name shows a toast and returns early, leaving the rename panel open.
                if (TextUtils.isEmpty(etRename.getText().toString())) {
                    ToastUtil.showToast(mActivity, "请输入草稿名称");
                    return;
                }
                dataList.get(editPosition).setName(etRename.getText().toString());
                dataList.get(editPosition).setUpdateTime("更新于" + Utils.getTimeStamp());
                // Writes the new name and time to the row with this draft's id, then redraws only
                // that item.
                dataList.get(editPosition).update(dataList.get(editPosition).getId());
                adapter.notifyItemChanged(editPosition);
                renameView.setVisibility(View.GONE);
                // 隐藏虚拟键盘
                InputMethodManager manager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // The same keyboard dismissal is repeated in rename_close, since either button can
                // close the panel while the input has focus.
                manager.hideSoftInputFromWindow(etRename.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                break;
            case R.id.rename_close:
                renameView.setVisibility(View.GONE);
                // 隐藏虚拟键盘
                InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(etRename.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                break;
            // Tapping the rename backdrop closes the panel.
            case R.id.rename_view:
                renameView.setVisibility(View.GONE);
                break;
            case R.id.delete_single_cancel:
            case R.id.delete_single_confirm_view:
                deleteSingleConfirmCl.setVisibility(View.GONE);
                break;
            case R.id.delete_single_confirm:
                // The adapter removes the draft; dataList is then re-read from it, and if nothing
                // is left the empty state is shown and the delete icon hidden.
                adapter.delete(editPosition);
                ((MainActivity) mActivity).showBottomMenu(false);
                dataList = adapter.getDataList();
                if (dataList.size() == 0) {
                    emptyUi(true);
                    ((MainActivity) mActivity).showDeleteIcon(false);
                }
                deleteSingleConfirmCl.setVisibility(View.GONE);
                ToastUtil.showToast(mActivity, "已删除");
                break;
            case R.id.iv_delete:
                // The confirmation opens only when at least one draft is checked; otherwise the
                // tap does nothing.
                if (adapter.getCheckedList().size() > 0) {
                    deleteMultiConfirmCl.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.delete_multi_cancel:
            case R.id.delete_multi_confirm_view:
                deleteMultiConfirmCl.setVisibility(View.GONE);
                break;
            case R.id.delete_multi_confirm:
                // Removes every checked draft through the adapter, resets the delete icon to its
                // no-selection image (as onChecked does for an empty selection) and re-syncs
                // dataList.
                adapter.deleteSelectItems();
                ((MainActivity) mActivity).ivDelete.setImageResource(R.drawable.icon_shanchu_b);
                dataList = adapter.getDataList();
                if (dataList.size() == 0) {
                    emptyUi(true);
                    ((MainActivity) mActivity).showDeleteIcon(false);
                }
                deleteMultiConfirmCl.setVisibility(View.GONE);
                ToastUtil.showToast(mActivity, "已删除");
                break;
            case R.id.resource_lost_confirm:
                resourceLostCl.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * 跳转至{@link EditActivity}
     *
     * @param position
     */
    @Override
    public void onContentClick(int position) {
        // Parses the draft's stored JSON into a TrackActionBean to check its media before opening
        // the editor.
        String json = dataList.get(position).getSxJson();
        TrackActionBean trackActionBean = OkHttpPool.GSON_INSTANCE.fromJson(json, TrackActionBean.class);
        for (TrackActionBean.Resources resources : trackActionBean.resources) {
            // Resources with an empty path are skipped. The first path whose file is gone shows
            // the resource-lost panel and aborts, so EditActivity is never opened with missing
            // media.
            if (!TextUtils.isEmpty(resources.path) && !new File(resources.path).exists()) {
                resourceLostCl.setVisibility(View.VISIBLE);
                return;
            }
        }

        Intent intent = new Intent(mActivity, EditActivity.class);
        // Passes the whole DraftData as an extra, which requires it to be Serializable or
        // Parcelable.
        intent.putExtra("DraftData", dataList.get(position));
        mActivity.startActivity(intent);
    }

    @Override
    public void onChecked(boolean isSelected, List<DraftData> selectList) {
        // Switches MainActivity's delete icon image: icon_shanchu_a while the selection is
        // non-empty, icon_shanchu_b when it is empty.
        if (selectList.size() > 0) {
            ((MainActivity) mActivity).ivDelete.setImageResource(R.drawable.icon_shanchu_a);
        } else {
            ((MainActivity) mActivity).ivDelete.setImageResource(R.drawable.icon_shanchu_b);
        }
    }

    /**
     * 显示底部
     *
     * @param editPosition
     */
    @Override
    public void onEditClick(int editPosition) {
        // Stores the tapped position for the bottom-menu actions, then shows that menu.
        this.editPosition = editPosition;
        ((MainActivity) mActivity).showBottomMenu(true);
    }
}
