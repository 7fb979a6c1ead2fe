/*
 * Builds the action menu for the selected media clip and carries out each tapped action. A single
 * instance holds the editing activity. Most actions open a panel fragment through the activity.
 * The others change tracks through the ActionManager listener and then push the refreshed
 * main-track list or picture-in-picture groups back to TrackActionManager. Reverse playback keeps
 * per-track state in a static map keyed by track id, so each source is reversed at most once and
 * the result is reused. The animation sub-menu is fetched from the network into mAnimActions,
 * which the later animation cases read.
 */
package com.quaveren.jijian.edit.menu;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.reone.mrthumb.retriever.MediaMetadataRetrieverCompat;
import com.quaveren.jijian.R;
import com.quaveren.jijian.base.CategoryModel;
import com.quaveren.jijian.base.ListData;
import com.quaveren.jijian.edit.EditActivity;
import com.quaveren.jijian.edit.data.ActionItem;
import com.quaveren.jijian.edit.data.AnimationModel;
import com.quaveren.jijian.edit.fragment.adjust.AdjustFragment;
import com.quaveren.jijian.edit.fragment.clip.AnimaFragment;
import com.quaveren.jijian.edit.fragment.clip.BlendFragment;
import com.quaveren.jijian.edit.fragment.clip.ChangeSpeedFragment;
import com.quaveren.jijian.edit.fragment.clip.MaskFragment;
import com.quaveren.jijian.edit.fragment.clip.MyUCropFragment;
import com.quaveren.jijian.edit.fragment.clip.OpacityFragment;
import com.quaveren.jijian.edit.fragment.clip.PIPLevelFragment;
import com.quaveren.jijian.edit.fragment.clip.VolumeFragment;
import com.quaveren.jijian.edit.fragment.curvespeed.CurveSpeedMenuFragment;
import com.quaveren.jijian.edit.fragment.effects.TrackEffectsFragment;
import com.quaveren.jijian.edit.fragment.filter.MediaFilterFragment;
import com.quaveren.jijian.edit.listener.ActionListener;
import com.quaveren.jijian.edit.listener.OnActionClickListener;
import com.quaveren.jijian.edit.manager.ActionManager;
import com.quaveren.jijian.edit.manager.TrackActionManager;
import com.quaveren.jijian.edit.utils.TrackUtil;
import com.quaveren.jijian.edit.widget.ReversingDialog;
import com.quaveren.jijian.edit.widget.SurfaceOverlay;
import com.quaveren.jijian.utils.AppExecutors;
import com.quaveren.jijian.utils.OkHttpPool;
import com.quaveren.jijian.utils.ToastUtil;
import com.quaveren.sxedit.SXMediaTrack;
import com.quaveren.sxedit.SXResource;
import com.quaveren.sxedit.SXReverseCompositor;
import com.quaveren.sxedit.SXTrack;
import com.quaveren.sxedit.types.SXResourceType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class ClipMenu implements OnActionClickListener {
  /**
   * Only one menu exists at a time; destroy() clears it so the next getInstance builds a new one.
   */
  private static ClipMenu instance;

  /**
   * Set once by the constructor; later getInstance calls ignore their argument until destroy()
   * runs.
   */
  private EditActivity mActivity;
  /**
   * Filled by showAnimSubMenu, keyed by category name; the animation cases in onActionClick look
   * entries up by the same names.
   */
  private HashMap<String, ActionItem> mAnimActions = new HashMap<>();

  /**
   * Static, so reverse state survives destroy() and is shared by every instance for the life of
   * the process.
   */
  private static final Map<String, TrackReverseState> sReverseStateMap = new HashMap<>();

  private ReversingDialog mReversingDialog;
  /**
   * Kept so the reverse case can rename this item in place after toggling, before asking the
   * activity to redraw the sub-menu.
   */
  private ActionItem playbackItem;

  private ClipMenu(EditActivity act) {
    mActivity = act;
  }

  /**
   * The first caller's activity wins; passing a different activity later has no effect until
   * destroy() is called.
   */
  public static ClipMenu getInstance(EditActivity act) {
    if (instance == null) {
      instance = new ClipMenu(act);
    }
    return instance;
  }

  public static void destroy() {
    instance = null;
  }

  /**
   * Expects the current selection to be an SXMediaTrack; it is cast without a null check. Static
   * images get no speed, volume or reverse items, and main-group clips get no blend-mode or level
   * items.
   */
  public ArrayList<ActionItem> getActionList() {

    SXTrack track = TrackActionManager.getInstance().getCurrentSelectTrack();

    SXMediaTrack sxMediaTrack = (SXMediaTrack) track;
    boolean isStaticPicture = sxMediaTrack.isStaticImage();
    boolean isMainTrackGroup = trackInMainGroup(sxMediaTrack);

    ArrayList<ActionItem> actionList = new ArrayList<>();
    actionList.add(new ActionItem("编辑", R.drawable.icon_bianji));
    if (!isStaticPicture) {
      actionList.add(new ActionItem("变速", R.drawable.icon_biansu));
      actionList.add(new ActionItem("音量", R.drawable.icon_yinliang));
    }
    actionList.add(new ActionItem("滤镜", R.drawable.icon_lvjing));
    actionList.add(new ActionItem("动画", R.drawable.icon_donghua));
    actionList.add(new ActionItem("删除", R.drawable.icon_shanchu));
    actionList.add(new ActionItem("蒙版", R.drawable.icon_mengban));
    actionList.add(new ActionItem("复制", R.drawable.icon_fuzhi));
    actionList.add(new ActionItem("调节", R.drawable.icon_tiaojie));
    actionList.add(new ActionItem("分割", R.drawable.icon_fenge));
    if (!isMainTrackGroup) {
      actionList.add(new ActionItem("混合模式", R.drawable.icon_hunhemoshi));
      actionList.add(new ActionItem("层级", R.drawable.icon_cengji));
    }
    actionList.add(new ActionItem("特效", R.drawable.icon_texiao));

    // Reads the same selected track again; the reverse item is added only for non-static clips.
    SXMediaTrack mediaTrack = (SXMediaTrack) TrackActionManager.getInstance().getCurrentSelectTrack();
    if (!mediaTrack.isStaticImage()) {
      // The label reflects whether this track currently plays its reversed file, so reopening the
      // menu shows the matching toggle.
      TrackReverseState reverseState = sReverseStateMap.get(track.getTrackId());
      if (reverseState != null && reverseState.mReversing) {
        playbackItem = new ActionItem("取消倒放", R.drawable.icon_daofang);
      } else {
        playbackItem = new ActionItem("倒放", R.drawable.icon_daofang);
      }
      actionList.add(playbackItem);
    }

    return actionList;
  }

  /**
   * Main-group clips are those owned by the composite; all others are treated as
   * picture-in-picture tracks.
   */
  public boolean trackInMainGroup(SXMediaTrack track) {
    return track.getOwnerType() == SXTrack.SXTrackOwnerType.Composite;
  }

  @Override
  public void onActionClick(ActionItem actionItem) {
    // Dispatch is by icon resource rather than label, so each icon maps to exactly one behaviour
    // here whatever text the item shows.
    switch (actionItem.iconResId) {
      case R.drawable.icon_bianji:
        showBianji();
        break;
      case R.drawable.icon_biansu:
        showChangeSpeed();
        break;
      case R.drawable.icon_yinliang:
        SXTrack track = TrackActionManager.getInstance().getCurrentSelectTrack();
        if (track != null) {
          VolumeFragment volumeFragment = new VolumeFragment();
          Bundle args = new Bundle();
          // The fragment receives the selected track through its arguments bundle rather than
          // reading the selection itself.
          args.putSerializable("track", TrackActionManager.getInstance().getCurrentSelectTrack());
          volumeFragment.setArguments(args);
          showFragment(volumeFragment);
        }
        break;
      case R.drawable.icon_butouming:
        ToastUtil.showToast(mActivity, "不透明");
        showFragment(new OpacityFragment());
        break;
      case R.drawable.icon_jingxiang:
        ToastUtil.showToast(mActivity, "镜像");
        SXTrack track2 = TrackActionManager.getInstance().getCurrentSelectTrack();
        ActionManager.getInstance().getListener().horizontalFlip(track2);
        break;
      case R.drawable.icon_xuanzhuan:
        SXTrack track3 = TrackActionManager.getInstance().getCurrentSelectTrack();
        ActionManager.getInstance().getListener().rotate(track3);
        break;
      case R.drawable.icon_jiancai:
        ToastUtil.showToast(mActivity, "剪裁");
        showCropFragment();
        break;
      case R.drawable.icon_texiao:
        showFragment(new TrackEffectsFragment());
        break;
      case R.drawable.icon_lvjing:
        showFragment(new MediaFilterFragment());
        break;
      case R.drawable.icon_mengban:
        SXTrack track4 = TrackActionManager.getInstance().getCurrentSelectTrack();
        // The overlay must show the mask for this track and switch mode before the mask panel
        // opens.
        mActivity.getOverlay().showMask((SXMediaTrack)track4);
        mActivity.getOverlay().setCurrentMod(SurfaceOverlay.MOD_MASK);
        showFragment(new MaskFragment());
        break;
      case R.drawable.icon_donghua:
        showAnimSubMenu();
        break;
      case R.drawable.icon_ruchangdonghua:
        // Relies on showAnimSubMenu having stored an entry under this exact name. The first
        // argument is the AnimationModel type.
        showFragment(AnimaFragment.newInstance(AnimationModel.ENTER, mAnimActions.get("入场动画").actionType));
        break;
      case R.drawable.icon_chuchangdonghua:
        showFragment(AnimaFragment.newInstance(AnimationModel.EXIT, mAnimActions.get("出场动画").actionType));
        break;
      case R.drawable.icon_xunhuandonghua:
        showFragment(AnimaFragment.newInstance(AnimationModel.LOOP, mAnimActions.get("循环动画").actionType));
        break;
      case R.drawable.icon_changgui:
        showFragment(new ChangeSpeedFragment());
        break;
      case R.drawable.icon_quxian:
        showFragment(new CurveSpeedMenuFragment());
        break;
      case R.drawable.icon_dingge:
        SXTrack track5 = TrackActionManager.getInstance().getCurrentSelectTrack();
        // Freeze frame: the current playhead time is read before splitting, because the split
        // itself comes first and the frame grab uses that saved time.
        ActionListener listener = ActionManager.getInstance().getListener();
        double currentTime = listener.getCurrentTime();
        listener.splitTrack(track5);
        String imgPath = ((SXMediaTrack) track5).getResource().getResourcePath();
        MediaMetadataRetrieverCompat mediaMetadataRetrieverCompat = new MediaMetadataRetrieverCompat();
        try {
          mediaMetadataRetrieverCompat.setMediaDataSource(imgPath);
          // The offset into the source is converted from seconds to microseconds, e.g. playhead
          // 5.5 and clip start 2 give 3.5 s, which becomes 3500000.
          Bitmap frameAtTime = mediaMetadataRetrieverCompat.getFrameAtTime((long) ((currentTime - track5.getStartTime()) * 1000000), 3);
          // Each frame goes to its own PNG in the app's external "dingge" directory, named by the
          // current time in milliseconds.
          String outPath = mActivity.getExternalFilesDir("dingge") + "/" + System.currentTimeMillis() + ".png";
          TrackUtil.saveBitmapToPng(frameAtTime, outPath);
          // The saved frame is appended as a new main track, then the main-track view is rebuilt
          // from the listener's list.
          listener.addMainTrack(outPath);
          TrackActionManager.getInstance().addMainTrack(listener.getMainTracks());
        } catch (Exception e) {
          e.printStackTrace();
          // The split has already happened, so the main-track view is still refreshed before the
          // failure toast.
          TrackActionManager.getInstance().addMainTrack(listener.getMainTracks());
          ToastUtil.showToast(mActivity, "定格失败");
        } finally {
          // The retriever is released on success and on failure.
          mediaMetadataRetrieverCompat.release();
        }
        break;
      case R.drawable.icon_hunhemoshi:
        showFragment(new BlendFragment());
        break;
      case R.drawable.icon_cengji:
        showFragment(new PIPLevelFragment());
        break;
      case R.drawable.icon_fenge:
        splitCurrentTrack();
        break;
      case R.drawable.icon_fuzhi:
        copyCurrentTrack();
        break;
      case R.drawable.icon_daofang:
        SXMediaTrack mediaTrack = (SXMediaTrack) TrackActionManager.getInstance()
            .getCurrentSelectTrack();
        // With no selection the reverse action does nothing.
        if (mediaTrack == null) {
          return;
        }
        ActionManager.getInstance().getListener().getEditManager()
            .getGroup(mediaTrack.getGroupId());
        double originalDuration = mediaTrack.getDuration();
        double displayTime = mediaTrack.getDisplayTime();

        // Mirror the clip's window inside the source so the same part plays once reversed
        double right = mediaTrack.getStartTime() + mediaTrack.getResource()
            .getDuration() - (displayTime + originalDuration);
        // Worked example: start 2, source length 10, display 3, duration 4 give right = 5 and
        // newStartTime = -2. The offset set below is display minus newStartTime, which always
        // equals right.
        double newStartTime = displayTime - right;
        // State exists only after the first reverse of this track id; a non-null state with
        // mReversing true means the reversed file is in use.
        TrackReverseState reverseState = sReverseStateMap.get(mediaTrack.getTrackId());
        if (reverseState != null && reverseState.mReversing) {
          // Undo restores the original source path that was saved on the first reverse, keeping
          // the same duration.
          mediaTrack.replaceMediaResource(new SXResource(SXResourceType.MediaFile, reverseState.mPath));
          mediaTrack.setStartTime(newStartTime);
          mediaTrack.setDuration(originalDuration);
          mediaTrack.setOffsetTime(displayTime - newStartTime);
          reverseState.mReversing = false;
          ActionManager.getInstance().getListener().updateCurrentFrame();
          playbackItem.actionName = "倒放";
          mActivity.subMenuItemChanged();
          TrackActionManager.getInstance()
              .addMainTrack(ActionManager.getInstance().getListener().getMainTracks());
        } else {
          // On the first reverse, the track's current source path is recorded so undo can restore
          // it later.
          if (reverseState == null) {
            reverseState = new TrackReverseState();
            sReverseStateMap.put(mediaTrack.getTrackId(), reverseState);
            reverseState.mPath = mediaTrack.getResource().getResourcePath();
          }
          // The reversed file does not exist yet, or an earlier attempt failed and cleared the
          // path, so it must be encoded now.
          if (reverseState.mReversePath == null) {
            // The output name is a random UUID under the app's "reverse" directory, so separate
            // tracks never share a file.
            String outPath = mActivity.getExternalFilesDir("reverse") + "/" + UUID.randomUUID() + ".mp4";
            // The path is recorded before encoding finishes; onReverseFailed clears it again if
            // encoding throws an IOException.
            reverseState.mReversePath = outPath;
            mReversingDialog = new ReversingDialog();
            // A final copy is needed so the anonymous callback can capture the state.
            TrackReverseState finalTrackReverseState = reverseState;
            mReversingDialog.show(mActivity.getSupportFragmentManager(), "reversing");
            // The callback runs on the UI thread only after reverseVideo returns successfully, so
            // it swaps in outPath only then.
            runReverseTask(reverseState.mPath, outPath, new Runnable() {
              @Override
              public void run() {
                Log.d("TAG", "reverse finish " + outPath);
                finalTrackReverseState.mReversing = true;
                mediaTrack.replaceMediaResource(new SXResource(SXResourceType.MediaFile, outPath));
                mediaTrack.setStartTime(newStartTime);
                mediaTrack.setDuration(originalDuration);
                mediaTrack.setOffsetTime(displayTime - newStartTime);
                playbackItem.actionName = "取消倒放";
                mActivity.subMenuItemChanged();
                ActionManager.getInstance().getListener().updateCurrentFrame();
                TrackActionManager.getInstance()
                    .addMainTrack(ActionManager.getInstance().getListener().getMainTracks());
                mReversingDialog.dismiss();
              }
            });
          } else {
            // The reversed file already exists, so it is swapped in at once without encoding
            // again.
            reverseState.mReversing = true;
            mediaTrack.replaceMediaResource(new SXResource(SXResourceType.MediaFile, reverseState.mReversePath));
            mediaTrack.setStartTime(newStartTime);
            mediaTrack.setDuration(originalDuration);
            mediaTrack.setOffsetTime(displayTime - newStartTime);
            playbackItem.actionName = "取消倒放";
            mActivity.subMenuItemChanged();
            ActionManager.getInstance().getListener().updateCurrentFrame();
            TrackActionManager.getInstance()
                .addMainTrack(ActionManager.getInstance().getListener().getMainTracks());
          }
        }
        break;
      case R.drawable.icon_shanchu:
        // Only media tracks can be deleted here; any other selection is ignored.
        SXTrack track6 = TrackActionManager.getInstance().getCurrentSelectTrack();
        if (track6 == null
            || !(track6 instanceof SXMediaTrack)) {
          return;
        }

        if (trackInMainGroup((SXMediaTrack) track6)) {
          // The main group must keep at least one clip, so deleting its last one is refused with a
          // toast.
          if (ActionManager.getInstance().getListener().getMainTracks().size() <= 1) {
            ToastUtil.showToast(mActivity, "最后一个不能删除");
            return;
          } else {
            // Key frames are cleared before the track is removed, on both paths.
            mActivity.getKeyFrameHandler().deleteAllKeyFrame();
            deleteCurrentTrack();
            // After a main-track deletion, the cover is reset to the source of the first remaining
            // main track.
            mActivity.setDefaultCover(((SXMediaTrack)ActionManager.getInstance().getListener().getMainTracks().get(0)).getResource().getResourcePath());
          }
        } else {
          mActivity.getKeyFrameHandler().deleteAllKeyFrame();
          deleteCurrentTrack();
        }
        break;
      case R.drawable.icon_tiaojie:
        showFragment(new AdjustFragment());
        break;
    }
  }

  /**
   * Runs reverseVideo on a low-priority thread and posts callback to the UI thread afterwards. An
   * IOException posts onReverseFailed instead; any other exception ends the thread without posting.
   */
  private void runReverseTask(String path, String reversePath, Runnable callback) {
    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          long now = System.currentTimeMillis();
          SXReverseCompositor.reverseVideo(path, reversePath);
          Log.d("TEST", "reverse cost " + (System.currentTimeMillis() - now) + " ms");
        } catch (IOException e) {
          e.printStackTrace();
          mActivity.runOnUiThread(() -> onReverseFailed(reversePath));
          return;
        }
        mActivity.runOnUiThread(callback::run);
      }
    });
    thread.setPriority(Thread.MIN_PRIORITY);
    thread.start();
  }

  /**
   * Clears the recorded output path on every state that points at the failed file, so the next tap
   * retries encoding. mReversing was never set, so the track keeps playing its original source.
   */
  private void onReverseFailed(String reversePath) {
    for (TrackReverseState state : sReverseStateMap.values()) {
      if (reversePath.equals(state.mReversePath)) {
        state.mReversePath = null;
      }
    }
    if (mReversingDialog != null) {
      mReversingDialog.dismiss();
    }
    ToastUtil.showToast(mActivity, "倒放失败");
  }

  /**
   * Called on the UI thread for both a non-zero errno and any exception while fetching the
   * animation list.
   */
  private void onAnimMenuFailed() {
    mActivity.showProgressBar(false);
    ToastUtil.showToast(mActivity, "加载失败");
  }

  /**
   * The removal is the same for both groups; only the view refresh differs: main clips rebuild the
   * main-track list, and others rebuild the picture-in-picture groups. The selection is cleared
   * before either refresh.
   */
  private void deleteCurrentTrack() {
    SXTrack track = TrackActionManager.getInstance().getCurrentSelectTrack();
    if (trackInMainGroup((SXMediaTrack) track)) {
      ActionManager.getInstance().getListener().removeTrack(track);
      TrackActionManager.getInstance().cancelSelectTrackByClick();
      TrackActionManager.getInstance()
          .addMainTrack(ActionManager.getInstance().getListener().getMainTracks());
    } else {
      ActionManager.getInstance().getListener().removeTrack(track);
      TrackActionManager.getInstance().cancelSelectTrackByClick();
      TrackActionManager.getInstance()
          .addTrackGroup(ActionManager.getInstance().getListener().getPIPGroups(), 0);
    }
  }

  /**
   * A main clip is copied in place and the main list is refreshed. For a picture-in-picture clip,
   * the returned copy is selected after the groups redraw, and nothing happens if the copy is
   * null.
   */
  private void copyCurrentTrack() {
    SXMediaTrack trackToCopy = (SXMediaTrack)TrackActionManager.getInstance().getCurrentSelectTrack();
    if (trackToCopy == null) {
      return;
    }
    if (trackInMainGroup(trackToCopy)) {
      ActionManager.getInstance().getListener().copyMainTrack(trackToCopy);
      TrackActionManager.getInstance()
        .addMainTrack(ActionManager.getInstance().getListener().getMainTracks());
    } else {
      SXTrack track = ActionManager.getInstance().getListener().copyTrack(trackToCopy);
      if (track != null) {
        TrackActionManager.getInstance()
          .addTrackGroup(ActionManager.getInstance().getListener().getPIPGroups(), 0);
        TrackActionManager.getInstance().onTrackSelect(track, true);
      }
    }
  }

  /**
   * Casts without a null check. For picture-in-picture tracks the groups are redrawn even if the
   * split returns null; the new piece is selected only when one is returned.
   */
  private void splitCurrentTrack() {
    SXMediaTrack trackToSplit = (SXMediaTrack)TrackActionManager.getInstance().getCurrentSelectTrack();
    if (trackInMainGroup(trackToSplit)) {
      ActionManager.getInstance().getListener().splitTrack(trackToSplit);
      TrackActionManager.getInstance()
        .addMainTrack(ActionManager.getInstance().getListener().getMainTracks());
    } else {
      SXTrack track = ActionManager.getInstance().getListener().splitTrack(trackToSplit);
      TrackActionManager.getInstance()
        .addTrackGroup(ActionManager.getInstance().getListener().getPIPGroups(), 0);
      if (track != null) {
        TrackActionManager.getInstance().onTrackSelect(track, true);
      }
    }
  }

  /**
   * Sub-menu taps come back to onActionClick on this same object, which handles the flip, rotate,
   * crop and opacity icons.
   */
  private void showBianji() {
    ArrayList<ActionItem> actionList = new ArrayList<>();
    actionList.add(new ActionItem("镜像", R.drawable.icon_jingxiang));
    actionList.add(new ActionItem("旋转", R.drawable.icon_xuanzhuan));
    actionList.add(new ActionItem("剪裁", R.drawable.icon_jiancai));
    actionList.add(new ActionItem("不透明", R.drawable.icon_butouming));

    mActivity.showSubMenu(actionList, this, "Bianji", 1);
  }

  /**
   * The category list is fetched on the network executor. The three known animation names get
   * fixed icons and carry the id; any other entry gets icon 0 and carries the url. Entries are
   * keyed by name, so a repeated name overwrites the earlier one. The progress bar is hidden on
   * success and on failure.
   */
  private void showAnimSubMenu() {
    mActivity.showProgressBar(true);
    AppExecutors.getInstance().networkIO().execute(new Runnable() {
      @Override
      public void run() {
        try {
          String url = "https://api.editor.example/source/category/list";
          String json = "{\"type\":8}";
          String result = OkHttpPool.request(url, json);
          CategoryModel model = OkHttpPool.GSON_INSTANCE.fromJson(result, CategoryModel.class);
          // A non-zero errno is treated as failure and shows the load-failed toast.
          if (model.errno == 0) {
            final ArrayList<ActionItem> titles = new ArrayList<>();
            for (ListData listData : model.data.list) {
              if ("入场动画".equals(listData.name)) {
                mAnimActions.put("入场动画", new ActionItem(listData.name, R.drawable.icon_ruchangdonghua, listData.id));
              } else if ("出场动画".equals(listData.name)) {
                mAnimActions.put("出场动画", new ActionItem(listData.name, R.drawable.icon_chuchangdonghua, listData.id));
              } else if ("循环动画".equals(listData.name)) {
                mAnimActions.put("循环动画", new ActionItem(listData.name, R.drawable.icon_xunhuandonghua, listData.id));
              } else {
                mAnimActions.put(listData.name, new ActionItem(listData.name, 0, listData.url));
              }
              // Titles take whatever the map now holds under this name, so a later duplicate name
              // appears twice in the list with the last entry's data.
              titles.add(mAnimActions.get(listData.name));
            }

            mActivity.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                mActivity.showProgressBar(false);
                // The menu is shown together with the animation mask on the track view.
                mActivity.showSubMenu(titles, ClipMenu.this::onActionClick, "Anim", 1);
                TrackActionManager.getInstance().showTrackAnimationMask(true);
              }
            });
          } else {
            mActivity.runOnUiThread(() -> onAnimMenuFailed());
          }

        } catch (Exception e) {
          e.printStackTrace();
          mActivity.runOnUiThread(() -> onAnimMenuFailed());
        }
      }
    });

  }

  /**
   * Same sub-menu pattern as showBianji. The freeze-frame item is offered only for non-static
   * clips, because it grabs a frame from a video source.
   */
  private void showChangeSpeed() {
    SXMediaTrack trackToChangeSpeed = (SXMediaTrack)TrackActionManager.getInstance().getCurrentSelectTrack();
    boolean isStaticPicture = trackToChangeSpeed.isStaticImage();
    ArrayList<ActionItem> actionList = new ArrayList<>();
    actionList.add(new ActionItem("常规变速", R.drawable.icon_changgui));
    actionList.add(new ActionItem("曲线变速", R.drawable.icon_quxian));
    if (!isStaticPicture) {
      actionList.add(new ActionItem("定格", R.drawable.icon_dingge));
    }

    mActivity.showSubMenu(actionList, this, "Biansu", 1);
  }

  private void showFragment(Fragment fragment) {
    mActivity.showMenuContainerFragment(fragment);
  }

  /**
   * Unlike the other panels, crop opens in the crop container and receives the selected track as
   * an argument.
   */
  private void showCropFragment() {
    MyUCropFragment cropFragment = new MyUCropFragment();
    Bundle args = new Bundle();
    args.putSerializable("track", TrackActionManager.getInstance().getCurrentSelectTrack());
    cropFragment.setArguments(args);
    mActivity.showCropContainerFragment(cropFragment, null);
  }

  /**
   * Per-track reverse bookkeeping. mPath is the original source, mReversePath is the encoded
   * reversed file (null until encoding starts or after a failure), and mReversing tells which of
   * the two the track currently uses.
   */
  private static class TrackReverseState {
    private String mPath;
    private String mReversePath;
    private boolean mReversing;
  }
}
