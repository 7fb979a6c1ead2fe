/*
 * Shows the result of an export. An optional thumbnail comes from the saved file, either the image
 * itself or a video frame via Utils. The temporary video is then played at once in an ExoPlayer
 * view. setUpPlayerView swaps the export-progress widgets for the "saved" text and a finish
 * button. The player is shared across the lifecycle: onStop records whether it was playing and
 * pauses it, onStart resumes only in that case, and onDestroy detaches and releases it.
 */
package com.quaveren.jijian.standardtemplate;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.quaveren.jijian.R;
import com.quaveren.jijian.utils.Utils;
import com.quaveren.jijian.widget.SquareProcessView;

import java.io.File;

public class ExportActivity extends AppCompatActivity {
    private ImageView btn_export_close;
    private SquareProcessView squareProcessView;
    private ImageView export_iv;
    private TextView tv_edit_again;

    private SimpleExoPlayer player;
    private StyledPlayerView player_view;

    private TextView tv_export_1;
    private TextView tv_saved;
    private TextView tv_export_2;
    private TextView tv_export_3;
    private TextView tv_export_finish;

    private boolean resumePlay;

    /**
     * The extras use the keys "path" for the video to play and "imgPath" for the thumbnail source,
     * and onCreate reads them back under the same keys.
     */
    public static void start(Context context, String temp_path, String save_path) {
        Intent intent = new Intent(context, ExportActivity.class);
        intent.putExtra("path", temp_path);
        intent.putExtra("imgPath", save_path);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.export_view);
        btn_export_close = findViewById(R.id.btn_export_close);
        tv_export_1 = findViewById(R.id.tv_export_1);
        tv_export_finish = findViewById(R.id.tv_export_finish);
        tv_saved = findViewById(R.id.tv_saved);
        tv_export_2 = findViewById(R.id.tv_export_2);
        tv_export_3 = findViewById(R.id.tv_export_3);
        export_iv = findViewById(R.id.export_iv);
        squareProcessView = findViewById(R.id.squareProcessView);
        player_view = findViewById(R.id.player_view);
        tv_edit_again = findViewById(R.id.tv_edit_again);
        String imgPath = getIntent().getStringExtra("imgPath");

        // A missing or empty imgPath leaves export_iv without an image, which is harmless here
        // because setUpPlayerView makes it invisible anyway.
        if (!TextUtils.isEmpty(imgPath)) {
            if (!Utils.ifVideo(imgPath)) {
                export_iv.setImageURI(Uri.fromFile(new File(imgPath)));
            } else {
                export_iv.setImageBitmap(Utils.getBitmapFrameAt(imgPath, -1L));
            }
        }
        // path must not be null, because new File(null) throws a NullPointerException.
        setUpPlayerView(getIntent().getStringExtra("path"));
    }

    /**
     * The player built here belongs to this activity until onDestroy releases it.
     */
    public void setUpPlayerView(String path) {
        player = new SimpleExoPlayer.Builder(this).build();
        player_view.setPlayer(player);
        player_view.setShowNextButton(false);
        player_view.setShowPreviousButton(false);
        player_view.setShowRewindButton(false);
        player_view.setShowFastForwardButton(false);
        player_view.setControllerAutoShow(false);
        View exoVideoView = player_view.getVideoSurfaceView();

        // getVideoSurfaceView may return another view type or null, and the instanceof check skips
        // both cases.
        if (exoVideoView instanceof SurfaceView) {
            SurfaceView mSurfaceView = (SurfaceView) exoVideoView;
            mSurfaceView.getHolder().setKeepScreenOn(true);
            // The translucent pixel format and z-order settings apply only to a SurfaceView, whose
            // surface is drawn separately from the window.
            mSurfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
            mSurfaceView.setZOrderOnTop(true);
            mSurfaceView.setZOrderMediaOverlay(true);
        }
        MediaItem mediaItem = MediaItem.fromUri(Uri.fromFile(new File(path)));

        player.setMediaItem(mediaItem);
        // prepare loads the media, and play lets playback start once it is ready.
        player.prepare();
        player.play();
        player_view.setVisibility(View.VISIBLE);
        export_iv.setVisibility(View.INVISIBLE);
        // 重置进度
        squareProcessView.setCurrentProgress(0);
        // With playback running, the progress square and in-progress texts are hidden, and the
        // saved label and finish button are shown in their place.
        squareProcessView.setVisibility(View.GONE);
        tv_export_1.setVisibility(View.GONE);
        tv_export_2.setVisibility(View.GONE);
        tv_export_3.setVisibility(View.GONE);
        tv_saved.setVisibility(View.VISIBLE);
        tv_export_finish.setVisibility(View.VISIBLE);
        tv_export_finish.setOnClickListener((v) -> {
            finish();
        });

        // Hiding the close button leaves the finish button as the on-screen way out.
        btn_export_close.setVisibility(View.GONE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // resumePlay starts false, so the first onStart after onCreate adds nothing to the
        // playback already started there.
        if (player != null && resumePlay) {
            player.play();
        }
    }

    @Override
    protected void onStop() {
        if (player != null) {
            // The play-when-ready flag is read before pause, since pausing clears it, so a video
            // the user had paused stays paused after the activity returns.
            resumePlay = player.getPlayWhenReady();
            player.pause();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (player != null) {
            // The view is detached before release so it does not hold a released player, and
            // nulling the field makes onStart and onStop skip it.
            player_view.setPlayer(null);
            player.release();
            player = null;
        }
        super.onDestroy();
    }
}
