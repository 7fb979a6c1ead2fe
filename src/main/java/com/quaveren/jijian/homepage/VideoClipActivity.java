/*
 * Lets the user pick a window of a looping video whose length equals the template duration, and
 * returns that choice to the caller that used start. The player is prepared in onCreate; each time
 * it reports ready, onGetVideoInfo reads the video size and duration, builds the thumbnail strip
 * and its total width, and initTimer restarts a 50 ms tick. Scrolling the strip sets mStartTime,
 * which the tick uses both to move the playhead line and to loop playback inside the window. next
 * packs the path, the mute state, the start second and ifKx into an OK result.
 */
package com.quaveren.jijian.homepage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.quaveren.jijian.R;
import com.quaveren.jijian.homepage.adapter.TimelineAdapter;
import com.quaveren.jijian.standardtemplate.widget.SXProgressDialog;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class VideoClipActivity extends AppCompatActivity implements RadioGroup.OnCheckedChangeListener, CompoundButton.OnCheckedChangeListener {

    public static final String CLIP_PATH = "path";
    private static final String TAG = "VideoClipActivity";
    private static final String KEY_TEMPLATE_WIDTH = "KEY_TEMPLATE_WIDTH";
    public static final String KEY_TEMPLATE_HEIGHT = "KEY_TEMPLATE_HEIGHT";
    public static final String KEY_TEMPLATE_DURATION = "KEY_TEMPLATE_DURATION";
    public static final String KEY_IF_USE_KX = "KEY_IF_USE_KX";
    public static final String KEY_IF_KX = "KEY_IF_KX";

    public static final String KEY_VIDEO_PATH = "KEY_VIDEO_PATH";
    private RecyclerView mThumbList;
    private int[] mTimeUs;

    private int mTemplateWidth;
    private int mTemplateHeight;
    private float mTemplateDuration;
    private String mVideoPath;
    private int mVideoDuration;

    private int mStartTime;

    private StyledPlayerView mVideoView;
    private SimpleExoPlayer player;
    private boolean resumePlay;
    private int mScrollX;
    private int mTotalWidth;
    private View thumbView;
    private View timeLine;
    private HashMap<Integer, Bitmap> mData;
    private TimelineAdapter mTimelineAdapter;
    private CheckBox mCbMute;

    private FrameLayout btnKx;
    private FrameLayout viewKxConfirm;
    private boolean ifKx;
    private boolean ifUseKx;

    private SXProgressDialog mDialog;

    /**
     * Passes all template and clip settings as extras and starts for a result. The template
     * duration is in seconds: onCreate shows it with an "s" suffix, and the timer multiplies it by
     * 1000 to compare it with player milliseconds.
     */
    public static void start(Activity activity, int templateWidth, int templateHeight, float templateDuration, String videoPath, int requestCode, boolean ifUseKx, boolean ifKx) {
        Intent intent = new Intent(activity, VideoClipActivity.class);
        intent.putExtra(KEY_TEMPLATE_WIDTH, templateWidth);
        intent.putExtra(KEY_TEMPLATE_HEIGHT, templateHeight);
        intent.putExtra(KEY_TEMPLATE_DURATION, templateDuration);
        intent.putExtra(KEY_VIDEO_PATH, videoPath);
        intent.putExtra(KEY_IF_USE_KX, ifUseKx);
        intent.putExtra(KEY_IF_KX, ifKx);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_clip);
        parseIntent();
        TextView durationView = findViewById(R.id.duration);
        durationView.setText(String.format(Locale.US, "%.1fs", mTemplateDuration));
        mVideoView = findViewById(R.id.sx_video_view);

        player = new SimpleExoPlayer.Builder(this)
                .build();
        mVideoView.setPlayer(player);
        mVideoView.setShowNextButton(false);
        mVideoView.setShowPreviousButton(false);
        mVideoView.setShowFastForwardButton(false);
        mVideoView.setShowRewindButton(false);
        mVideoView.setControllerAutoShow(false);
        player.setMediaItem(MediaItem.fromUri(mVideoPath));
        player.prepare();
        // Looping keeps the clip playing, while the timer separately seeks back to mStartTime
        // whenever playback passes the end of the chosen window.
        player.setRepeatMode(Player.REPEAT_MODE_ALL);
        player.addListener(new Player.EventListener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                // This runs on every change into READY, not just the first, so thumbnails are
                // rebuilt and the timer restarted each time; initTimer cancels the previous timer
                // so only one ticks.
                if (playbackState == Player.STATE_READY) {
                    onGetVideoInfo();
                    initTimer();
                }
            }
        });
        player.play();

        mCbMute = findViewById(R.id.cb_mute);
        mCbMute.setOnCheckedChangeListener(this);

        thumbView = findViewById(R.id.thumb_view);
        timeLine = findViewById(R.id.view_time_line);

        btnKx = findViewById(R.id.btn_kx);
        viewKxConfirm = findViewById(R.id.kx_confirm);
        findViewById(R.id.btn_kx_close).setOnClickListener(view -> {
            viewKxConfirm.setVisibility(View.GONE);
        });
        findViewById(R.id.btn_kx_cancel).setOnClickListener(view -> {
            viewKxConfirm.setVisibility(View.GONE);
        });
        findViewById(R.id.btn_kx_confirm).setOnClickListener(view -> {
            ifKx = false;
            btnKx.setBackgroundResource(R.drawable.bg_kx_not_select);
            viewKxConfirm.setVisibility(View.GONE);
        });
        // When the option is enabled, tapping the button while selected opens the confirm panel
        // before ifKx is cleared, and tapping it while unselected sets ifKx at once. Otherwise the
        // button is hidden and ifKx keeps its intent value.
        if (ifUseKx) {
            btnKx.setBackgroundResource(ifKx ? R.drawable.bg_kx_select : R.drawable.bg_kx_not_select);
            btnKx.setOnClickListener(view -> {
                if (ifKx) {
                    viewKxConfirm.setVisibility(View.VISIBLE);
                } else {
                    ifKx = true;
                    btnKx.setBackgroundResource(R.drawable.bg_kx_select);
                }
            });
        } else {
            btnKx.setVisibility(View.GONE);
        }

        RadioGroup radioGroup = findViewById(R.id.radio_group);
        radioGroup.setOnCheckedChangeListener(this);

        initThumb();
        mDialog = new SXProgressDialog();
    }

    private void initThumb() {
        mThumbList = findViewById(R.id.list_thumb);
        mThumbList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        mTimelineAdapter = new TimelineAdapter();
        mThumbList.setAdapter(mTimelineAdapter);
        mThumbList.setHasFixedSize(true);
        mThumbList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // mScrollX accumulates dx, so it holds the strip's horizontal offset in pixels
                // from the scroll callbacks received.
                mScrollX += dx;
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // The offset becomes a start time only once scrolling settles: the fraction of
                // mTotalWidth scrolled, times the video duration in ms. For example, 300 px of a
                // 1200 px strip on a 20000 ms video gives 0.25, so mStartTime is 5000.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    float progress = (float) mScrollX / (float) mTotalWidth;
                    mStartTime = (int) (mVideoDuration * progress);
                    player.seekTo(mStartTime);
                }
            }
        });
    }

    Timer timer;
    private Handler handler = new Handler();

    private void initTimer() {
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the timer's background thread, so the view and player work is
                // posted to the Handler created with the activity.
                handler.post(() -> {
                    FrameLayout.LayoutParams linearLayoutParams = (FrameLayout.LayoutParams) timeLine.getLayoutParams();
                    // Past the window end (start plus template seconds times 1000), the line
                    // returns to thumbView's left edge and playback seeks back to the start.
                    // Otherwise the line sits at the elapsed fraction of the window across
                    // thumbView's width: 2000 ms into a 5 s window over 500 px gives a 200 px
                    // offset.
                    if (player.getCurrentPosition() >= mStartTime + mTemplateDuration * 1000f) {
                        linearLayoutParams.leftMargin = thumbView.getLeft();
                        player.seekTo(mStartTime);
                    } else {
                        linearLayoutParams.leftMargin = thumbView.getLeft() + (int) (thumbView.getWidth() * (player.getCurrentPosition() - mStartTime) / mTemplateDuration / 1000f);
                    }

                    timeLine.setLayoutParams(linearLayoutParams);
                });
            }
        }, 0, 50);
    }

    private void parseIntent() {
        Intent intent = getIntent();
        mTemplateWidth = intent.getIntExtra(KEY_TEMPLATE_WIDTH, 0);
        mTemplateHeight = intent.getIntExtra(KEY_TEMPLATE_HEIGHT, 0);
        mTemplateDuration = intent.getFloatExtra(KEY_TEMPLATE_DURATION, 0);
        mVideoPath = intent.getStringExtra(KEY_VIDEO_PATH);
        ifUseKx = intent.getBooleanExtra(KEY_IF_USE_KX, false);
        // ifKx falls back to its current field value, which is false on a fresh instance.
        ifKx = intent.getBooleanExtra(KEY_IF_KX, ifKx);
    }

    public void back(View view) {
        finish();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
    }

    @Override
    protected void onStart() {
        super.onStart();
        // resumePlay holds what onStop saw in getPlayWhenReady, so returning to the screen resumes
        // only a video that was playing.
        if (player != null && resumePlay) {
            player.play();
        }
    }

    @Override
    protected void onStop() {
        if (player != null) {
            resumePlay = player.getPlayWhenReady();
            player.pause();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling here ends the 50 ms posts that read the player, which is released just below.
        if (timer != null) {
            timer.cancel();
        }
        if (player != null) {
            player.release();
        }
    }

    public void next(View view) {
        Intent data = new Intent();
        data.putExtra(CLIP_PATH, mVideoPath);
        data.putExtra("mute", mCbMute.isChecked());
        // mStartTime is in milliseconds and is returned in seconds, so 5000 becomes 5.0. The -1
        // below is Activity.RESULT_OK.
        data.putExtra("start_time", mStartTime / 1000f);
        data.putExtra("ifMatting", ifKx);

        setResult(-1, data);
        finish();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            // Volume 0 mutes while the box is checked; the same checked state is returned as the
            // "mute" extra in next.
            player.setVolume(0);
        } else {
            player.setVolume(1);
        }
    }

    public void onGetVideoInfo() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(mVideoPath);
        int videoWidth = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
        int videoHeight = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        mVideoDuration = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Thumbnails take the list's height and keep the video's aspect ratio: a 1920x1080 video
        // in a 100 px tall list gives bitmaps about 177 px wide.
        int listHeight = mThumbList.getHeight();
        int thumbListWidth = thumbView.getWidth();
        int bitmapHeight = listHeight;
        float percent = (float) bitmapHeight / videoHeight;
        int bitmapWidth = (int) (percent * videoWidth);
        mTimelineAdapter.setBitmapSize(bitmapWidth, bitmapHeight);
        // thumbView's width stands for one template duration, so the whole video needs that width
        // times the ratio of video length to template length, split into bitmap-wide cells. For
        // example, 600 px, 20000 ms, 5 s and 177 px bitmaps give 2400 / 177, so 13 thumbnails, and
        // at least one is always kept.
        int thumbCount = (int) (thumbListWidth * ((float) mVideoDuration / mTemplateDuration / 1000f) / bitmapWidth);
        if (thumbCount == 0) {
            thumbCount = 1;
        }

        // frame times in microseconds, padded with a -2 placeholder at both ends
        int interval = mVideoDuration / thumbCount * 1000;
        mTimeUs = new int[thumbCount + 2];
        // Entry i holds i times the interval, so entry 1 is one interval in, not zero. Then both
        // ends are overwritten with -2; with 13 thumbnails over 20000 ms the interval is 1538000
        // us.
        for (int i = 1; i < thumbCount + 2; ++i) {
            mTimeUs[i] = i * interval;
        }
        mTimeUs[0] = -2;
        mTimeUs[thumbCount + 1] = -2;

        mData = new HashMap<>();

        mTimelineAdapter.setVideoUri(Uri.fromFile(new File(mVideoPath)));
        mTimelineAdapter.setData(mTimeUs, mData);

        // mTotalWidth counts only the thumbnail cells, and the scroll listener divides the
        // scrolled offset by it to get the start fraction.
        mTotalWidth = bitmapWidth * thumbCount;
    }

}
