/*
 * Holds one saved editing draft as a LitePal record: listing data (cover path, name, update time,
 * size, duration), a JSON string, the frame width and height, identifiers of tracks and groups,
 * and text fields for effects, filter or adjust settings and key frames. Because it extends
 * LitePalSupport, instances are written to and read from the app database through the inherited
 * LitePal methods. Implementing Serializable lets a whole record travel through Java
 * serialization. Every member is a plain field with a getter and setter, so callers fill the
 * fields first and then persist the object or pass it on.
 */
package com.quaveren.jijian.homepage.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.LitePalSupport;

public class DraftData extends LitePalSupport implements Serializable {
    /**
     * LitePal treats a field named id as the record's primary key.
     */
    private int id;
    private String coverPath;
    private String name;
    private String updateTime;
    private String size;
    private String duration;
    /**
     * Kept as a single string; this class never parses or checks it.
     */
    private String sxJson;
    /**
     * Frame dimensions stay 0 until set, since neither constructor fills them.
     */
    private int width;
    private int height;
    private String mainCompTrackId;
    private String mainCompId;
    private String mainTrackGroupId;
    private String bgGroupId;
    private String waterMarkTrackId;
    /**
     * The three group-id lists start empty rather than null, so callers can add to them right
     * after construction without a setter call.
     */
    private List<String> pipGroupIds = new ArrayList<>();
    private List<String> textStickerGroupIds = new ArrayList<>();
    private List<String> audioGroupIds = new ArrayList<>();
    /**
     * These four hold their data as plain strings with no format check here, and stay null until
     * set.
     */
    private String effectInfo;
    private String filterOrAdjustInfo;
    private String videoTrackKeyFrameInfo;
    private String pipTrackKeyFrameInfo;
    /**
     * All three flags start false for both constructors.
     */
    private boolean ifSetCoverImage = false;
    private boolean showCheckView = false;
    private boolean checked = false;

    /**
     * Leaves every field at its default: numbers 0, strings null, lists empty, flags false.
     */
    public DraftData() {
    }

    /**
     * Fills only the six listing fields; dimensions, track and group ids, info strings and flags
     * keep their defaults until set separately.
     */
    public DraftData(String coverPath, String name, String updateTime, String size, String duration, String sxJson) {
        this.coverPath = coverPath;
        this.name = name;
        this.updateTime = updateTime;
        this.size = size;
        this.duration = duration;
        this.sxJson = sxJson;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public boolean getIfSetCoverImage() {
        return ifSetCoverImage;
    }

    public void setIfSetCoverImage(boolean ifSetCoverImage) {
        this.ifSetCoverImage = ifSetCoverImage;
    }

    public String getPipTrackKeyFrameInfo() {
        return pipTrackKeyFrameInfo;
    }

    public void setPipTrackKeyFrameInfo(String pipTrackKeyFrameInfo) {
        this.pipTrackKeyFrameInfo = pipTrackKeyFrameInfo;
    }

    public String getVideoTrackKeyFrameInfo() {
        return videoTrackKeyFrameInfo;
    }

    public void setVideoTrackKeyFrameInfo(String videoTrackKeyFrameInfo) {
        this.videoTrackKeyFrameInfo = videoTrackKeyFrameInfo;
    }

    public String getFilterOrAdjustInfo() {
        return filterOrAdjustInfo;
    }

    public void setFilterOrAdjustInfo(String filterOrAdjustInfo) {
        this.filterOrAdjustInfo = filterOrAdjustInfo;
    }

    public String getEffectInfo() {
        return effectInfo;
    }

    public void setEffectInfo(String effectInfo) {
        this.effectInfo = effectInfo;
    }

    /**
     * Returns the stored list itself, not a copy, so adding to or removing from the result changes
     * this record.
     */
    public List<String> getPipGroupIds() {
        return pipGroupIds;
    }

    /**
     * Stores the given reference as is, so later changes to the caller's list show up here, and
     * passing null makes the getter return null.
     */
    public void setPipGroupIds(List<String> pipGroupIds) {
        this.pipGroupIds = pipGroupIds;
    }

    public List<String> getTextStickerGroupIds() {
        return textStickerGroupIds;
    }

    public void setTextStickerGroupIds(List<String> textStickerGroupIds) {
        this.textStickerGroupIds = textStickerGroupIds;
    }

    public List<String> getAudioGroupIds() {
        return audioGroupIds;
    }

    public void setAudioGroupIds(List<String> audioGroupIds) {
        this.audioGroupIds = audioGroupIds;
    }

    public String getBgGroupId() {
        return bgGroupId;
    }

    public void setBgGroupId(String bgGroupId) {
        this.bgGroupId = bgGroupId;
    }

    public String getMainCompId() {
        return mainCompId;
    }

    public void setMainCompId(String mainCompId) {
        this.mainCompId = mainCompId;
    }

    public String getMainCompTrackId() {
        return mainCompTrackId;
    }

    public void setMainCompTrackId(String mainCompTrackId) {
        this.mainCompTrackId = mainCompTrackId;
    }

    public String getWaterMarkTrackId() {
        return waterMarkTrackId;
    }

    public void setWaterMarkTrackId(String waterMarkTrackId) {
        this.waterMarkTrackId = waterMarkTrackId;
    }

    public String getMainTrackGroupId() {
        return mainTrackGroupId;
    }

    public void setMainTrackGroupId(String mainTrackGroupId) {
        this.mainTrackGroupId = mainTrackGroupId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCoverPath() {
        return coverPath;
    }

    public void setCoverPath(String coverPath) {
        this.coverPath = coverPath;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getSxJson() {
        return sxJson;
    }

    public void setSxJson(String sxJson) {
        this.sxJson = sxJson;
    }

    public boolean getShowCheckView() {
        return showCheckView;
    }

    public void setShowCheckView(boolean show) {
        showCheckView = show;
    }

    public boolean getChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
