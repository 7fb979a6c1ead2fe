/*
 * Plays one video, given as a path in the fragment arguments, in an embedded ExoPlayer view.
 * getInstance stores the path under "url" and initArguments reads it back from the same key.
 * initView builds the player, sets up the controls, the surface and fullscreen toggling, then
 * starts playback, and onDestroy releases the player. Both fullscreen branches share the params
 * field, which entering fills and leaving restores.
 */
package com.quaveren.jijian.edit.fragment.video;

import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.StyledPlayerControlView;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.quaveren.jijian.R;
import com.quaveren.jijian.base.BaseFragment;
import com.quaveren.jijian.edit.EditActivity;
import com.quaveren.jijian.utils.OkHttpPool;

/**
 * 内置视频播放器
 */
public class VideoFragment extends BaseFragment {

    /**
     * Path passed to getInstance; it is run through OkHttpPool.urlChange before the player sees
     * it.
     */
    private String url;
    /**
     * Created in initView and released and cleared in onDestroy, so it is null before the first
     * and after the second.
     */
    private SimpleExoPlayer player;
    private StyledPlayerView playerView;
    //用于退出全屏幕记录组件大小
    private ViewGroup.LayoutParams params;

    public static VideoFragment getInstance(String path) {
        VideoFragment fragment = new VideoFragment();
        Bundle bundle = new Bundle();
        bundle.putString("url", path);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public void onDestroy() {
        // The null check makes the release a no-op when initView never built a player or it was
        // already released.
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    @Override
    protected void initArguments(Bundle arguments) {
        url = arguments.getString("url");
    }

    @Override
    protected int initRootView() {
        return R.layout.fragment_video;
    }

    @Override
    protected void initView() {
        playerView = mRootView.findViewById(R.id.player_view);
        player = new SimpleExoPlayer.Builder(getActivity()).build();
        playerView.setPlayer(player);
        playerView.setShowNextButton(false);
        playerView.setShowPreviousButton(false);
        playerView.setShowFastForwardButton(false);
        playerView.setShowRewindButton(false);
        // Leaving full screen restores params, which only the entering branch sets, so an exit
        // must follow an earlier entry.
        playerView.setControllerOnFullScreenModeChangedListener(isFullScreen -> {
            if (isFullScreen) {
                mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                params = playerView.getLayoutParams();
                // Fills the parent in both directions; this and the parent casts require the
                // player view to sit inside a ConstraintLayout.
                playerView.setLayoutParams(new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                ((ConstraintLayout)playerView.getParent()).setBackgroundColor(getResources().getColor(R.color.bg_edit_panel));
            } else {
                WindowManager.LayoutParams attrs = mActivity.getWindow().getAttributes();
                // Clearing the bit on the attributes object has no effect until setAttributes
                // writes it back to the window.
                attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                mActivity.getWindow().setAttributes(attrs);
                mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                playerView.setLayoutParams(params);
                ((ConstraintLayout)playerView.getParent()).setBackgroundColor(Color.parseColor("#66000000"));
            }
        });
        //透明的surface置于顶层，并保持屏幕常亮
        View videoSurfaceView = playerView.getVideoSurfaceView();
        // The video surface may be another view type or absent, in which case the overlay and
        // keep-screen-on setup is skipped.
        if (videoSurfaceView instanceof SurfaceView) {
            SurfaceView surfaceView = (SurfaceView) videoSurfaceView;
            surfaceView.getHolder().setKeepScreenOn(true);
            surfaceView.getHolder().setFormat(PixelFormat.TRANSPARENT);
            surfaceView.setZOrderOnTop(true);
            surfaceView.setZOrderMediaOverlay(true);
        }
        // Controls stay hidden rather than appearing automatically when playback starts, pauses or
        // ends.
        playerView.setControllerAutoShow(false);
        // url must already have been set by initArguments, since the player is built and started
        // immediately here. It goes where OkHttpPool sends every request, percent-encoded.
        MediaItem mediaItem = MediaItem.fromUri(OkHttpPool.urlChange(url).toString());
        player.setMediaItem(mediaItem);
        // prepare loads the media item set just above, and play starts it once it is ready.
        player.prepare();
        player.play();
    }

    @Override
    protected void initListener() {
        // The cast requires the host activity to be an EditActivity.
        mRootView.findViewById(R.id.btn_close).setOnClickListener(v -> ((EditActivity)mActivity).hideDetailFragment());
    }

    @Override
    protected void onLazyLoad() {

    }
}
