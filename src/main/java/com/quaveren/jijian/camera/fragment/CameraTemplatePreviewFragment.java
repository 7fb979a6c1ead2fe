/*
 * Full-screen template picker: it fetches a template list off the main thread, fills a horizontal
 * DynamicTemplateAdapter, and loops the demo video of the first or tapped entry in an ExoPlayer.
 * Adapter callbacks toggle the downloading overlay and set templatePath once an item's action
 * fires. Capture launches CameraTemplateShotActivity with that path, falling back to the first
 * item. initListener attaches the player and seek bar listeners and needs the player and views
 * that initView creates. The ready event starts a 100 ms timer that syncs the seek bar, time label
 * and play icon through the main handler.
 */
package com.quaveren.jijian.camera.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.quaveren.jijian.R;
import com.quaveren.jijian.base.BaseFragment;
import com.quaveren.jijian.base.CategoryModel;
import com.quaveren.jijian.camera.CameraActivity;
import com.quaveren.jijian.camera.CameraTemplateShotActivity;
import com.quaveren.jijian.dynamictemplate.adapter.DynamicTemplateAdapter;
import com.quaveren.jijian.edit.data.ActionItem;
import com.quaveren.jijian.utils.AppExecutors;
import com.quaveren.jijian.utils.OkHttpPool;
import com.quaveren.sxvideoengine.SXTemplate;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 预览全屏
 */
public class CameraTemplatePreviewFragment extends BaseFragment implements View.OnClickListener {
    private StyledPlayerView playerView;
    private SimpleExoPlayer player;
    private SeekBar seekBar;
    private TextView tvCurrent;
    private TextView tvTotal;
    private ImageView ivPlay;
    private ImageView ivClose;
    private RecyclerView recyclerView;
    private TextView tvCapture;
    private FrameLayout downloadView;


    private DynamicTemplateAdapter adapter;
    /**
     * Last parsed response. It is written on the network thread and read on the UI thread to look
     * up demo video URLs by list position, which is why its list and items stay index-aligned.
     */
    private CategoryModel model;
    /**
     * Holds one ActionItem per entry of model.data.list, in the same order, so items.get(0) and
     * model.data.list[0] describe the same template.
     */
    private List<ActionItem> items = new ArrayList<>();
    /**
     * Stays empty until an item's action fires; capture then falls back to the first item's path.
     */
    private String templatePath = "";
    Timer timer;
    private Handler handler = new Handler();

    @Override
    protected void initView() {
        playerView = (StyledPlayerView) mRootView.findViewById(R.id.player_view);
        seekBar = (SeekBar) mRootView.findViewById(R.id.seek_bar);
        tvCurrent = (TextView) mRootView.findViewById(R.id.tv_current);
        tvTotal = (TextView) mRootView.findViewById(R.id.tv_total);
        ivPlay = (ImageView) mRootView.findViewById(R.id.iv_play);
        ivClose = (ImageView) mRootView.findViewById(R.id.iv_close);
        recyclerView = (RecyclerView) mRootView.findViewById(R.id.recycler);
        tvCapture = (TextView) mRootView.findViewById(R.id.capture);
        downloadView = (FrameLayout) mRootView.findViewById(R.id.view_downloading);


        // The player is built here rather than in initListener, because initListener registers its
        // listener on this instance.
        player = new SimpleExoPlayer.Builder(getActivity()).build();
        playerView.setPlayer(player);
        playerView.setShowNextButton(false);
        playerView.setShowPreviousButton(false);
        playerView.setShowFastForwardButton(false);
        playerView.setShowRewindButton(false);
        playerView.setControllerAutoShow(false);

        initRecycler();
    }

    private void initTimer() {
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(() -> {
                    seekBar.setProgress((int) player.getCurrentPosition());
                    int currentMin = (int) player.getCurrentPosition() / 1000 / 60;
                    int currentSec = (int) player.getCurrentPosition() / 1000 % 60;
                    tvCurrent.setText(String.format("%02d:%02d", currentMin, currentSec));
                    if (player.isPlaying()) {
                        ivPlay.setSelected(true);
                    } else {
                        ivPlay.setSelected(false);
                    }
                });
            }
        }, 0, 100);
    }

    private void initRecycler() {
        // The adapter's root folder is the same resource/StandardTemplate directory that
        // onActionClick and capture use to build template paths, so these three must stay in
        // agreement.
        adapter = new DynamicTemplateAdapter(mActivity, mActivity.getExternalFilesDir("resource").getAbsolutePath() + "/StandardTemplate");
        recyclerView.setAdapter(adapter);
        //设置布局管理器
        LinearLayoutManager layoutManager = new LinearLayoutManager(mActivity, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        adapter.setActionClickListener(new DynamicTemplateAdapter.OnItemClick() {
            @Override
            public void onActionClick(ActionItem actionItem, int position) {
                mActivity.runOnUiThread(() -> {
                    downloadView.setVisibility(View.GONE);
                });
                // The local template path is the shared folder plus the name OkHttpPool.getUrlName
                // derives from the item's actionType.
                templatePath = mActivity.getExternalFilesDir("resource").getAbsolutePath() + "/StandardTemplate/" + OkHttpPool.getUrlName(actionItem.actionType);
            }

            @Override
            public void onDownloadStart() {
                downloadView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onClick(int pos) {
                // pos indexes model.data.list directly; the chosen demo replaces the current media
                // and loops.
                MediaItem mediaItem = MediaItem.fromUri(Uri.parse(model.data.list[pos].demo_video));
                player.setMediaItem(mediaItem);
                player.prepare();
                player.setRepeatMode(Player.REPEAT_MODE_ALL);
                player.play();
            }
        });

        // The list is fetched on the network executor. A core version ending in ".beta" is sent
        // without that suffix, and the reply is parsed into CategoryModel.
        AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                final String vesdkVersion = SXTemplate.getVECurrentVersion();
                String coreVersion = vesdkVersion.contains(".beta") ? vesdkVersion.replace(".beta", "") : vesdkVersion;
                String body = OkHttpPool.request(
                        "https://api.videoservice.example/source/sources/list",
                        "{\"type\":1,\"category_id\":\"64\",\"page_size\":10000, \"core_version\":\"" + coreVersion + "\", \"app_version\":\"1.0.6\"}");
                model = OkHttpPool.GSON_INSTANCE.fromJson(body,
                        CategoryModel.class);
                // Only errno 0 fills the list; other errors, and any network or parse exception,
                // are just printed, leaving items empty and Capture disabled.
                if (model.errno == 0) {
                    items.clear();
                    for (int i = 0; i < model.data.list.length; i++) {
                        ActionItem item = OkHttpPool.changeData(model.data.list[i]);
                        items.add(item);
                    }
                    // Adapter updates run on the UI thread. Selecting position 0 matches both the
                    // first demo played here and the Capture fallback. On an empty list the method
                    // returns after clearing the adapter, so no demo plays.
                    mActivity.runOnUiThread(() -> {
                        adapter.updateData(items);
                        adapter.setSelectedPosition(0);
                        adapter.notifyDataSetChanged();
                        if (items.isEmpty()) {
                            return;
                        }
                        MediaItem mediaItem = MediaItem.fromUri(Uri.parse(model.data.list[0].demo_video));
                        player.setMediaItem(mediaItem);
                        player.prepare();
                        player.setRepeatMode(Player.REPEAT_MODE_ALL);
                        player.play();
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        if (player != null) {
            player.pause();
        }
    }

    @Override
    public void onDestroy() {
        // The timer and queued handler posts are cleared before the player is stopped and
        // released, so no tick reads a released player.
        super.onDestroy();
        if (timer != null) {
            timer.cancel();
        }
        handler.removeCallbacksAndMessages(null);
        if (player != null) {
            player.stop();
            player.release();
        }
    }

    @Override
    protected void onLazyLoad() {

    }

    @Override
    protected void initListener() {
        ivClose.setOnClickListener(this::onClick);
        ivPlay.setOnClickListener(this::onClick);
        tvCapture.setOnClickListener(this::onClick);

        player.addListener(new Player.EventListener() {
            @Override
            public void onPlaybackStateChanged(@Player.State int state) {
                // On READY, the duration in ms sets the seek bar max and the total label; e.g.
                // 125000 ms shows "02:05". initTimer then restarts the single poller.
                if (state == Player.STATE_READY) {
                    seekBar.setMax((int) player.getDuration());
                    int totalMin = (int) player.getDuration() / 1000 / 60;
                    int totalSec = (int) player.getDuration() / 1000 % 60;
                    tvTotal.setText(String.format("%02d:%02d", totalMin, totalSec));
                    ivPlay.setSelected(true);
                    initTimer();
                }
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The timer's own setProgress calls also reach here; only user drags may seek.
                if (!fromUser)
                    return;
                player.seekTo(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_play:
                if (player.isPlaying()) {
                    player.pause();
                    ivPlay.setSelected(false);
                } else {
                    // prepare is called before play, so this also recovers a player that Capture
                    // put back into the idle state with stop().
                    player.prepare();
                    player.setPlayWhenReady(true);
                    player.play();
                    if (player.isPlaying()) {
                        ivPlay.setSelected(true);
                    }
                }
                break;
            case R.id.iv_close:
                // Close assumes the host is a CameraActivity and asks it to hide this detail view.
                CameraActivity activity = (CameraActivity) mActivity;
                activity.hideDetailFragment();
                break;
            case R.id.capture:
                // no template chosen and the list has not loaded
                if (TextUtils.isEmpty(templatePath) && items.isEmpty()) {
                    break;
                }
                // The demo is stopped before the shot activity opens, so it does not keep playing
                // behind it.
                player.stop();
                if (TextUtils.isEmpty(templatePath)) {
                    // Falls back to the first item, the adapter's default selection, building its
                    // path the same way onActionClick does.
                    templatePath = mActivity.getExternalFilesDir("resource").getAbsolutePath() + "/StandardTemplate/" + OkHttpPool.getUrlName(items.get(0).actionType);
                }
                CameraTemplateShotActivity.start(mActivity, templatePath);
                break;
        }
    }

    @Override
    protected void initArguments(Bundle arguments) {

    }

    @Override
    protected int initRootView() {
        return R.layout.fragment_camera_template_preview;
    }
}
