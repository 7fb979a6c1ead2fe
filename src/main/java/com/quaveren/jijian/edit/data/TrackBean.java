/*
 * Holds one track item as the timeline draws and edits it. mediaType picks one of the type
 * constants, and start and end times plus pixel positions place it. track, effect or audioItem
 * link it to the editing engine's object. Most fields are UI state such as selection, touch data
 * and transition rectangles, and id ties the item to the structure tree.
 */
package com.quaveren.jijian.edit.data;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.quaveren.sxedit.SXAudioTrack;
import com.quaveren.sxedit.SXEffect;
import com.quaveren.sxedit.SXTrack;

public class TrackBean {
    //轨道类型 视频轨 要和音频轨分开。音频轨没有selected
    public static final int typeVideo = 0;
    public static final int typeMusic = 1;
    public static final int typeText = 2;
    public static final int typePic = 3;
    public static final int typeSticker = 4;
    public static final int typeEffect = 5;

    //trackBean默认为视频轨
    public int mediaType = 0;
    //起始时间
    public double mStartFrameIndex;
    //终点时间
    public double mEndFrameIndex;
    //时长 单位秒
    public double duration;
    //原始时长
    public double origDuration;

    // 素材地址
    public String srcPath;

    //起始X相对于主轨道的坐标位置
    public int mStartX;
    public int mStartY;
    //终点X相对于主轨道的坐标位置
    public int mEndX;

    public int durationWidth;

    //层级
    public int mLevel;
    public int touchPoint;
    public float difX;
    public boolean isShowTransitionRect;
    public RectF mLeftRect;
    public RectF mRightRect;
    public Bitmap shaderBitmap;//着色器
    public boolean isSelected;
    public SXTrack track;
    public SXEffect effect;
    public SXAudioTrack audioItem;

    //音频曲线点 Y值 Y/100
    public float showingEnd;
    public int movingStartX;
    public int movingEndX;
    /**
     * Starts empty rather than null, so text can be read without a null check.
     */
    public String text = "";
    //变速
    public float mSpeed;
    //trackid 和结构树中的id对应
    public String id;
}
