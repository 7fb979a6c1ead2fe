/*
 * Draws the main-track thumbnail strip: a padding block at each end and, between them, one segment
 * per main track whose width comes from its duration through TrackUtil. getBitmap pulls the main
 * tracks from ActionManager's listener and rebuilds one bean per track. Images get a single square
 * thumbnail that is tiled. Videos get a strip stitched from frames that arrive asynchronously and
 * are cached by path in shaderBitmaps. updateVideoTrack lays the segments end to end, and
 * updateSelfMaxDuration sums their durations less transitions, which sets the measured width and
 * is reported to TrackUtil.
 */
package com.quaveren.jijian.edit.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.quaveren.jijian.R;
import com.quaveren.jijian.edit.data.TrackBean;
import com.quaveren.jijian.edit.manager.ActionManager;
import com.quaveren.jijian.edit.utils.TrackUtil;
import com.quaveren.jijian.utils.ScreenUtil;
import com.quaveren.jijian.utils.Utils;
import com.quaveren.jijian.utils.VideoFrameRetriever;
import com.quaveren.sxedit.SXMediaTrack;
import com.quaveren.sxedit.SXResource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideoCoverView extends View {

    /**
     * One bean per main track, in track order; updateVideoTrack relies on this order to chain
     * start positions.
     */
    private List<TrackBean> videoTrackBeanList = new ArrayList<>();
    // Frame callbacks write strips from the bitmap executor while the UI thread reads them.
    private Map<String, Bitmap> shaderBitmaps = Collections.synchronizedMap(new HashMap<>());

    private Bitmap mDefaultBitmap;

    /**
     * Keyed by track id, so tracks sharing an id keep only the last duration.
     */
    HashMap<String, Double> durationMap = new HashMap<>();
    double mSelfMaxDuration;


    /**
     * Thumbnail size and drawn row height; video frames and image thumbnails are squared to this.
     */
    private int mHeight = ScreenUtil.INSTANCE.dp2px(54);
    private int mDurationWidth;
    /**
     * Width of the padding drawn before the first and after the last segment.
     */
    private int mBlackWidth = ScreenUtil.INSTANCE.dp2px(102);
    private Bitmap blackBitmap;
    private float pxSize;
    private Bitmap mBitmap;

    public VideoCoverView(Context context) {
        this(context, null);
    }

    public VideoCoverView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoCoverView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Scaled so its height equals mHeight. With mHeight at 162 px and a 200 px tall picture,
        // the factor is 0.81.
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_default_pic);
        mDefaultBitmap = Utils.scaleBitmap(bitmap, mHeight * 1.0f / bitmap.getHeight());
        // Solid panel-colored block used as the padding at both ends; its width also offsets the
        // first segment.
        blackBitmap = Bitmap.createBitmap(mBlackWidth, mHeight, Bitmap.Config.ARGB_8888);
        blackBitmap.eraseColor(getResources().getColor(R.color.bg_edit_panel));

        mBitmap = blackBitmap;

        // One dp in pixels, used for the 2 dp top and bottom inset of each segment.
        pxSize = ScreenUtil.INSTANCE.dp2px(1);
    }


    private void addVideoTracks(List<SXMediaTrack> sxMediaTracks) {
        videoTrackBeanList.clear();
        for (SXMediaTrack track : sxMediaTracks) {
            TrackBean bean = new TrackBean();
            SXResource sxResource = track.getResource();
            double duration = sxResource.getDuration();
            String path = sxResource.getResourcePath();
            if (track.isStaticImage()) {
                // Images are laid out as 3 seconds of original duration and use one centered
                // square thumbnail, or the default picture if the file does not decode.
                bean.mediaType = 3;
                bean.origDuration = 3.0;
                bean.srcPath = path;
                Bitmap bitmap1 = BitmapFactory.decodeFile(bean.srcPath);
                if (bitmap1 == null) {
                    bitmap1 = mDefaultBitmap;
                }
                bean.shaderBitmap = Utils.centerSquareScaleBitmap(bitmap1, mHeight);
            } else {
                bean.mediaType = 0;
                bean.mSpeed = ActionManager.getInstance().getListener().getSpeed(track);
                // Original duration is adjusted by speed: a 10 s clip at speed 2 gives 5 s.
                bean.origDuration = duration / bean.mSpeed;
                bean.srcPath = path;
                // Frames are fetched only for a path not yet cached; otherwise the cached strip is
                // reused.
                if (!shaderBitmaps.containsKey(path)) {
                    int duration_length = 1000;
                    // bitmapDuration is the time one mHeight-wide square covers, times 1000. The
                    // slot count is that coverage divided into the video length plus one: 10000
                    // over 3000 gives 3 + 1 = 4 slots.
                    double bitmapDuration = TrackUtil.getInstance().getDurationByLength(mHeight) * duration_length;
                    double videoDuration;
                    videoDuration = TrackUtil.getInstance().getLocalVideoDuration(bean.srcPath);
                    Bitmap[] bitmaps = new Bitmap[(int) (videoDuration / bitmapDuration) + 1];
                    // Fill the empty slots with the first frame until the real frames arrive
                    new Thread(() -> {
                        Bitmap bitmap1 = Utils.getBitmapFrameAt(bean.srcPath, -1L);
                        Bitmap bitmap = Utils.centerSquareScaleBitmap(bitmap1, mHeight);
                        bitmap1.recycle();
                        post(() -> {
                            Bitmap currentShaderBitmap;
                            // The frame callback writes the same array from another thread, so
                            // filling and stitching are done under its lock.
                            synchronized (bitmaps) {
                                for (int i = 0; i < bitmaps.length; i++) {
                                    if (bitmaps[i] == null) {
                                        bitmaps[i] = bitmap;
                                    }
                                }
                                // Stitches all slots into one strip of mHeight-sized squares;
                                // placeholder slots keep the strip full length until real frames
                                // replace them.
                                currentShaderBitmap = TrackUtil.getInstance().add2Bitmap(bitmaps, mHeight, mHeight);
                            }
                            shaderBitmaps.put(path, currentShaderBitmap);
                            if (bean != null && currentShaderBitmap != null) {
                                bean.shaderBitmap = currentShaderBitmap;
                            }
                            applyStrip(path);
                            invalidate();
                        });
                    }).start();
                    // Requests one frame per bitmapDuration. Each arrival stores its frame at its
                    // index, restitches the whole strip and caches it, so the strip sharpens frame
                    // by frame.
                    TrackUtil.getInstance().getVideoBitmap(bean.srcPath, mHeight, (int) bitmapDuration, new VideoFrameRetriever.FrameCallback() {
                        @Override
                        public void onGetFrame(Bitmap bitmap, int index) {
                            Bitmap currentShaderBitmap = null;
                            // Indices beyond the slot count are dropped.
                            if (track != null && index < bitmaps.length) {
                                synchronized (bitmaps) {
                                    bitmaps[index] = bitmap;
                                    currentShaderBitmap = TrackUtil.getInstance().add2Bitmap(bitmaps, mHeight, mHeight);
                                }
                                shaderBitmaps.put(path, currentShaderBitmap);
                            }
                            if (bean != null && currentShaderBitmap != null) {
                                bean.shaderBitmap = currentShaderBitmap;
                            }
                            post(() -> {
                                applyStrip(path);
                                invalidate();
                            });
                        }
                    });
                } else {
                    bean.shaderBitmap = shaderBitmaps.get(path);
                }
                // Until a strip is stitched, the segment shows the default picture.
                if (bean.shaderBitmap == null) {
                    bean.shaderBitmap = mDefaultBitmap;
                }
            }
            // Layout and drawing use this trimmed duration, not origDuration.
            bean.duration = track.getDuration();
            bean.id = track.getTrackId();
            bean.track = track;
            videoTrackBeanList.add(bean);
        }
        updateVideoTrack(true);
        requestLayout();
        invalidate();
    }

    /**
     * Runs on the UI thread through post. It updates every video bean with the same path, so
     * repeated clips all show the newest strip.
     */
    private void applyStrip(String path) {
        Bitmap strip = shaderBitmaps.get(path);
        if (strip == null) {
            return;
        }
        for (TrackBean b : videoTrackBeanList) {
            if (b.mediaType == 0 && path.equals(b.srcPath)) {
                b.shaderBitmap = strip;
            }
        }
    }

    /**
     * Chains segments: the first starts after the padding, and each later one starts at the
     * previous end. With 306 px padding and widths 300 and 150, the spans are 306 to 606 and 606
     * to 756.
     */
    private void updateVideoTrack(boolean updateTotal) {
        List<TrackBean> list = new ArrayList<>();
        for (int i = 0; i < videoTrackBeanList.size(); i++) {
            TrackBean trackBean = videoTrackBeanList.get(i);
            trackBean.durationWidth = TrackUtil.getInstance().getDurationWidth(trackBean.duration);
            if (i == 0) {
                trackBean.mStartX = blackBitmap.getWidth();
            } else {
                TrackBean beforeTrack = list.get(i - 1);
                trackBean.mStartX = beforeTrack.mEndX;
            }
            trackBean.touchPoint = 0;
            trackBean.mEndX = trackBean.mStartX + trackBean.durationWidth;
            trackBean.mEndFrameIndex = trackBean.mStartFrameIndex + trackBean.duration;
            list.add(trackBean);
        }
        videoTrackBeanList.clear();
        videoTrackBeanList.addAll(list);
        updateSelfMaxDuration(videoTrackBeanList, updateTotal);
    }

    /**
     * Only tracks with positive duration count, each adding its duration less its own transition.
     * Tracks of 5 s with a 1 s transition and 4 s give 8 s.
     */
    private void updateSelfMaxDuration(List<TrackBean> trackBeans, boolean updateTotal) {
        durationMap.clear();
        mSelfMaxDuration = 0;
        for (TrackBean bean : trackBeans) {
            durationMap.put(bean.id, bean.duration);
            if (bean.duration > 0) {
                if (bean.track instanceof SXMediaTrack) {
                    SXMediaTrack track = (SXMediaTrack) bean.track;
                    if (track.hasTransition()) {
                        double transitionDuration = track.getTransitionDuration();
                        mSelfMaxDuration -= transitionDuration;
                    }

                }
                mSelfMaxDuration += bean.duration;

            }
        }
        updateTotalDuration(mSelfMaxDuration, updateTotal);
    }

    private void updateTotalDuration(double duration, boolean updateTotal) {
        mDurationWidth = TrackUtil.getInstance().getDurationWidth(duration);
        // Reported as track 1's maximum; updateTotal is passed through unchanged.
        TrackUtil.getInstance().updateMaxTrackDuration(1, duration, updateTotal);
        requestLayout();
        invalidate();
    }

    public void getBitmap() {
        List mainTracks = ActionManager.getInstance().getListener().getMainTracks();
        addVideoTracks(mainTracks);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Content width plus padding on both sides; height is taken from the spec size whatever
        // its mode.
        int totalWidth = mDurationWidth + blackBitmap.getWidth() * 2;
        int totalHeight = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(totalWidth, totalHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint paint = new Paint();
        canvas.drawBitmap(blackBitmap, 0, 0, paint);
        for (int i = 0; i < videoTrackBeanList.size(); i++) {
            TrackBean bean = videoTrackBeanList.get(i);
            // i1 is where the strip's origin lands: the segment start moved left by the width of
            // mStartFrameIndex, so a trimmed clip shows its strip from its in-point. A start of
            // 606 with a 60 px offset draws from 546, clipped to r.
            int durationWidth = TrackUtil.getInstance().getDurationWidth(bean.mStartFrameIndex);
            int i1 = bean.mStartX - durationWidth;
            if (((SXMediaTrack) bean.track).isStaticImage()) {
                // Images are painted by tiling the thumbnail, translated to i1 so the tiles line
                // up with the segment.
                BitmapShader bitmapShader = new BitmapShader(bean.shaderBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                Matrix matrix = new Matrix();
                matrix.postTranslate(i1, 0);
                bitmapShader.setLocalMatrix(matrix);
                paint.setShader(bitmapShader);
            }
            RectF r;
            // The first segment keeps its left edge. Each right edge is pulled in by half its own
            // transition width, and later left edges by half the previous track's, so a 40 px
            // transition trims 20 px from each neighbour.
            if (i == 0) {
                SXMediaTrack track = (SXMediaTrack) bean.track;
                if (track.hasTransition()) {
                    double transitionDuration = ((SXMediaTrack) bean.track).getTransitionDuration();
                    r = new RectF(bean.mStartX, 2 * pxSize,
                            bean.mEndX - TrackUtil.getInstance().getDurationWidth(transitionDuration) / 2, mHeight - 2 * pxSize);
                } else {
                    r = new RectF(bean.mStartX, 2 * pxSize, bean.mEndX, mHeight - 2 * pxSize);
                }
            } else {
                double curDuration = 0;
                if (((SXMediaTrack) bean.track).hasTransition()) {
                    curDuration = ((SXMediaTrack) bean.track).getTransitionDuration();
                }
                TrackBean preTrack = videoTrackBeanList.get(i - 1);
                //取出前一个轨道的转场时间
                double preDuration = 0;
                if (((SXMediaTrack) preTrack.track).hasTransition()) {
                    preDuration = ((SXMediaTrack) preTrack.track).getTransitionDuration();
                }
                r = new RectF(bean.mStartX + TrackUtil.getInstance().getDurationWidth(preDuration) / 2, 2 * pxSize,
                        bean.mEndX - TrackUtil.getInstance().getDurationWidth(curDuration) / 2, mHeight - 2 * pxSize);
            }

            if (((SXMediaTrack) bean.track).isStaticImage()) {
                canvas.drawRect(r, paint);
            } else {
                canvas.save();
                canvas.clipRect(r);
                canvas.drawBitmap(bean.shaderBitmap, i1, 0, paint);
                canvas.restore();
            }
            // Stores the right edge actually drawn, after the transition trim.
            bean.showingEnd = r.right;
        }
        if (videoTrackBeanList.size() > 0) {
            // The trailing padding starts at the last segment's laid-out end, not its trimmed
            // edge.
            canvas.drawBitmap(blackBitmap, videoTrackBeanList.get(videoTrackBeanList.size() - 1).mEndX, 0, paint);
        }
    }

    public int getContentWidth() {
        // Visible width without the two paddings.
        return getWidth() - mBlackWidth * 2;
    }


}
