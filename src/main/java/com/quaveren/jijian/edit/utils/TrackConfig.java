/*
 * Fixed sizes for the editing timeline, converted from dp to pixels once when the class loads,
 * plus default durations and four remote video locations.
 */
package com.quaveren.jijian.edit.utils;

import com.quaveren.jijian.Myapplication;
import com.quaveren.jijian.utils.ScreenUtil;

public class TrackConfig {
    //轨道总高度
    public static final int MAIN_TRACK_HEIGHT = ScreenUtil.INSTANCE.dp2px(50f);
    public static final int TRACK_HEIGHT = ScreenUtil.INSTANCE.dp2px(37f);
    /**
     * Read from the screen width at class load and never refreshed, so it stays fixed after a
     * rotation or resize.
     */
    public static final int SCREEN_WIDTH_HALF = ScreenUtil.INSTANCE.getScreenWidth(Myapplication.getInstance()) / 2;
    //缩略图的宽度
    public static final int THUMB_WIDTH = ScreenUtil.INSTANCE.dp2px(50f);
    public static final int PIC_TRACK_DURATION_DEFAULT = 3;
    public static final int STICK_TRACK_DURATION_DEFAULT = 3;
    public static final int TEXT_TRACK_DURATION_DEFAULT = 3;
    public static final int PX_SIZE = ScreenUtil.INSTANCE.dp2px(1);
    public static final int MAX_LEVEL = 6;
    public static final String FILTER_URL = "https://cdn.example/2021/04/15/16/34/剪辑SDK——滤镜.mp4";
    public static final String VIDEO_EFFECTS_URL = "https://cdn.example/2021/04/15/16/34/剪辑SDK——视频特效.mp4";
    public static final String TEXT_ANIM_URL = "https://cdn.example/2021/04/15/16/32/剪辑SDK——文字动画.mp4";
    public static final String TRANSITION_URL = "https://cdn.example/2021/04/15/16/35/剪辑SDK——视频转场.mp4";
}
