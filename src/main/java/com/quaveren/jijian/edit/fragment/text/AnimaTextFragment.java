/*
 * Lets the user choose an in, out or looping animation for the selected text track and set how
 * long it lasts. initView reads the track and starts a background fetch of the tab names and their
 * items. The handler then fills both lists on the main thread. Tapping a tab switches followType
 * and maxDuration. Tapping an item calls applyAnim, which downloads and unzips the resource if it
 * is not local and then hands it to effect(). effect() attaches the resource to the track and
 * points the seekbar at the result, and each seekbar drag rewrites that effect's duration.
 */
package com.quaveren.jijian.edit.fragment.text;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quaveren.jijian.R;
import com.quaveren.jijian.base.BaseFragment;
import com.quaveren.jijian.edit.EditActivity;
import com.quaveren.jijian.edit.adapter.AnimationStickerAdapter;
import com.quaveren.jijian.edit.adapter.TitleAdapter;
import com.quaveren.jijian.edit.data.ActionItem;
import com.quaveren.jijian.edit.listener.OnActionClickListener;
import com.quaveren.jijian.edit.manager.TrackActionManager;
import com.quaveren.jijian.utils.AppExecutors;
import com.quaveren.jijian.utils.OkHttpPool;
import com.quaveren.sxedit.SXResource;
import com.quaveren.sxedit.SXTextAnimationEffect;
import com.quaveren.sxedit.SXTextTrack;
import com.quaveren.sxedit.types.SXEffectTimeFollowType;
import com.quaveren.sxedit.types.SXResourceType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Des 文字动画
 */
public class AnimaTextFragment extends BaseFragment<OnActionClickListener> implements OnActionClickListener {
    private RecyclerView mTitle_recycler, mItem1_recycler;
    private ArrayList<String> titleList = new ArrayList<>();
    private TitleAdapter titleAdapter;
    /**
     * Item lists keyed by tab title. It stays empty until the background fetch returns.
     */
    private HashMap<String, List<ActionItem>> itemArrayList = new HashMap<>();
    private AnimationStickerAdapter adapter;
    /**
     * The effect that was last applied or updated in effect(). The seekbar listener changes its
     * durations, so a drag has nothing to act on until one item has been applied.
     */
    private SXTextAnimationEffect effect;

    /**
     * Follow type of the open tab. It decides which existing animation an item replaces or
     * removes, and a finished download is dropped if this has changed meanwhile.
     */
    private SXEffectTimeFollowType followType = SXEffectTimeFollowType.FOLLOW_START;
    /**
     * Upper bound for the seekbar, in seconds: half the track for the in and out tabs and the
     * whole track for the loop tab. Seekbar progress 100 equals this value.
     */
    private double maxDuration;
    private double trackDuration;
    private static final int REQUEST_FINISH = 1001;
    private static final int DOWNLOAD_FINISH = 1002;
    /**
     * Local folder that holds the unzipped animations. checkSelection and applyAnim both build
     * item paths as this folder plus the name OkHttpPool.getUrlName gives for the item's
     * actionType.
     */
    private String downloadPath;
    private SXTextTrack track;
    private SeekBar seekbar;
    private TextView tvDuration;
    private View seekbarGroup;

    @Override
    protected void initView() {
        downloadPath = getActivity().getExternalFilesDir("resource").getAbsolutePath() + "/TextAnim";
        mTitle_recycler = mRootView.findViewById(R.id.title_recycler);
        mItem1_recycler = mRootView.findViewById(R.id.item1_recycler);

        track = (SXTextTrack) TrackActionManager.getInstance().getCurrentSelectTrack();

        trackDuration = track.getDuration();
        // Starts on the in-animation limit, to match the default FOLLOW_START. For a 6 s track,
        // maxDuration is 3 s, and progress 50 shows "1.5s".
        maxDuration = trackDuration / 2.0f;

        seekbar = findViewById(R.id.seekBar);
        tvDuration = findViewById(R.id.tv_seekbar_num);
        seekbarGroup = findViewById(R.id.group_seekbar);
        seekbar.setMax(100);
        seekbar.setProgress(50);
        tvDuration.setText(String.format("%.1fs", maxDuration / 2));

        AppExecutors.getInstance().networkIO().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs on a network thread. The handler later reads both titleList and the
                    // returned map keyed by title, so UI work waits for REQUEST_FINISH.
                    itemArrayList = OkHttpPool.getDataList(9, titleList, true, false);
                    handler.sendEmptyMessage(REQUEST_FINISH);
                } catch (IOException e) {
                    // On an IOException no message is sent, so both lists keep their previous
                    // contents.
                    e.printStackTrace();
                }
            }
        });


        titleAdapter = new TitleAdapter(mActivity);
        titleAdapter.setActionClickListener(this);
        mTitle_recycler.setAdapter(titleAdapter);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mActivity, LinearLayoutManager.HORIZONTAL, false);
        mTitle_recycler.setLayoutManager(linearLayoutManager);

        // The item list gets its adapter here, before any data arrives. The handler fills it
        // later.
        initAnimListView();
    }

    private void initAnimListView() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mActivity, LinearLayoutManager.HORIZONTAL, false);
        mItem1_recycler.setLayoutManager(linearLayoutManager);
        adapter = new AnimationStickerAdapter(mActivity);
        adapter.setActionClickListener(this);
        mItem1_recycler.setAdapter(adapter);
    }

    @Override
    protected void initArguments(Bundle bundle) {

    }

    @Override
    protected int initRootView() {
        return R.layout.fragment_text_anim;
    }

    @Override
    protected void initListener() {
        mRootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags change the effect. Setting progress from code, as effect() does,
                // does not reach this branch.
                if (fromUser) {
                    // Progress maps linearly onto maxDuration. At progress 40 with maxDuration 3
                    // s, the value is 1.2 s.
                    double value = maxDuration * ((float) progress / 100);
                    tvDuration.setText(String.format("%.1fs", value));
                    // A looping animation keeps its total duration, and only its cycle length
                    // changes. For in and out animations the total and the cycle move together.
                    if (effect.getEffectFollowType() != SXEffectTimeFollowType.FOLLOW_WHOLE_PROCESS) {
                        effect.setDuration(value);
                    }
                    effect.setDurationOfOneCycle(value);
                    ((EditActivity) mActivity).preview(track.getStartTime(), track.getStartTime() + track.getDuration());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        mRootView.findViewById(R.id.video).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes a fixed remote video address to the activity's video fragment.
                String url = "https://static.video-host.example/2021/04/15/16/32/剪辑SDK——文字动画.mp4";
                ((EditActivity) mActivity).showVideoFragment(url);
            }
        });
    }

    /**
     * Built with the looper of the thread that constructs the fragment, so network and download
     * callbacks reach the lists and views only through messages to this handler.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REQUEST_FINISH:
                    titleAdapter.updateData(titleList);
                    // The first title's items are shown by default. With no title the item
                    // list stays empty.
                    if (titleList.isEmpty()) break;
                    // The item lists become visible only once a title is tapped or this default
                    // fires.
                    adapter.updateData(itemArrayList.get(titleList.get(0)));
                    checkSelection(itemArrayList.get(titleList.get(0)));
                    break;
                case DOWNLOAD_FINISH: {
                    // msg.obj carries the local path of the unzipped animation and the follow type
                    // it was requested for. It is applied only if that tab is still current.
                    Object[] data = (Object[]) msg.obj;
                    if (data[1] == followType) {
                        effect((String) data[0]);
                    }
                }
                break;
            }
        }
    };

    /**
     * Highlights the item in list whose local path equals the resource path of any animation on
     * the track, taking the first match. For example, an animation stored at downloadPath/a.zip
     * matches the item whose getUrlName result is a.zip. If nothing matches, item 0 is selected.
     */
    private void checkSelection(List<ActionItem> list) {
        List<SXTextAnimationEffect> anims = track.getTextAnimations();
        if (anims != null) {
            for (SXTextAnimationEffect e : anims) {
                if (e.getResource() != null) {
                    String[] path = new String[1];
                    path[0] = e.getResource().getResourcePath();
                    for (int i = 0; i < list.size(); i++) {
                        if (!TextUtils.isEmpty(list.get(i).actionType) && path[0].equals(downloadPath + "/" + OkHttpPool.getUrlName(list.get(i).actionType))) {
                            adapter.setSelectedPosition(i);
                            return;
                        }
                    }
                }
            }
        }
        adapter.setSelectedPosition(0);
    }

    @Override
    public void onActionClick(ActionItem item) {
        // An actionType of "text" marks a tab click from titleAdapter. Any other value is an
        // animation item from the item adapter.
        switch (item.actionType) {
            case "text":
                switch (item.actionName) {
                    case "入场动画":
                        // In and out animations may each use up to half the track, so both can fit
                        // without overlap.
                        maxDuration = trackDuration / 2;
                        adapter.updateData(itemArrayList.get(item.actionName));
                        checkSelection(itemArrayList.get(item.actionName));
                        followType = SXEffectTimeFollowType.FOLLOW_START;
                        break;
                    case "出场动画":
                        maxDuration = trackDuration / 2;
                        adapter.updateData(itemArrayList.get(item.actionName));
                        checkSelection(itemArrayList.get(item.actionName));
                        followType = SXEffectTimeFollowType.FOLLOW_END;
                        break;
                    case "循环动画":
                        // A looping animation may span the whole track.
                        maxDuration = trackDuration;
                        adapter.updateData(itemArrayList.get(item.actionName));
                        checkSelection(itemArrayList.get(item.actionName));
                        followType = SXEffectTimeFollowType.FOLLOW_WHOLE_PROCESS;
                        break;
                }
                // The seekbar stays hidden until an item in the new tab is applied and effect()
                // shows it again.
                seekbarGroup.setVisibility(View.GONE);
                break;
            default:
                applyAnim(item);
                break;
        }
    }

    /**
     * An item with an empty srcPath means "none" and strips the current follow type's animations.
     * Any other item is resolved to a local file, and the resource is downloaded first if that
     * file is missing.
     */
    private void applyAnim(ActionItem item) {
        if (TextUtils.isEmpty(item.srcPath)) {
            seekbarGroup.setVisibility(View.GONE);
            List<SXTextAnimationEffect> anims = track.getTextAnimations();
            if (anims != null) {
                for (SXTextAnimationEffect animation : anims) {
                    if (animation.getEffectFollowType() == followType) {
                        track.removeTextAnimation(animation.getEffectId());
                    }
                }
                ((EditActivity) mActivity).preview(track.getStartTime(), track.getStartTime() + track.getDuration());
            }
        } else {
            // The expected path of the unzipped resource. It is also the path checkSelection
            // compares against.
            File file = new File(downloadPath, OkHttpPool.getUrlName(item.actionType));
            String url = file.getAbsolutePath();
            if (!file.exists()) {
                // The tab is captured at request time so the handler can discard the result if the
                // user has switched tabs before the download ends.
                final SXEffectTimeFollowType type = followType;
                OkHttpPool.download(item.actionType, downloadPath, new OkHttpPool.DownloadListener() {
                    @Override
                    public void onSuccess(File zip) {
                        // Unzips into downloadPath, which should produce the file at url. The
                        // handler then applies it on the main thread.
                        OkHttpPool.unZipFile(zip, downloadPath, true);
                        Message message = handler.obtainMessage();
                        message.what = DOWNLOAD_FINISH;
                        message.obj = new Object[]{url, type};
                        handler.sendMessage(message);
                    }

                    @Override
                    public void onFail(Exception e) {

                    }

                    @Override
                    public void onProgress(int value) {

                    }
                });
            } else {
                effect(url);
            }

        }
    }

    /**
     * Applies the resource at url to the current follow type. In and out animations cannot coexist
     * with a looping one, so the opposite kind is removed first. An existing animation of the same
     * type gets the new resource, and its cycle is set to its current duration. Otherwise a new
     * animation is added and clamped to maxDuration.
     */
    private void effect(String url) {
        List<SXTextAnimationEffect> anims = track.getTextAnimations();
        SXTextAnimationEffect target = null;
        if (anims != null) {
            for (SXTextAnimationEffect animationEffect : anims) {
                if ((followType == SXEffectTimeFollowType.FOLLOW_START || followType == SXEffectTimeFollowType.FOLLOW_END) &&
                        animationEffect.getEffectFollowType() == SXEffectTimeFollowType.FOLLOW_WHOLE_PROCESS) {//出入场动画与循环动画互斥
                    track.removeTextAnimation(animationEffect.getEffectId());
                    continue;
                }
                if (followType == SXEffectTimeFollowType.FOLLOW_WHOLE_PROCESS &&
                        (animationEffect.getEffectFollowType() == SXEffectTimeFollowType.FOLLOW_START || animationEffect.getEffectFollowType() == SXEffectTimeFollowType.FOLLOW_END)) {
                    track.removeTextAnimation(animationEffect.getEffectId());
                    continue;
                }
                if (animationEffect.getEffectFollowType() == followType) {
                    animationEffect.setResource(new SXResource(SXResourceType.TextAnimation, url));
                    target = animationEffect;
                    animationEffect.setDurationOfOneCycle(animationEffect.getDuration());
                }
            }
        }
        if (target == null) {
            // If the track returns null here, the seekbar stays as it was and only the preview
            // below runs.
            target = track.addTextAnimation(url, -1);
            if (target != null) {
                target.setEffectFollowType(followType);
                // Only a resource longer than the limit is shortened. For example, a 4 s resource
                // on a 6 s track's in tab becomes 3 s, while a 2 s resource keeps 2 s.
                if (target.getResource().getDuration() > maxDuration) {
                    target.setDuration(maxDuration);
                    target.setDurationOfOneCycle(maxDuration);
                }
            }
        }
        if (target != null) {
            effect = target;
            seekbarGroup.setVisibility(View.VISIBLE);
            // Syncs the seekbar to the effect's actual duration. A duration of 1.5 s with
            // maxDuration 3 s gives progress 50.
            seekbar.setProgress((int) (effect.getDuration() / maxDuration * 100));
            tvDuration.setText(String.format("%.1fs", effect.getDuration()));
        }
        ((EditActivity) mActivity).preview(track.getStartTime(), track.getStartTime() + track.getDuration());
    }
}
