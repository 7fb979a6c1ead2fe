/*
 * Builds and edits a layered video project on an SXEditManager and forwards its player callbacks
 * to registered listeners. The constructor stacks a background group, a group holding one track
 * that shows a nested composite with the main clips, and a watermark group. Picture-in-picture
 * groups are inserted after those first two layers, and text or sticker groups after the PIP
 * groups. Audio groups are appended at the end of the stack. Most add, cut and remove operations
 * work at the playhead cached from onPlayFrame, then recompute the composite length and the
 * project length so the watermark and background span the content.
 */
package com.quaveren.jijian.edit.manager;

import android.graphics.Matrix;

import com.quaveren.jijian.Myapplication;
import com.quaveren.jijian.edit.listener.ActionListener;
import com.quaveren.jijian.edit.utils.ColorAdjustmentUtil;
import com.quaveren.jijian.homepage.data.DraftData;
import com.quaveren.sxedit.SXAnimationEffect;
import com.quaveren.sxedit.SXAudioTrack;
import com.quaveren.sxedit.SXComposite;
import com.quaveren.sxedit.SXEditManager;
import com.quaveren.sxedit.SXEffect;
import com.quaveren.sxedit.SXFilterEffect;
import com.quaveren.sxedit.SXGenericEffect;
import com.quaveren.sxedit.SXMediaTrack;
import com.quaveren.sxedit.SXRenderTrack;
import com.quaveren.sxedit.SXResource;
import com.quaveren.sxedit.SXStickerTrack;
import com.quaveren.sxedit.SXTextAnimationEffect;
import com.quaveren.sxedit.SXTextTrack;
import com.quaveren.sxedit.SXTrack;
import com.quaveren.sxedit.SXTrackAnimationEffect;
import com.quaveren.sxedit.SXTrackGroup;
import com.quaveren.sxedit.SXVideoEffect;
import com.quaveren.sxedit.types.SXEffectTimeFollowType;
import com.quaveren.sxedit.types.SXEffectType;
import com.quaveren.sxedit.types.SXResourceType;
import com.quaveren.sxedit.util.Size;

import java.util.ArrayList;
import java.util.List;

public class ActionListenerImpl implements ActionListener, SXEditManager.PlayerStateListener
{
    /**
     * Engine that owns every group and track; all track creation and deletion outside the main
     * composite goes through it.
     */
    private SXEditManager editManager;
    /**
     * Receivers of the frame and finish callbacks this class gets from the engine, called in the
     * order they were added.
     */
    private List<SXEditManager.PlayerStateListener> listeners;
    /**
     * Last playhead time reported by onPlayFrame, used as the insertion and split point by the add
     * and split methods.
     */
    private double currentTime;
    /**
     * PIP layers in stacking order; their count drives the index where new PIP and text or sticker
     * groups are inserted.
     */
    private List<SXTrackGroup> pipGroups = new ArrayList<>();
    private List<SXTrackGroup> textStickerGroups = new ArrayList<>();
    private List<SXTrackGroup> audioGroups = new ArrayList<>();
    /**
     * Background layer; it normally holds only the track set by setBackgroundResource, and its
     * tracks are stretched to the project length by updateDuration.
     */
    private SXTrackGroup bgGroup;
    private SXTrackGroup mainTrackGroup;
    /**
     * Nested composite that holds the main clips; it is shown in the project through
     * mainCompTrack.
     */
    private SXComposite mainComp;
    private SXMediaTrack mainCompTrack;
    private List<SXTrackGroup> templateGroup = new ArrayList<>();
    private SXMediaTrack waterMarkTrack;

    /**
     * Caps on the number of groups of each kind; once a list reaches its cap, an add that finds no
     * gap in the existing groups fails and the public add returns null.
     */
    public static int MAX_PIP_GROUP_COUNT = 6;
    public static int MAX_TEXT_STICKER_GROUP_COUNT = 6;
    public static int MAX_AUDIO_TRACK_GROUP_COUNT = 6;
    /**
     * Length passed to the engine for each new text track.
     */
    public static double TEXT_TRACK_DURATION = 3.0;

    /**
     * Group creation order fixes the base layers: background first, then the group holding
     * mainCompTrack, then the watermark group. getNextPIPGroupIndex depends on the first two
     * sitting at indexes 0 and 1.
     */
    ActionListenerImpl(SXEditManager editManager)
    {
        this.listeners = new ArrayList<>();
        this.currentTime = 0;
        this.editManager = editManager;
        Size size = editManager.getSize();

        bgGroup = editManager.addNewGroup();

        // Composite created at the project size so main clips fitted to it fill the frame.
        mainComp = editManager.createComposite(size.getWidth(), size.getHeight(), 1);
        mainCompTrack = editManager.createMediaTrackWithResource(new SXResource(mainComp));
        editManager.addNewGroup().addTrack(mainCompTrack, 0);
        mainTrackGroup = mainComp.addNewGroup();
        // Registers this object for frame callbacks, which keep currentTime up to date.
        editManager.setPlayStateListener(this);

        SXTrackGroup waterMarkGroup = editManager.addNewGroup();
        float scale;
        float[] position = new float[2];
        // Watermark size and offset come from the shorter frame side. For example, 1920x1080 gives
        // scale 1080/1000 = 1.08 and position (135, 90).
        if(size.getWidth() > size.getHeight()){
            scale = size.getHeight() / 1000f;
            position[0] = size.getHeight() / 8f;
            position[1] = size.getHeight() / 12f;
        }else{
            scale = size.getWidth() / 1000f;
            position[0] = size.getWidth() / 8f;
            position[1] = size.getWidth() / 12f;
        }
        waterMarkTrack = editManager.createMediaTrack(Myapplication.getInstance().getWaterMarkPath());
        waterMarkTrack.setPosition(position);
        waterMarkTrack.setScale(scale, scale);
        // Initial length matches the project; updateDuration keeps it in sync after edits.
        waterMarkTrack.setDuration(editManager.getDuration());
        waterMarkGroup.addTrack(waterMarkTrack, 0);
    }

    /**
     * Rebuilds the state from ids saved by setIds. No watermark track is created here: the
     * restored one is linked, so updateDuration sizes it as in a new project (a draft saved
     * without its id leaves waterMarkTrack null, and updateDuration skips it). currentTime
     * starts at 0.
     */
    ActionListenerImpl(SXEditManager editManager, DraftData data){
        listeners = new ArrayList<>();
        this.editManager = editManager;
        bgGroup = editManager.getGroup(data.getBgGroupId());
        mainComp = editManager.getComposite(data.getMainCompId());
        mainCompTrack = (SXMediaTrack) editManager.getTrack(data.getMainCompTrackId());
        // Resolved on mainComp rather than the engine, so mainComp must be looked up before this
        // line.
        mainTrackGroup = mainComp.getGroup(data.getMainTrackGroupId());
        waterMarkTrack = (SXMediaTrack) editManager.getTrack(data.getWaterMarkTrackId());
        // Ids are read back in saved order, which keeps each list in its stacking order for the
        // group index calculations.
        for (String audioId : data.getAudioGroupIds()){
            audioGroups.add(editManager.getGroup(audioId));
        }
        for (String textStickerId : data.getTextStickerGroupIds()){
            textStickerGroups.add(editManager.getGroup(textStickerId));
        }
        for (String pipId : data.getPipGroupIds()){
            pipGroups.add(editManager.getGroup(pipId));
        }
        editManager.setPlayStateListener(this);
    }

    /**
     * Writes every id the restoring constructor reads. The three group lists are saved in their
     * current order, and a null watermark is written as a null id.
     */
    @Override
    public void setIds(DraftData data){
        data.setBgGroupId(bgGroup.getGroupId());
        data.setMainCompId(mainComp.getCompositeId());
        data.setMainCompTrackId(mainCompTrack.getTrackId());
        data.setMainTrackGroupId(mainTrackGroup.getGroupId());
        data.setWaterMarkTrackId(waterMarkTrack != null ? waterMarkTrack.getTrackId() : null);
        List<String> audioIds = new ArrayList<>();
        for (SXTrackGroup audioGroup : audioGroups){
            audioIds.add(audioGroup.getGroupId());
        }
        data.setAudioGroupIds(audioIds);
        List<String> textStickerIds = new ArrayList<>();
        for(SXTrackGroup textStickerGroup : textStickerGroups){
            textStickerIds.add(textStickerGroup.getGroupId());
        }
        data.setTextStickerGroupIds(textStickerIds);
        List<String> pipIds = new ArrayList<>();
        for (SXTrackGroup pip : pipGroups){
            pipIds.add(pip.getGroupId());
        }
        data.setPipGroupIds(pipIds);
    }

    @Override
    public SXMediaTrack addMainTrack(String resourcePath)
    {
        // Created inside the composite, not the engine, so the clip belongs to mainTrackGroup's
        // composite and later removal goes through mainComp.
        SXMediaTrack track = mainComp.createMediaTrack(resourcePath);
        if (track != null && track.isValid())
        {
            track.fitToComposite(false, 0);
            // Inserted just before the cached playhead. The group is then rearranged, and the
            // composite, the project and the watermark and background lengths are recomputed.
            mainTrackGroup.addTrack(track, currentTime-0.01);
            updateMainTrackDuration();
            updateDuration();
            return track;
        }
        return null;
    }

    /**
     * Recomputes the project length from content and stretches the watermark and background tracks
     * over it.
     */
    private void updateDuration(){
        // The watermark and background are shrunk first so they do not count towards the content length
        if(waterMarkTrack != null) {
            // Zeroing first matters because these tracks were sized to the old project length. If
            // they still held it, getContentMaxTime would count them and the project could never
            // shrink after a deletion.
            waterMarkTrack.setDuration(0);
        }
        for (SXTrack bgTrack : bgGroup.getTracks()) {
            bgTrack.setDuration(0);
        }
        editManager.setDuration(editManager.getContentMaxTime(false));
        if(waterMarkTrack != null){
            waterMarkTrack.setDuration(editManager.getDuration());
        }
        for (SXTrack bgTrack : bgGroup.getTracks()) {
            bgTrack.setDuration(editManager.getDuration());
        }
    }

    /**
     * Order matters: clips are rearranged, then the composite takes its content length, then the
     * outer track showing it takes that length. Callers then run updateDuration so the project
     * follows.
     */
    private void updateMainTrackDuration() {
        mainTrackGroup.arrangeTracks(true);
        mainComp.setDuration(mainComp.getContentMaxTime(true));
        mainCompTrack.setDuration(mainComp.getDuration());
    }

    @Override
    public List<SXMediaTrack> addMainTrack(List<String> resourcePaths)
    {
        List<SXMediaTrack> mainTracks = new ArrayList<>();
        // Iterates from last to first, adding each path at the same playhead. add(0, ...) keeps
        // the returned list in input order. For example, paths [a, b, c] are added as c, b, a and
        // returned as [a, b, c]. Paths that fail are left out.
        for (int i = resourcePaths.size()-1; i >= 0; --i)
        {
            SXMediaTrack track = addMainTrack(resourcePaths.get(i));
            if (track != null){
                mainTracks.add(0,track);
            }
        }
        return mainTracks;
    }

    @Override
    public List<SXTrackGroup> getPIPGroups() {
        return pipGroups;
    }

    @Override
    public List<SXTrackGroup> getTextStickerGroups() {
        return textStickerGroups;
    }

    /**
     * Type codes: 0 adds a PIP clip, 1 a sticker and 2 a text track whose content is resourcePath.
     * Text added here gets no font size or position, unlike addTextTrack. Any other code returns
     * null.
     */
    @Override
    public SXTrack addTrack(int type, String resourcePath)
    {
        if (type == 0)
        {
            return addPIPTrack(resourcePath);
        }
        else if (type == 2)
        {
            SXTextTrack textTrack = editManager.createTextTrack(ActionListenerImpl.TEXT_TRACK_DURATION);
            if (textTrack != null && textTrack.isValid())
            {
                textTrack.setContent(resourcePath);
                if (addTextOrStickerTrack(textTrack))
                {
                    return textTrack;
                }
                else
                {
                    // A track the layout rejected is deleted from the engine so it does not stay
                    // registered without a group.
                    editManager.deleteTrack(textTrack.getTrackId());
                }
            }
        }
        else if (type == 1)
        {
            SXStickerTrack sticker = editManager.createStickerTrack(resourcePath, 0);
            // No validity check before this call; addTextOrStickerTrack rejects a null or invalid
            // sticker, and the null check below avoids deleting a track that was never created.
            if (addTextOrStickerTrack(sticker)) {
                return sticker;
            }else if (sticker != null){
                editManager.deleteTrack(sticker.getTrackId());
            }
        }
        return null;
    }

    @Override
    public SXMediaTrack addPIPTrack(String resourcePath)
    {
        SXMediaTrack pipTrack = editManager.createMediaTrack(resourcePath);
        if (pipTrack != null && pipTrack.isValid())
        {
            pipTrack.fitToComposite(false, 50);
            if (addPIPTrack(pipTrack, currentTime)){
                return pipTrack;
            }else{
                editManager.deleteTrack(pipTrack.getTrackId());
            }
        }
        return null;
    }

    @Override
    public SXTextTrack addTextTrack(String text)
    {
        SXTextTrack textTrack = editManager.createTextTrack(ActionListenerImpl.TEXT_TRACK_DURATION);
        if (textTrack != null && textTrack.isValid())
        {
            textTrack.setContent(text);
            textTrack.setFontSize(100);
            Size size = editManager.getSize();
            // Centred in the frame: for 1080x1920 the position is (540, 960).
            textTrack.setPosition(new float[]{size.getWidth()/2f, size.getHeight()/2f});
            if (addTextOrStickerTrack(textTrack)){
                return textTrack;
            }else{
                editManager.deleteTrack(textTrack.getTrackId());
            }
        }
        return null;
    }

    @Override
    public SXStickerTrack addStickerTrack(String path)
    {
        SXResource stickerRes = new SXResource(SXResourceType.Sticker, path);
        // Interpolation is turned off on the resource before the track is built from it.
        stickerRes.setInterpolatorEnable(false);
        SXStickerTrack sticker = editManager.createStickerTrack(stickerRes, 0);
        if (sticker != null && sticker.isValid()) {
            Size size = editManager.getSize();
            sticker.setPosition(new float[]{size.getWidth() / 2f, size.getHeight() / 2f});
            if (addTextOrStickerTrack(sticker)) {
                return sticker;
            }else{
                editManager.deleteTrack(sticker.getTrackId());
            }
        }
        return null;
    }

    @Override
    public List<SXMediaTrack> getMainTracks()
    {
        // Casts each track to SXMediaTrack, so mainTrackGroup is expected to hold only media
        // tracks. The copy is a new list, so getAllMediaTracks can append to it without changing
        // the group.
        List<SXTrack> tracks = mainTrackGroup.getTracks();
        List<SXMediaTrack> mediaTracks = new ArrayList<>(tracks.size());
        for (SXTrack t : tracks)
        {
            mediaTracks.add((SXMediaTrack)t);
        }
        return mediaTracks;
    }

    @Override
    public void removeTrack(SXTrack track)
    {
        // Main clips are owned by the composite, so they are removed from its group and deleted
        // through mainComp, then both lengths are recomputed. Other tracks are found through their
        // group id on the engine. A group left empty stays in its list.
        if (trackInMainGroup(track))
        {
            mainTrackGroup.removeTrack(track.getTrackId());
            mainComp.deleteTrack(track.getTrackId());
            updateMainGroup();
        }
        else
        {
            SXTrackGroup group = editManager.getGroup(track.getGroupId());
            group.removeTrack(track.getTrackId());
            editManager.deleteTrack(track.getTrackId());
            updateDuration();
        }
        updateCurrentFrame();
    }

    /**
     * Ownership by a composite is what marks a main clip; every other track is owned by the
     * engine.
     */
    public boolean trackInMainGroup(SXTrack track){
        return track.getOwnerType() == SXTrack.SXTrackOwnerType.Composite;
    }

    @Override
    public float getSpeed(SXMediaTrack track) {
        return (float)track.getSpeed();
    }

    @Override
    public boolean changeSpeed(SXMediaTrack track, float speed)
    {
        // Main clips need no room check because the group is rearranged and the lengths recomputed
        // afterwards.
        if (trackInMainGroup(track)){
            track.setSpeed(speed);
            updateMainGroup();
            return true;
        }else{
            SXTrackGroup group = editManager.getGroup(track.getGroupId());
            SXTrack t = group.findNextTrack(track.getTrackId());
            // Rejects a change that would make the clip run into the next track in its group. The
            // new shown length is duration * oldSpeed / newSpeed. For example, a clip at 10 with
            // duration 4 at speed 1 slowed to 0.5 would end at 18, so a next track starting at 17
            // makes this return false.
            if(t != null && t.getDisplayTime() < track.getDisplayTime() + (track.getDuration() * track.getSpeed()) / speed){
                return false;
            }
            track.setSpeed(speed);
            return true;
        }
    }

    @Override
    public void horizontalFlip(SXTrack track)
    {
        // Casts to SXRenderTrack, so passing an audio track throws ClassCastException; the same
        // holds for rotate and setOpacity.
        SXRenderTrack renderTrack = (SXRenderTrack)track;
        renderTrack.setHorizontalFlip(!renderTrack.isHorizontalFlip());
        updateCurrentFrame();
    }

    @Override
    public void verticalFlip(SXTrack track)
    {
        SXRenderTrack renderTrack = (SXRenderTrack)track;
        renderTrack.setVerticalFlip(!renderTrack.isVerticalFlip());
        updateCurrentFrame();
    }

    @Override
    public void rotate(SXTrack track) {
        SXRenderTrack renderTrack = (SXRenderTrack)track;
        // Adds 90 degrees to the current rotation on each call.
        renderTrack.setRotation(renderTrack.getRotation() + 90);
        updateCurrentFrame();
    }

    @Override
    public void setOpacity(SXTrack track, float opacity) {
        // Clamps to 0..1, so 1.3 becomes 1 and -0.2 becomes 0.
        if(opacity>1.0f)opacity =1.0f;
        if(opacity<0.0f)opacity =0.0f;
        SXRenderTrack renderTrack = (SXRenderTrack)track;
        renderTrack.setOpacity(opacity);
        updateCurrentFrame();
    }

    @Override
    public void setVolume(SXMediaTrack track, float volume) {
        track.getAudio().setVolume(volume);
    }

    @Override
    public float getVolume(SXMediaTrack track) {
        return track.getAudio().getVolume();
    }

    @Override
    public void muteVideo(boolean mute) {
        // Covers main and PIP clips only. Static images are skipped since they carry no sound, and
        // unmuting sets volume to 1 whatever it was before.
        List<SXMediaTrack> tracks = getAllMediaTracks();
        for (SXMediaTrack track : tracks) {
            if(!track.isStaticImage()){
                track.getAudio().setVolume(mute ? 0.f : 1.0f);
            }
        }
    }

    @Override
    public SXTrack copyTrack(SXTrack srcTrack)
    {
        // The clone keeps the source's display time, so it overlaps the source and is placed in
        // another free group or a new one. Type codes follow addTrack: 2 and 1 for text and
        // sticker, 0 for PIP. Any other type is deleted and null returned.
        SXTrack track = editManager.cloneTrack(srcTrack.getTrackId());
        if (track != null) {
            if(track.getType() == 2 || track.getType() == 1){
                if(addTextOrStickerTrack(track, srcTrack.getDisplayTime())) {
                    return track;
                }else {
                    editManager.deleteTrack(track.getTrackId());
                }
            }else if(track.getType() == 0){
                if(addPIPTrack((SXMediaTrack)track, track.getDisplayTime())){
                    return track;
                }else{
                    editManager.deleteTrack(track.getTrackId());
                }
            }else{
                editManager.deleteTrack(track.getTrackId());
            }
        }
        return null;
    }

    @Override
    public SXMediaTrack copyMainTrack(SXMediaTrack srcTrack)
    {
        SXTrack copyTrack = mainComp.cloneTrack(srcTrack.getTrackId());
        if (copyTrack != null)
        {
            // Placed 0.1 before the source's end, so it lands next to the source. If the group
            // rejects it, the clone is deleted from the composite.
            if (mainTrackGroup.addTrack(copyTrack, srcTrack.getDisplayTime()+srcTrack.getDuration()-0.1f))
            {
                updateMainTrackDuration();
                updateDuration();
                return (SXMediaTrack)copyTrack;
            }
            else
            {
                mainComp.deleteTrack(copyTrack.getTrackId());
            }
        }
        return null;
    }

    @Override
    public SXTrack splitTrack(SXTrack track)
    {
        if (trackInMainGroup(track))
        {
            // The split point is relative to the clip's start. For example, a clip shown at 5 with
            // the playhead at 7 is split 2 into the clip. Only main-group splits recompute
            // lengths, and a null result means no split happened.
            SXTrack t =  mainTrackGroup.splitTrack(track.getTrackId(), currentTime-track.getDisplayTime());
            if(t != null){
                updateMainGroup();
            }
            return t;
        }
        else
        {
            SXTrackGroup trackGroup = editManager.getGroup(track.getGroupId());
            return  trackGroup.splitTrack(track.getTrackId(), currentTime-track.getDisplayTime());
        }
    }

    @Override
    public boolean setTrackOffset(SXTrack track, double offsetTime)
    {
        // Moves without any overlap or length update and always reports success.
        track.moveToTime(offsetTime);
        return true;
    }

    @Override
    public boolean setMainTrackOffset(SXTrack track, double offsetTime) {
        return setTrackOffset(track, offsetTime);
    }

    @Override
    public boolean cutTrackStart(SXTrack track, double newStartTime)
    {
        // Keeps the end fixed while moving the start. For example, a clip shown at 2 for 6 ends at
        // 8, so a new start of 3 gives duration 5; the source offset becomes newStartTime minus
        // getStartTime.
        double newDuration = track.getDisplayTime()+track.getDuration()-newStartTime;
        track.setOffsetTime(newStartTime-track.getStartTime());
        track.setDuration(newDuration);
        return true;
    }

    @Override
    public boolean cutMainTrackStart(SXMediaTrack track, double newStartTime) {
        boolean result = cutTrackStart(track, newStartTime);
        // Main clips also need the composite and project lengths recomputed after the trim.
        updateMainGroup();
        return result;
    }

    @Override
    public boolean cutTrackEnd(SXTrack track, double newDuration)
    {
        // newDuration is used as an absolute end time: a clip shown at 2 with newDuration 7 gets
        // duration 5.
        track.setDuration(newDuration-track.getDisplayTime());
        if(trackInMainGroup(track)) {
            mainTrackGroup.arrangeTracks(true);
            updateMainTrackDuration();
        }
        updateDuration();
        return true;
    }

    @Override
    public boolean cutMainTrackEnd(SXMediaTrack track, double newDuration) {
        return cutTrackEnd(track, newDuration);
    }

    @Override
    public double addTransition(SXMediaTrack track, String transitionRes, double transitionDuration) {
        // At most one transition per clip: any existing one is removed before the new one is set.
        // Lengths are recomputed afterwards, and the return value is always 0.
        if(track.hasTransition()){
            track.removeTransition();
        }
        track.setTransition(transitionRes, transitionDuration);
        updateMainTrackDuration();
        updateDuration();
        return 0;
    }

    @Override
    public boolean removeEffect(SXTrack track, SXEffect effect){
        return false;
    }

    @Override
    public boolean hasTransition(SXMediaTrack track) {
        return false;
    }

    @Override
    public void removeTransition(String transitionRes) {

    }

    @Override
    public SXEffect addEffect(SXTrack track,
                              SXEffectType type,
                              String effectResPath,
                              SXEffectTimeFollowType followType,
                              double startTime,
                              double duration)
    {
        // Each effect type needs a matching track class: TEXT_ANIMATION needs SXTextTrack,
        // TRACK_ANIMATION needs SXStickerTrack and FILTER, ANIMATION and VIDEO_EFFECT need
        // SXMediaTrack. A mismatch throws ClassCastException, and any other type returns null.
        if (type == SXEffectType.TEXT_ANIMATION)
        {
            SXTextTrack t = (SXTextTrack)track;
            SXTextAnimationEffect textAnimationEffect = t.addTextAnimation(effectResPath, 0);
            textAnimationEffect.setStartTime(startTime);
            textAnimationEffect.setDuration(duration);
            textAnimationEffect.setEffectFollowType(followType);
            return textAnimationEffect;
        }
        else if (type == SXEffectType.FILTER)
        {
            SXMediaTrack t = (SXMediaTrack)track;
            SXFilterEffect filterEffect = t.addFilter(effectResPath, 3, 0);
            filterEffect.setStartTime(startTime);
            filterEffect.setDuration(duration);
            filterEffect.setEffectFollowType(followType);
            return filterEffect;
        }
        else if (type == SXEffectType.ANIMATION)
        {
            SXMediaTrack t = (SXMediaTrack)track;
            SXAnimationEffect animationEffect = t.addAnimation(effectResPath, 3, 0);
            animationEffect.setStartTime(startTime);
            animationEffect.setDuration(duration);
            animationEffect.setEffectFollowType(followType);
            return animationEffect;
        }
        else {
            if(type == SXEffectType.VIDEO_EFFECT){
                SXMediaTrack t = (SXMediaTrack)track;
                SXVideoEffect videoEffect = t.addVideoEffect(effectResPath, 3, 0);
                videoEffect.setStartTime(startTime);
                videoEffect.setDuration(duration);
                videoEffect.setEffectFollowType(followType);
                return videoEffect;
            }else if (type == SXEffectType.TRACK_ANIMATION){
                SXStickerTrack stickerTrack = (SXStickerTrack)track;
                SXTrackAnimationEffect trackAnimationEffect = stickerTrack.addTrackAnimation(effectResPath, 3, 0);
                trackAnimationEffect.setStartTime(startTime);
                trackAnimationEffect.setDuration(duration);
                trackAnimationEffect.setEffectFollowType(followType);
                return trackAnimationEffect;
            }

        }
        return null;
    }

    @Override
    public SXEffect addMainTrackGroupEffect(SXEffectType type, String effectResPath,SXEffectTimeFollowType followType, double startTime, double duration) {
        if (type == SXEffectType.FILTER)
        {
            // Effects go on mainCompTrack, so they apply to the whole composite rather than to one
            // clip. Only FILTER and VIDEO_EFFECT are supported; other types return null.
            SXFilterEffect filterEffect = mainCompTrack.addFilter(effectResPath, 3, 0);
            filterEffect.setStartTime(startTime);
            filterEffect.setDuration(duration);
            filterEffect.setEffectFollowType(followType);
            return filterEffect;
        }else if(type == SXEffectType.VIDEO_EFFECT){
            SXVideoEffect videoEffect = mainCompTrack.addVideoEffect(effectResPath, 3, 0);
            videoEffect.setStartTime(startTime);
            videoEffect.setDuration(duration);
            videoEffect.setEffectFollowType(followType);
            return videoEffect;
        }
        return null;
    }

    @Override
    public void removeMainTrackEffect(SXEffect effect)
    {
        // Only video, filter and generic effects are removed; any other type is ignored.
        SXEffectType type = effect.getType();
        if (type == SXEffectType.VIDEO_EFFECT)
        {
            mainCompTrack.removeVideoEffect(effect.getEffectId());
        }
        else if (type == SXEffectType.FILTER)
        {
            mainCompTrack.removeFilter(effect.getEffectId());
        }
        else if (type == SXEffectType.GENERIC_EFFECT)
        {
            mainCompTrack.removeGenericEffect(effect.getEffectId());
        }
    }

    @Override
    public void setBackgroundColor(int color)
    {
        editManager.setBackgroundColor(color);
    }

    @Override
    public void resetEditSize(int width, int height){
        return;
    }

    @Override
    public void setBackgroundColor(float R, float G, float B)
    {
        editManager.setBackgroundColor(R, G, B);
    }

    @Override
    public void setBackgroundResource(String resourcePath)
    {
        // Clearing first leaves bgGroup holding only this new track. It is sized to the project
        // now, and updateDuration resizes it after later edits.
        removeBackground();
        SXMediaTrack mediaTrack = editManager.createMediaTrack(resourcePath);
        if (mediaTrack != null && mediaTrack.isValid()) {
            mediaTrack.fitToComposite(false, 0);
            bgGroup.addTrack(mediaTrack, 0);
            mediaTrack.setDuration(editManager.getDuration());
        }
    }

    @Override
    public void removeBackground()
    {
        // The list is read before clearTracks so the ids are still available for deleting the
        // tracks from the engine.
        List<SXTrack> tracks = bgGroup.getTracks();
        bgGroup.clearTracks();
        for (int i = 0; i < tracks.size(); ++i)
        {
            editManager.deleteTrack(tracks.get(i).getTrackId());
        }
    }

    @Override
    public void seekTo(double time) {
        // Does not write currentTime itself; the cached playhead changes when the engine next
        // reports a frame.
        editManager.seek(time);
    }

    @Override
    public void play()
    {
        editManager.start();
    }

    @Override
    public boolean isPlaying() {
        return editManager.isPlaying();
    }

    @Override
    public void pause()
    {
        editManager.pause();
    }

    @Override
    public void updateCurrentFrame()
    {
        editManager.updateCurrentFrame();
    }

    @Override
    public void updateCurrentFrame(SXEditManager.UpdateListener listener) {
        editManager.updateCurrentFrame(listener);
    }

    @Override
    public void addPlayStateListener(SXEditManager.PlayerStateListener listener){
        listeners.add(listener);
    }

    @Override
    public void removePlayStateListener(SXEditManager.PlayerStateListener listener)
    {
        listeners.remove(listener);
    }

    @Override
    public void applyFilterToAllMediaTrack(SXFilterEffect effect) {
        // Compares and replaces only each clip's first filter. An equal first filter is left
        // alone, and a clip with no filters gets a copy.
        List<SXMediaTrack> tracks = getAllMediaTracks();
        for (SXMediaTrack track : tracks) {
            List<SXFilterEffect> filterEffects = track.getFilters();
            if(filterEffects != null && filterEffects.size() > 0){
                if(!filterEffects.get(0).equals(effect)){
                    track.removeFilter(filterEffects.get(0).getEffectId());
                    track.addFilterByCopy(effect, 0);
                }
            }else{
                track.addFilterByCopy(effect, 0);
            }
        }
    }

    @Override
    public void applyColorAdjustToAllMediaTrack(SXGenericEffect effect) {
        List<SXMediaTrack> tracks = getAllMediaTracks();
        for (SXMediaTrack track : tracks) {
            // Same rule as applyFilterToAllMediaTrack, applied to the first color adjustment
            // effect found by ColorAdjustmentUtil.
            List<SXGenericEffect> colorAdjustEffects = ColorAdjustmentUtil.getColorAdjustEffects(track);
            if(colorAdjustEffects != null && colorAdjustEffects.size() > 0){
                if(!colorAdjustEffects.get(0).equals(effect)){
                    track.removeGenericEffect(colorAdjustEffects.get(0).getEffectId());
                    track.addGenericEffectByCopy(effect, 0);
                }
            }else{
                track.addGenericEffectByCopy(effect, 0);
            }
        }
    }

    @Override
    public double getCurrentTime() {
        return currentTime;
    }

    @Override
    public SXTrackGroup getMainGroup(){
        return mainTrackGroup;
    }

    @Override
    public SXMediaTrack getMainTrack() {
        return mainCompTrack;
    }

    @Override
    public void freeze(SXMediaTrack track)
    {
        return;
    }


    @Override
    public SXEditManager getEditManager(){
        return editManager;
    }

    @Override
    public SXAudioTrack addAudioTrack(String audioRes) {
        // A track is added at the playhead and, once placed, registered with AudioThumbManager
        // under its track id. If placement fails, the track is deleted and null returned.
        SXAudioTrack audioTrack = editManager.createAudioTrack(audioRes, 0);
        if(audioTrack != null){
            if(addAudioTrack(audioTrack, currentTime)) {
                AudioThumbManager.getInstance().addAudio(audioRes, audioTrack.getTrackId());
                return audioTrack;
            }else {
                editManager.deleteTrack(audioTrack.getTrackId());
            }
        }
        return null;
    }

    @Override
    public List<SXTrackGroup> getAudioGroups() {
        return audioGroups;
    }

    @Override
    public void removeAudioTrack(String id){
        // The group is looked up only if the engine still knows the track; deletion and the length
        // update run either way.
        SXTrack track = editManager.getTrack(id);
        if (track != null) {
            editManager.getGroup(track.getGroupId()).removeTrack(id);
        }
        editManager.deleteTrack(id);
        updateDuration();
    }

    @Override
    public SXAudioTrack splitAudio(SXAudioTrack audioTrack) {
        if (audioTrack != null) {
            String group_id = audioTrack.getGroupId();
            SXTrackGroup trackGroup = editManager.getGroup(group_id);
            // Split offset is relative to the clip start, as in splitTrack; the project length is
            // not recomputed here.
            return  (SXAudioTrack)trackGroup.splitTrack(audioTrack.getTrackId(), currentTime - audioTrack.getDisplayTime());
        }
        return null;
    }

    @Override
    public SXAudioTrack copyAudioTrack(SXAudioTrack audioTrack) {
        if (audioTrack != null) {
            SXAudioTrack copyTrack = (SXAudioTrack) editManager.cloneTrack(audioTrack.getTrackId());
            if (copyTrack != null) {
                // Clone keeps the source time, so it goes into the first audio group with a gap
                // there or into a new group.
                if (addAudioTrack(copyTrack, copyTrack.getDisplayTime())) {
                    return copyTrack;
                } else {
                    editManager.deleteTrack(copyTrack.getTrackId());
                }
            }
        }
        return null;
    }

    private List<SXMediaTrack> getAllMediaTracks(){
        // Main clips plus PIP clips; text, sticker and audio tracks are not included. The result
        // is a fresh list, so appending does not change mainTrackGroup.
        List<SXMediaTrack> mediaTracks = getMainTracks();
        List<SXTrackGroup> pipGroups = getPIPGroups();
        for (SXTrackGroup pipGroup : pipGroups) {
            List<SXTrack> tracks = pipGroup.getTracks();
            for (SXTrack track : tracks) {
                mediaTracks.add((SXMediaTrack)track);
            }
        }
        return mediaTracks;
    }

    @Override
    public void onPlayFrame(int totalFrames, double currentTime)
    {
       // Caching the playhead here is what gives add and split operations their time.
       this.currentTime = currentTime;
        for (SXEditManager.PlayerStateListener listener : listeners) {
            listener.onPlayFrame(totalFrames, currentTime);
        }
    }

    @Override
    public void onPlayFinished()
    {
        for (SXEditManager.PlayerStateListener listener : listeners) {
            listener.onPlayFinished();
        }
    }

    // Group layers start after the background group and the main composite group
    private int getNextPIPGroupIndex()
    {
        return 2 + pipGroups.size();
    }

    /**
     * Text and sticker groups sit above all PIP groups. For example, with 2 PIP groups and 1 text
     * group the next text group goes to index 5. A new PIP group inserted at index 4 pushes
     * existing text groups up one place.
     */
    private int getNextTextStickerGroupIndex()
    {
        return 2 + pipGroups.size() + textStickerGroups.size();
    }

    private boolean addAudioTrack(SXAudioTrack audioTrack, double startTime){
        if (audioTrack == null || !audioTrack.isValid()) {
            return false;
        }

        // First fit: the first existing group with a free slot wins. Otherwise a new group is
        // appended at the end of the stack, up to MAX_AUDIO_TRACK_GROUP_COUNT. The project length
        // is not recomputed here.
        for (SXTrackGroup audioGroup : audioGroups){
            if (addTrackWithoutOverlap(audioTrack, audioGroup, startTime)) {
                return true;
            }
        }
        if (audioGroups.size() < ActionListenerImpl.MAX_AUDIO_TRACK_GROUP_COUNT) {
            SXTrackGroup group = editManager.addNewGroup();
            audioGroups.add(group);
            return group.addTrack(audioTrack, startTime);
        }
        return false;
    }

    /**
     * First fit over PIP groups, then a new group at the next PIP index if under the cap. The new
     * group is kept in pipGroups even when addTrack fails, and the project length is recomputed
     * only on success.
     */
    private boolean addPIPTrack(SXMediaTrack pipTrack, double startTime)
    {
        if (pipTrack == null || !pipTrack.isValid())
            return false;

        for (SXTrackGroup pipGroup : pipGroups)
        {
            if (addTrackWithoutOverlap(pipTrack, pipGroup, startTime)) {
                updateDuration();
                return true;
            }
        }

        if (pipGroups.size() < ActionListenerImpl.MAX_PIP_GROUP_COUNT)
        {
            SXTrackGroup pipGroup = editManager.addNewGroupAt(getNextPIPGroupIndex());
            if (pipGroup != null)
            {
                pipGroups.add(pipGroup);
                if (pipGroup.addTrack(pipTrack, startTime)) {
                    updateDuration();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same first-fit rule as addPIPTrack, without a length update; a new group is inserted above
     * all PIP and existing text or sticker groups.
     */
    private boolean addTextOrStickerTrack(SXTrack textOrStickerTrack, double startTime)
    {
        if (textOrStickerTrack == null || !textOrStickerTrack.isValid())
            return false;

        for (SXTrackGroup group : textStickerGroups){
            if (addTrackWithoutOverlap(textOrStickerTrack, group, startTime)) {
                return true;
            }
        }

        if (textStickerGroups.size() < ActionListenerImpl.MAX_TEXT_STICKER_GROUP_COUNT)
        {
            SXTrackGroup group = editManager.addNewGroupAt(getNextTextStickerGroupIndex());
            if (group != null)
            {
                textStickerGroups.add(group);
                if (group.addTrack(textOrStickerTrack, startTime)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean addTextOrStickerTrack(SXTrack textOrStickerTrack){
        return addTextOrStickerTrack(textOrStickerTrack, currentTime);
    }

    private boolean addTrackWithoutOverlap(SXTrack track, SXTrackGroup trackGroup, double startTime)
    {
        List<SXTrack> tracks = trackGroup.getTracks();
        for(SXTrack t : tracks) {
            // Treats time ranges as half-open, so tracks may touch but not overlap. With an
            // existing track from 2 to 5, a new one from 5 to 7 fits but one from 4 to 6 is
            // rejected. A track that fits is added without checking addTrack's result.
            if (!(startTime >= t.getDisplayTime() + t.getDuration()) && !(startTime + track.getDuration() <= t.getDisplayTime())) {
                return false;
            }
        }
        trackGroup.addTrack(track, startTime);
        return true;
    }

    @Override
    public void updateMainGroup()
    {
        // Composite first, then project, so the project length reads the updated composite track.
        updateMainTrackDuration();
        updateDuration();
    }

    @Override
    public void cropTrack(SXMediaTrack track, int width, int height, Matrix matrix) {
        track.setCrop(width, height, matrix);
    }

}
