/*
 * Gives each thumbnail in a horizontal RecyclerView 4dp of space on both sides, and widens the
 * outer side of the first and last item to 12dp.
 */
package com.quaveren.jijian.standardtemplate.util;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Gaps between group thumbnails: 4dp each side, 12dp before the first and after the last.
 */
public class GroupThumbDecoration extends RecyclerView.ItemDecoration {
    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // dp values become pixels by multiplying by the density and truncating; at density 2.75
        // the gap is 11px and the edge is 33px.
        float density = parent.getResources().getDisplayMetrics().density;
        int gap = (int) (4 * density);
        int edge = (int) (12 * density);
        int position = parent.getChildAdapterPosition(view);
        int count = state.getItemCount();
        // With a single item, both sides get the edge.
        outRect.left = position == 0 ? edge : gap;
        outRect.right = position == count - 1 ? edge : gap;
    }
}
