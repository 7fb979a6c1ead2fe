/*
 * Fills a horizontal strip with video frames. Each bind sets the item's size, shows whatever the
 * cache holds for its time and, if that time was never requested, queues a decode. Decoding runs
 * on a single background thread, one frame at a time; each result is posted back to the main
 * thread, stored in the cache, and every matching item is refreshed. setVideoUri and setBitmapSize
 * must be called before items bind, because load reads them when it queues the work.
 */
package com.quaveren.jijian.homepage.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.quaveren.jijian.R;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The video's frames side by side, one per entry of the time list (microseconds). An entry of -2
 * is a blank end piece as wide as the gap between the strip's edge and the template window
 * (R.id.thumb_view), so that scrolling 0 puts the first frame at the window's left edge.
 * Frames load in the background into the shared cache.
 */
public class TimelineAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int PLACEHOLDER = -2;
    private int mBitmapWidth;
    private int mBitmapHeight;
    private Uri mVideoUri;
    private int[] mTimeUs = new int[0];
    /**
     * A key with a null value means the frame is still loading or could not be decoded; such times
     * are not requested again.
     */
    private HashMap<Integer, Bitmap> mCache = new HashMap<>();
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private RecyclerView mRecyclerView;

    public void setBitmapSize(int width, int height) {
        mBitmapWidth = width;
        mBitmapHeight = height;
    }

    public void setVideoUri(Uri uri) {
        mVideoUri = uri;
    }

    public void setData(int[] timeUs, HashMap<Integer, Bitmap> cache) {
        mTimeUs = timeUs;
        mCache = cache;
        notifyDataSetChanged();
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        mRecyclerView = null;
        mExecutor.shutdownNow();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ImageView view = new ImageView(parent.getContext());
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ImageView view = (ImageView) holder.itemView;
        int time = mTimeUs[position];
        // Placeholders take their width from the layout on screen: at position 0 it is the left
        // gap, at any other position the right gap.
        int width = time == PLACEHOLDER ? placeholderWidth(position == 0) : mBitmapWidth;
        view.setLayoutParams(new RecyclerView.LayoutParams(width, mBitmapHeight));
        Bitmap bitmap = time == PLACEHOLDER ? null : mCache.get(time);
        view.setImageBitmap(bitmap);
        if (time != PLACEHOLDER && bitmap == null && !mCache.containsKey(time))
            load(time);
    }

    private int placeholderWidth(boolean left) {
        if (mRecyclerView == null)
            return 0;
        View window = mRecyclerView.getRootView().findViewById(R.id.thumb_view);
        if (window == null)
            return 0;
        int[] list = new int[2];
        int[] win = new int[2];
        mRecyclerView.getLocationInWindow(list);
        window.getLocationInWindow(win);
        // Example: strip at x 0 and 1080 px wide, window at x 140 and 800 px wide, gives a left
        // gap of 140 and a right gap of 1080 - 940 = 140. A window reaching past the strip's edge
        // gives 0.
        int gap = left ? win[0] - list[0]
                : (list[0] + mRecyclerView.getWidth()) - (win[0] + window.getWidth());
        return Math.max(0, gap);
    }

    private void load(int time) {
        if (mVideoUri == null || mExecutor.isShutdown())
            return;
        // The cache, uri and sizes are captured now, so the task works with the values from the
        // time of the request even if setData or the setters run in the meantime.
        HashMap<Integer, Bitmap> cache = mCache;
        cache.put(time, null);
        Context context = mRecyclerView == null ? null : mRecyclerView.getContext().getApplicationContext();
        Uri uri = mVideoUri;
        int w = mBitmapWidth, h = mBitmapHeight;
        mExecutor.execute(() -> {
            Bitmap frame = null;
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // file URIs, or a missing RecyclerView to supply a context, use the path; every
                // other scheme goes through the context.
                if ("file".equals(uri.getScheme()) || context == null) {
                    retriever.setDataSource(uri.getPath());
                } else {
                    retriever.setDataSource(context, uri);
                }
                // OPTION_CLOSEST_SYNC returns the sync frame nearest to the time, so the picture
                // can come from slightly before or after it.
                frame = retriever.getFrameAtTime(time, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                if (frame != null && w > 0 && h > 0) {
                    frame = Bitmap.createScaledBitmap(frame, w, h, true);
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                try {
                    retriever.release();
                } catch (Exception ignored) {
                }
            }
            Bitmap result = frame;
            mHandler.post(() -> {
                // setData has swapped in another map since the request, so this result belongs to
                // an old list and is dropped.
                if (cache != mCache)
                    return;
                cache.put(time, result);
                // Every item with this time is refreshed, because the same time can appear more
                // than once in the list.
                for (int i = 0; i < mTimeUs.length; i++) {
                    if (mTimeUs[i] == time)
                        notifyItemChanged(i);
                }
            });
        });
    }

    @Override
    public int getItemCount() {
        return mTimeUs.length;
    }
}
