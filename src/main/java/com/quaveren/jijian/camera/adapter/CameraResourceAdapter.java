/*
 * Shows a row of template resource thumbnails, with an overlay on the selected one. A tap on a
 * thumbnail moves the selection and reports onClick. A tap on the selected row's overlay opens a
 * small popup menu whose three buttons report capture, replace or clip for that row and then close
 * the popup. The last popup is kept in window so dismiss can close it. ifFinish is only stored and
 * returned through setFinish and getFinish.
 */
package com.quaveren.jijian.camera.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.quaveren.jijian.R;
import com.quaveren.jijian.camera.data.TemplateData;
import com.quaveren.jijian.utils.ScreenUtil;

import java.util.ArrayList;
import java.util.List;

public class CameraResourceAdapter extends RecyclerView.Adapter<CameraResourceAdapter.TextViewHolder> {

    private Context mContext;

    private List<TemplateData> list = new ArrayList<>();

    /**
     * Defaults to 0, so the first thumbnail shows its overlay before any tap.
     */
    private int selectedPosition;

    private OnItemClick mListener;

    /**
     * Only the most recently opened popup is kept; each overlay tap replaces it with a new one.
     */
    private PopupWindow window;

    private boolean ifFinish;

    public CameraResourceAdapter(Context context) {
        this.mContext = context;
    }

    public void setFinish(boolean ifFinish) {
        this.ifFinish = ifFinish;
    }

    public boolean getFinish() {
        return ifFinish;
    }

    public void setListener(OnItemClick listener) {
        this.mListener = listener;
    }

    /**
     * Stores the list by reference and does not notify, so the rows are not redrawn until
     * something notifies the adapter, such as setSelectedPosition.
     */
    public void setList(List<TemplateData> list) {
        this.list = list;
    }

    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
        notifyDataSetChanged();
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    @Override
    public TextViewHolder onCreateViewHolder(final ViewGroup viewGroup, int i) {
        TextViewHolder viewHolder = new TextViewHolder(LayoutInflater.from(mContext)
                .inflate(R.layout.item_camera_resource_preview, viewGroup, false));
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final TextViewHolder holder, int i) {
        Glide.with(mContext).load(list.get(i).srcPath).centerCrop().into(holder.iv);
        // Only the selected row's overlay is visible, and the menu listener sits on that overlay,
        // so only the selected row can open the popup.
        if (i == selectedPosition) {
            holder.view_select.setVisibility(View.VISIBLE);
        } else {
            holder.view_select.setVisibility(View.GONE);
        }
        holder.iv.setOnClickListener(v -> {
            // The old row is notified before the index changes so both the old and the new row
            // rebind with the right overlay.
            notifyItemChanged(selectedPosition);
            selectedPosition = i;
            notifyItemChanged(selectedPosition);
            if (mListener != null) {
                mListener.onClick(i);
            }
        });
        holder.view_select.setOnClickListener(v -> {
            // The cast requires the adapter to be built with an Activity context. The layout is
            // inflated with no parent because the PopupWindow sets its own size.
            View view = ((Activity) mContext).getLayoutInflater().inflate(R.layout.view_pop_up_menu, null);

            view.findViewById(R.id.capture).setOnClickListener(v1 -> {
                if (mListener != null) {
                    mListener.onClickCapture(i);
                }
                window.dismiss();
            });

            view.findViewById(R.id.replace).setOnClickListener(v1 -> {
                if (mListener != null) {
                    mListener.onClickReplace(i);
                }
                window.dismiss();
            });

            view.findViewById(R.id.clip).setOnClickListener(v1 -> {
                if (mListener != null) {
                    mListener.onClickClip(i);
                }
                window.dismiss();
            });
            // The popup is 180dp by 40dp. The x offset centres it over the row by subtracting half
            // the extra width; for example, a row at 300px that is 100px wide, with the popup
            // 360px wide, gives 300 - 130 = 170. With bottom gravity, the y offset of 160dp is
            // measured up from the bottom edge.
            window = new PopupWindow(view, ScreenUtil.INSTANCE.dp2px(180f), ScreenUtil.INSTANCE.dp2px(40f));
            window.setOutsideTouchable(false);
            // Makes the popup focusable so it takes input while it is shown.
            window.setFocusable(true);
            //展示的位置
            window.showAtLocation(holder.view_select, Gravity.BOTTOM | Gravity.LEFT,
                    holder.itemView.getLeft() - ((ScreenUtil.INSTANCE.dp2px(180f) - holder.itemView.getWidth()) / 2), ScreenUtil.INSTANCE.dp2px(160f));
        });
    }

    /**
     * Does nothing if no popup has been opened yet; otherwise it closes the last one.
     */
    public void dismiss() {
        if (window != null) {
            window.dismiss();
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public class TextViewHolder extends RecyclerView.ViewHolder {
        ImageView iv;
        FrameLayout view_select;

        public TextViewHolder(View view) {
            super(view);
            iv = view.findViewById(R.id.iv);
            view_select = view.findViewById(R.id.view_select);
        }
    }

    public interface OnItemClick {
        void onClick(int position);

        void onClickCapture(int position);

        void onClickReplace(int position);

        void onClickClip(int position);
    }
}
