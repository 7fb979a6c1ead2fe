/*
 * Declares the editing operations callers can ask of the video editor: playback and seeking,
 * adding, copying, splitting, trimming and removing main, picture-in-picture, text, sticker and
 * audio tracks, effects, filters and transitions, and background, volume, speed, opacity, crop and
 * flip settings. Tracks, groups and effects are passed as sxedit types, and getEditManager hands
 * out the SXEditManager itself.
 */
package com.quaveren.jijian.edit.listener;

import android.graphics.Matrix;

import com.quaveren.jijian.homepage.data.DraftData;
import com.quaveren.sxedit.SXAudioTrack;
import com.quaveren.sxedit.SXEditManager;
import com.quaveren.sxedit.SXEffect;
import com.quaveren.sxedit.SXFilterEffect;
import com.quaveren.sxedit.SXGenericEffect;
import com.quaveren.sxedit.SXMediaTrack;
import com.quaveren.sxedit.SXStickerTrack;
import com.quaveren.sxedit.SXTextTrack;
import com.quaveren.sxedit.SXTrack;
import com.quaveren.sxedit.SXTrackGroup;
import com.quaveren.sxedit.types.SXEffectTimeFollowType;
import com.quaveren.sxedit.types.SXEffectType;

import java.util.List;

public interface ActionListener {
    void play();
    void pause();
    void seekTo(double time);

    SXMediaTrack getMainTrack();
    SXMediaTrack copyMainTrack(SXMediaTrack track);
    List<SXMediaTrack> getMainTracks();
    /**
     * The list overload returns a list of tracks, the single-path overload a single track.
     */
    List<SXMediaTrack> addMainTrack(List<String> videoPathList);
    SXMediaTrack addMainTrack(String videoPath);
    SXMediaTrack addPIPTrack(String videoPath);

    SXTextTrack addTextTrack(String path);
    SXStickerTrack addStickerTrack(String path);
    boolean removeEffect(SXTrack track, SXEffect effect);
    double getCurrentTime();
    boolean isPlaying();
    /**
     * Listeners added here are taken off again through removePlayStateListener, which accepts the
     * same listener type.
     */
    void addPlayStateListener(SXEditManager.PlayerStateListener listener);

    void removePlayStateListener(SXEditManager.PlayerStateListener listener);

    /**
     * Transitions are added against a track but removed by a string id.
     */
    void removeTransition(String id);
    double addTransition(SXMediaTrack track, String s, double duration);
    List<SXTrackGroup> getAudioGroups();
    List<SXTrackGroup> getPIPGroups();
    List<SXTrackGroup> getTextStickerGroups();
    void removeAudioTrack(String id);

    void removeTrack(SXTrack track);

    SXAudioTrack splitAudio(SXAudioTrack audioTrack);

    boolean hasTransition(SXMediaTrack mainTrack);

    void removeBackground();

    void updateMainGroup();
    void setVolume(SXMediaTrack track, float volume);

    float getSpeed(SXMediaTrack track);

    /**
     * Crop takes a target width and height together with a Matrix for the transform.
     */
    void cropTrack(SXMediaTrack track,int mWidth,int mHeight,Matrix matrix);

    /**
     * Overloaded further down with a version that takes an SXEditManager.UpdateListener.
     */
    void updateCurrentFrame();

    boolean cutTrackStart(SXTrack track,double time);

    boolean setTrackOffset(SXTrack track,double offset);

    boolean cutTrackEnd(SXTrack track,double time);

    void removeMainTrackEffect(SXEffect effect);

    void setOpacity(SXTrack track, float opacity);

    SXTrack splitTrack(SXTrack track);

    SXTrack copyTrack(SXTrack track);

    void rotate(SXTrack track);

    void horizontalFlip(SXTrack track);

    void verticalFlip(SXTrack track);

    void updateCurrentFrame(SXEditManager.UpdateListener listener);

    void applyFilterToAllMediaTrack(SXFilterEffect filterEffect);

    void applyColorAdjustToAllMediaTrack(SXGenericEffect effect);

    void muteVideo(boolean isMute);

    /**
     * 设置背景颜色。R，G，B 0～1。
     * @param r
     * @param g
     * @param b
     */
    void setBackgroundColor(float r, float g, float b);

    /**
     * 设置背景颜色
     * @param color
     */
    void setBackgroundColor(int color);

    /**
     * 设置背景资源
     * @param backgroundPath
     */
    void setBackgroundResource(String backgroundPath);
    void setIds(DraftData draftData);

    SXEditManager getEditManager();

    /**
     * Effects need a type, a resource path and a time-follow type along with a start time and
     * duration; addMainTrackGroupEffect takes the same arguments without a track.
     */
    SXEffect addEffect(SXTrack mTrack, SXEffectType effectType, String path, SXEffectTimeFollowType followType, double time, double duration);

    float getVolume(SXMediaTrack mTrack);

    void resetEditSize(int scaleWidth, int scaleHeight);

    SXTrackGroup getMainGroup();

    /**
     * 从指定开始时间裁剪
     * @param track
     * @param offset
     * @return
     */
    boolean cutMainTrackStart(SXMediaTrack track, double offset);

    /**
     * Speed is set as a float here and read back through getSpeed.
     */
    boolean changeSpeed(SXMediaTrack mTrack, float f);

    /**
     * 从指定结束时间裁剪
     * @param track
     * @param offset
     * @return
     */
    boolean cutMainTrackEnd(SXMediaTrack track,double offset);

    /**
     * The kind of track is chosen by an int media type rather than an enum.
     */
    SXTrack addTrack(int trackMediaType, String path);

    /**
     * Main tracks have their own trimming and offset methods beside the generic cutTrackStart,
     * cutTrackEnd and setTrackOffset, and all of them report a boolean.
     */
    boolean setMainTrackOffset(SXTrack item, double time);

    SXEffect addMainTrackGroupEffect(SXEffectType effectType, String path, SXEffectTimeFollowType followType, double time, double duration);

    void freeze(SXMediaTrack mainTrack);

    /**
     * Audio tracks have their own add and copy methods, and splitAudio returns an SXAudioTrack
     * rather than the generic SXTrack of splitTrack.
     */
    SXAudioTrack addAudioTrack(String path);

    SXAudioTrack copyAudioTrack(SXAudioTrack item);
}
