/*
 * Shows a list of bitmaps, each with a delete button, and sends taps to a single listener. Both
 * the image and the delete button report the row's position through onItemClick, with isDelete
 * telling which one was tapped. The adapter never changes the list itself, so removing a row is
 * left to the listener.
 */
package com.quaveren.jijian.camera.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.quaveren.jijian.R;

import java.util.ArrayList;
import java.util.List;

public class CameraThumbAdapter extends RecyclerView.Adapter<CameraThumbAdapter.TextViewHolder> {

    private Context mContext;

    private List<Bitmap> mList = new ArrayList<>();

    private OnCameraThumbItemClick mListener;

    public CameraThumbAdapter(Context context) {
        this.mContext = context;
    }

    @Override
    public TextViewHolder onCreateViewHolder(final ViewGroup viewGroup, int i) {
        TextViewHolder viewHolder = new TextViewHolder(LayoutInflater.from(mContext)
                .inflate(R.layout.item_camera_thumb, viewGroup, false));
        return viewHolder;
    }

    /**
     * Stores the list by reference and does not notify; nothing is redrawn until the adapter is
     * notified.
     */
    public void setDataList(List<Bitmap> list) {
        this.mList = list;
    }

    @Override
    public void onBindViewHolder(TextViewHolder holder, int position) {
        // The bitmap is set directly, with no loader, so each row shows the object in the list as
        // it is.
        holder.iv.setImageBitmap(mList.get(position));
        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Sends the position bound to this holder, with isDelete true. While no listener
                // is set, the tap is dropped.
                if (mListener != null) {
                    mListener.onItemClick(position, true);
                }
            }
        });
        holder.iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    // A tap on the image itself reports the same position with isDelete false.
                    mListener.onItemClick(position, false);
                }
            }
        });
    }

    public void setListener(OnCameraThumbItemClick listener) {
        this.mListener = listener;
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    public class TextViewHolder extends RecyclerView.ViewHolder {
        ImageView iv;
        ImageView delete;

        public TextViewHolder(View view) {
            super(view);
            iv = view.findViewById(R.id.iv);
            delete = view.findViewById(R.id.delete);
        }
    }

    /**
     * isDelete is true for the delete button and false for the image.
     */
    public interface OnCameraThumbItemClick {
        void onItemClick(int position, boolean isDelete);

    }
}
