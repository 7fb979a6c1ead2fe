/*
 * Shows a just-captured photo or video so the user can keep it or throw it away. newInstance packs
 * the path, the tips text and an optional bitmap into the arguments, and initArguments reads them
 * back. initView then uses the path to choose between a looping ExoPlayer and a still image. For
 * video, a 100 ms timer posts to the main handler to keep the seek bar, the time label and the
 * play icon in step, and the player's ready event sets the seek bar range. Confirm either hands
 * the result to a CameraTemplateShotActivity host or returns it as an activity result.
 */
package com.quaveren.jijian.camera.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.quaveren.jijian.R;
import com.quaveren.jijian.base.BaseFragment;
import com.quaveren.jijian.camera.CameraReplaceShotActivity;
import com.quaveren.jijian.camera.CameraTemplateShotActivity;
import com.quaveren.jijian.utils.Utils;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 短视频拍摄确认页面
 */
public class CameraShotConfirmFragment extends BaseFragment implements View.OnClickListener {

    private StyledPlayerView playView;
    private ImageView iv;
    private TextView tvConfirm;
    private SimpleExoPlayer player;
    private String path;
    private String tips;

    /**
     * True means muted: the volume click sets the player volume to 0 when this is true and 1
     * otherwise, and swaps the icon to match.
     */
    private boolean ifVolume = false;
    /**
     * Records in onStop whether the player wanted to play, so onStart restarts only playback that
     * was running before the fragment stopped.
     */
    private boolean resumePlay;
    /**
     * Optional preview image; when it is non-null it is shown instead of loading the file at path,
     * and it is passed to the template host on confirm.
     */
    private Bitmap bitmap;

    private SeekBar seekBar;
    private TextView tvCurrent;
    private TextView tvTotal;
    private ImageView ivPlay;
    private ImageView ivVolume;
    Timer timer;
    /**
     * Timer ticks run on a background thread, so every view update is posted through this handler;
     * onDestroy clears its queue so no queued update runs after teardown.
     */
    private Handler handler = new Handler();

    /**
     * The keys "path", "tips" and "bitmap" must match those read in initArguments; the bitmap
     * travels as a Parcelable inside the arguments bundle.
     */
    public static CameraShotConfirmFragment newInstance(String path, String tips, Bitmap bitmap) {
        CameraShotConfirmFragment fragment = new CameraShotConfirmFragment();
        Bundle args = new Bundle();
        args.putString("path", path);
        args.putParcelable("bitmap", bitmap);
        args.putString("tips", tips);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    protected void initArguments(Bundle arguments) {
        path = arguments.getString("path");
        tips = arguments.getString("tips");
        bitmap = arguments.getParcelable("bitmap");
    }

    @Override
    protected int initRootView() {
        return R.layout.fragment_shot_confirm;
    }

    @Override
    protected void initView() {
        playView = (StyledPlayerView) mRootView.findViewById(R.id.player_view);
        iv = mRootView.findViewById(R.id.iv);
        tvConfirm = mRootView.findViewById(R.id.confirm);
        seekBar = (SeekBar) mRootView.findViewById(R.id.seek_bar);
        tvCurrent = (TextView) mRootView.findViewById(R.id.tv_current);
        tvTotal = (TextView) mRootView.findViewById(R.id.tv_total);
        ivPlay = (ImageView) mRootView.findViewById(R.id.iv_play);
        ivVolume = (ImageView) mRootView.findViewById(R.id.iv_volume);
        tvConfirm.setText(tips);

        // Video mode shows the seek bar container, the player and the volume button, and hides the
        // still image; REPEAT_MODE_ALL makes the preview loop without end.
        if (Utils.ifVideo(path)) {
            mRootView.findViewById(R.id.seek_bar_container).setVisibility(View.VISIBLE);
            playView.setVisibility(View.VISIBLE);
            ivVolume.setVisibility(View.VISIBLE);
            iv.setVisibility(View.GONE);
            player = new SimpleExoPlayer.Builder(mActivity).build();
            playView.setPlayer(player);
            playView.setShowNextButton(false);
            playView.setShowPreviousButton(false);
            playView.setShowFastForwardButton(false);
            playView.setShowRewindButton(false);
            playView.setControllerAutoShow(false);
            player.setMediaItem(MediaItem.fromUri(path));
            player.prepare();
            player.setRepeatMode(Player.REPEAT_MODE_ALL);
            player.play();
            player.addListener(new Player.EventListener() {
                @Override
                public void onPlaybackStateChanged(@Player.State int state) {
                    // The duration in ms becomes the seek bar max, so progress maps one-to-one to
                    // the playback position; e.g. 75500 ms gives 75500/1000/60 = 1 and
                    // 75500/1000%60 = 15, shown as "01:15".
                    if (state == Player.STATE_READY) {
                        seekBar.setMax((int) player.getDuration());
                        int totalMin = (int) player.getDuration() / 1000 / 60;
                        int totalSec = (int) player.getDuration() / 1000 % 60;
                        tvTotal.setText(String.format("%02d:%02d", totalMin, totalSec));
                        ivPlay.setSelected(true);
                        // initTimer cancels any earlier timer, so re-entering READY (for example
                        // after a seek) still leaves only one poller running.
                        initTimer();
                    }
                }
            });
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // The timer's setProgress also fires this callback; seeking on those non-user
                    // changes would jump playback back every 100 ms.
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
            // Polling starts at once, before READY, so the current-time label runs from the first
            // frame.
            initTimer();
        } else {
            playView.setVisibility(View.GONE);
            // A supplied bitmap takes priority over decoding the file at path.
            if (bitmap != null) {
                iv.setImageBitmap(bitmap);
            } else {
                iv.setImageURI(Uri.fromFile(new File(path)));
            }
        }
    }

    /**
     * Cancels any running timer and schedules a new one with no delay and a 100 ms period. Each
     * tick posts to the main thread, reads the current position, updates the seek bar and the
     * mm:ss label, and sets the play icon's selected state from isPlaying. This keeps the icon
     * right even when playback stops for other reasons.
     */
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

    @Override
    public void onStart() {
        super.onStart();
        if (player != null && resumePlay) {
            player.play();
        }
    }

    @Override
    public void onStop() {
        if (player != null) {
            // getPlayWhenReady is read before pause, because pause clears it and onStart would
            // then never resume.
            resumePlay = player.getPlayWhenReady();
            player.pause();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // The timer and any queued handler posts are cleared before the player is released, so no
        // late tick reads a released player.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        handler.removeCallbacksAndMessages(null);
        if (player != null) {
            player.stop();
            player.release();
        }
        super.onDestroy();
    }

    @Override
    protected void onLazyLoad() {
    }

    @Override
    protected void initListener() {
        mRootView.findViewById(R.id.iv_close).setOnClickListener(this::onClick);
        mRootView.findViewById(R.id.tips_close).setOnClickListener(this::onClick);
        mRootView.findViewById(R.id.tips_delete).setOnClickListener(this::onClick);
        mRootView.findViewById(R.id.tips_save).setOnClickListener(this::onClick);
        tvConfirm.setOnClickListener(this::onClick);
        ivPlay.setOnClickListener(this::onClick);
        ivVolume.setOnClickListener(this::onClick);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_volume:
                ifVolume = !ifVolume;
                if (player != null) {
                    player.setVolume(ifVolume ? 0 : 1);
                }
                ivVolume.setImageResource(ifVolume ? R.drawable.icon_shenyin_b : R.drawable.icon_shenyin_a);
                break;
            case R.id.iv_play:
                // Selected means playing. Right after play() the player may still be buffering and
                // isPlaying false; the timer then corrects the icon.
                if (player.isPlaying()) {
                    player.pause();
                    ivPlay.setSelected(false);
                } else {
                    player.play();
                    if (player.isPlaying()) {
                        ivPlay.setSelected(true);
                    }
                }
                break;
            case R.id.tips_save:
            // Save in the discard dialog and the confirm button act alike. A template host gets
            // the path and bitmap and closes this detail view; any other host gets the path as the
            // "path" extra with RESULT_OK and finishes.
            case R.id.confirm: {
                if (mActivity instanceof CameraTemplateShotActivity) {
                    ((CameraTemplateShotActivity) mActivity).addImageToList(path, bitmap);
                    ((CameraTemplateShotActivity) mActivity).hideDetailFragment();
                } else {
                    Intent data = new Intent();
                    data.putExtra("path", path);
                    mActivity.setResult(Activity.RESULT_OK, data);
                    mActivity.finish();
                }
                break;
            }
            case R.id.iv_close: {
                // Close does not leave; it shows the tips_view dialog, where delete discards
                // through the host's hideDetailFragment and tips_close only hides the dialog
                // again.
                mRootView.findViewById(R.id.tips_view).setVisibility(View.VISIBLE);
                break;
            }
            case R.id.tips_delete: {
                // Any host that is not a CameraTemplateShotActivity is cast to
                // CameraReplaceShotActivity.
                if (mActivity instanceof CameraTemplateShotActivity) {
                    ((CameraTemplateShotActivity) mActivity).hideDetailFragment();
                } else {
                    ((CameraReplaceShotActivity) mActivity).hideDetailFragment();
                }
                break;
            }
            case R.id.tips_close: {
                mRootView.findViewById(R.id.tips_view).setVisibility(View.GONE);
                break;
            }
        }
    }
}
