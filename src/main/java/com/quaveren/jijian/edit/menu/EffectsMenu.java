/*
 * Supplies the effect-track menus and handles their taps. A one-item add menu comes from
 * getActionList, and a two-item menu for a selected effect is shown by showSelectEffectActionList.
 * Both share the effect icon and are told apart by label. Taps either open the effects panel or
 * delete the selected effect.
 */
package com.quaveren.jijian.edit.menu;

import com.quaveren.jijian.R;
import com.quaveren.jijian.edit.EditActivity;
import com.quaveren.jijian.edit.data.ActionItem;
import com.quaveren.jijian.edit.fragment.effects.EffectsFragment;
import com.quaveren.jijian.edit.listener.OnActionClickListener;
import com.quaveren.jijian.edit.manager.ActionManager;
import com.quaveren.jijian.edit.manager.TrackActionManager;
import com.quaveren.jijian.utils.ToastUtil;
import com.quaveren.sxedit.SXEffect;

import java.util.ArrayList;

public class EffectsMenu implements OnActionClickListener {
  private static EffectsMenu instance;
  private EditActivity mActivity;
  private ArrayList<ActionItem> mEffectItems;
  private ArrayList<ActionItem> mEffectThreeItems;

  private EffectsMenu(EditActivity act) {
    mActivity = act;
  }

  /**
   * The first caller's activity is kept until destroy() clears the instance.
   */
  public static EffectsMenu getInstance(EditActivity act) {
    if (instance == null) {
      instance = new EffectsMenu(act);
    }
    return instance;
  }

  public static void destroy() {
    instance = null;
  }

  /**
   * Each call builds a new list, replacing the previous one in the field.
   */
  public ArrayList<ActionItem> getActionList() {
    mEffectItems = new ArrayList<>();

    mEffectItems.add(new ActionItem("添加特效", R.drawable.icon_texiao));
    return mEffectItems;
  }

  public void showSelectEffectActionList() {
    mEffectThreeItems = new ArrayList<>();

    mEffectThreeItems.add(new ActionItem("特效", R.drawable.icon_texiao));
    mEffectThreeItems.add(new ActionItem("删除", R.drawable.icon_shanchu));

    mActivity.showSubMenu(mEffectThreeItems, this, "selectEffect", 1);
  }

  @Override
  public void onActionClick(ActionItem actionItem) {
    switch (actionItem.iconResId) {
      case R.drawable.icon_texiao:
        // The selected-effect item opens the panel directly. The add item first checks how much
        // timeline is left after the playhead.
        if ("特效".equals(actionItem.actionName)) {
          showFragment();
        } else {
          double currentTime = ActionManager.getInstance().getListener().getCurrentTime();
          double totalTimeLineDuration = ActionManager.getInstance().getListener().getEditManager()
              .getDuration();
          double diff = totalTimeLineDuration - currentTime;

          // Adding is refused when 0.1 s or less remains, e.g. duration 10 with playhead 9.95
          // gives 0.05 and shows a toast.
          if (diff <= 0.1) {
            ToastUtil.showToast(mActivity, "当前位置不支持添加");
          } else {
            showFragment();
          }
        }
        break;
      case R.drawable.icon_lvjintihuan:
        showFragment();
        break;
      case R.drawable.icon_shanchu:
        // The effect is removed from the track view first, then from the editing model, and
        // finally the selection is cleared.
        SXEffect effect = TrackActionManager.getInstance().getCurrentSelectEffect();
        TrackActionManager.getInstance().removeEffect(effect);
        ActionManager.getInstance().getListener().removeMainTrackEffect(effect);
        TrackActionManager.getInstance().cancelSelectEffectByClick();
        break;
    }
  }

  /**
   * A new panel is created on every call.
   */
  private void showFragment() {
    EffectsFragment effectsFragment = new EffectsFragment();
    mActivity.showMenuContainerFragment(effectsFragment);
  }
}
