/*
 * Draws and edits a stack of media-track rows on a timeline, one TrackBean strip per SXMediaTrack,
 * with x taken from the track's display time and y from its group index. onTouchEvent hit-tests
 * key frame icons, trim handles and strips in that order. Handle drags trim a track and commit
 * through TrackActionManager on release. A held press, fired through mHandler, becomes a
 * horizontal move that ActionManager's listener commits on release. Key frames are stored per row
 * top y in trackKeyFrameLists, and mKeyFrameList aliases the selected row's list, so onTrackSelect
 * must run before addKeyFrame or reverseKeyFrame. updateSelfMaxDuration keeps per-track end times
 * and reports the longest one to TrackUtil and to the parent's layout.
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
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.quaveren.jijian.R;
import com.quaveren.jijian.edit.EditActivity;
import com.quaveren.jijian.edit.data.KeyFrameBean;
import com.quaveren.jijian.edit.data.TrackBean;
import com.quaveren.jijian.edit.listener.KeyFrame;
import com.quaveren.jijian.edit.manager.ActionManager;
import com.quaveren.jijian.edit.manager.TrackActionManager;
import com.quaveren.jijian.edit.utils.TrackConfig;
import com.quaveren.jijian.edit.utils.TrackUtil;
import com.quaveren.jijian.homepage.data.DraftData;
import com.quaveren.jijian.homepage.data.KeyFrameInfoMap;
import com.quaveren.jijian.utils.OkHttpPool;
import com.quaveren.jijian.utils.ScreenUtil;
import com.quaveren.jijian.utils.Utils;
import com.quaveren.jijian.utils.VideoFrameRetriever;
import com.quaveren.sxedit.SXEffect;
import com.quaveren.sxedit.SXMediaTrack;
import com.quaveren.sxedit.SXResource;
import com.quaveren.sxedit.SXTrack;
import com.quaveren.sxedit.SXTrackGroup;
import com.quaveren.sxedit.types.SXFileType;
import com.quaveren.sxedit.types.SXProgressInterpolatorType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements both the TrackView callbacks that the group view drives and the KeyFrame callbacks.
 * Only the methods for media track groups, selection, touch and key frames do work; the effect and
 * main-track callbacks are empty.
 */
public class PipTrackInstance implements TrackGroupView.TrackView, KeyFrame {
    /**
     * The what value of the delayed long-press message. ACTION_UP, ACTION_CANCEL and a move of
     * more than 20 px all remove it before it fires.
     */
    private static final int EVENT_LONG_TOUCH = 20;

    private TrackGroupView parentView;
    Context context;

    private List<TrackBean> trackBeanList;
    private TrackBean mSelectedTrack = null; // 只能选中一个轨道
    /**
     * Position of mSelectedTrack in trackBeanList. canBeMove and the trim commit look up
     * neighbours and write back through this index, so it has to change together with
     * mSelectedTrack, as isClicked and onTrackSelect do.
     */
    private int mSelectedTrackIndex = 0;
    /**
     * Maps track id to that track's end time in seconds from the timeline origin. The largest
     * value becomes mSelfMaxDuration.
     */
    HashMap<String, Double> mDurationMap = new HashMap<>();
    Paint mPaint = new Paint();

    Bitmap mDefaultBitmap;
    private int mTrackHeight;

    Bitmap mLeftSeekBitmap;
    Bitmap mRightSeekBitmap;
    /**
     * Timeline width in px. updateSelfMaxDuration only ever raises it, a broadcast through
     * updateMaxDuration replaces it, and onDraw draws nothing while it is zero.
     */
    public int mMaxDurationWidth;
    public double mSelfMaxDuration;
    /**
     * One dp in pixels. Strips are inset by two of these at top and bottom to leave a gap between
     * rows, and the selection border is drawn in that gap.
     */
    private float pxSize;


    Bitmap mKeyFrameDefaultBitmap;
    Bitmap mKeyFrameBitmap;
    Bitmap mHardKeyFrameDefaultBitmap;
    Bitmap mHardKeyFrameBitmap;
    Bitmap mEaseKeyFrameDefaultBitmap;
    Bitmap mEaseKeyFrameBitmap;
    /**
     * The key frame that sits under the playhead or was last tapped. setIfReverse, selectItem and
     * deleteCurrentKeyFrame act on it and do nothing while it is null.
     */
    private KeyFrameBean mCurrentKeyFrame;

    private int mKeyFrameBitmapHeight;

    /**
     * Key frame lists keyed by a row's top y (mStartY) rather than by track id. Two tracks on the
     * same row therefore share one list, and a list survives a rebuild only while some track still
     * starts at that y.
     */
    private HashMap<Integer, ArrayList<KeyFrameBean>> trackKeyFrameLists = new HashMap<>();

    /**
     * Always the list stored in trackKeyFrameLists for the selected row once onTrackSelect has
     * run. Adding to it or removing from it changes the saved map directly.
     */
    private ArrayList<KeyFrameBean> mKeyFrameList = new ArrayList<>();

    public PipTrackInstance(TrackGroupView parentView) {
        init(parentView);
    }

    /**
     * Each bitmap setter scales the image so its height equals the track height and then redraws.
     * The seek handles therefore keep their aspect ratio but always span a full row.
     */
    public void setLeftSeekBitmap(int id) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), id);
        this.mLeftSeekBitmap = Utils.scaleBitmap(bitmap, (float) mTrackHeight * 1.0f / (float) bitmap.getHeight());
        parentView.invalidate();
    }

    public void setLeftSeekBitmap(Bitmap bitmap) {
        this.mLeftSeekBitmap = Utils.scaleBitmap(bitmap, (float) mTrackHeight * 1.0f / (float) bitmap.getHeight());
        parentView.invalidate();
    }


    public void setRightSeekBitmap(int id) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), id);
        this.mRightSeekBitmap = Utils.scaleBitmap(bitmap, (float) mTrackHeight * 1.0f / (float) bitmap.getHeight());
        parentView.invalidate();
    }

    public void setRightSeekBitmap(Bitmap bitmap) {
        this.mRightSeekBitmap = Utils.scaleBitmap(bitmap, (float) mTrackHeight * 1.0f / (float) bitmap.getHeight());
        parentView.invalidate();
    }

    /**
     * The key-frame icon setters scale to mKeyFrameBitmapHeight instead of the track height. A
     * supplied bitmap with height 0 would make the scale factor infinite.
     */
    public void setKeyFrameDefaultBitmap(int id) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), id);
        this.mKeyFrameDefaultBitmap = Utils.scaleBitmap(bitmap, (float) mKeyFrameBitmapHeight * 1.0f / (float) bitmap.getHeight());
        parentView.invalidate();
    }

    public void setKeyFrameDefaultBitmap(Bitmap bitmap) {
        this.mKeyFrameDefaultBitmap = Utils.scaleBitmap(bitmap, (float) mKeyFrameBitmapHeight * 1.0f / (float) bitmap.getHeight());
        parentView.invalidate();
    }

    public void setKeyFrameBitmap(int id) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), id);
        this.mKeyFrameBitmap = Utils.scaleBitmap(bitmap, (float) mKeyFrameBitmapHeight * 1.0f / (float) bitmap.getHeight());
        parentView.invalidate();
    }

    public void setKeyFrameBitmap(Bitmap bitmap) {
        this.mKeyFrameBitmap = Utils.scaleBitmap(bitmap, (float) mKeyFrameBitmapHeight * 1.0f / (float) bitmap.getHeight());
        parentView.invalidate();
    }

    public void setHardKeyFrameDefaultBitmap(int id) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), id);
        this.mHardKeyFrameDefaultBitmap = Utils.scaleBitmap(bitmap, (float) mKeyFrameBitmapHeight * 1.0f / (float) bitmap.getHeight());
        parentView.invalidate();
    }

    public void setHardKeyFrameDefaultBitmap(Bitmap bitmap) {
        this.mHardKeyFrameDefaultBitmap = Utils.scaleBitmap(bitmap, (float) mKeyFrameBitmapHeight * 1.0f / (float) bitmap.getHeight());
        parentView.invalidate();
    }

    public void setHardKeyFrameBitmap(int id) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), id);
        this.mHardKeyFrameBitmap = Utils.scaleBitmap(bitmap, (float) mKeyFrameBitmapHeight * 1.0f / (float) bitmap.getHeight());
        parentView.invalidate();
    }

    public void setHardKeyFrameBitmap(Bitmap bitmap) {
        this.mHardKeyFrameBitmap = Utils.scaleBitmap(bitmap, (float) mKeyFrameBitmapHeight * 1.0f / (float) bitmap.getHeight());
        parentView.invalidate();
    }

    public void setEaseKeyFrameDefaultBitmap(int id) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), id);
        this.mEaseKeyFrameDefaultBitmap = Utils.scaleBitmap(bitmap, (float) mKeyFrameBitmapHeight * 1.0f / (float) bitmap.getHeight());
        parentView.invalidate();
    }

    public void setEaseKeyFrameDefaultBitmap(Bitmap bitmap) {
        this.mEaseKeyFrameDefaultBitmap = Utils.scaleBitmap(bitmap, (float) mKeyFrameBitmapHeight * 1.0f / (float) bitmap.getHeight());
        parentView.invalidate();
    }

    public void setEaseKeyFrameBitmap(int id) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), id);
        this.mEaseKeyFrameBitmap = Utils.scaleBitmap(bitmap, (float) mKeyFrameBitmapHeight * 1.0f / (float) bitmap.getHeight());
        parentView.invalidate();
    }

    public void setEaseKeyFrameBitmap(Bitmap bitmap) {
        this.mEaseKeyFrameBitmap = Utils.scaleBitmap(bitmap, (float) mKeyFrameBitmapHeight * 1.0f / (float) bitmap.getHeight());
        parentView.invalidate();
    }

    /**
     * mIsMovingTrack is true only between the long-press message firing and ACTION_UP or
     * ACTION_CANCEL. clickX and clickY hold the ACTION_DOWN position that is used for hit-testing.
     */
    private boolean mIsMovingTrack;
    private float clickX, clickY;

    @Override
    public void init(TrackGroupView parentView) {
        this.parentView = parentView;
        context = parentView.getContext();
        // This must run before any drawing, because onDraw and the border rectangles use pxSize
        // for the row gap.
        pxSize = ScreenUtil.INSTANCE.dp2px(1);
        mTrackHeight = TrackConfig.TRACK_HEIGHT;
        trackBeanList = new ArrayList<>();
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_default_pic);
        // The scale factor is the target height over the source height. For example, a track
        // height of 120 and an icon 60 high give 2.0, which doubles both of the icon's dimensions.
        this.mDefaultBitmap = Utils.scaleBitmap(bitmap, (float) mTrackHeight * 1.0f / (float) bitmap.getHeight());

        Bitmap leftSeekBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_tiaojiekuang_zuo);
        this.mLeftSeekBitmap = Utils.scaleBitmap(leftSeekBitmap, (float) mTrackHeight * 1.0f / (float) leftSeekBitmap.getHeight());

        Bitmap rightSeekBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_tiaojiekuang_you);
        this.mRightSeekBitmap = Utils.scaleBitmap(rightSeekBitmap, (float) mTrackHeight * 1.0f / (float) rightSeekBitmap.getHeight());

        // Key frame icons are 24 dp tall regardless of track height. addKeyFrame centres them
        // vertically inside the row.
        mKeyFrameBitmapHeight = ScreenUtil.INSTANCE.dp2px(24);

        Bitmap keyFrameDefaultBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_guanjianzhen_a);
        this.mKeyFrameDefaultBitmap = Utils.scaleBitmap(keyFrameDefaultBitmap, (float) mKeyFrameBitmapHeight * 1.0f / (float) keyFrameDefaultBitmap.getHeight());

        Bitmap keyFrameBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_guanjianzhen_b);
        this.mKeyFrameBitmap = Utils.scaleBitmap(keyFrameBitmap, (float) mKeyFrameBitmapHeight * 1.0f / (float) keyFrameBitmap.getHeight());

        Bitmap hardKeyFrameDefaultBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_yingqie_a);
        this.mHardKeyFrameDefaultBitmap = Utils.scaleBitmap(hardKeyFrameDefaultBitmap, (float) mKeyFrameBitmapHeight / (float) hardKeyFrameDefaultBitmap.getHeight());

        Bitmap hardKeyFrameBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_yingqie_b);
        this.mHardKeyFrameBitmap = Utils.scaleBitmap(hardKeyFrameBitmap, (float) mKeyFrameBitmapHeight / (float) hardKeyFrameBitmap.getHeight());

        Bitmap easeKeyFrameDefaultBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_huandong_a);
        this.mEaseKeyFrameDefaultBitmap = Utils.scaleBitmap(easeKeyFrameDefaultBitmap, (float) mKeyFrameBitmapHeight / (float) easeKeyFrameDefaultBitmap.getHeight());

        Bitmap easeKeyFrameBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_huandong_b);
        this.mEaseKeyFrameBitmap = Utils.scaleBitmap(easeKeyFrameBitmap, (float) mKeyFrameBitmapHeight / (float) easeKeyFrameBitmap.getHeight());

        // Alpha 120 makes the strip being dragged draw semi-transparent. onDraw swaps this paint
        // in for the pressed track while mIsMovingTrack is set.
        mTranslucentPaint = new Paint();
        mTranslucentPaint.setAlpha(120);


        // A Handler built with only a callback uses the looper of the thread that called init, so
        // the long-press message is handled on that thread.
        mHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // When the long press fires, the pressed strip's current edges and pixel width are
                // copied into the moving fields. Drags then shift those copies and leave mStartX
                // and mEndX alone until the drop is accepted.
                if (msg.what == EVENT_LONG_TOUCH) {
                    Log.d("TAG", "handleMessage: mIsMovingTrack");
                    TrackActionManager.getInstance().onMovingDown();
                    mIsMovingTrack = true;
                    trackPressed.movingStartX = trackPressed.mStartX;
                    trackPressed.movingEndX = trackPressed.mEndX;
                    trackPressed.durationWidth = TrackUtil.getInstance().getDurationWidth(trackPressed.duration);
                    lastX = clickX;
                    // Starting a move clears any selection and tells TrackActionManager. Handles
                    // and key frame highlights therefore disappear during the drag.
                    if (mSelectedTrack != null) {
                        TrackActionManager.getInstance().onTrackUnSelect(mSelectedTrack.track);
                        mSelectedTrack = null;
                    }
                    parentView.setCanVerticalScroll(false);
                    parentView.invalidate();
                }
                return false;
            }
        });
    }

    @Override
    public void onDraw(Canvas canvas) {

        // Nothing is drawn until some width has been set, either by a track end in
        // updateSelfMaxDuration or by a broadcast.
        if (canvas == null || mMaxDurationWidth <= 0) return;

        for (int index = 0; index < trackBeanList.size(); index++) {
            TrackBean track = trackBeanList.get(index);
            {
                // The thumbnail strip is tiled with REPEAT and shifted so that its origin lines up
                // with the media's time zero rather than with the strip's left edge.
                BitmapShader bitmapShader = new BitmapShader(track.shaderBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                Matrix matrix = new Matrix();
                int left;
                Paint paint;
                RectF rectF;
                if (mIsMovingTrack && track.id.equals(trackPressed.id)) {
                    // For example, if getDurationWidth(mStartFrameIndex) returns 200 and
                    // movingStartX is 500, left is 300. Strip pixel 200, which is the first frame
                    // shown, then lands at x 500.
                    left = -TrackUtil.getInstance().getDurationWidth(track.mStartFrameIndex) + track.movingStartX;
                    rectF = new RectF(track.movingStartX,
                            track.mStartY + pxSize * 2.0f,
                            track.movingEndX,
                            (float) track.mStartY + mTrackHeight - pxSize * 2.0f);
                    paint = mTranslucentPaint;
                } else {
                    left = -TrackUtil.getInstance().getDurationWidth(track.mStartFrameIndex) + track.mStartX;
                    // 增加顶部和底部的像素空间分割上下轨道
                    rectF = new RectF(track.mStartX,
                            track.mStartY + pxSize * 2.0f,
                            track.mEndX,
                            (float) track.mStartY + mTrackHeight - pxSize * 2.0f);
                    paint = mPaint;
                }
                matrix.postTranslate(left, 0);
                bitmapShader.setLocalMatrix(matrix);
                paint.setShader(bitmapShader);
                canvas.drawRect(rectF, paint);

            }
        }


        // The border and handles are drawn only for the selected row. touchPoint selects the form:
        // 0 draws the full frame, 1 is a left-handle drag and 2 is a right-handle drag.
        if (mSelectedTrack != null) {
            Paint paint = new Paint();
            paint.setColor(context.getResources().getColor(R.color.bg_track_blake));
            Matrix leftMatrix = new Matrix();
            Matrix rightMatrix = new Matrix();
            switch (mSelectedTrack.touchPoint) {
                case 0:
                    leftMatrix.postTranslate(mSelectedTrack.mStartX - mLeftSeekBitmap.getWidth(), mSelectedTrack.mStartY);
                    canvas.drawBitmap(mLeftSeekBitmap, leftMatrix, paint);

                    RectF topRect0 = new RectF(mSelectedTrack.mStartX, mSelectedTrack.mStartY, mSelectedTrack.mEndX, mSelectedTrack.mStartY + pxSize * 2.0f);
                    RectF bottomRect0 = new RectF(mSelectedTrack.mStartX, mSelectedTrack.mStartY + mTrackHeight - pxSize * 2.0f, mSelectedTrack.mEndX, mSelectedTrack.mStartY + mTrackHeight);
                    paint.setColor(context.getResources().getColor(R.color.white));
                    canvas.drawRect(topRect0, paint);
                    canvas.drawRect(bottomRect0, paint);
                    rightMatrix.postTranslate(mSelectedTrack.mEndX, mSelectedTrack.mStartY);
                    canvas.drawBitmap(mRightSeekBitmap, rightMatrix, paint);
                    break;
                case 1:
                    // While the left edge is dragged, a dark rectangle covers the part between the
                    // old start and eventX. The border and left handle then follow eventX.
                    canvas.drawRect(new RectF(mSelectedTrack.mStartX, mSelectedTrack.mStartY, eventX, mSelectedTrack.mStartY + mTrackHeight), paint);
                    leftMatrix.postTranslate(eventX - mLeftSeekBitmap.getWidth(), mSelectedTrack.mStartY);
                    canvas.drawBitmap(mLeftSeekBitmap, leftMatrix, paint);

                    RectF topRect = new RectF(eventX, mSelectedTrack.mStartY, mSelectedTrack.mEndX, mSelectedTrack.mStartY + pxSize * 2.0f);
                    RectF bottomRect = new RectF(eventX, mSelectedTrack.mStartY + mTrackHeight - pxSize * 2.0f, mSelectedTrack.mEndX, mSelectedTrack.mStartY + mTrackHeight);
                    paint.setColor(context.getResources().getColor(R.color.white));
                    canvas.drawRect(topRect, paint);
                    canvas.drawRect(bottomRect, paint);
                    rightMatrix.postTranslate(mSelectedTrack.mEndX, mSelectedTrack.mStartY);
                    canvas.drawBitmap(mRightSeekBitmap, rightMatrix, paint);
                    break;
                case 2:
                    // This mirrors case 1: the dark cover runs from eventX to the old end, and the
                    // right handle is drawn at eventX.
                    canvas.drawRect(new RectF(eventX, mSelectedTrack.mStartY, mSelectedTrack.mEndX, mSelectedTrack.mStartY + mTrackHeight), paint);
                    leftMatrix.postTranslate(mSelectedTrack.mStartX - mLeftSeekBitmap.getWidth(), mSelectedTrack.mStartY);
                    canvas.drawBitmap(mLeftSeekBitmap, leftMatrix, paint);

                    RectF topRect2 = new RectF(mSelectedTrack.mStartX, mSelectedTrack.mStartY, eventX, mSelectedTrack.mStartY + pxSize * 2.0f);
                    RectF bottomRect2 = new RectF(mSelectedTrack.mStartX, mSelectedTrack.mStartY + mTrackHeight - pxSize * 2.0f, eventX, mSelectedTrack.mStartY + mTrackHeight);
                    paint.setColor(context.getResources().getColor(R.color.white));
                    canvas.drawRect(topRect2, paint);
                    canvas.drawRect(bottomRect2, paint);
                    rightMatrix.postTranslate(eventX, mSelectedTrack.mStartY);
                    canvas.drawBitmap(mRightSeekBitmap, rightMatrix, paint);
                    break;
            }
        }

        // The selected row's icons come from mKeyFrameList. A _b resId draws the highlighted
        // bitmap only while a track is selected; otherwise it falls back to the default bitmap.
        Paint paint = new Paint();
        for (KeyFrameBean keyFrameBean : mKeyFrameList) {
            switch (keyFrameBean.resId) {
                case R.drawable.icon_guanjianzhen_a:
                    canvas.drawBitmap(mKeyFrameDefaultBitmap, null, keyFrameBean.rectF, paint);
                    break;
                case R.drawable.icon_guanjianzhen_b:
                    if (mSelectedTrack != null) {
                        canvas.drawBitmap(mKeyFrameBitmap, null, keyFrameBean.rectF, paint);
                    } else {
                        canvas.drawBitmap(mKeyFrameDefaultBitmap, null, keyFrameBean.rectF, paint);
                    }
                    break;
                case R.drawable.icon_yingqie_a:
                    canvas.drawBitmap(mHardKeyFrameDefaultBitmap, null, keyFrameBean.rectF, paint);
                    break;
                case R.drawable.icon_yingqie_b:
                    if (mSelectedTrack != null) {
                        canvas.drawBitmap(mHardKeyFrameBitmap, null, keyFrameBean.rectF, paint);
                    } else {
                        canvas.drawBitmap(mHardKeyFrameDefaultBitmap, null, keyFrameBean.rectF, paint);
                    }
                    break;
                case R.drawable.icon_huandong_a:
                    canvas.drawBitmap(mEaseKeyFrameDefaultBitmap, null, keyFrameBean.rectF, paint);
                    break;
                case R.drawable.icon_huandong_b:
                    if (mSelectedTrack != null) {
                        canvas.drawBitmap(mEaseKeyFrameBitmap, null, keyFrameBean.rectF, paint);
                    } else {
                        canvas.drawBitmap(mEaseKeyFrameDefaultBitmap, null, keyFrameBean.rectF, paint);
                    }
                    break;
            }
        }

        // Icons of the other rows are always drawn with default bitmaps. The selected row's key is
        // skipped because its icons were just drawn from mKeyFrameList.
        for (Map.Entry<Integer, ArrayList<KeyFrameBean>> entry : trackKeyFrameLists.entrySet()) {
            if (mSelectedTrack != null && entry.getKey() == mSelectedTrack.mStartY) {
                continue;
            }
            for (KeyFrameBean keyFrameBean : entry.getValue()) {
                switch (keyFrameBean.resId) {
                    case R.drawable.icon_guanjianzhen_a:
                    case R.drawable.icon_guanjianzhen_b:
                        canvas.drawBitmap(mKeyFrameDefaultBitmap, null, keyFrameBean.rectF, paint);
                        break;
                    case R.drawable.icon_yingqie_a:
                    case R.drawable.icon_yingqie_b:
                        canvas.drawBitmap(mHardKeyFrameDefaultBitmap, null, keyFrameBean.rectF, paint);
                        break;
                    case R.drawable.icon_huandong_a:
                    case R.drawable.icon_huandong_b:
                        canvas.drawBitmap(mEaseKeyFrameDefaultBitmap, null, keyFrameBean.rectF, paint);
                        break;
                }
            }
        }
    }

    /**
     * This hit-tests the stored ACTION_DOWN position clickX/clickY with strict bounds and returns
     * the first matching bean in list order, or null.
     */
    private TrackBean getTrackAtPoint(float x, float y) {
        for (int i = 0; i < trackBeanList.size(); i++) {
            TrackBean track = trackBeanList.get(i);
            if (track.mStartX < clickX && track.mEndX > clickX && track.mStartY < clickY && track.mStartY + mTrackHeight > clickY) {
                return track;
            }
        }
        return null;
    }

    /**
     * eventX is the dragged handle edge in view x, which is the finger x plus difX. onDraw uses it
     * in cases 1 and 2 and ACTION_UP commits it.
     */
    public float eventX;
    public float eventY;
    /**
     * This is true from a handle press until ACTION_UP or ACTION_CANCEL, and while it is set
     * ACTION_MOVE trims instead of moving.
     */
    public boolean isSelectMoving;
    /**
     * The main track's scroll in px, pushed in by setMainTrackScrollX. The playhead therefore sits
     * at view x SCREEN_WIDTH_HALF + scrollX.
     */
    private int scrollX;
    /**
     * The previous finger x during a long-press move, so each ACTION_MOVE applies only the delta
     * since the last event.
     */
    private float lastX;
    private Paint mTranslucentPaint;
    private Handler mHandler;

    @Override
    public boolean onTouchEvent(MotionEvent upEvent) {
        // Branches that return early skip forwarding to the parent. All other paths fall through
        // to parentView.getOnTouchEvent.
        switch (upEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                clickX = upEvent.getX();
                clickY = upEvent.getY();
                // 判断是否点击关键帧

                boolean isClickKeyFrame = false;
                // The loop does not break, so if icons overlap, each hit one is highlighted and
                // the last one becomes mCurrentKeyFrame.
                for (KeyFrameBean keyFrameBean : mKeyFrameList) {
                    if (clickX > keyFrameBean.rectF.left && clickX < keyFrameBean.rectF.right &&
                            clickY > keyFrameBean.rectF.top && clickY < keyFrameBean.rectF.bottom) {
                        keyFrameBean.resId = changeResId(true, keyFrameBean.resId);
                        ((EditActivity) parentView.getContext()).scrollTo((int) keyFrameBean.rectF.centerX() - TrackConfig.SCREEN_WIDTH_HALF);
                        mCurrentKeyFrame = keyFrameBean;
                        parentView.invalidate();
                        isClickKeyFrame = true;
                        ((EditActivity) parentView.getContext()).showAddKeyFrameFragment("pip");
                    }
                }

                // A key frame tap consumes the event only while a track is selected. Otherwise the
                // press also goes on to the handle and strip checks.
                if (isClickKeyFrame && mSelectedTrack != null) return true;

                if (mSelectedTrack != null) {
                    if (mSelectedTrack.mLeftRect.contains(upEvent.getX(), upEvent.getY())) {
                        // difX keeps the handle edge at the same offset from the finger. For
                        // example, with a left rect right edge of 500 and a press at 488, difX is
                        // 12 and eventX starts at exactly 500.
                        mSelectedTrack.difX = mSelectedTrack.mLeftRect.right - upEvent.getX();
                        TrackActionManager.getInstance().onMovingDown();
                        parentView.setCanVerticalScroll(false);
                        eventX = upEvent.getX() + mSelectedTrack.difX;
                        eventY = upEvent.getY();
                        mSelectedTrack.touchPoint = 1;
                        isSelectMoving = true;
                        return true;
                    } else if (mSelectedTrack.mRightRect.contains(upEvent.getX(), upEvent.getY())) {
                        mSelectedTrack.difX = mSelectedTrack.mRightRect.left - upEvent.getX();
                        TrackActionManager.getInstance().onMovingDown();
                        parentView.setCanVerticalScroll(false);
                        eventX = upEvent.getX() + mSelectedTrack.difX;
                        eventY = upEvent.getY();
                        mSelectedTrack.touchPoint = 2;
                        isSelectMoving = true;
                        return true;
                    } else {
                        // A press anywhere other than a handle resets touchPoint, so onDraw shows
                        // the plain selection frame.
                        mSelectedTrack.touchPoint = 0;
                    }
                }

                // If a strip is pressed, the long-press message is queued. ACTION_UP,
                // ACTION_CANCEL or moving more than 20 px before the timeout cancels it.
                trackPressed = getTrackAtPoint(clickX, clickY);
                // 延迟一段事件判断LongTouch
                if (trackPressed != null) {
                    Log.d("TAG", "onTouchEvent: trackPressed");
                    mHandler.sendEmptyMessageDelayed(EVENT_LONG_TOUCH, ViewConfiguration.getLongPressTimeout());
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (isSelectMoving) {
                    double steer = 0;
                    if (mSelectedTrack.touchPoint == 1) {
                        // steer is the duration the track would have if the edge sat at the
                        // finger. For example, with mEndX 900, finger x 580 and difX 20, the
                        // length is 300 px converted to seconds.
                        steer = TrackUtil.getInstance().getDurationByLength(mSelectedTrack.mEndX - (upEvent.getX() + mSelectedTrack.difX));
                    } else if (mSelectedTrack.touchPoint == 2) {
                        steer = TrackUtil.getInstance().getDurationByLength((upEvent.getX() + mSelectedTrack.difX) - mSelectedTrack.mStartX);
                    }
                    // A rejected position leaves eventX at its last accepted value, so the handle
                    // stops at the limit instead of following the finger.
                    if (canBeMove(mSelectedTrackIndex, (int) (upEvent.getX() + mSelectedTrack.difX), mSelectedTrack.touchPoint, steer)) {
                        eventX = upEvent.getX() + mSelectedTrack.difX;
                        eventY = upEvent.getY();
                        if (mSelectedTrack.touchPoint == 1) {
                            double trackDuration = TrackUtil.getInstance().getDurationByLength(mSelectedTrack.mEndX - eventX);
                            trackBeanList.get(mSelectedTrackIndex).duration = trackDuration;
                        } else if (mSelectedTrack.touchPoint == 2) {
                            double trackDuration = TrackUtil.getInstance().getDurationByLength(eventX - mSelectedTrack.mStartX);
                            trackBeanList.get(mSelectedTrackIndex).duration = trackDuration;
                            // Moving the right edge also records the new end time right away
                            // without broadcasting. The timeline can then widen during the drag.
                            double selfMaxDuration = TrackUtil.getInstance().getDurationByLength(eventX - TrackConfig.SCREEN_WIDTH_HALF);
                            updateSelfMaxDuration(mSelectedTrack.id, selfMaxDuration);
                        }
                    }
                    parentView.invalidate();
                } else if (mIsMovingTrack) {
                    int dx = (int) (upEvent.getX() - lastX);
                    lastX = upEvent.getX();
                    // The start is clamped at SCREEN_WIDTH_HALF, which is timeline time zero. For
                    // example, movingStartX 560 with dx -100 gives max(460, 540) = 540 when the
                    // half width is 540. The end then follows at the fixed pixel width.
                    trackPressed.movingStartX = Math.max(trackPressed.movingStartX + dx, TrackConfig.SCREEN_WIDTH_HALF);
                    trackPressed.movingEndX = trackPressed.movingStartX + trackPressed.durationWidth;
                    parentView.invalidate();
                } else {
                    // Moving more than 20 px on either axis before the long press fires cancels
                    // it. The event is then consumed here and not forwarded to the parent.
                    if (Math.abs(clickX - upEvent.getX()) > 20 || Math.abs(clickY - upEvent.getY()) > 20) {
                        mHandler.removeMessages(EVENT_LONG_TOUCH);
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // Vertical scrolling is re-enabled and onMovingUp is sent on every release,
                // whether or not a drag took place.
                mHandler.removeMessages(EVENT_LONG_TOUCH);
                TrackActionManager.getInstance().onMovingUp();

                parentView.setCanVerticalScroll(true);
                if (isSelectMoving) {
                    // beginMsec receives touchPoint, 1 for the left edge and 2 for the right, and
                    // is passed to cutTrackOrEffect together with the updated bean.
                    int beginMsec = mSelectedTrack.touchPoint;
                    switch (mSelectedTrack.touchPoint) {
                        case 1:
                            double trackDuration = TrackUtil.getInstance().getDurationByLength(mSelectedTrack.mEndX - eventX);
                            trackBeanList.get(mSelectedTrackIndex).duration = trackDuration;
                            // A left trim keeps the media end fixed and moves the start. For
                            // example, mEndFrameIndex 8.0 and a new duration of 5.0 give
                            // mStartFrameIndex 3.0.
                            trackBeanList.get(mSelectedTrackIndex).mStartFrameIndex = trackBeanList.get(mSelectedTrackIndex).mEndFrameIndex - trackDuration;
                            trackBeanList.get(mSelectedTrackIndex).mStartX = (int) eventX;
                            trackBeanList.get(mSelectedTrackIndex).mLeftRect = new RectF();
                            // The handle rectangles are rebuilt from the new edges so that the
                            // next ACTION_DOWN hit-tests them where they are now drawn.
                            trackBeanList.get(mSelectedTrackIndex).mLeftRect = new RectF(
                                    trackBeanList.get(mSelectedTrackIndex).mStartX - mLeftSeekBitmap.getWidth(),
                                    trackBeanList.get(mSelectedTrackIndex).mStartY,
                                    trackBeanList.get(mSelectedTrackIndex).mStartX,
                                    trackBeanList.get(mSelectedTrackIndex).mStartY + mTrackHeight);
                            trackBeanList.get(mSelectedTrackIndex).mRightRect = new RectF(
                                    trackBeanList.get(mSelectedTrackIndex).mEndX,
                                    trackBeanList.get(mSelectedTrackIndex).mStartY,
                                    trackBeanList.get(mSelectedTrackIndex).mEndX + mLeftSeekBitmap.getWidth(),
                                    trackBeanList.get(mSelectedTrackIndex).mStartY + mTrackHeight);
                            break;
                        case 2:
                            double durationByLength = TrackUtil.getInstance().getDurationByLength(eventX - mSelectedTrack.mStartX);
                            trackBeanList.get(mSelectedTrackIndex).duration = durationByLength;
                            // A right trim keeps the media start fixed, so the end index is the
                            // start index plus the new duration.
                            trackBeanList.get(mSelectedTrackIndex).mEndFrameIndex = trackBeanList.get(mSelectedTrackIndex).mStartFrameIndex + durationByLength;
                            trackBeanList.get(mSelectedTrackIndex).mEndX = (int) eventX;
                            trackBeanList.get(mSelectedTrackIndex).mLeftRect = new RectF(
                                    trackBeanList.get(mSelectedTrackIndex).mStartX - mLeftSeekBitmap.getWidth(),
                                    trackBeanList.get(mSelectedTrackIndex).mStartY,
                                    trackBeanList.get(mSelectedTrackIndex).mStartX,
                                    trackBeanList.get(mSelectedTrackIndex).mStartY + mTrackHeight);
                            trackBeanList.get(mSelectedTrackIndex).mRightRect = new RectF(
                                    trackBeanList.get(mSelectedTrackIndex).mEndX,
                                    trackBeanList.get(mSelectedTrackIndex).mStartY,
                                    trackBeanList.get(mSelectedTrackIndex).mEndX + mLeftSeekBitmap.getWidth(),
                                    trackBeanList.get(mSelectedTrackIndex).mStartY + mTrackHeight);
                            break;
                    }
                    // mSelectedTrack is re-read through the index so that the notified bean is the
                    // one in the list that was just updated.
                    mSelectedTrack = trackBeanList.get(mSelectedTrackIndex);

                    TrackActionManager.getInstance().cutTrackOrEffect(mSelectedTrack, beginMsec);
                    // The committed end time is broadcast this time, unlike the silent update made
                    // during ACTION_MOVE.
                    updateSelfMaxDuration(mSelectedTrack.id, TrackUtil.getInstance().getDurationByLength(mSelectedTrack.mEndX - TrackConfig.SCREEN_WIDTH_HALF), true);

                } else if (mIsMovingTrack) {
                    mIsMovingTrack = false;
                    // The drop position is converted to seconds from timeline zero. For example, a
                    // movingStartX 100 px right of SCREEN_WIDTH_HALF becomes
                    // getDurationByLength(100).
                    double offset = TrackUtil.getInstance().getDurationByLength(trackPressed.movingStartX - TrackConfig.SCREEN_WIDTH_HALF);
                    // The bean edges and handle rects are moved only when the listener reports a
                    // change. A rejected drop draws the strip back at its old place on the
                    // invalidate that follows.
                    boolean changed = ActionManager.getInstance().getListener().setTrackOffset(trackPressed.track, offset);
                    if (changed) {
                        double maxDuration = ActionManager.getInstance().getListener().getEditManager().getDuration();
                        TrackActionManager.getInstance().updateMaxDuration(maxDuration, true);
                        trackPressed.mStartX = trackPressed.movingStartX;
                        trackPressed.mEndX = trackPressed.movingEndX;
                        trackPressed.mLeftRect.set(
                                trackPressed.mStartX - mLeftSeekBitmap.getWidth(),
                                trackPressed.mStartY,
                                trackPressed.mStartX,
                                trackPressed.mStartY + mTrackHeight
                        );

                        trackPressed.mRightRect.set(
                                trackPressed.mEndX,
                                trackPressed.mStartY,
                                trackPressed.mEndX + mLeftSeekBitmap.getWidth(),
                                trackPressed.mStartY + mTrackHeight
                        );
                        ActionManager.getInstance().getListener().updateCurrentFrame();
                        parentView.requestLayout();
                    }
                    parentView.invalidate();
                    // A finished move consumes the release without forwarding it to the parent.
                    return true;
                }

                // Both drag flags end here, so the next ACTION_MOVE with no new press does
                // nothing.
                isSelectMoving = false;
                trackPressed = null;
                break;

            // Cancel drops the pending long press and ends any drag without committing it.
            case MotionEvent.ACTION_CANCEL:
                mHandler.removeMessages(EVENT_LONG_TOUCH);
                if (isSelectMoving || mIsMovingTrack) {
                    TrackActionManager.getInstance().onMovingUp();
                    parentView.setCanVerticalScroll(true);
                    if (isSelectMoving) {
                        mSelectedTrack.touchPoint = 0;
                    }
                    isSelectMoving = false;
                    mIsMovingTrack = false;
                    trackPressed = null;
                    parentView.invalidate();
                }
                break;

        }


        return parentView.getOnTouchEvent(upEvent);
    }

    /**
     * The strip under the last ACTION_DOWN. The long-press handler and the move branches read and
     * move it, and it is null when the press missed every strip.
     */
    private TrackBean trackPressed;

    private void updateSelfMaxDuration(String trackId, double selfMaxDuration) {
        updateSelfMaxDuration(trackId, selfMaxDuration, false);
    }


    /**
     * Negative values, which are ends left of timeline zero, are ignored. Otherwise the track's
     * entry is replaced, and the maximum over all tracks is reported even when this track shrank.
     */
    private void updateSelfMaxDuration(String trackId, double selfMaxDuration, boolean isBroadcast) {
        if (selfMaxDuration < 0) return;
        mDurationMap.put(trackId, selfMaxDuration);
        mSelfMaxDuration = Collections.max(mDurationMap.values());
        int maxWidth = TrackUtil.getInstance().getDurationWidth(mSelfMaxDuration);
        // The local width only grows here. A shorter maximum reaches the timeline only through a
        // later broadcast to updateMaxDuration.
        if (mMaxDurationWidth < maxWidth) {
            mMaxDurationWidth = maxWidth;
        }
        TrackUtil.getInstance().updateMaxTrackDuration(3, mSelfMaxDuration, isBroadcast);
        parentView.requestLayout();
        parentView.invalidate();
    }


    /**
     * This builds one bean from an SXMediaTrack. Images get a single scaled picture and videos get
     * a thumbnail strip that fills in asynchronously. Both get geometry derived from display time
     * and level.
     */
    private void addMediaTracks(SXMediaTrack mediaTrack, int index) {

        TrackBean track = new TrackBean();
        track.id = mediaTrack.getTrackId();
        SXResource resource = mediaTrack.getResource();
        double resDuration = resource.getDuration();
        track.srcPath = resource.getResourcePath();

        // Images are marked mediaType 3 with a fixed origDuration of 3.0. canBeMove uses this to
        // apply neighbour limits instead of media-length limits. A file that fails to decode uses
        // the default picture.
        if (resource.getFileType() == SXFileType.Image) {
            track.mediaType = 3;
            track.origDuration = 3.0;
            Bitmap bitmap = BitmapFactory.decodeFile(track.srcPath);
            if (bitmap == null) {
                bitmap = mDefaultBitmap;
            }
            track.shaderBitmap = Utils.scaleBitmap(bitmap, mTrackHeight / (float) bitmap.getHeight());
        } else {
            track.mediaType = 0;
            track.mSpeed = ActionManager.getInstance().getListener().getSpeed(mediaTrack);
            // The usable length of a video is its resource duration divided by playback speed. For
            // example, 10 s at speed 2 gives 5 s, which bounds right-edge trims.
            track.origDuration = resDuration / track.mSpeed;
            if (!shaderBitmaps.containsKey(mediaTrack.getTrackId())) {
                // One thumbnail covers the time that mTrackHeight pixels stand for, so each frame
                // is drawn square.
                double trackFrameDuration = TrackUtil.getInstance().getDurationByLength(mTrackHeight);
                double localVideoDuration = TrackUtil.getInstance().getLocalVideoDuration(track.srcPath);
                // For example, with 0.5 s per thumbnail and a video of 4200, there are 4200 / 500
                // = 8 slots plus one, which is 9. The extra slot covers the remainder.
                int num = (int) (localVideoDuration / (trackFrameDuration * 1000)) + 1;

                Bitmap mDefaultBitmap = this.mDefaultBitmap;
                Bitmap[] bitmaps = new Bitmap[num];
                for (int i = 0; i < bitmaps.length; i++) {
                    bitmaps[i] = mDefaultBitmap;
                }

                TrackUtil.getInstance().getVideoBitmap(track.srcPath, mTrackHeight,
                        (int) (trackFrameDuration * 1000), new VideoFrameRetriever.FrameCallback() {
                            @Override
                            public void onGetFrame(Bitmap bitmap, int frameIndex) {
                                Bitmap newBitmap = null;
                                // Frames with an index past the array are dropped. Each accepted
                                // frame rebuilds the whole strip, so the default pictures are
                                // replaced as frames arrive.
                                if (frameIndex < bitmaps.length && track != null) {
                                    bitmaps[frameIndex] = bitmap;
                                    newBitmap = TrackUtil.getInstance().add2Bitmap(bitmaps, mTrackHeight, mTrackHeight);

                                    shaderBitmaps.put(track.id, newBitmap);
                                }

                                if (track != null && newBitmap != null) {
                                    track.shaderBitmap = newBitmap;
                                }

                                // The invalidate is posted to the view rather than called
                                // directly, so this callback can run off the UI thread. The
                                // strip also goes to the beans a rebuild made for this track.
                                parentView.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        Bitmap strip = shaderBitmaps.get(track.id);
                                        for (TrackBean bean : trackBeanList) {
                                            if (strip != null && bean.id.equals(track.id)) {
                                                bean.shaderBitmap = strip;
                                            }
                                        }
                                        parentView.invalidate();
                                    }
                                });
                            }
                        });
            } else {
                // A strip cached from an earlier build is reused, so rebuilding the rows does not
                // fetch the frames again.
                track.shaderBitmap = shaderBitmaps.get(mediaTrack.getTrackId());
            }

            if (track.shaderBitmap == null) {
                track.shaderBitmap = mDefaultBitmap;
            }
        }

        track.duration = mediaTrack.getDuration();
        track.mLevel = index;
        track.track = mediaTrack;  // 主要用于点击选中后会调用SDK相关方法
        track.durationWidth = TrackUtil.getInstance().getDurationWidth(mediaTrack.getDuration());
        // SCREEN_WIDTH_HALF is added because x of timeline time zero sits at half the screen
        // width, where the playhead is at scroll 0.
        track.mStartX = TrackConfig.SCREEN_WIDTH_HALF + TrackUtil.getInstance().getDurationWidth(mediaTrack.getDisplayTime());
        track.mStartFrameIndex = mediaTrack.getDisplayTime() - mediaTrack.getStartTime();  // 注意此处是startTime而非startIn
        track.touchPoint = 0;
        track.mEndX = track.mStartX + track.durationWidth;
        track.mEndFrameIndex = track.mStartFrameIndex + track.duration;
        // Rows stack downward by group index. Level 2 with a track height of 120 starts at y 240,
        // and key frames are keyed by that value.
        track.mStartY = TrackConfig.TRACK_HEIGHT * track.mLevel;
        track.mLeftRect = new RectF(track.mStartX - mLeftSeekBitmap.getWidth(), track.mLevel * mTrackHeight, track.mStartX, track.mLevel * mTrackHeight + mTrackHeight);
        track.mRightRect = new RectF(track.mEndX, track.mLevel * mTrackHeight, track.mEndX + mLeftSeekBitmap.getWidth(), track.mLevel * mTrackHeight + mTrackHeight);
        trackBeanList.add(track);

        // 是否选中轨道
        if (mSelectedTrack != null && mSelectedTrack.id.equals(track.id)) {
            mSelectedTrack = track;
        }

        // Each bean reports its own end time, so after a rebuild mSelfMaxDuration is the latest
        // end among all tracks.
        updateSelfMaxDuration(track.id, TrackUtil.getInstance().getDurationByLength(track.mEndX - TrackConfig.SCREEN_WIDTH_HALF));
    }

    // Frame callbacks write strips from the bitmap executor while the UI thread reads them.
    private Map<String, Bitmap> shaderBitmaps = Collections.synchronizedMap(new HashMap<>());

    /**
     * With needChange true, an _a icon becomes its _b variant; with false, _b goes back to _a.
     * Other ids and other combinations are returned unchanged.
     */
    private int changeResId(boolean needChange, int resId) {
        ((EditActivity) parentView.getContext()).getKeyFrameButtonPip().setEnabled(!needChange);
        switch (resId) {
            case R.drawable.icon_guanjianzhen_a:
                if (needChange) {
                    return R.drawable.icon_guanjianzhen_b;
                }
                break;
            case R.drawable.icon_guanjianzhen_b:
                if (!needChange) {
                    return R.drawable.icon_guanjianzhen_a;
                }
                break;
            case R.drawable.icon_yingqie_a:
                if (needChange) {
                    return R.drawable.icon_yingqie_b;
                }
                break;
            case R.drawable.icon_yingqie_b:
                if (!needChange) {
                    return R.drawable.icon_yingqie_a;
                }
                break;
            case R.drawable.icon_huandong_a:
                if (needChange) {
                    return R.drawable.icon_huandong_b;
                }
                break;
            case R.drawable.icon_huandong_b:
                if (!needChange) {
                    return R.drawable.icon_huandong_a;
                }
                break;
        }

        return resId;
    }

    /**
     * The whole per-row map is saved as JSON through the shared Gson instance, so the keys are row
     * y values.
     */
    public void saveKeyFrameBean(DraftData draftData) {
        KeyFrameInfoMap keyFrameInfoMap = new KeyFrameInfoMap();
        keyFrameInfoMap.info = trackKeyFrameLists;
        draftData.setPipTrackKeyFrameInfo(OkHttpPool.GSON_INSTANCE.toJson(keyFrameInfoMap));
    }

    public void setKeyFrameBean(String pipTrackKeyFrameInfo) {
        if (!TextUtils.isEmpty(pipTrackKeyFrameInfo)) {
            KeyFrameInfoMap keyFrameInfoMap = OkHttpPool.GSON_INSTANCE.fromJson(pipTrackKeyFrameInfo, KeyFrameInfoMap.class);
            // The loaded map replaces the current one wholesale. mKeyFrameList keeps its previous
            // list until onTrackSelect fetches the list for the selected row.
            trackKeyFrameLists = keyFrameInfoMap.info;

            // Icons are reset to their _a form by interpolator type, so nothing is shown as
            // highlighted after loading. Types not listed keep the resId that came from the JSON.
            for (Integer key : trackKeyFrameLists.keySet()) {
                for (KeyFrameBean keyFrameBean : trackKeyFrameLists.get(key)) {
                    switch (keyFrameBean.type) {
                        case LINEAR:
                            keyFrameBean.resId = R.drawable.icon_guanjianzhen_a;
                            break;
                        case HOLD:
                            keyFrameBean.resId = R.drawable.icon_yingqie_a;
                            break;
                        case SINE_IN_OUT:
                        case SINE_IN:
                        case SINE_OUT:
                        case ELASTIC_IN:
                        case ELASTIC_OUT:
                        case ELASTIC_IN_OUT:
                        case BOUNCE_IN:
                        case BOUNCE_OUT:
                        case BOUNCE_IN_OUT:
                            keyFrameBean.resId = R.drawable.icon_huandong_a;
                            break;
                    }
                }
            }
            parentView.invalidate();
        }
    }

    @Override
    public KeyFrameBean addKeyFrame() {
        // The new icon is centred on the playhead horizontally and on the selected row vertically,
        // with integer halves. This needs a selected track.
        RectF rectF = new RectF(TrackConfig.SCREEN_WIDTH_HALF + scrollX - mKeyFrameBitmapHeight / 2,
                mSelectedTrack.mStartY + (mTrackHeight - mKeyFrameBitmapHeight) / 2,
                TrackConfig.SCREEN_WIDTH_HALF + scrollX + mKeyFrameBitmapHeight / 2,
                mSelectedTrack.mStartY + (mTrackHeight + mKeyFrameBitmapHeight) / 2);
        boolean isContains = false;
        KeyFrameBean keyFrameBean = null;
        for (KeyFrameBean frameBean : mKeyFrameList) {
            // The test runs on a copy because RectF.intersect shrinks its receiver to the overlap
            // when they intersect, which would corrupt the stored rect.
            if (new RectF(frameBean.rectF.left, frameBean.rectF.top, frameBean.rectF.right, frameBean.rectF.bottom).intersect(rectF)) {
                keyFrameBean = frameBean;
                isContains = true;
                break;
            }
        }

        // An icon overlapping the playhead position is returned instead of adding a duplicate. A
        // new one starts highlighted and linear.
        if (!isContains) {
            keyFrameBean = new KeyFrameBean();
            keyFrameBean.rectF = rectF;
            keyFrameBean.resId = R.drawable.icon_guanjianzhen_b;
            keyFrameBean.actionName = "关键帧";
            keyFrameBean.type = SXProgressInterpolatorType.LINEAR;
            // The time is the playhead's timeline time in ms, as VideoTrackView gives it; callers
            // subtract the track start.
            keyFrameBean.time = (long) (TrackUtil.getInstance().getDurationByLength(scrollX) * 1000);
            mKeyFrameList.add(keyFrameBean);
            parentView.invalidate();
        }

        return keyFrameBean;
    }

    @Override
    public void setIfReverse(boolean ifReverse) {
        if (mCurrentKeyFrame != null) {
            mCurrentKeyFrame.ifReverse = ifReverse;
        }
    }

    /**
     * This swaps the current icon, for example to a hold or ease form chosen elsewhere, and stores
     * its label, then redraws.
     */
    @Override
    public void selectItem(int resId, String resource) {
        if (mCurrentKeyFrame != null) {
            mCurrentKeyFrame.resId = resId;
            mCurrentKeyFrame.actionName = resource;
            parentView.invalidate();
        }
    }

    @Override
    public void deleteAllKeyFrame() {
        mKeyFrameList.clear();
        parentView.invalidate();
    }

    /**
     * Only the current list loses the frame, and mCurrentKeyFrame stays set until the next
     * setMainTrackScrollX.
     */
    @Override
    public void deleteCurrentKeyFrame() {
        if (mCurrentKeyFrame != null) {
            mKeyFrameList.remove(mCurrentKeyFrame);
            parentView.invalidate();
        }
    }

    @Override
    public void setMainTrackScrollX(int scrollX) {
        this.scrollX = scrollX;
        boolean setNullFrame = true;
        // The first icon whose horizontal span strictly contains the playhead becomes current and
        // highlighted. Every other icon is reset, and if none matches, mCurrentKeyFrame becomes
        // null.
        for (KeyFrameBean keyFrameBean : mKeyFrameList) {
            boolean isInCurrent = TrackConfig.SCREEN_WIDTH_HALF + scrollX > keyFrameBean.rectF.left && TrackConfig.SCREEN_WIDTH_HALF + scrollX < keyFrameBean.rectF.right;
            if (isInCurrent) {
                if (setNullFrame) {
                    keyFrameBean.resId = changeResId(true, keyFrameBean.resId);
                    mCurrentKeyFrame = keyFrameBean;
                    setNullFrame = false;
                } else {
                    keyFrameBean.resId = changeResId(false, keyFrameBean.resId);
                }
            } else {
                keyFrameBean.resId = changeResId(false, keyFrameBean.resId);
            }
        }

        if (setNullFrame) {
            mCurrentKeyFrame = null;
        }
        if (mSelectedTrack != null) {
            parentView.invalidate();
        }
    }


    @Override
    public void reverseKeyFrame() {
        // Each icon of the selected track is mirrored across the middle of the track span using
        // newLeft = 2 * start + width - oldRight. For example, start 100, width 400 and a rect of
        // 150..174 give 426..450. duration holds a pixel width here. Each time becomes the one
        // AddKeyFrameFragment.reverseKeyFrame gives the track's key frame (time = end + display
        // start - time), so that 删除当前 still finds it.
        SXTrack track = TrackActionManager.getInstance().getCurrentSelectTrack();
        // duration holds the track length converted to pixels, and the times below are in
        // milliseconds from the track's offset and start times.
        double duration = TrackUtil.getInstance().getDurationWidth(track.getDuration());
        long displayStart = (long) (track.getOffsetTime() * 1000) + (int) (track.getStartTime() * 1000);
        long endTime = (long) ((track.getOffsetTime() + track.getDuration()) * 1000) + (int) (track.getStartTime() * 1000);
        for (KeyFrameBean keyFrameBean : mKeyFrameList) {
            float originLeft = keyFrameBean.rectF.left;
            float originRight = keyFrameBean.rectF.right;
            // Icons whose centre lies outside the selected strip are left untouched.
            if (keyFrameBean.rectF.centerX() < mSelectedTrack.mStartX || keyFrameBean.rectF.centerX() > mSelectedTrack.mStartX + duration) {
                continue;
            }
            keyFrameBean.rectF.left = mSelectedTrack.mStartX * 2 + (long) duration - originRight;
            keyFrameBean.rectF.right = mSelectedTrack.mStartX * 2 + (long) duration - originLeft;
            keyFrameBean.time = endTime + displayStart - keyFrameBean.time;
        }
        parentView.invalidate();
    }

    @Override
    public KeyFrameBean getCurrentKeyFrame() {
        return mCurrentKeyFrame;
    }

    @Override
    public ArrayList<KeyFrameBean> getAllKeyFrame() {
        return mKeyFrameList;
    }

    @Override
    public void updateMaxDuration(double maxDuration, boolean isBroadcast) {
        // A width is applied only for a positive broadcast value that differs from this view's own
        // maximum, and it can shrink the timeline.
        if (mSelfMaxDuration != maxDuration && maxDuration > 0) {
            if (isBroadcast) {
                mMaxDurationWidth = TrackUtil.getInstance().getDurationWidth(maxDuration);
                parentView.requestLayout();
                parentView.invalidate();
            }
        }
    }

    @Override
    public boolean isClicked() {
        boolean isSelected = false;
        for (int i = 0; i < trackBeanList.size(); i++) {
            TrackBean track = trackBeanList.get(i);
            if (track.mStartX < clickX && track.mEndX > clickX && track.mStartY < clickY && track.mStartY + mTrackHeight > clickY) {
                // The isSelected passed to onTrackSelect is true when another track was already
                // selected. Tapping the selected track again sends nothing but still returns true,
                // and a miss keeps the selection and returns false.
                isSelected = mSelectedTrack != null;
                if (mSelectedTrack == null || !mSelectedTrack.id.equals(track.id)) {
                    mSelectedTrack = track;
                    mSelectedTrackIndex = i;
                    mSelectedTrack.isSelected = true;
                    trackBeanList.get(i).isSelected = true;
                    TrackActionManager.getInstance().onTrackSelect(mSelectedTrack.track, isSelected);
                }
                isSelected = true;
                break;
            }
        }
        parentView.invalidate();
        return isSelected;
    }

    @Override
    public void cancelSelectTrackByClick() {
        if (mSelectedTrack != null) {
            TrackActionManager.getInstance().onTrackUnSelect(mSelectedTrack.track);
        }
        cancelSelectTrack();
    }

    private void cancelSelectTrack() {
        mSelectedTrack = null;
        parentView.invalidate();
    }

    @Override
    public void addTrackGroup(List<SXTrackGroup> trackGroups, int trackType) {
        // Only trackType 0 rebuilds, and a rebuild clears beans and durations before re-adding
        // every track of every group.
        if (trackType == 0) {
            int count = 0;
            trackBeanList.clear();
            mDurationMap.clear();
            mMaxDurationWidth = 0;
            mSelfMaxDuration = 0;


            if (trackGroups != null && trackGroups.size() > 0) {
                for (int level = 0; level < trackGroups.size(); level++) {
                    SXTrackGroup group = trackGroups.get(level);
                    if (group != null) {
                        // Every track in the groups is cast to SXMediaTrack. Any other kind throws
                        // ClassCastException.
                        for (SXTrack track : group.getTracks()) {
                            addMediaTracks((SXMediaTrack) track, level);
                            count++;
                        }
                    }
                }
            }

            // With no tracks, updateSelfMaxDuration never runs, so a zero maximum is broadcast
            // here and the layout is refreshed.
            if (count == 0) {
                TrackUtil.getInstance().updateMaxTrackDuration(3, mSelfMaxDuration, true);
                parentView.requestLayout();
                parentView.invalidate();
            }


            // Key frame lists are pruned when no rebuilt bean starts at their row y. Rows that
            // still exist keep their key frames even if a different track now occupies them.
            Set<Integer> trackKeys = trackKeyFrameLists.keySet();
            ArrayList<Integer> will2RemoveTracks = new ArrayList<>();
            for (Integer mStartY : trackKeys) {
                boolean contains = false;
                for (TrackBean trackBean : trackBeanList) {
                    if (trackBean.mStartY == mStartY) {
                        contains = true;
                        break;
                    }
                }
                if (!contains) {
                    will2RemoveTracks.add(mStartY);
                }
            }

            for (Integer mStartY : will2RemoveTracks) {
                trackKeyFrameLists.remove(mStartY);
            }
        }
    }

    @Override
    public int getMaxDurationWidth() {
        return mMaxDurationWidth;
    }

    private boolean canBeMove(int index, int startX, int touchPoint, double duration) {
        // isOutSize stops an edge crossing the opposite one. Images then may not pass the previous
        // bean's end or the next bean's start when that neighbour is on a level at or below this
        // one, and may not pass timeline zero. Videos may not trim before media time 0 or past
        // origDuration.
        return !isOutSize(touchPoint, mSelectedTrack, startX) && ((mSelectedTrack.mediaType == 3 ?
                (touchPoint == 1 ? (index == 0 ? startX > TrackConfig.SCREEN_WIDTH_HALF :
                        (trackBeanList.get(index - 1).mLevel >= trackBeanList.get(index).mLevel
                                ? startX > trackBeanList.get(index - 1).mEndX :
                                startX > TrackConfig.SCREEN_WIDTH_HALF))
                        : touchPoint == 2 && ((index + 1 == trackBeanList.size() ||
                        (trackBeanList.get(index).mLevel >= trackBeanList.get(index + 1).mLevel
                                ? startX < trackBeanList.get(index + 1).mStartX : true)))) :
                (touchPoint == 1 ? mSelectedTrack.mEndFrameIndex - duration >= 0 :
                        touchPoint == 2 && mSelectedTrack.mStartFrameIndex + duration <= mSelectedTrack.origDuration)));
    }

    /**
     * Left drags must stay left of mEndX, and right drags must stay right of mStartX. Any other
     * touchPoint passes.
     */
    private boolean isOutSize(int touchPoint, TrackBean track, int startX) {
        return touchPoint == 1 ? startX >= track.mEndX : touchPoint == 2 && startX <= track.mStartX;
    }

    @Override
    public void onTrackSelect(SXTrack track, boolean isSelected) {
        int index = 0;
        for (TrackBean trackBean : trackBeanList) {
            if (track.getTrackId().equals(trackBean.id)) {
                mSelectedTrack = trackBean;
                mSelectedTrackIndex = index;
                mSelectedTrack.isSelected = true;
                trackBeanList.get(index).isSelected = true;
                parentView.requestLayout();
                parentView.invalidate();
                break;
            }
            index++;
        }
        if (mSelectedTrack == null) return;
        // An empty list is created for a row with no key frames, so mKeyFrameList is never null
        // for a selected track and addKeyFrame adds straight into the stored map.
        if (!trackKeyFrameLists.containsKey(mSelectedTrack.mStartY)) {
            trackKeyFrameLists.put(mSelectedTrack.mStartY, new ArrayList<>());
        }
        mKeyFrameList = trackKeyFrameLists.get(mSelectedTrack.mStartY);
        parentView.invalidate();
    }

    /**
     * Selection is cleared only when the track belongs to this view. Deselecting a track of
     * another view leaves this selection alone.
     */
    @Override
    public void onTrackUnSelect(SXTrack track) {
        for (TrackBean trackBean : trackBeanList) {
            if (track.getTrackId().equals(trackBean.id)) {
                cancelSelectTrack();
            }
        }
    }

    @Override
    public int getHeight() {
        // The last bean has the highest level because beans are appended in group order, so its
        // bottom is the content height.
        return trackBeanList.size() > 0 ? trackBeanList.get(trackBeanList.size() - 1).mStartY + mTrackHeight : 0;
    }

    @Override
    public boolean canVerticalScroll() {
        // While a track is selected, the parent may not scroll vertically.
        return mSelectedTrack == null;
    }

    /**
     * Beans here are built only through addTrackGroup, so the single-track add callbacks do
     * nothing.
     */
    @Override
    public void addMainTrack(List<SXMediaTrack> mediaTracks) {
    }

    @Override
    public void addTrack(SXTrack track) {
    }

    /**
     * Effects are refused for these rows, and the effect callbacks below are empty.
     */
    @Override
    public boolean canBeAddEffect(SXEffect effect) {
        return false;
    }

    @Override
    public void cancelSelectEffectByClick() {
    }

    @Override
    public void onClickTransition(SXTrack track) {
    }

    @Override
    public void onEffectSelect(SXEffect sxEffect, boolean isMultiSelected) {
    }

    @Override
    public void onEffectUnSelect(SXEffect sxEffect) {
    }

    @Override
    public void hideDetailFragment() {
    }


    /**
     * This view tracks its own drag state in onTouchEvent, so the broadcast moving callbacks are
     * ignored.
     */
    @Override
    public void onMovingDown() {
    }

    @Override
    public void onMovingUp() {
    }

    @Override
    public void onProgressChanged(double duration) {
    }

    @Override
    public void onTouchScroll() {
    }

    @Override
    public void removeMainTrack(SXMediaTrack mediaTrack) {
    }


    @Override
    public void updateMainTrackDuration(SXMediaTrack mediaTrack) {
    }



    @Override
    public void addEffect(SXEffect effect) {
    }

    @Override
    public void updateScaleSize(float sizeWidth) {
    }

    @Override
    public void addEffectList(List<SXEffect> effectList, int level) {
    }


    @Override
    public void updateEffectDuration(SXEffect effect) {
    }

    @Override
    public void removeEffect(SXEffect effect) {
    }


    @Override
    public void updateEffect(SXEffect effect) {
    }

    @Override
    public void updateTrack(SXTrack track) {
    }

    @Override
    public void updateMainTrack(SXMediaTrack mediaTrack) {
    }

    @Override
    public void updateTrackDuration(SXTrack track) {
    }

    @Override
    public void removeTrack(SXTrack track) {
    }

}
