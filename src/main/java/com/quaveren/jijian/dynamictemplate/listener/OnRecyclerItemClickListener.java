/*
 * Turns raw touches on a RecyclerView into item tap and long-press callbacks. Each event, whether
 * seen while intercepting or while handling, goes to one gesture detector. The detector's listener
 * finds the child view under the touch point and passes its ViewHolder to the abstract onItemClick
 * or onItemLongClick. The RecyclerView given to the constructor is the one searched, so the
 * listener belongs on that same view.
 */
package com.quaveren.jijian.dynamictemplate.listener;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.GestureDetectorCompat;
import androidx.recyclerview.widget.RecyclerView;

public abstract class OnRecyclerItemClickListener implements RecyclerView.OnItemTouchListener {
    private GestureDetectorCompat mGestureDetector;
    private RecyclerView recyclerView;

    public OnRecyclerItemClickListener(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        mGestureDetector = new GestureDetectorCompat(recyclerView.getContext(), new ItemTouchHelperGestureListener());
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        mGestureDetector.onTouchEvent(e);
        // Returning false leaves the event with the RecyclerView and its children, so scrolling
        // and child clicks keep working while the detector only watches.
        return false;//不打断事件的传递
    }


    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        mGestureDetector.onTouchEvent(e);
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

    private class ItemTouchHelperGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // A touch over padding or a gap between items finds no child and produces no callback.
            View childView = recyclerView.findChildViewUnder(e.getX(), e.getY());
            if (childView != null) {
                RecyclerView.ViewHolder viewHolder = recyclerView.getChildViewHolder(childView);
                onItemClick(viewHolder);
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            View childView = recyclerView.findChildViewUnder(e.getX(), e.getY());
            if (childView != null) {
                RecyclerView.ViewHolder viewHolder = recyclerView.getChildViewHolder(childView);
                onItemLongClick(viewHolder);
            }
        }
    }

    /**
     * item 被点击事件
     *
     */
    public abstract void onItemClick(RecyclerView.ViewHolder vh);

    /**
     * item 被长按事件
     */
    public abstract void onItemLongClick(RecyclerView.ViewHolder vh);
}
