/*
 * Lays out effects from the editing engine as coloured bars on rows of a track view, keeping one
 * TrackBean per effect id in trackBeanList. canBeAddEffect checks the type and finds a free row,
 * which it keeps in pendingLevels for the addEffect that follows. The update, remove and selection
 * calls keep the beans in step with the engine, and selections are passed on to
 * TrackActionManager. saveEffect and setEffectGroup write the row layout into the draft as JSON
 * and rebuild it from the main track's effects.
 */
package com.quaveren.jijian.edit.widget;

import android.graphics.Color;
import android.text.TextUtils;

import com.quaveren.jijian.edit.data.EffectBean;
import com.quaveren.jijian.edit.data.TrackBean;
import com.quaveren.jijian.edit.manager.TrackActionManager;
import com.quaveren.jijian.edit.utils.TrackConfig;
import com.quaveren.jijian.homepage.data.DraftData;
import com.quaveren.jijian.homepage.data.EffectInfo;
import com.quaveren.jijian.utils.OkHttpPool;
import com.quaveren.sxedit.SXEffect;
import com.quaveren.sxedit.SXMediaTrack;
import com.quaveren.sxedit.types.SXEffectType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The rows of the effects added to the main track: video effects, or (filterOrAdjust) filters and
 * colour adjustments. An effect goes on the lowest row where it overlaps no other effect, up to
 * TrackConfig.MAX_LEVEL rows. The rows are kept in the draft as an EffectInfo.
 */
public class EffectTrackInstance extends RowTrackInstance {
    /**
     * true shows filters and generic effects, and false shows video effects. The flag decides
     * which effects are accepted, the bar colour and which draft field is written.
     */
    private final boolean filterOrAdjust;
    /**
     * Rows found by canBeAddEffect, used by the addEffect that follows it.
     */
    private final HashMap<String, Integer> pendingLevels = new HashMap<>();

    public EffectTrackInstance(TrackGroupView parent, boolean filterOrAdjust) {
        super(parent);
        this.filterOrAdjust = filterOrAdjust;
    }

    @Override
    protected int getTrackColor() {
        return filterOrAdjust ? Color.parseColor("#3F5AA8") : Color.parseColor("#7A4FB0");
    }

    private boolean accepts(SXEffect effect) {
        if (effect == null) {
            return false;
        }
        SXEffectType type = effect.getType();
        if (filterOrAdjust) {
            // Filters and GENERIC_EFFECT entries share one set of rows.
            return type == SXEffectType.FILTER || type == SXEffectType.GENERIC_EFFECT;
        }
        return type == SXEffectType.VIDEO_EFFECT;
    }

    private String getName(SXEffect effect) {
        switch (effect.getType()) {
            case FILTER:
                return "滤镜";
            case GENERIC_EFFECT:
                return "调节";
            default:
                return "特效";
        }
    }

    /**
     * Lowest row whose clips do not overlap [start, start + duration), or -1 when all rows are
     * taken there.
     */
    private int findFreeLevel(String id, double start, double duration) {
        for (int level = 0; level < TrackConfig.MAX_LEVEL; level++) {
            boolean free = true;
            for (TrackBean bean : trackBeanList) {
                if (bean.mLevel == level && !bean.id.equals(id)
                        && bean.mStartFrameIndex < start + duration && start < bean.mEndFrameIndex) {
                    free = false;
                    break;
                }
            }
            if (free) {
                return level;
            }
        }
        return -1;
    }

    @Override
    public boolean canBeAddEffect(SXEffect effect) {
        if (!accepts(effect)) {
            return false;
        }
        int level = findFreeLevel(effect.getEffectId(), effect.getStartTime(), effect.getDuration());
        if (level < 0) {
            return false;
        }
        // The row is stored under the effect id, so addEffect does not have to search again. If
        // addEffect is never called, the entry stays in the map.
        pendingLevels.put(effect.getEffectId(), level);
        return true;
    }

    @Override
    public void addEffect(SXEffect effect) {
        // An id that already has a bean is ignored, so adding the same effect twice gives one bar.
        if (!accepts(effect) || findBean(effect.getEffectId()) != null) {
            return;
        }
        Integer level = pendingLevels.remove(effect.getEffectId());
        // Without an earlier canBeAddEffect call, such as when addEffectList adds effects, the row
        // is searched for here.
        if (level == null) {
            level = findFreeLevel(effect.getEffectId(), effect.getStartTime(), effect.getDuration());
        }
        // -1 means the effect overlaps others on all MAX_LEVEL rows, so it is not shown.
        if (level < 0) {
            return;
        }
        addBean(effect, level);
        updateMaxWidth();
    }

    @Override
    public void addEffectList(List<SXEffect> effectList, int itemIndex) {
        if (effectList == null) {
            return;
        }
        // Each effect goes through addEffect, so list order decides the rows: earlier effects get
        // lower rows.
        for (SXEffect effect : effectList) {
            addEffect(effect);
        }
    }

    private void addBean(SXEffect effect, int level) {
        TrackBean bean = new TrackBean();
        bean.mediaType = TrackBean.typeEffect;
        bean.effect = effect;
        bean.id = effect.getEffectId();
        bean.mLevel = level;
        bean.text = getName(effect);
        // layoutBean turns the effect's start and duration into the bar's position before the bean
        // is appended.
        layoutBean(bean, effect.getStartTime(), effect.getDuration());
        trackBeanList.add(bean);
    }

    @Override
    public void removeEffect(SXEffect effect) {
        if (effect == null) {
            return;
        }
        TrackBean bean = findBean(effect.getEffectId());
        if (bean != null) {
            // a removed selected effect stays selected: the menus cancel the selection next, and
            // that reports the unselect
            trackBeanList.remove(bean);
            parentView.requestLayout();
            parentView.invalidate();
        }
    }

    @Override
    public void updateEffect(SXEffect effect) {
        if (effect == null) {
            return;
        }
        TrackBean bean = findBean(effect.getEffectId());
        if (bean != null) {
            bean.effect = effect;
            bean.text = getName(effect);
            // The bar keeps its row even when its new span overlaps another bar on that row.
            layoutBean(bean, effect.getStartTime(), effect.getDuration());
            updateMaxWidth();
        }
    }

    @Override
    public void updateEffectDuration(SXEffect effect) {
        updateEffect(effect);
    }

    @Override
    protected void notifySelect(TrackBean bean, boolean wasSelected) {
        TrackActionManager.getInstance().onEffectSelect(bean.effect, wasSelected);
    }

    @Override
    public void onEffectSelect(SXEffect effectData, boolean effectChange) {
        if (effectData == null) {
            return;
        }
        TrackBean bean = findBean(effectData.getEffectId());
        if (bean != null) {
            mSelectedTrack = bean;
        } else {
            // An effect with no bean here clears this track's selection, so selecting an effect
            // elsewhere removes the highlight from these rows.
            mSelectedTrack = null;
        }
        parentView.invalidate();
    }

    @Override
    public void onEffectUnSelect(SXEffect effectData) {
        cancelSelect();
    }

    @Override
    public void cancelSelectEffectByClick() {
        if (mSelectedTrack != null) {
            // The effect is read before cancelSelect runs, so it is still at hand to report to the
            // manager afterwards.
            SXEffect effect = mSelectedTrack.effect;
            cancelSelect();
            TrackActionManager.getInstance().onEffectUnSelect(effect);
        }
    }

    /**
     * Writes the rows as EffectInfo JSON: one list per row, each entry the effect id, its row and
     * its SXEffectType ordinal.
     */
    public void saveEffect(DraftData draftData) {
        EffectInfo info = new EffectInfo();
        // Rows are written from 0 to the highest row in use. An empty row in between is saved as
        // an empty list, so later rows keep their numbers; with no beans, the group list stays
        // empty.
        int maxLevel = -1;
        for (TrackBean bean : trackBeanList) {
            maxLevel = Math.max(maxLevel, bean.mLevel);
        }
        for (int level = 0; level <= maxLevel; level++) {
            List<EffectBean> row = new ArrayList<>();
            for (TrackBean bean : trackBeanList) {
                if (bean.mLevel == level) {
                    row.add(new EffectBean(bean.id, level, bean.effect.getType().ordinal()));
                }
            }
            info.effectGroups.add(row);
        }
        String json = OkHttpPool.GSON_INSTANCE.toJson(info);
        if (filterOrAdjust) {
            draftData.setFilterOrAdjustInfo(json);
        } else {
            draftData.setEffectInfo(json);
        }
    }

    /**
     * Restores the rows saved by saveEffect, finding each effect on the main track by its id.
     * Effects no longer on the track are skipped.
     */
    public void setEffectGroup(String json, SXMediaTrack mainTrack) {
        if (TextUtils.isEmpty(json) || mainTrack == null) {
            return;
        }
        // Saved entries are matched to the track's effects by id, and each restored bean takes its
        // saved row without an overlap check.
        EffectInfo info = OkHttpPool.GSON_INSTANCE.fromJson(json, EffectInfo.class);
        if (info == null || info.effectGroups == null) {
            return;
        }
        List<SXEffect> effects = new ArrayList<>();
        if (filterOrAdjust) {
            effects.addAll(mainTrack.getFilters());
            effects.addAll(mainTrack.getGenericEffects());
        } else {
            effects.addAll(mainTrack.getVideoEffects());
        }
        // The old bars and the selection are dropped first, so restoring replaces the layout
        // instead of adding to it.
        trackBeanList.clear();
        mSelectedTrack = null;
        for (List<EffectBean> row : info.effectGroups) {
            if (row == null) {
                continue;
            }
            for (EffectBean effectBean : row) {
                for (SXEffect effect : effects) {
                    if (effect.getEffectId().equals(effectBean.id)) {
                        addBean(effect, effectBean.level);
                        break;
                    }
                }
            }
        }
        updateMaxWidth();
    }
}
