/*
 * Shows a row of media thumbnails from a list of paths, lets the user pick one, and supports
 * deleting or editing items. mSelectPosition is the single piece of selection state: the selected
 * row shows an edit icon, the others a delete icon, and in edit mode (useForEdit) neither icon
 * shows. Taps move the selection with two targeted notifyItemChanged calls, while a delete shifts
 * the selection to match the removed index and rebinds the whole list. The listener learns of
 * deletes through onItemClick and of edit requests through onItemEditClick.
 */
package com.quaveren.jijian.dynamictemplate.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.quaveren.jijian.R;
import com.quaveren.jijian.dynamictemplate.data.SubtitleItem;
import com.quaveren.jijian.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class DynamicResourceAdapter extends RecyclerView.Adapter<DynamicResourceAdapter.TextViewHolder> {

    private List<String> paths = new ArrayList<>();
    private ArrayList<SubtitleItem> subtitleItems = new ArrayList<>();
    private Context mContext;
    /**
     * -1 means no row is selected.
     */
    private int mSelectPosition = -1;
    private boolean useForEdit = false;

    OnResourceItemClick mListener;

    public DynamicResourceAdapter(Context context) {
        mContext = context;
    }

    public void setUseForEdit(boolean value){
        useForEdit = value;
    }

    public void updateData(List<String> list) {
        // Stores the given list itself, so deletes made here remove entries from the caller's list
        // as well.
        paths = list;
        notifyDataSetChanged();
    }

    public void setSelectPosition(int position) {
        // Rows are not refreshed here; the caller must notify for the new highlight to show.
        mSelectPosition = position;
    }

    public int getSelectPosition(){
        return mSelectPosition;
    }

    public void setListener(OnResourceItemClick listener) {
        mListener = listener;
    }

    @Override
    public TextViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return new TextViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_dynamic_resource, parent, false));
    }

    @Override
    public void onBindViewHolder(TextViewHolder holder, int position) {

        Glide.with(holder.action_icon)
                .load(paths.get(position))
                .centerCrop()
                .into(holder.action_icon);

        holder.action_duration.setVisibility(View.GONE);

        if (mSelectPosition == position) {
            holder.action_icon.setBackgroundResource(R.drawable.bg_select_corner);
            holder.action_duration.setVisibility(View.GONE);
            holder.action_edit.setVisibility(View.VISIBLE);
            holder.action_delete.setVisibility(View.GONE);
        } else {
            holder.action_icon.setBackgroundResource(R.color.bg_edit_panel);

            holder.action_edit.setVisibility(View.GONE);
            holder.action_delete.setVisibility(View.VISIBLE);
        }

        // Edit mode overrides the selection branch above and hides every overlay icon.
        if (useForEdit){
            holder.action_delete.setVisibility(View.GONE);
            holder.action_duration.setVisibility(View.GONE);
            holder.action_edit.setVisibility(View.GONE);
        }

        holder.action_delete.setOnClickListener(v -> {

            // The last remaining item cannot be deleted; a toast says so and nothing changes.
            if (paths.size() == 1) {
                ToastUtil.showToast(mContext, "最后一个素材不可删除。");
            } else {
                {
                    // Keeps mSelectPosition on the same item after the removal: deleting the
                    // selected row clears it, and deleting an earlier row shifts it down. Example:
                    // with selection 3, deleting index 1 makes it 2, while deleting index 5 leaves
                    // it at 3.
                    if (mSelectPosition == position) {
                        mSelectPosition = -1;
                    } else if (mSelectPosition > position) {
                        mSelectPosition -= 1;
                    }

                    paths.remove(position);
                    notifyDataSetChanged();

                    if (mListener != null) {
                        // Reports the index that was just removed, not a tap on a row.
                        mListener.onItemClick(position);
                    }
                }
            }
        });

        holder.itemView.setOnClickListener(v -> {

            if (!useForEdit) {
                // Outside edit mode, the edit icon's visibility tells whether this row is already
                // selected: the first tap selects it, the second asks for editing.
                if (holder.action_edit.getVisibility() != View.VISIBLE) {
                    notifyItemChanged(mSelectPosition);
                    mSelectPosition = position;
                    notifyItemChanged(mSelectPosition);
                } else {
                    if (mListener != null) {
                        mListener.onItemEditClick(position);
                    }
                }
            } else {
                // In edit mode every tap both selects the row and asks for editing.
                notifyItemChanged(mSelectPosition);
                mSelectPosition = position;
                notifyItemChanged(mSelectPosition);
                if (mListener != null) {
                    mListener.onItemEditClick(position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return paths.size();
    }

    public class TextViewHolder extends RecyclerView.ViewHolder {
        ImageView action_icon;
        TextView action_duration;
        ImageView action_edit;
        ImageView action_delete;

        public TextViewHolder(View view) {
            super(view);
            action_duration = (TextView) view.findViewById(R.id.action_duration);
            action_icon = (ImageView) view.findViewById(R.id.action_icon);
            action_edit = (ImageView) view.findViewById(R.id.action_edit);
            action_delete = (ImageView) view.findViewById(R.id.action_delete);
        }
    }

    /**
     * Callbacks for the list; onItemClick carries the index of a deleted item, and onItemEditClick
     * the index of the row to edit.
     */
    public interface OnResourceItemClick {
        void onItemClick(int position);

        void onItemEditClick(int position);
    }
}
