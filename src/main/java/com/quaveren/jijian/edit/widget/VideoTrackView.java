/*
 * Renders the main video track of a timeline editor as a horizontally scrolling strip, and lets
 * the user select clips, drag their trim handles and place key frame markers. addMainTrack turns
 * SXMediaTrack objects into TrackBean entries and starts background loads of thumbnail or
 * tiled-image bitmaps into a cache keyed by resource path. It then hands off to updateVideoTrack,
 * which gives each clip a pixel span (overlapping neighbours by transition widths) and recomputes
 * the total duration that onMeasure turns into the view width. onDraw paints clips, animation and
 * transition masks, selection handles, transition icons and key frame markers from those spans.
 * onTouchEvent runs a handle drag as ACTION_DOWN, ACTION_MOVE updates checked by canBeMove, then
 * ACTION_UP, which commits the cut through TrackActionManager; isClicked and the listener
 * callbacks drive selection, and markers are serialized to and restored from draft JSON.
 */
package com.quaveren.jijian.edit.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.ColorInt;

import com.quaveren.jijian.R;
import com.quaveren.jijian.edit.EditActivity;
import com.quaveren.jijian.edit.data.KeyFrameBean;
import com.quaveren.jijian.edit.data.TrackBean;
import com.quaveren.jijian.edit.listener.KeyFrame;
import com.quaveren.jijian.edit.listener.TrackActionListener;
import com.quaveren.jijian.edit.listener.TrackViewListener;
import com.quaveren.jijian.edit.manager.ActionManager;
import com.quaveren.jijian.edit.manager.TrackActionManager;
import com.quaveren.jijian.edit.utils.TrackConfig;
import com.quaveren.jijian.edit.utils.TrackUtil;
import com.quaveren.jijian.homepage.data.DraftData;
import com.quaveren.jijian.homepage.data.KeyFrameInfoList;
import com.quaveren.jijian.utils.OkHttpPool;
import com.quaveren.jijian.utils.ScreenUtil;
import com.quaveren.jijian.utils.Utils;
import com.quaveren.jijian.utils.VideoFrameRetriever;
import com.quaveren.sxedit.SXAnimationEffect;
import com.quaveren.sxedit.SXEffect;
import com.quaveren.sxedit.SXMediaTrack;
import com.quaveren.sxedit.SXResource;
import com.quaveren.sxedit.SXTrack;
import com.quaveren.sxedit.SXTrackGroup;
import com.quaveren.sxedit.types.SXEffectTimeFollowType;
import com.quaveren.sxedit.types.SXProgressInterpolatorType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as the main-track TrackViewListener, TrackActionListener and KeyFrame host; many of the
 * listener callbacks are left empty and do nothing for this view.
 */
public class VideoTrackView extends View implements TrackViewListener, TrackActionListener, KeyFrame {

    private static final String TAG = "VideoTrackView";
    /**
     * Obtained by casting the constructor's Context, so the view must be created with an
     * EditActivity context or construction throws ClassCastException. It is used to scroll the
     * timeline, open the key frame panel and enable or disable the key frame button.
     */
    private EditActivity mActivity;

    /**
     * The clip whose handles and border are drawn, or null when none is selected. During a drag it
     * carries touchPoint and difX. updateVideoTrack re-points it to the rebuilt bean with the same
     * id, so compare clips by id rather than by reference.
     */
    TrackBean mSelectedTrack = null;
    /**
     * Position of mSelectedTrack in videoTrackBeanList, used by the drag code to write durations
     * back. cancelSelectTrack resets it to 0, so it only means something while mSelectedTrack is
     * non-null.
     */
    private int mSelectedTrackIndex = 0;

    /**
     * Clips in main-track order. addVideoTracks swaps in a new list object after clearing the old
     * one, while updateVideoTrack refills the same object in place.
     */
    private List<TrackBean> videoTrackBeanList;
    /**
     * Pixel width of the total track duration. onMeasure adds a half-screen margin on each side,
     * and onDraw draws nothing while this is zero or negative.
     */
    private int mDurationWidth;
    /**
     * 50dp. Every clip bitmap, handle and thumbnail square is scaled to this height, and
     * transition icons to half of it.
     */
    private int mTrackHeight;

    Bitmap mDefaultBitmap;
    Bitmap mDefaultTransitionBitmap;
    Bitmap mTransitionBitmap;
    Bitmap mLeftSeekBitmap;
    Bitmap mRightSeekBitmap;

    /**
     * One dp in pixels. It is the unit for the 2dp border insets, the duration label offsets and
     * the 25dp transition hit margin in isSelectTransition.
     */
    private float pxSize;

    private boolean mShowAnimationMask = true;
    /**
     * Reused for each clip in onDraw: it is reset from the clip's drawn rectangle and then
     * narrowed to the first animation's span.
     */
    private RectF mAnimationMaskRect = new RectF();

    /**
     * Sum of the per-clip effective durations in durationMap, in seconds; updateMaxDuration
     * compares outside totals against it.
     */
    double mSelfMaxDuration;

    /**
     * Key frame markers in view coordinates. getAllKeyFrame hands out this same list, and
     * setKeyFrameBean replaces it with the deserialized one.
     */
    private ArrayList<KeyFrameBean> mKeyFrameList = new ArrayList<>();
    /**
     * Marker chosen by a tap, or by lying under the centre line in setMainTrackScrollX; delete,
     * reverse-flag and icon changes act on it. It is null when no marker covers the centre line.
     */
    private KeyFrameBean mCurrentKeyFrame;

    /**
     * 24dp: the side of the square marker rectangle and the height the marker icons are scaled to.
     */
    private int mKeyFrameBitmapHeight;
    Bitmap mKeyFrameDefaultBitmap;
    Bitmap mKeyFrameBitmap;
    Bitmap mHardKeyFrameDefaultBitmap;
    Bitmap mHardKeyFrameBitmap;
    Bitmap mEaseKeyFrameDefaultBitmap;
    Bitmap mEaseKeyFrameBitmap;

    @ColorInt
    private int mTrackSelectColor = Color.WHITE;

    @ColorInt
    private int mTransitionMaskColor = Color.parseColor("#996360FF");
    /**
     * Fills the animation span of each clip in onDraw. Its colour comes from
     * R.color.mask_animation until setAnimMaskColor changes it.
     */
    private Paint mAnimationMaskPaint;

    //时长字体颜色
    @ColorInt
    private int mTrackTextColor = Color.WHITE;
    //时长字体大小
    private float mTextSize;


    // 滚动距离
    private int scrollX;

    /**
     * Position of the latest ACTION_DOWN. isClicked and isSelectTransition read it after the touch
     * has been delivered.
     */
    private float clickX;
    private float clickY;

    /**
     * True only from an ACTION_DOWN on a trim handle until the next ACTION_UP or ACTION_CANCEL.
     */
    public boolean isSelectMoving;

    /**
     * During a handle drag, the x of the dragged clip edge: touch x plus difX, updated only while
     * canBeMove accepts the move. onDraw draws the moving handle here, and ACTION_UP turns it into
     * the committed duration.
     */
    public float eventX;

    public float eventY;


    /**
     * Track id to effective duration in seconds (clip duration minus its own transition), summed
     * into mSelfMaxDuration. A live drag replaces one entry without rebuilding the rest.
     */
    HashMap<String, Double> durationMap = new HashMap<>();

    /**
     * Thumbnail cache keyed by resource path. Background threads write to it, so reads and writes
     * go through the synchronized helpers below.
     */
    private HashMap<String, Bitmap> shaderBitmaps = new HashMap<>();

    public VideoTrackView(Context context) {
        this(context, null);
    }

    /**
     * Returns the live list, not a copy. After addVideoTracks runs, a previously returned list is
     * empty because the old object is cleared.
     */
    public List<TrackBean> getVideoTrackBeanList() {
        return videoTrackBeanList;
    }


    public VideoTrackView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Decodes each bundled icon and scales it by height: the clip placeholder and trim handles to
     * the full track height, transition icons to half of it, and key frame icons to 24dp.
     */
    public VideoTrackView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mTextSize = ScreenUtil.INSTANCE.dp2px(9);
        pxSize = ScreenUtil.INSTANCE.dp2px(1);
        mActivity = (EditActivity) context;
        mTrackHeight = ScreenUtil.INSTANCE.dp2px(50);
        videoTrackBeanList = new ArrayList<TrackBean>();

        Bitmap drawable = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_default_pic);
        // Placeholder drawn for video clips until their thumbnail strip exists, and used for
        // images whose file cannot be decoded.
        mDefaultBitmap = Utils.scaleBitmap(drawable, (mTrackHeight * 1.0f / drawable.getHeight()));


        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_jiaojiefangkuang);
        mDefaultTransitionBitmap = Utils.scaleBitmap(bitmap, ((mTrackHeight / 2) * 1.0f / bitmap.getHeight()));


        Bitmap bitmap1 = BitmapFactory.decodeResource(getResources(), R.drawable.icon_zhuanchangkuang);
        mTransitionBitmap = Utils.scaleBitmap(bitmap1, ((mTrackHeight / 2) * 1.0f / bitmap1.getHeight()));

        Bitmap bitmap2 = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_tiaojiekuang_zuo);
        mLeftSeekBitmap = Utils.scaleBitmap(bitmap2, mTrackHeight * 1.0f / bitmap2.getHeight());

        Bitmap bitmap3 = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_tiaojiekuang_you);
        mRightSeekBitmap = Utils.scaleBitmap(bitmap3, mTrackHeight * 1.0f / bitmap3.getHeight());

        mKeyFrameBitmapHeight = ScreenUtil.INSTANCE.dp2px(24);

        Bitmap bitmap4 = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_guanjianzhen_a);
        mKeyFrameDefaultBitmap = Utils.scaleBitmap(bitmap4, mKeyFrameBitmapHeight * 1.0f / bitmap4.getHeight());
        Bitmap bitmap5 = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_guanjianzhen_b);
        mKeyFrameBitmap = Utils.scaleBitmap(bitmap5, mKeyFrameBitmapHeight * 1.0f / bitmap5.getHeight());
        Bitmap bitmap6 = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_yingqie_a);
        mHardKeyFrameDefaultBitmap = Utils.scaleBitmap(bitmap6, mKeyFrameBitmapHeight * 1.0f / bitmap6.getHeight());
        Bitmap bitmap7 = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_yingqie_b);
        mHardKeyFrameBitmap = Utils.scaleBitmap(bitmap7, mKeyFrameBitmapHeight * 1.0f / bitmap7.getHeight());
        Bitmap bitmap8 = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_huandong_a);
        mEaseKeyFrameDefaultBitmap = Utils.scaleBitmap(bitmap8, mKeyFrameBitmapHeight * 1.0f / bitmap8.getHeight());
        Bitmap bitmap9 = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_huandong_b);
        mEaseKeyFrameBitmap = Utils.scaleBitmap(bitmap9, mKeyFrameBitmapHeight * 1.0f / bitmap9.getHeight());

        mAnimationMaskPaint = new Paint();
        mAnimationMaskPaint.setColor(getResources().getColor(R.color.mask_animation));
    }

    /**
     * The transition setters scale by (mTrackHeight / 2) / bitmap height. The integer halving
     * rounds an odd track height down by one pixel before scaling.
     */
    public void setDefaultTransitionBitmap(int mDefaultTransitionBitmapRes) {
        Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(), mDefaultTransitionBitmapRes);
        mDefaultTransitionBitmap = Utils.scaleBitmap(bitmap, ((mTrackHeight / 2) * 1.0f / bitmap.getHeight()));
        invalidate();
    }

    public void setDefaultTransitionBitmap(Bitmap bitmap) {
        mDefaultTransitionBitmap = Utils.scaleBitmap(bitmap, ((mTrackHeight / 2) * 1.0f / bitmap.getHeight()));
        invalidate();
    }

    public void setTransitionBitmap(int mTransitionBitmapRes) {
        Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(), mTransitionBitmapRes);
        mTransitionBitmap = Utils.scaleBitmap(bitmap, ((mTrackHeight / 2) * 1.0f / bitmap.getHeight()));
        invalidate();
    }

    public void setTransitionBitmap(Bitmap bitmap) {
        mTransitionBitmap = Utils.scaleBitmap(bitmap, ((mTrackHeight / 2) * 1.0f / bitmap.getHeight()));
        invalidate();
    }

    /**
     * Handle bitmaps are scaled to the full track height. The left handle's width also sizes both
     * touch rectangles, which are rebuilt only on the next updateVideoTrack call.
     */
    public void setLeftSeekBitmap(int mLeftSeekBitmapRes) {
        Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(), mLeftSeekBitmapRes);
        mLeftSeekBitmap = Utils.scaleBitmap(bitmap, mTrackHeight * 1.0f / bitmap.getHeight());
        invalidate();
    }

    public void setLeftSeekBitmap(Bitmap bitmap) {
        mLeftSeekBitmap = Utils.scaleBitmap(bitmap, mTrackHeight * 1.0f / bitmap.getHeight());
        invalidate();
    }

    public void setRightSeekBitmap(int mRightSeekBitmapRes) {
        Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(), mRightSeekBitmapRes);
        mRightSeekBitmap = Utils.scaleBitmap(bitmap, mTrackHeight * 1.0f / bitmap.getHeight());
        invalidate();
    }

    public void setRightSeekBitmap(Bitmap bitmap) {
        mRightSeekBitmap = Utils.scaleBitmap(bitmap, mTrackHeight * 1.0f / bitmap.getHeight());
        invalidate();
    }

    /**
     * Key frame icon setters scale to mKeyFrameBitmapHeight. onDraw stretches each icon into its
     * marker's rectF anyway, so this scaling mainly sets the bitmap's resolution.
     */
    public void setKeyFrameDefaultBitmap(int mKeyFrameDefaultBitmapRes) {
        Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(), mKeyFrameDefaultBitmapRes);
        mKeyFrameDefaultBitmap = Utils.scaleBitmap(bitmap, mKeyFrameBitmapHeight * 1.0f / bitmap.getHeight());
        invalidate();
    }

    public void setKeyFrameDefaultBitmap(Bitmap bitmap) {
        mKeyFrameDefaultBitmap = Utils.scaleBitmap(bitmap, mKeyFrameBitmapHeight * 1.0f / bitmap.getHeight());
        invalidate();
    }

    public void setKeyFrameBitmap(int mKeyFrameBitmapRes) {
        Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(), mKeyFrameBitmapRes);
        mKeyFrameBitmap = Utils.scaleBitmap(bitmap, mKeyFrameBitmapHeight * 1.0f / bitmap.getHeight());
        invalidate();
    }

    public void setKeyFrameBitmap(Bitmap bitmap) {
        mKeyFrameBitmap = Utils.scaleBitmap(bitmap, mKeyFrameBitmapHeight * 1.0f / bitmap.getHeight());
        invalidate();
    }

    public void setHardKeyFrameDefaultBitmap(int mHardKeyFrameDefaultBitmapRes) {
        Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(), mHardKeyFrameDefaultBitmapRes);
        mHardKeyFrameDefaultBitmap = Utils.scaleBitmap(bitmap, mKeyFrameBitmapHeight * 1.0f / bitmap.getHeight());
        invalidate();
    }

    public void setHardKeyFrameDefaultBitmap(Bitmap bitmap) {
        mHardKeyFrameDefaultBitmap = Utils.scaleBitmap(bitmap, mKeyFrameBitmapHeight * 1.0f / bitmap.getHeight());
        invalidate();
    }

    public void setHardKeyFrameBitmap(int mHardKeyFrameBitmapRes) {
        Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(), mHardKeyFrameBitmapRes);
        mHardKeyFrameBitmap = Utils.scaleBitmap(bitmap, mKeyFrameBitmapHeight * 1.0f / bitmap.getHeight());
        invalidate();
    }

    public void setHardKeyFrameBitmap(Bitmap bitmap) {
        mHardKeyFrameBitmap = Utils.scaleBitmap(bitmap, mKeyFrameBitmapHeight * 1.0f / bitmap.getHeight());
        invalidate();
    }

    public void setEaseKeyFrameDefaultBitmap(int mEaseKeyFrameDefaultBitmapRes) {
        Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(), mEaseKeyFrameDefaultBitmapRes);
        mEaseKeyFrameDefaultBitmap = Utils.scaleBitmap(bitmap, mKeyFrameBitmapHeight * 1.0f / bitmap.getHeight());
        invalidate();
    }

    public void setEaseKeyFrameDefaultBitmap(Bitmap bitmap) {
        mEaseKeyFrameDefaultBitmap = Utils.scaleBitmap(bitmap, mKeyFrameBitmapHeight * 1.0f / bitmap.getHeight());
        invalidate();
    }

    public void setEaseKeyFrameBitmap(int mEaseKeyFrameBitmapRes) {
        Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(), mEaseKeyFrameBitmapRes);
        mEaseKeyFrameBitmap = Utils.scaleBitmap(bitmap, mKeyFrameBitmapHeight * 1.0f / bitmap.getHeight());
        invalidate();
    }

    public void setEaseKeyFrameBitmap(Bitmap bitmap) {
        mEaseKeyFrameBitmap = Utils.scaleBitmap(bitmap, mKeyFrameBitmapHeight * 1.0f / bitmap.getHeight());
        invalidate();
    }

    public void setAnimMaskColor(@ColorInt int color) {
        mAnimationMaskPaint.setColor(color);
        invalidate();
    }

    public void setTrackSelectColor(@ColorInt int mTrackSelectColor) {
        this.mTrackSelectColor = mTrackSelectColor;
        invalidate();
    }

    public void setTransitionMaskColor(@ColorInt int mTransitionMaskColor) {
        this.mTransitionMaskColor = mTransitionMaskColor;
        invalidate();
    }

    public void setDurationTextColor(@ColorInt int color) {
        this.mTrackTextColor = color;
        invalidate();
    }

    /**
     * Takes the size in dp and converts it to pixels before storing it.
     */
    public void setDurationTextSize(int size) {
        this.mTextSize = ScreenUtil.INSTANCE.dp2px(size);
        invalidate();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN on a handle, or on a marker while a clip is selected, returns true
        // directly. Every other path returns super.onTouchEvent, which decides whether the rest of
        // the gesture reaches this view.
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:

                clickX = event.getX();
                clickY = event.getY();

                boolean hitKeyFrame = false;
                // The loop does not stop at the first hit: every marker under the finger switches
                // to its selected icon, and the last one becomes mCurrentKeyFrame. Scrolling to
                // centerX - SCREEN_WIDTH_HALF brings that marker under the centre line.
                for (KeyFrameBean bean : mKeyFrameList) {
                    if (bean.rectF.contains(clickX, clickY)) {
                        bean.resId = changeResId(true, bean.resId);
                        mActivity.scrollTo((int) bean.rectF.centerX() - TrackConfig.SCREEN_WIDTH_HALF);
                        mCurrentKeyFrame = bean;
                        invalidate();
                        mActivity.showAddKeyFrameFragment("main");
                        hitKeyFrame = true;
                    }
                }
                // With no clip selected, a marker tap still selects the marker but then continues
                // to the default handling.
                if (hitKeyFrame && mSelectedTrack != null) {
                    return true;
                }
                if (mSelectedTrack != null) {
                    // mLeftRect's right edge is mStartX, so difX is the finger's offset from the
                    // clip edge. Adding it back keeps the edge under the same relative spot.
                    // Example: mStartX 540 and a touch at 520 give difX 20 and eventX 540.
                    if (mSelectedTrack.mLeftRect.contains(event.getX(), event.getY())) {
                        mSelectedTrack.difX = mSelectedTrack.mLeftRect.right - event.getX();
                        TrackActionManager.getInstance().onMovingDown();
                        eventX = event.getX() + mSelectedTrack.difX;
                        eventY = event.getY();
                        // touchPoint 1 means the left handle, 2 the right and 0 neither;
                        // ACTION_MOVE, ACTION_UP, canBeMove and onDraw all branch on it.
                        mSelectedTrack.touchPoint = 1;
                        isSelectMoving = true;
                        return true;
                    } else if (mSelectedTrack.mRightRect.contains(event.getX(), event.getY())) {
                        // For the right handle the reference edge is mRightRect.left, which equals
                        // mEndX.
                        mSelectedTrack.difX = mSelectedTrack.mRightRect.left - event.getX();
                        TrackActionManager.getInstance().onMovingDown();
                        eventX = event.getX() + mSelectedTrack.difX;
                        eventY = event.getY();
                        mSelectedTrack.touchPoint = 2;
                        isSelectMoving = true;
                        return true;
                    } else {
                        // A touch elsewhere keeps the selection but returns the outline to its
                        // resting form.
                        mSelectedTrack.touchPoint = 0;
                    }
                }

                break;
            case MotionEvent.ACTION_MOVE:

                // isSelectMoving is set only in the ACTION_DOWN branches that have already checked
                // mSelectedTrack, and the dereferences below rely on that.
                if (isSelectMoving) {
                    //左边距或者右边距
                    int touchPoint = mSelectedTrack.touchPoint;
                    //假设移动x
                    if (touchPoint == 1) {
                        // Left handle: the new length runs from the candidate edge to the fixed
                        // mEndX. Example: mEndX 1000 and a candidate edge at 600 give 400 px,
                        // which getDurationByLength turns into seconds for canBeMove. mStartX
                        // itself stays put until ACTION_UP.
                        double distance = mSelectedTrack.mEndX - (event.getX() + mSelectedTrack.difX);
                        double durationByLength = TrackUtil.getInstance().getDurationByLength((float) distance);
                        boolean canBeMove = canBeMove(mSelectedTrackIndex, (int) (event.getX() + mSelectedTrack.difX), mSelectedTrack.touchPoint, durationByLength);
                        if (canBeMove) {
                            eventX = event.getX() + mSelectedTrack.difX;
                            eventY = event.getY();
                            // Writing the duration and updating durationMap now makes the track
                            // width and total duration follow the finger before anything is
                            // committed.
                            videoTrackBeanList.get(mSelectedTrackIndex).duration =
                                    TrackUtil.getInstance().getDurationByLength(mSelectedTrack.mEndX - eventX);
                            updateSelfMaxDuration(videoTrackBeanList.get(mSelectedTrackIndex).track, videoTrackBeanList.get(mSelectedTrackIndex).duration);
                        }

                    } else if (touchPoint == 2) {
                        // Right handle: the length runs from the fixed mStartX to the candidate
                        // edge.
                        double distance = (event.getX() + mSelectedTrack.difX) - mSelectedTrack.mStartX;
                        double durationByLength = TrackUtil.getInstance().getDurationByLength((float) distance);
                        boolean canBeMove = canBeMove(mSelectedTrackIndex, (int) (event.getX() + mSelectedTrack.difX), mSelectedTrack.touchPoint, durationByLength);
                        if (canBeMove) {
                            eventX = event.getX() + mSelectedTrack.difX;
                            eventY = event.getY();
                            videoTrackBeanList.get(mSelectedTrackIndex).duration =
                                    TrackUtil.getInstance().getDurationByLength(eventX - mSelectedTrack.mStartX);
                            updateSelfMaxDuration(mSelectedTrack.track, videoTrackBeanList.get(mSelectedTrackIndex).duration);
                        }

                    }
                    // Repaints even when the move is rejected, which leaves the handle at the last
                    // accepted eventX.
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                // Commits the drag. Trimming the left edge keeps the source end and moves the
                // source start: with mEndFrameIndex 8.0 and a new duration of 5.0,
                // mStartFrameIndex becomes 3.0. Trimming the right edge keeps the start and sets
                // the end to start plus duration.
                if (isSelectMoving) {
                    int selectPoint = mSelectedTrack.touchPoint;
                    if (selectPoint == 1) {
                        double durationByLength = TrackUtil.getInstance().getDurationByLength(mSelectedTrack.mEndX - eventX);
                        videoTrackBeanList.get(mSelectedTrackIndex).duration = durationByLength;

                        videoTrackBeanList.get(mSelectedTrackIndex).mStartFrameIndex = videoTrackBeanList.get(mSelectedTrackIndex).mEndFrameIndex - durationByLength;

                        // The dragged edge x is truncated to an int here; updateVideoTrack below
                        // recomputes every mStartX and mEndX from the durations anyway.
                        mSelectedTrack.mStartX = (int) eventX;
                        mSelectedTrack.duration = durationByLength;

                        mSelectedTrack.mStartFrameIndex = videoTrackBeanList.get(mSelectedTrackIndex).mStartFrameIndex;
                    } else if (selectPoint == 2) {
                        double durationByLength = TrackUtil.getInstance().getDurationByLength(eventX - mSelectedTrack.mStartX);
                        videoTrackBeanList.get(mSelectedTrackIndex).duration = durationByLength;
                        videoTrackBeanList.get(mSelectedTrackIndex).mEndFrameIndex = videoTrackBeanList.get(mSelectedTrackIndex).mStartFrameIndex + durationByLength;


                        mSelectedTrack.mEndX = (int) eventX;
                        mSelectedTrack.duration = durationByLength;
                        mSelectedTrack.mEndFrameIndex = videoTrackBeanList.get(mSelectedTrackIndex).mEndFrameIndex;

                    }
                    // The engine cut comes before updateVideoTrack(true) re-lays out the clips.
                    // mSelectedTrack is then re-read by index so it points at the bean in the
                    // rebuilt list.
                    TrackActionManager.getInstance().cutTrackOrEffect(mSelectedTrack, selectPoint);
                    updateVideoTrack(true);
                    mSelectedTrack = videoTrackBeanList.get(mSelectedTrackIndex);
                }
                // The steps from here run on every ACTION_UP, whether or not a handle was dragged.
                // The main group and current frame are refreshed, and the main tracks are
                // re-fetched and passed to TrackActionManager.addMainTrack.
                isSelectMoving = false;
                TrackActionManager.getInstance().onMovingUp();
                ActionManager.getInstance().getListener().updateMainGroup();
                ActionManager.getInstance().getListener().updateCurrentFrame();
                List<SXMediaTrack> list = ActionManager.getInstance().getListener().getMainTracks();
                TrackActionManager.getInstance().addMainTrack(list);
                invalidate();
                break;
            // Cancel ends a handle drag without committing it: the clip keeps its duration.
            case MotionEvent.ACTION_CANCEL:
                if (isSelectMoving) {
                    isSelectMoving = false;
                    // cutTrackOrEffect is reached only from ACTION_UP, so the engine track still
                    // holds the pre-drag duration. updateVideoTrack(false) also resets touchPoint
                    // to 0 on every bean.
                    videoTrackBeanList.get(mSelectedTrackIndex).duration = mSelectedTrack.track.getDuration();
                    updateVideoTrack(false);
                    TrackActionManager.getInstance().onMovingUp();
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width is the total duration in pixels plus SCREEN_WIDTH_HALF on both sides, since clip 0
        // starts at SCREEN_WIDTH_HALF. Example: 1200 px of clips with a 540 px half width gives
        // 2280. The height is taken from the spec as given, with no mode checks.
        setMeasuredDimension(mDurationWidth + TrackConfig.SCREEN_WIDTH_HALF * 2, MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (canvas == null) return;

        // Nothing is drawn until a positive total duration has been laid out.
        if (mDurationWidth <= 0) {
            return;
        }

        // Dark background under the whole content span, drawn before the clips so that it shows
        // through transition overlaps and insets.
        Paint rectPaint = new Paint();
        rectPaint.setColor(getResources().getColor(R.color.bg_track_blake));
        canvas.drawRect(TrackConfig.SCREEN_WIDTH_HALF, 0, TrackConfig.SCREEN_WIDTH_HALF + mDurationWidth, mTrackHeight, rectPaint);

        // One Paint serves all clips. A shader is set on it for static images, while video clips
        // draw their strip bitmap directly and ignore it.
        Paint paint = new Paint();
        for (int i = 0; i < videoTrackBeanList.size(); i++) {
            TrackBean bean = videoTrackBeanList.get(i);
            //画图片
            int left = bean.mStartX;
            // The strip is shifted left by the width of the trimmed-off source start, and the clip
            // rectangle later hides that part. Example: mStartX 540 and mStartFrameIndex 2 s at
            // 100 px/s give left 340, so 200 px of strip sit before the clip.
            float width = TrackUtil.getInstance().getDurationWidth(bean.mStartFrameIndex);
            left = (int) -width + left;
            RectF rectF;
            SXMediaTrack currentTrack = (SXMediaTrack) bean.track;
            if (currentTrack.isStaticImage() && bean.shaderBitmap != null) {
                // REPEAT tiles the square image along the clip, and translating by left aligns the
                // tiles with the same strip origin used for video.
                BitmapShader bitmapShader = new BitmapShader(bean.shaderBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                Matrix matrix = new Matrix();
                //平移
                matrix.postTranslate(left, 0);
                bitmapShader.setLocalMatrix(matrix);
                //给paint赋值
                paint.setShader(bitmapShader);
            }
            // Only the first animation of a clip is shown. With no animations, or with the mask
            // turned off, currentAnimation stays null and no mask is drawn.
            SXEffectTimeFollowType currentAnimationType = null;
            double currentAnimationDuration = 0;
            SXAnimationEffect currentAnimation = null;
            if (mShowAnimationMask) {
                List<SXAnimationEffect> animations = currentTrack.getAnimations();
                if (animations != null && animations.size() > 0) {
                    currentAnimation = animations.get(0);
                    currentAnimationType = currentAnimation.getEffectFollowType();
                    currentAnimationDuration = currentAnimation.getDuration();
                }
            }
            if (i == 0) {
                if (currentTrack.hasTransition()) {
                    double transDuration = ((SXMediaTrack) bean.track).getTransitionDuration();
                    // The first clip starts at mStartX and loses half its own transition width on
                    // the right, so neighbouring clips meet in the middle of the overlap. The top
                    // and bottom are inset by 2dp to leave room for the selection lines.
                    rectF = new RectF(bean.mStartX, pxSize * 2f, bean.mEndX - TrackUtil.getInstance().getDurationWidth(transDuration) / 2, mTrackHeight - pxSize * 2f);
                    if (mShowAnimationMask && currentAnimation != null) {
                        mAnimationMaskRect.set(rectF);
                        if (currentAnimationType == SXEffectTimeFollowType.FOLLOW_START) {
                            // FOLLOW_START: the mask spans the animation duration from the left
                            // edge, and Math.max keeps right from passing left.
                            mAnimationMaskRect.right = Math.max(mAnimationMaskRect.left, mAnimationMaskRect.left + TrackUtil.getInstance().getDurationWidth(currentAnimationDuration));
                        } else if (currentAnimationType == SXEffectTimeFollowType.FOLLOW_END) {
                            // FOLLOW_END: the mask reaches back from the drawn right edge by the
                            // animation duration minus the transition, never less than zero.
                            // Example: a 1.5 s animation with a 1 s transition gives 0.5 s of
                            // mask.
                            mAnimationMaskRect.left = mAnimationMaskRect.right - TrackUtil.getInstance().getDurationWidth(Math.max(0.0, currentAnimationDuration - transDuration));
                        }
                    }
                } else {
                    rectF = new RectF(bean.mStartX, pxSize * 2f, bean.mEndX, mTrackHeight - pxSize * 2f);
                    if (mShowAnimationMask && currentAnimation != null) {
                        mAnimationMaskRect.set(rectF);
                        // Without a transition, FOLLOW_DISPLAY_TIME is drawn like FOLLOW_START.
                        // The other branches leave it covering the full rectangle.
                        if (currentAnimationType == SXEffectTimeFollowType.FOLLOW_START || currentAnimationType == SXEffectTimeFollowType.FOLLOW_DISPLAY_TIME) {
                            mAnimationMaskRect.right = mAnimationMaskRect.left + TrackUtil.getInstance().getDurationWidth(currentAnimationDuration);
                        } else if (currentAnimationType == SXEffectTimeFollowType.FOLLOW_END) {
                            mAnimationMaskRect.left = mAnimationMaskRect.right - TrackUtil.getInstance().getDurationWidth(currentAnimationDuration);
                        }
                    }
                }
            } else {
                double transDuration = 0;
                if (currentTrack.hasTransition()) {
                    transDuration = currentTrack.getTransitionDuration();
                }
                double previousTransDuration = 0;
                TrackBean previousBean = videoTrackBeanList.get(i - 1);
                if (((SXMediaTrack) previousBean.track).hasTransition()) {
                    previousTransDuration = ((SXMediaTrack) previousBean.track).getTransitionDuration();
                }
                // Later clips lose half of the previous clip's transition on the left and half of
                // their own on the right. Example: mStartX 740 and mEndX 1140, with a 100 px
                // previous transition and none of its own, give 790..1140.
                rectF = new RectF(bean.mStartX + TrackUtil.getInstance().getDurationWidth(previousTransDuration) / 2, pxSize * 2f, bean.mEndX - TrackUtil.getInstance().getDurationWidth(transDuration) / 2, mTrackHeight - pxSize * 2f);
                if (mShowAnimationMask && currentAnimation != null) {
                    mAnimationMaskRect.set(rectF);
                    if (currentAnimationType == SXEffectTimeFollowType.FOLLOW_START) {
                        // Here the start mask subtracts the previous transition from the animation
                        // length and is clamped to the rectangle. The end mask does the same with
                        // the clip's own transition.
                        mAnimationMaskRect.right = Math.min(mAnimationMaskRect.right, mAnimationMaskRect.left + TrackUtil.getInstance().getDurationWidth(Math.max(0.0, currentAnimationDuration - previousTransDuration)));
                    } else if (currentAnimationType == SXEffectTimeFollowType.FOLLOW_END) {
                        mAnimationMaskRect.left = Math.max(mAnimationMaskRect.left, mAnimationMaskRect.right - TrackUtil.getInstance().getDurationWidth(Math.max(0.0, currentAnimationDuration - transDuration)));
                    }
                }
            }
            // Video strips are clipped to rectF between save and restore, so the strip does not
            // spill into neighbours or onto later drawing.
            if (currentTrack.isStaticImage()) {
                canvas.drawRect(rectF, paint);
            } else {
                canvas.save();
                canvas.clipRect(rectF);
                canvas.drawBitmap(bean.shaderBitmap, left, 0, null);
                canvas.restore();
            }
            // showingEnd stores the drawn right edge, which isSelectTransition uses as the centre
            // of the transition hit area.
            bean.showingEnd = rectF.right;
            if (mShowAnimationMask && currentAnimation != null) {
                canvas.drawRect(mAnimationMaskRect, mAnimationMaskPaint);
            }
        }

        // Selection overlay: handles, top and bottom lines, and the duration label. While a handle
        // is dragged, a background-coloured rectangle is drawn between the original edge and
        // eventX, and the lines and moving handle follow eventX.
        if (mSelectedTrack != null) {
            Paint blackPaint = new Paint();
            blackPaint.setColor(getResources().getColor(R.color.bg_track_blake));

            Matrix matrixLeftSeek = new Matrix();
            Matrix matrixRightSeek = new Matrix();

            if (mSelectedTrack.touchPoint == 0) {

                matrixLeftSeek.postTranslate(mSelectedTrack.mStartX - mLeftSeekBitmap.getWidth(), 0);
                canvas.drawBitmap(mLeftSeekBitmap, matrixLeftSeek, blackPaint);
                //上下边线

                RectF oval = new RectF(mSelectedTrack.mStartX, 0, mSelectedTrack.mEndX, pxSize * 2);
                RectF oval1 = new RectF(mSelectedTrack.mStartX, mTrackHeight - pxSize * 2f, mSelectedTrack.mEndX, mTrackHeight);
                blackPaint.setColor(mTrackSelectColor);
                canvas.drawRect(oval, blackPaint);
                canvas.drawRect(oval1, blackPaint);

                matrixRightSeek.postTranslate(mSelectedTrack.mEndX, 0);
                canvas.drawBitmap(mRightSeekBitmap, matrixRightSeek, blackPaint);

            } else if (mSelectedTrack.touchPoint == 1) {

                RectF oval3 = new RectF(mSelectedTrack.mStartX, 0, eventX, mTrackHeight);
                canvas.drawRect(oval3, blackPaint);

                matrixLeftSeek.postTranslate(eventX - mLeftSeekBitmap.getWidth(), 0);
                canvas.drawBitmap(mLeftSeekBitmap, matrixLeftSeek, blackPaint);

                RectF oval = new RectF(eventX, 0, mSelectedTrack.mEndX, pxSize * 2);
                RectF oval1 = new RectF(eventX, mTrackHeight - pxSize * 2f, mSelectedTrack.mEndX, mTrackHeight);
                blackPaint.setColor(mTrackSelectColor);
                canvas.drawRect(oval, blackPaint);
                canvas.drawRect(oval1, blackPaint);

                matrixRightSeek.postTranslate(mSelectedTrack.mEndX, 0);
                canvas.drawBitmap(mRightSeekBitmap, matrixRightSeek, blackPaint);

            } else if (mSelectedTrack.touchPoint == 2) {

                RectF oval3 = new RectF(eventX, 0, mSelectedTrack.mEndX, mTrackHeight);
                canvas.drawRect(oval3, blackPaint);

                matrixLeftSeek.postTranslate(mSelectedTrack.mStartX - mLeftSeekBitmap.getWidth(), 0);
                canvas.drawBitmap(mLeftSeekBitmap, matrixLeftSeek, blackPaint);

                RectF oval = new RectF(mSelectedTrack.mStartX, 0, eventX, pxSize * 2);
                RectF oval1 = new RectF(mSelectedTrack.mStartX, mTrackHeight - pxSize * 2f, eventX, mTrackHeight);
                blackPaint.setColor(mTrackSelectColor);
                canvas.drawRect(oval, blackPaint);
                canvas.drawRect(oval1, blackPaint);

                matrixRightSeek.postTranslate(eventX, 0);
                canvas.drawBitmap(mRightSeekBitmap, matrixRightSeek, blackPaint);

            }

            // A triangle over the end of the selected clip marks its own transition. Its corners
            // are mEndX at the top, mEndX at the bottom, and mEndX minus the transition width at
            // the bottom.
            if (((SXMediaTrack) mSelectedTrack.track).hasTransition()) {
                Paint maskPaint = new Paint();
                maskPaint.setColor(mTransitionMaskColor);
                Path maskPath = new Path();
                maskPath.moveTo(mSelectedTrack.mEndX, 0);
                maskPath.lineTo(mSelectedTrack.mEndX, mTrackHeight);
                maskPath.lineTo(mSelectedTrack.mEndX - TrackUtil.getInstance().getDurationWidth(((SXMediaTrack) mSelectedTrack.track).getTransitionDuration()), mTrackHeight);
                maskPath.close();
                canvas.drawPath(maskPath, maskPaint);
            }
            // The previous clip's transition is found through the engine's main group, not the
            // bean list. It is drawn as a triangle at mStartX that rises to the top at mStartX
            // plus the transition width.
            SXMediaTrack previousMainTrack = (SXMediaTrack) ActionManager.getInstance().getListener().getMainGroup().findPreviousTrack(mSelectedTrack.track.getTrackId());
            if (previousMainTrack != null && previousMainTrack.hasTransition()) {
                Paint maskPaint = new Paint();
                maskPaint.setColor(mTransitionMaskColor);
                Path maskPath = new Path();
                maskPath.moveTo(mSelectedTrack.mStartX, 0);
                maskPath.lineTo(mSelectedTrack.mStartX, mTrackHeight);
                maskPath.lineTo(mSelectedTrack.mStartX + TrackUtil.getInstance().getDurationWidth(previousMainTrack.getTransitionDuration()), 0);
                maskPath.close();
                canvas.drawPath(maskPath, maskPaint);
            }

            Paint text = new Paint();
            text.setColor(mTrackTextColor);
            text.setTextSize(mTextSize);
            // The duration is printed with one decimal and half-up rounding (3.25 becomes "3.3s"),
            // 8dp from the clip start with its baseline 12dp from the top.
            canvas.drawText(String.format("%.1f", mSelectedTrack.duration) + "s", mSelectedTrack.mStartX + 8 * pxSize, 12 * pxSize, text);
        }
        //画转场
        Paint whitePaint = new Paint();
        whitePaint.setColor(getResources().getColor(R.color.white));
        // One icon per boundary between consecutive clips, so size() - 1 of them. When a clip is
        // selected, the boundaries just before and after it (indices index - 1 and index) are left
        // out.
        for (int j = 0; j < videoTrackBeanList.size() - 1; j++) {
            TrackBean bean = videoTrackBeanList.get(j);
            if (mSelectedTrack != null) {
                if (mSelectedTrack == null) {
                    continue;
                }
                if (j == mSelectedTrackIndex - 1 || j == mSelectedTrackIndex) {
                    continue;
                }
            }

            if (((SXMediaTrack) bean.track).hasTransition()) {
                double transDuration = ((SXMediaTrack) bean.track).getTransitionDuration();
                // The transition icon is centred on mEndX minus half the transition width, the
                // middle of the overlap. Example: mEndX 1040 and a 100 px transition put its
                // centre at 990. Without a transition, the default icon is centred on mEndX.
                canvas.drawBitmap(mTransitionBitmap, bean.mEndX - mTransitionBitmap.getWidth() / 2 - TrackUtil.getInstance().getDurationWidth(transDuration) / 2, mTrackHeight / 2 - mTransitionBitmap.getHeight() / 2, whitePaint);
            } else {
                canvas.drawBitmap(mDefaultTransitionBitmap, bean.mEndX - mDefaultTransitionBitmap.getWidth() / 2, mTrackHeight / 2 - mDefaultTransitionBitmap.getHeight() / 2, whitePaint);
            }

            // Only beans whose boundary icon was drawn get this flag, so the last clip never has a
            // transition hit area. This view never clears the flag.
            bean.isShowTransitionRect = true;
        }
        //画关键帧
        for (KeyFrameBean bean : mKeyFrameList) {
            switch (bean.resId) {
                case R.drawable.icon_guanjianzhen_a:
                    canvas.drawBitmap(mKeyFrameDefaultBitmap, null, bean.rectF, whitePaint);
                    break;
                case R.drawable.icon_guanjianzhen_b:
                    if (mSelectedTrack == null) {
                        canvas.drawBitmap(mKeyFrameDefaultBitmap, null, bean.rectF, whitePaint);
                    } else {
                        canvas.drawBitmap(mKeyFrameBitmap, null, bean.rectF, whitePaint);
                    }
                    break;
                case R.drawable.icon_yingqie_a:
                    canvas.drawBitmap(mHardKeyFrameDefaultBitmap, null, bean.rectF, whitePaint);
                    break;
                case R.drawable.icon_yingqie_b:
                    if (mSelectedTrack == null) {
                        canvas.drawBitmap(mHardKeyFrameDefaultBitmap, null, bean.rectF, whitePaint);
                    } else {
                        canvas.drawBitmap(mHardKeyFrameBitmap, null, bean.rectF, whitePaint);
                    }
                    break;
                case R.drawable.icon_huandong_a:
                    canvas.drawBitmap(mEaseKeyFrameDefaultBitmap, null, bean.rectF, whitePaint);
                    break;
                case R.drawable.icon_huandong_b:
                    if (mSelectedTrack == null) {
                        canvas.drawBitmap(mEaseKeyFrameDefaultBitmap, null, bean.rectF, whitePaint);
                    } else {
                        canvas.drawBitmap(mEaseKeyFrameBitmap, null, bean.rectF, whitePaint);
                    }

                default:
                    break;
            }

        }

    }


    @Override
    public KeyFrameBean addKeyFrame() {

        // New markers are centred on the centre line, at content x SCREEN_WIDTH_HALF + scrollX,
        // and vertically on the track. Example: half width 540, scrollX 300 and a 72 px marker
        // give 804..876.
        RectF newKeyFrame = new RectF(TrackConfig.SCREEN_WIDTH_HALF + scrollX - mKeyFrameBitmapHeight / 2,
                (mTrackHeight - mKeyFrameBitmapHeight) / 2,
                TrackConfig.SCREEN_WIDTH_HALF + scrollX + mKeyFrameBitmapHeight / 2,
                (mTrackHeight + mKeyFrameBitmapHeight) / 2);

        boolean overlaps = false;
        KeyFrameBean existingKeyFrame = null;
        for (KeyFrameBean bean : mKeyFrameList) {
            // RectF.intersect shrinks the receiver when the rectangles overlap, so the test runs
            // on a copy and the stored marker stays intact.
            RectF temp = new RectF(bean.rectF.left, bean.rectF.top, bean.rectF.right, bean.rectF.bottom);
            if (temp.intersect(newKeyFrame)) {
                existingKeyFrame = bean;
                overlaps = true;
                break;
            }
        }
        // An overlapping marker is returned instead of a second one being added on top of it.
        if (!overlaps) {
            KeyFrameBean keyFrameBean = new KeyFrameBean();
            keyFrameBean.rectF = newKeyFrame;
            // New markers start with the selected linear icon and the LINEAR interpolator.
            keyFrameBean.resId = R.drawable.icon_guanjianzhen_b;
            keyFrameBean.actionName = "关键帧";
            // Time in milliseconds from the scroll offset: getDurationByLength(scrollX) seconds
            // times 1000, truncated.
            keyFrameBean.time = (long) (TrackUtil.getInstance().getDurationByLength(scrollX) * 1000);
            keyFrameBean.type = SXProgressInterpolatorType.LINEAR;

            mKeyFrameList.add(keyFrameBean);
            invalidate();
            return keyFrameBean;
        } else {
            return existingKeyFrame;
        }

    }

    /**
     * Stores the whole marker list, including rectangles, icon ids and times, as JSON in the
     * draft. setKeyFrameBean reads the same shape back.
     */
    public void saveKeyFrameBean(DraftData draftData) {
        KeyFrameInfoList keyFrameInfoList = new KeyFrameInfoList();
        keyFrameInfoList.info = this.mKeyFrameList;
        String json = OkHttpPool.GSON_INSTANCE.toJson(keyFrameInfoList);
        draftData.setVideoTrackKeyFrameInfo(json);
    }

    public void setKeyFrameBean(String info) {
        // A null or empty string leaves the current markers untouched.
        if (!TextUtils.isEmpty(info)) {
            KeyFrameInfoList keyFrameInfoList = OkHttpPool.GSON_INSTANCE.fromJson(info, KeyFrameInfoList.class);
            mKeyFrameList = keyFrameInfoList.info;
            // Icons are reset to the unselected variant that matches each marker's interpolator
            // type. Types not listed keep the icon id stored in the JSON.
            for (KeyFrameBean bean : mKeyFrameList) {
                switch (bean.type) {
                    case LINEAR:
                        bean.resId = R.drawable.icon_guanjianzhen_a;
                        break;
                    case HOLD:
                        bean.resId = R.drawable.icon_yingqie_a;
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
                        bean.resId = R.drawable.icon_huandong_a;
                        break;
                    default:
                        break;
                }
            }
            invalidate();
        }

    }

    @Override
    public void reverseKeyFrame() {
        // The selected clip's markers are mirrored across the clip span: with the clip at 540 and
        // span 1000, a marker at 600..624 moves to 1456..1480. Each time becomes the one
        // AddKeyFrameFragment.reverseKeyFrame gives the track's key frame (time = end + display
        // start - time), so that 删除当前 still finds it.
        SXTrack track = TrackActionManager.getInstance().getCurrentSelectTrack();
        long duration = (long) TrackUtil.getInstance().getDurationWidth(track.getDuration());
        long start = TrackConfig.SCREEN_WIDTH_HALF + TrackUtil.getInstance().getDurationWidth(track.getDisplayTime());
        // displayStart and endTime are in milliseconds (offset plus start time), and the
        // start-time term is truncated to an int separately.
        long displayStart = (long) (track.getOffsetTime() * 1000) + (int) (track.getStartTime() * 1000);
        long endTime = (long) ((track.getOffsetTime() + track.getDuration()) * 1000) + (int) (track.getStartTime() * 1000);
        for (KeyFrameBean bean : mKeyFrameList) {
            float oldLeft = bean.rectF.left;
            float oldRight = bean.rectF.right;
            // Markers whose centre lies outside the clip's pixel span are left unchanged; a centre
            // exactly on either bound counts as inside.
            if (bean.rectF.centerX() < start || bean.rectF.centerX() > start + duration) {
                continue;
            }

            bean.rectF.left = start * 2 + duration - oldRight;
            bean.rectF.right = start * 2 + duration - oldLeft;
            bean.time = endTime + displayStart - bean.time;

        }
        invalidate();
    }

    @Override
    public void deleteCurrentKeyFrame() {
        // Removes the marker object itself from the list and repaints; nothing happens when no
        // marker is current.
        if (mCurrentKeyFrame != null) {
            mKeyFrameList.remove(mCurrentKeyFrame);
            invalidate();
        }
    }

    @Override
    public void setIfReverse(boolean ifReverse) {
        if (mCurrentKeyFrame != null) {
            // Only the current marker's flag changes, and nothing is repainted.
            mCurrentKeyFrame.ifReverse = ifReverse;
        }
    }

    @Override
    public void selectItem(int resId, String actionName) {
        if (mCurrentKeyFrame != null) {
            // The panel's choice replaces the icon and name directly, so the icon id passed in
            // decides both the style and the selected look in onDraw.
            mCurrentKeyFrame.resId = resId;
            mCurrentKeyFrame.actionName = actionName;
            invalidate();
        }

    }

    @Override
    public void deleteAllKeyFrame() {
        // Clears the list in place, so anyone holding it from getAllKeyFrame sees it empty too.
        mKeyFrameList.clear();
        invalidate();

    }

    /**
     * select true turns an _a icon into its _b form, and false turns _b back into _a; ids outside
     * the six pairs are returned unchanged. Each call also sets the activity's key frame button,
     * so after a loop of calls the button reflects the last one: disabled if it selected, enabled
     * if not.
     */
    private int changeResId(boolean select, int resId) {
        //选中 --》未选中   未选中 --》选中
        if (select) {
            mActivity.getKeyFrameButton().setEnabled(false);
        } else {
            mActivity.getKeyFrameButton().setEnabled(true);
        }

        switch (resId) {
            case R.drawable.icon_guanjianzhen_a:

                if (select) {
                    resId = R.drawable.icon_guanjianzhen_b;
                }
                break;

            case R.drawable.icon_guanjianzhen_b:

                if (!select) {
                    resId = R.drawable.icon_guanjianzhen_a;
                }
                break;
            case R.drawable.icon_huandong_a:

                if (select) {
                    resId = R.drawable.icon_huandong_b;
                }
                break;
            case R.drawable.icon_huandong_b:

                if (!select) {
                    resId = R.drawable.icon_huandong_a;
                }
                break;
            case R.drawable.icon_yingqie_a:

                if (select) {
                    resId = R.drawable.icon_yingqie_b;
                }
                break;
            case R.drawable.icon_yingqie_b:

                if (!select) {
                    resId = R.drawable.icon_yingqie_a;
                }
                break;
            default:
                break;

        }
        return resId;
    }

    @Override
    public void setMainTrackScrollX(int scrollX) {
        this.scrollX = scrollX;
        // The content x under the centre line. A marker counts as under it only when the line is
        // strictly inside the marker's rectangle.
        int centerX = scrollX + TrackConfig.SCREEN_WIDTH_HALF;
        boolean found = false;
        for (KeyFrameBean bean : mKeyFrameList) {
            // 只选中第一个覆盖中心线的关键帧
            if (found) {
                bean.resId = changeResId(false, bean.resId);
                continue;
            }
            if (bean.rectF.left < centerX && bean.rectF.right > centerX) {
                bean.resId = changeResId(true, bean.resId);
                mCurrentKeyFrame = bean;
                found = true;

            } else {
                bean.resId = changeResId(false, bean.resId);
                continue;
            }

        }
        // With no marker under the line the current marker is cleared, so delete and icon changes
        // then do nothing.
        if (!found) {
            mCurrentKeyFrame = null;
        }
        // Repaints only while a clip is selected. Otherwise onDraw draws _b icons as plain, so the
        // icon swaps above would not show.
        if (mSelectedTrack != null) {
            invalidate();
        }
    }

    @Override
    public KeyFrameBean getCurrentKeyFrame() {
        return mCurrentKeyFrame;
    }


    @Override
    public ArrayList<KeyFrameBean> getAllKeyFrame() {
        return mKeyFrameList;
    }

    /**
     * Rebuilds durationMap from all clips and sums the effective durations. Example: clips of 3 s,
     * 4 s with a 1 s transition, and 2 s give 3 + 3 + 2 = 8 s. A clip with zero or negative
     * duration counts as 0.
     */
    private void updateSelfMaxDuration(List<TrackBean> videoTrackBeanList, boolean force) {
        durationMap.clear();
        mSelfMaxDuration = 0;
        for (TrackBean bean : videoTrackBeanList) {
            durationMap.put(bean.id, bean.duration <= 0 ? 0.0
                    : (bean.track instanceof SXMediaTrack && ((SXMediaTrack) bean.track).hasTransition())
                    ? bean.duration - ((SXMediaTrack) bean.track).getTransitionDuration() : bean.duration);
            //算转场的duration
            if (bean.duration > 0) {
                if (bean.track instanceof SXMediaTrack) {
                    if (((SXMediaTrack) bean.track).hasTransition()) {
                        double dur = ((SXMediaTrack) bean.track).getTransitionDuration();
                        mSelfMaxDuration -= dur;
                    }
                }
                mSelfMaxDuration += bean.duration;
            }
        }
        updateTotalDuration(mSelfMaxDuration, force);
    }

    /**
     * Drag path: subtracts the clip's own transition and replaces just that clip's entry, never
     * forcing.
     */
    private void updateSelfMaxDuration(SXTrack track, double dur) {
        if (track instanceof SXMediaTrack) {
            if (((SXMediaTrack) track).hasTransition()) {
                dur -= ((SXMediaTrack) track).getTransitionDuration();
            }
        }
        updateSelfMaxDuration(track.getTrackId(), dur, false);
    }

    private void updateSelfMaxDuration(String key, double dur, boolean force) {
        // A negative effective duration, such as a 0.5 s clip with a 1 s transition, is ignored
        // and the previous total stays.
        if (dur < 0) {
            return;
        }
        durationMap.put(key, dur);
        mSelfMaxDuration = 0;
        // The total is summed from all map entries, so entries from the last full rebuild still
        // count for the clips not being dragged.
        for (Map.Entry<String, Double> entry : durationMap.entrySet()) {
            mSelfMaxDuration += entry.getValue();
        }
        updateTotalDuration(mSelfMaxDuration, force);
    }

    private void updateTotalDuration(double dur) {
        updateTotalDuration(dur, false);
    }

    /**
     * The new total drives the view width through requestLayout and onMeasure. It is also reported
     * to TrackUtil with a first argument of 1 and the caller's force flag.
     */
    private void updateTotalDuration(double dur, boolean force) {
        mDurationWidth = TrackUtil.getInstance().getDurationWidth(dur);
        TrackUtil.getInstance().updateMaxTrackDuration(1, dur, force);
        requestLayout();
        invalidate();
    }

    /**
     * The hit area extends 25dp either side of the drawn right edge over the full track height,
     * tested against the last ACTION_DOWN. Example: showingEnd 990 at 3 px per dp gives 915..1065.
     */
    public boolean isSelectTransition(TrackBean bean) {
        if (bean.isShowTransitionRect) {
            RectF clickRect = new RectF(bean.showingEnd - pxSize * 25, 0, bean.showingEnd + pxSize * 25, mTrackHeight);
            RectF newRect = new RectF(clickRect.left, clickRect.top, clickRect.right, clickRect.bottom);
            return newRect.contains(clickX, clickY);
        }
        return false;
    }

    @Override
    public void addMainTrack(List<SXMediaTrack> tracks) {
        addVideoTracks(tracks);
    }

    /**
     * The clip under content x; past the last clip, the last one.
     */
    public SXTrack getCursorSelectMainTrack(int x) {
        for (TrackBean bean : videoTrackBeanList) {
            // Spans are half-open, so where clips overlap for a transition the earlier clip wins.
            // An empty list gives null.
            if (bean.mStartX <= x && bean.mEndX > x) {
                return bean.track;
            }
        }
        return videoTrackBeanList.isEmpty() ? null : videoTrackBeanList.get(videoTrackBeanList.size() - 1).track;
    }

    private boolean hasShaderBitmap(String resourcePath) {
        // Locks on the map itself, because decode threads and frame callbacks write to it while
        // the UI thread reads.
        synchronized (shaderBitmaps) {
            return shaderBitmaps.containsKey(resourcePath);
        }
    }

    private Bitmap getShaderBitmap(String resourcePath) {
        synchronized (shaderBitmaps) {
            return shaderBitmaps.get(resourcePath);
        }
    }

    private void putShaderBitmap(String resourcePath, Bitmap bitmap) {
        synchronized (shaderBitmaps) {
            shaderBitmaps.put(resourcePath, bitmap);
        }
    }

    /**
     * Runs on the UI thread via post. It copies the cached bitmap to every bean with the same
     * path, including beans made by a later addVideoTracks for the same file, then repaints.
     */
    private void applyShaderBitmap(String resourcePath) {
        Bitmap bmp = getShaderBitmap(resourcePath);
        if (bmp != null) {
            for (TrackBean bean : videoTrackBeanList) {
                if (resourcePath.equals(bean.srcPath)) {
                    bean.shaderBitmap = bmp;
                }
            }
        }
        invalidate();
    }

    /**
     * Rebuilds the whole bean list from the engine's main tracks, reusing cached bitmaps by path
     * and carrying trim indices over by id, then lays everything out.
     */
    private void addVideoTracks(List<SXMediaTrack> tracks) {
        List<TrackBean> temp = new ArrayList<TrackBean>();
        for (SXMediaTrack track : tracks) {
            TrackBean trackBean = new TrackBean();
            SXResource resource = track.getResource();
            double dur = resource.getDuration();
            String resourcePath = resource.getResourcePath();
            if (track.isStaticImage()) {
                // mediaType 3 marks still images, and origDuration is fixed at 3.0 s for them.
                // canBeMove applies edge rules to them instead of source-length limits.
                trackBean.mediaType = 3;
                trackBean.origDuration = 3.0;
                trackBean.srcPath = resourcePath;

                // Decoding runs off the UI thread. An undecodable file falls back to the
                // placeholder, and only a decoded original is recycled, so the shared placeholder
                // stays usable. postInvalidate is used because this code is not on the UI thread.
                if (!hasShaderBitmap(resourcePath)) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Bitmap bitmap = BitmapFactory.decodeFile(trackBean.srcPath);
                            if (bitmap == null) {
                                bitmap = mDefaultBitmap;
                            }
                            trackBean.shaderBitmap = Utils.centerSquareScaleBitmap(bitmap, mTrackHeight);
                            putShaderBitmap(resourcePath, trackBean.shaderBitmap);
                            if (bitmap != mDefaultBitmap) {
                                bitmap.recycle();
                            }
                            postInvalidate();
                        }
                    }).start();
                } else {
                    trackBean.shaderBitmap = getShaderBitmap(resourcePath);
                }

            } else {
                trackBean.mediaType = 0;
                // For video clips, origDuration is the source length divided by the playback
                // speed; 10 s at speed 2.0 gives 5 s. canBeMove uses it as the right-edge limit.
                trackBean.mSpeed = ActionManager.getInstance().getListener().getSpeed(track);
                trackBean.origDuration = dur / trackBean.mSpeed;
                trackBean.srcPath = resourcePath;
                if (!hasShaderBitmap(resourcePath)) {
                    Log.e("shaderBitmaps Size", "" + shaderBitmaps.size());
                    // One thumbnail square is one track height wide, so timeIntervalSeconds is the
                    // time that width covers. The division treats the local duration as
                    // milliseconds: 10000 ms with a 0.5 s interval gives 20, and the array gets
                    // one extra slot.
                    double timeIntervalSeconds = TrackUtil.getInstance().getDurationByLength(mTrackHeight);
                    double duration = TrackUtil.getInstance().getLocalVideoDuration(trackBean.srcPath);
                    int imageNum = (int) ((duration) / (timeIntervalSeconds * 1000));
                    Bitmap[] imgs = new Bitmap[imageNum + 1];
                    // Empty slots are first filled with the first frame so the strip has its full
                    // width at once. Frames from the callback below then replace single slots, and
                    // the whole strip is stitched again each time. Indices beyond the array are
                    // ignored.
                    new Thread(() -> {
                        // 先用首帧填满空格子
                        Bitmap frame = Utils.getBitmapFrameAt(trackBean.srcPath, -1L);
                        Bitmap bmp = Utils.centerSquareScaleBitmap(frame, mTrackHeight);
                        frame.recycle();
                        // Stitching happens under the imgs lock, so the first-frame fill and the
                        // frame callbacks never combine the array while another thread is writing
                        // it.
                        synchronized (imgs) {
                            for (int i = 0; i < imgs.length; i++) {
                                if (imgs[i] == null) {
                                    imgs[i] = bmp;
                                }
                            }
                            bmp = TrackUtil.getInstance().add2Bitmap(imgs, mTrackHeight, mTrackHeight);
                            putShaderBitmap(resourcePath, bmp);
                            if (trackBean != null && bmp != null) {
                                trackBean.shaderBitmap = bmp;
                            }
                        }
                        // applyShaderBitmap also hands the new strip to any other bean with the
                        // same path.
                        post(() -> applyShaderBitmap(resourcePath));
                    }).start();
                    // Frames arrive one at a time with their slot index. Each one replaces its
                    // slot, the strip is stitched again and cached, and the UI thread is asked to
                    // apply it.
                    TrackUtil.getInstance().getVideoBitmap(trackBean.srcPath, mTrackHeight, (int) (timeIntervalSeconds * 1000), new VideoFrameRetriever.FrameCallback() {
                        @Override
                        public void onGetFrame(Bitmap bitmap, int index) {
                            Bitmap cropped = null;
                            synchronized (imgs) {
                                if (track != null && index < imgs.length) {
                                    imgs[index] = bitmap;
                                    cropped = TrackUtil.getInstance().add2Bitmap(imgs, mTrackHeight, mTrackHeight);
                                    putShaderBitmap(resourcePath, cropped);
                                }
                                if (trackBean != null && cropped != null) {
                                    trackBean.shaderBitmap = cropped;
                                }
                            }
                            post(() -> applyShaderBitmap(resourcePath));
                        }
                    });
                } else {
                    trackBean.shaderBitmap = getShaderBitmap(resourcePath);
                }

                // Until a strip is cached, the video clip draws the placeholder, because onDraw
                // passes shaderBitmap straight to drawBitmap.
                if (trackBean.shaderBitmap == null) {
                    trackBean.shaderBitmap = mDefaultBitmap;
                }
            }
            // The duration comes from the engine track; the source trim indices are not read from
            // the track.
            trackBean.duration = track.getDuration();
            trackBean.id = track.getTrackId();
            trackBean.track = track;
            //保留已有轨道的裁剪位置
            for (TrackBean tempTrack : videoTrackBeanList) {
                if (trackBean.id.equals(tempTrack.id)) {
                    trackBean.mStartFrameIndex = tempTrack.mStartFrameIndex;
                    trackBean.mEndFrameIndex = tempTrack.mEndFrameIndex;
                }
            }
            temp.add(trackBean);


        }
        // The old list object is cleared before being replaced, so anyone holding it from
        // getVideoTrackBeanList sees it empty.
        videoTrackBeanList.clear();
        videoTrackBeanList = temp;

        updateVideoTrack(true);
        requestLayout();
        invalidate();
    }

    /**
     * Lays out all clips from left to right and refreshes the totals; force is passed on to the
     * max-duration update.
     */
    public void updateVideoTrack(boolean force) {
        List<TrackBean> tempList = new ArrayList<TrackBean>();
        for (int i = 0; i < videoTrackBeanList.size(); i++) {
            TrackBean bean = videoTrackBeanList.get(i);
            bean.durationWidth = TrackUtil.getInstance().getDurationWidth(bean.duration);
            // Clip 0 starts at SCREEN_WIDTH_HALF. Each later clip starts at the previous clip's
            // end, pulled back by that clip's transition width. Example: a previous clip at
            // 540..840 with a 100 px transition puts the next start at 740.
            if (i == 0) {
                bean.mStartX = TrackConfig.SCREEN_WIDTH_HALF;
            } else {
                SXMediaTrack previousTrack = (SXMediaTrack) tempList.get(i - 1).track;
                if (previousTrack != null && previousTrack.hasTransition()) {
                    double transDuration = previousTrack.getTransitionDuration();
                    bean.mStartX = tempList.get(i - 1).mEndX - TrackUtil.getInstance().getDurationWidth(transDuration);
                } else {
                    bean.mStartX = tempList.get(i - 1).mEndX;
                }
            }
            // Positions are rebuilt from durations, so any drag state is reset, and the source end
            // index becomes start plus duration.
            bean.touchPoint = 0;
            bean.mEndX = bean.mStartX + bean.durationWidth;
            bean.mEndFrameIndex = bean.mStartFrameIndex + bean.duration;
            // Handle touch areas sit just outside the clip. Each is as wide as the left handle
            // bitmap and as tall as the track.
            bean.mLeftRect = new RectF(bean.mStartX - mLeftSeekBitmap.getWidth(), 0, bean.mStartX, mTrackHeight);
            bean.mRightRect = new RectF(bean.mEndX, 0, bean.mEndX + mLeftSeekBitmap.getWidth(), mTrackHeight);
            tempList.add(bean);
            // Keeps mSelectedTrack pointing at the bean in this list that has the same id.
            if (mSelectedTrack != null) {
                if (mSelectedTrack.id.equals(bean.id)) {
                    mSelectedTrack = bean;
                }
            }


        }
        // Unlike addVideoTracks, this refills the same list object, so references already handed
        // out stay valid.
        videoTrackBeanList.clear();
        videoTrackBeanList.addAll(tempList);

        updateSelfMaxDuration(videoTrackBeanList, force);

        requestLayout();
        invalidate();

    }

    /**
     * Decides whether a candidate edge position for the dragged handle is allowed; duration is the
     * length the clip would have at that position.
     */
    private boolean canBeMove(int selectedTrackIndex, int absMoveX, int point, double duration) {
        //超出边界
        boolean isOutSize = isOutSize(point, mSelectedTrack, absMoveX);
        if (isOutSize) {
            return false;
        }
        //图片
        if (mSelectedTrack.mediaType == 3) {
            //确保和前面媒体之间的转场不能被覆盖 确保从第一个最开始
            if (point == 1) {
                if (selectedTrackIndex == 0) {
                    return absMoveX > TrackConfig.SCREEN_WIDTH_HALF;
                } else {
                    // When the previous clip has a lower mLevel than this one, only the content
                    // start limits the left edge.
                    if (videoTrackBeanList.get(selectedTrackIndex - 1).mLevel < videoTrackBeanList.get(selectedTrackIndex).mLevel) {
                        return absMoveX > TrackConfig.SCREEN_WIDTH_HALF;
                    }
                    SXMediaTrack previousTrack = (SXMediaTrack) videoTrackBeanList.get(selectedTrackIndex - 1).track;
                    double transitionDuration = previousTrack.getTransitionDuration();
                    if (previousTrack.hasTransition()) {
                        //不覆盖核心转场 转场效果内部零界点
                        return absMoveX > videoTrackBeanList.get(selectedTrackIndex - 1).mEndX - TrackUtil.getInstance().getDurationWidth(transitionDuration);
                    } else {
                        //没有做转场
                        return absMoveX > videoTrackBeanList.get(selectedTrackIndex - 1).mEndX;
                    }
                }

            } else if (point == 2) {
                return true;
            }
            //视频
        } else {
            //确定左边
            if (point == 1) {
                double d = mSelectedTrack.mEndFrameIndex - duration;
                return d >= 0;
            } else if (point == 2) {
                double d = mSelectedTrack.mStartFrameIndex + duration;
                return d <= mSelectedTrack.origDuration;
            }

        }
        // Any other touchPoint refuses the move.
        return false;
    }

    /**
     * Each edge must stay strictly on its own side of the other, so dragging can never bring a
     * clip to zero width.
     */
    private boolean isOutSize(int point, TrackBean trackBean, int absMoveX) {
        if (point == 1) {
            return absMoveX >= trackBean.mEndX;
        } else if (point == 2) {
            return absMoveX <= trackBean.mStartX;
        }
        return false;
    }

    @Override
    public void updateMaxDuration(double dur, boolean force) {
        if (mSelfMaxDuration == dur) {
            return;
        }
        if (dur <= 0) {
            return;
        }
        if (force) {
            mDurationWidth = TrackUtil.getInstance().getDurationWidth(dur);
            requestLayout();
            invalidate();
        }
    }

    @Override
    public boolean isClicked() {
        // Tap handling after ACTION_DOWN. For each clip in order, the transition hit area is
        // tested before the clip body, so a tap near a boundary goes to the transition even when
        // it lies inside the next clip.
        boolean touchedTrack = false;
        for (int i = 0; i < videoTrackBeanList.size(); i++) {
            TrackBean bean = videoTrackBeanList.get(i);

            //是否点击了转场
            if (isSelectTransition(bean)) {
                TrackActionManager.getInstance().onClickTransition(bean.track);
                return true;
            }

            // The tap must be strictly inside the clip span. touchedTrack is true before the
            // callback only if some clip was already selected, and it is passed on as
            // showHideDetail. Tapping the clip that is already selected reports a hit without
            // notifying anyone.
            if (bean.mStartX < clickX && bean.mEndX > clickX) {
                if (mSelectedTrack != null) {
                    touchedTrack = true;
                }
                if (mSelectedTrack == null || !mSelectedTrack.id.equals(bean.id)) {
                    mSelectedTrack = bean;
                    mSelectedTrackIndex = i;
                    bean.isSelected = true;
                    videoTrackBeanList.get(i).isSelected = true;
                    TrackActionManager.getInstance().onTrackSelect(mSelectedTrack.track, touchedTrack);
                }
                touchedTrack = true;
                break;
            }

        }
        invalidate();
        // A tap on no clip returns false and leaves the current selection as it is.
        return touchedTrack;
    }

    @Override
    public void cancelSelectTrackByClick() {
        // Listeners hear about the unselect before the local state is cleared.
        if (mSelectedTrack != null) {
            TrackActionManager.getInstance().onTrackUnSelect(mSelectedTrack.track);
        }
        cancelSelectTrack();
    }

    private void cancelSelectTrack() {
        mSelectedTrack = null;
        mSelectedTrackIndex = 0;
        invalidate();
    }

    @Override
    public void onMovingDown() {

    }

    @Override
    public void onMovingUp() {

    }

    @Override
    public void onTrackSelect(SXTrack track, boolean showHideDetail) {
        // Selects by track id; the other beans keep whatever isSelected value they had.
        int i = 0;
        for (TrackBean bean : videoTrackBeanList) {
            if (track.getTrackId().equals(bean.id)) {
                mSelectedTrack = bean;
                mSelectedTrackIndex = i;
                bean.isSelected = true;
                videoTrackBeanList.get(i).isSelected = true;
                requestLayout();
                invalidate();
                break;
            }
            i++;
        }

    }

    @Override
    public void onTrackUnSelect(SXTrack track) {
        if (track == null) return;
        // Only tracks of type 0 that are present in this list clear the selection, and they clear
        // it even when a different clip is the selected one.
        if (track.getType() == 0) {
            for (TrackBean bean : videoTrackBeanList) {
                if (bean.id.equals(track.getTrackId())) {
                    cancelSelectTrack();
                }
            }
        }
    }

    @Override
    public void addTrack(SXTrack track) {

    }

    @Override
    public void removeTrack(SXTrack track) {

    }

    @Override
    public void updateTrack(SXTrack track) {

    }

    @Override
    public void updateTrackDuration(SXTrack track) {

    }

    @Override
    public void updateMainTrackDuration(SXMediaTrack track) {

    }

    @Override
    public void updateTrackAnimation() {
        // Animation spans are read from the tracks in onDraw, so a repaint is enough.
        invalidate();
    }

    @Override
    public void showTrackAnimationMask(boolean show) {
        mShowAnimationMask = show;
        invalidate();
    }

    @Override
    public boolean canBeAddEffect(SXEffect effect) {
        // This view never accepts effects.
        return false;
    }

    @Override
    public void updateEffect(SXEffect effect) {

    }

    @Override
    public void updateEffectDuration(SXEffect effect) {

    }

    @Override
    public void addEffect(SXEffect effect) {

    }

    @Override
    public void addEffectList(List<SXEffect> effects, int level) {

    }

    @Override
    public void onEffectSelect(SXEffect effect, boolean showHideDetail) {

    }

    @Override
    public void onEffectUnSelect(SXEffect effect) {

    }

    @Override
    public void removeEffect(SXEffect effect) {

    }

    @Override
    public void addTrackGroup(List<SXTrackGroup> groups, int level) {

    }

    @Override
    public void removeMainTrack(SXMediaTrack track) {

    }

    @Override
    public void updateMainTrack(SXMediaTrack track) {

    }

    @Override
    public void onTouchScroll() {

    }

    @Override
    public void onProgressChanged(double timeInSec) {

    }

    @Override
    public void onClickTransition(SXTrack track) {

    }

    @Override
    public void cancelSelectEffectByClick() {

    }

    @Override
    public void updateScaleSize(float scale) {

    }

    @Override
    public void hideDetailFragment() {

    }


}
