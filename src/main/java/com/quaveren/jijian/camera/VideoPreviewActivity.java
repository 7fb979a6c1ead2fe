/*
 * Plays one video from a URL given in the launching intent, with the screen kept on while it is
 * shown. start puts the URL in the "url" extra, and onCreate reads it before initView builds the
 * player, binds it to the view and starts playback at once. The lifecycle methods share the player
 * and the resumePlay flag. onStop records whether playback was wanted and then pauses, onStart
 * resumes only in that case, and onDestroy stops and releases the player.
 */
package com.quaveren.jijian.camera;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.quaveren.jijian.R;

public class VideoPreviewActivity extends AppCompatActivity {

    private StyledPlayerView playerView;

    private SimpleExoPlayer player;

    private String url;

    /**
     * Set in onStop from the player's play-when-ready state, so onStart restarts only a video that
     * was playing when the screen was left; it is false until the first stop.
     */
    private boolean resumePlay;


    /**
     * The URL travels under the "url" key, which onCreate reads back, so both places must use the
     * same key.
     */
    public static void start(Context ctx, String url) {
        Intent intent = new Intent(ctx, VideoPreviewActivity.class);
        intent.putExtra("url", url);
        ctx.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        this.url = getIntent().getStringExtra("url");

        // Must run after url is read, because initView builds the media item from it.
        initView();

        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });


    }

    private void initView() {
        playerView = findViewById(R.id.player_view);

            player = new SimpleExoPlayer.Builder(this).build();
        playerView.setPlayer(player);
        // Only one media item is ever set, so the next, previous and seek-step buttons are hidden.
        playerView.setShowNextButton(false);
        playerView.setShowPreviousButton(false);
        playerView.setShowFastForwardButton(false);
        playerView.setShowRewindButton(false);

        View surface = playerView.getVideoSurfaceView();

        // The holder and z-order settings apply only when the player view renders into a
        // SurfaceView; for other surface types this block is skipped.
        if (surface instanceof SurfaceView) {
            // Transparent surface drawn on top of the window
            final SurfaceView sv = (SurfaceView) surface;
            sv.getHolder().setKeepScreenOn(true);
            sv.getHolder().setFormat(PixelFormat.TRANSPARENT);

            sv.setZOrderOnTop(true);
            sv.setZOrderMediaOverlay(true);
        }
        {
            // The controller does not pop up on its own when playback starts; the user has to tap
            // to see it.
            playerView.setControllerAutoShow(false);
            MediaItem mediaItem = MediaItem.fromUri(url);
            player.setMediaItem(mediaItem);
            player.prepare();
            player.play();
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        if (player != null && resumePlay) {
            player.play();
        }
    }

    @Override
    protected void onStop() {
        if (player != null) {
            // Read before pause, because pause clears play-when-ready and reading it afterwards
            // would always give false.
            resumePlay = player.getPlayWhenReady();
            player.pause();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (player != null) {
            // After release the player cannot be used again, which is why this is done only in
            // onDestroy and not in onStop.
            player.stop();
            player.release();
        }
        super.onDestroy();
    }
}
