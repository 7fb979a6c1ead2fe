/*
 * Lists a template's groups as live previews, with a yellow border and an edit label on the
 * selected one. Each GroupThumbView registers with its group through addView so the group can be
 * drawn into it, and unregisters when it is bound to another group. The selection lives in
 * mSelected; a click reads the holder's current position, moves the highlight by refreshing the
 * old and new items, then tells the listener.
 */
package com.quaveren.jijian.standardtemplate.adapter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.quaveren.jijian.standardtemplate.model.GroupModel;
import com.quaveren.jijian.standardtemplate.model.TemplateModel;

/**
 * One thumbnail per group (position p shows group p + 1). A tap selects a group; a tap on the
 * selected one asks to edit it.
 */
public class GroupThumbAdapter extends RecyclerView.Adapter<GroupThumbAdapter.ThumbHolder> {
    public interface OnItemSelectedListener {
        void onItemSelected(int position);

        void onItemEdit(int position);
    }

    private TemplateModel mTemplateModel;
    private OnItemSelectedListener mListener;
    /**
     * Index of the highlighted item; setTemplateModel resets it to 0.
     */
    private int mSelected = 0;

    public void setTemplateModel(TemplateModel templateModel) {
        mTemplateModel = templateModel;
        mSelected = 0;
        notifyDataSetChanged();
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        mListener = listener;
    }

    @NonNull
    @Override
    public ThumbHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        FrameLayout item = new FrameLayout(context);
        item.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        GroupThumbView thumb = new GroupThumbView(context);
        item.addView(thumb, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TextView edit = new TextView(context);
        edit.setText("编辑");
        edit.setTextColor(Color.WHITE);
        edit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        edit.setGravity(Gravity.CENTER);
        edit.setBackgroundColor(0x99000000);
        item.addView(edit, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        return new ThumbHolder(item, thumb, edit);
    }

    @Override
    public void onBindViewHolder(@NonNull ThumbHolder holder, int position) {
        // The group list is read from index 1, so the group at index 0 is never shown here.
        holder.thumb.setGroup(mTemplateModel.groups.get(position + 1));
        boolean selected = position == mSelected;
        holder.edit.setVisibility(selected ? View.VISIBLE : View.GONE);
        GradientDrawable border = new GradientDrawable();
        border.setColor(Color.TRANSPARENT);
        // A stroke width of 0 leaves unselected items without a border; setting it as the
        // foreground draws it over the preview.
        border.setStroke(selected ? 4 : 0, 0xFFFFD400);
        holder.itemView.setForeground(border);
        holder.itemView.setOnClickListener(v -> {
            // Uses the adapter position at click time, not the position from binding, because
            // items can move after they are bound.
            int p = holder.getAdapterPosition();
            if (p == RecyclerView.NO_POSITION || mListener == null)
                return;
            if (p == mSelected) {
                mListener.onItemEdit(p);
            } else {
                int old = mSelected;
                mSelected = p;
                // Both items rebind, so the border and the edit label move from the old item to
                // the new one.
                notifyItemChanged(old);
                notifyItemChanged(p);
                mListener.onItemSelected(p);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mTemplateModel == null ? 0 : mTemplateModel.groupSize;
    }

    static class ThumbHolder extends RecyclerView.ViewHolder {
        final GroupThumbView thumb;
        final TextView edit;

        ThumbHolder(View itemView, GroupThumbView thumb, TextView edit) {
            super(itemView);
            this.thumb = thumb;
            this.edit = edit;
        }
    }

    /**
     * Draws a group's canvas scaled to the view; as wide as the canvas' aspect at the given height.
     */
    static class GroupThumbView extends View {
        private GroupModel mGroup;

        GroupThumbView(Context context) {
            super(context);
        }

        void setGroup(GroupModel group) {
            // Leaving the old group first keeps the view registered with only one group at a time
            // when the holder is reused.
            if (mGroup != null)
                mGroup.removeView(this);
            mGroup = group;
            if (group != null)
                group.addView(this);
            requestLayout();
            invalidate();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int height = MeasureSpec.getSize(heightMeasureSpec);
            int width = height;
            if (mGroup != null && mGroup.getSize().getHeight() > 0)
                width = height * mGroup.getSize().getWidth() / mGroup.getSize().getHeight();
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawColor(Color.BLACK);
            // Black is drawn first, so a missing group or one of zero width shows as a black box.
            if (mGroup == null || mGroup.getSize().getWidth() <= 0)
                return;
            // The group draws in its own coordinates; scaling by view width over group width makes
            // it fit, and the clip keeps anything outside its bounds from showing.
            float scale = (float) getWidth() / mGroup.getSize().getWidth();
            canvas.save();
            canvas.scale(scale, scale);
            canvas.clipRect(0, 0, mGroup.getSize().getWidth(), mGroup.getSize().getHeight());
            mGroup.draw(canvas);
            canvas.restore();
        }
    }
}
