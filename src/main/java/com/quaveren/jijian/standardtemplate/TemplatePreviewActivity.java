/*
 * Shows a preview of one standard template and gets its files ready for the editor. onCreate
 * parses the template's ListData from the intent's JSON, plays its demo video in ExoPlayer and
 * fills the name, count and duration texts. initTemplate downloads and unzips the template on a
 * network thread when its path under downloadPath is missing. The start button opens
 * TemplateEditActivity at once if that path exists. Otherwise it shows the progress overlay and
 * sets ifClickStart, so the unzip callback opens the editor when the files arrive. The downloading
 * and ifClickStart flags are changed only on the UI thread, through runOnUiThread.
 */
package com.quaveren.jijian.standardtemplate;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.DefaultControlDispatcher;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.quaveren.jijian.R;
import com.quaveren.jijian.base.ListData;
import com.quaveren.jijian.utils.AppExecutors;
import com.quaveren.jijian.utils.OkHttpPool;
import com.quaveren.jijian.widget.CircleProgressView;

import java.io.File;

public class TemplatePreviewActivity extends AppCompatActivity {

    /**
     * Intent extra key whose string value is the template's ListData written as JSON.
     */
    private static final String DEMO_VIDEO = "DEMO_VIDEO";
    private TextView tvName;
    private TextView tvDuration;
    private TextView tvNumber;
    private SimpleExoPlayer player;
    private StyledPlayerView playerView;
    ListData data;

    String downloadPath;
    CircleProgressView progressView;
    FrameLayout progressViewContainer;
    String mTemplateFolder;
    /**
     * Set when start is tapped before the template is on disk; the unzip callback reads it to open
     * the editor as soon as files exist, then clears it.
     */
    boolean ifClickStart = false;
    /** True while a template download or unzip is running. */
    boolean downloading = false;
    private static final String KEY_FOLDER = "KEY_FOLDER";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_template_preview);
        // A missing extra, malformed JSON or a null external files dir throws here and is only
        // printed, leaving the screen partly set up.
        try {
            String text = getIntent().getStringExtra(DEMO_VIDEO);
            data = OkHttpPool.GSON_INSTANCE.fromJson(text, ListData.class);
            downloadPath = getExternalFilesDir("resource").getAbsolutePath() + "/StandardTemplate";
            initView();
            initListener();
            player = new SimpleExoPlayer.Builder(this).build();
            playerView.setPlayer(player);
            playerView.setShowNextButton(false);
            playerView.setShowPreviousButton(false);
            playerView.setShowRewindButton(false);
            playerView.setShowFastForwardButton(false);
            playerView.setControllerAutoShow(false);
            // Rewind and fast-forward steps of 5000 ms, although both buttons are hidden above.
            playerView.setControlDispatcher(new DefaultControlDispatcher(5000, 5000));
            MediaItem mediaItem = MediaItem.fromUri(Uri.parse(data.demo_video));
            player.setMediaItem(mediaItem);
            player.prepare();
            player.play();
            tvName.setText(data.name);
            initTemplate();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void initTemplate() {
        try {
            // The path under downloadPath named after the URL is both the folder handed to the
            // editor and the marker whose existence skips the download.
            File zipTemplate = new File(downloadPath, OkHttpPool.getUrlName(data.url));
            mTemplateFolder = zipTemplate.getPath();
            // Runs before any download so the counts and duration appear immediately.
            config();
            if (!zipTemplate.exists()) {
                downloading = true;
                // The listener callbacks run off the UI thread, so each view and flag change below
                // is posted with runOnUiThread.
                AppExecutors.getInstance().networkIO().execute(() -> {
                    OkHttpPool.download(data.url, downloadPath, new OkHttpPool.DownloadListener() {
                        @Override
                        public void onSuccess(File path) {
                            try {
                                // Unzipping happens on the callback's thread before the UI is
                                // touched; if it throws, the same failure path as a network error
                                // is taken.
                                OkHttpPool.unZipFile(path, downloadPath, true);
                                runOnUiThread(() -> {
                                    downloading = false;
                                    progressViewContainer.setVisibility(View.GONE);
                                    if (ifClickStart) {
                                        // The editor receives the template folder and the text
                                        // count parsed as an integer.
                                        TemplateEditActivity.start(TemplatePreviewActivity.this, mTemplateFolder, Integer.valueOf(data.text_num));
                                        ifClickStart = false;
                                    }
                                    config();
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                                onDownloadFailed();
                            }
                        }

                        @Override
                        public void onProgress(int progress) {
                            try {
                                runOnUiThread(() -> {
                                    progressView.setProgress(progress);
                                    progressView.setText(progress + "%");
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFail(Exception e) {
                            e.printStackTrace();
                            // Runs on the download thread; onDownloadFailed does its own posting
                            // to the UI thread.
                            onDownloadFailed();
                        }
                    });
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    final void config() {
        try {
            // For image_num "3" and text_num "2", both counts are inserted as given.
            String s = String.format("导入%s个图片或视频素材，%s个文字素材即可制作", data.image_num, data.text_num);
            tvNumber.setText(s);
            String text = tvDuration.getText().toString();
            // Fills placeholders: "X" becomes 3 + 2 = 5 and "00:00" becomes getTimestamp(125) =
            // "02:05" for duration "125". Once replaced, the placeholders are gone, so the second
            // call after download leaves the text unchanged. A non-numeric count throws
            // NumberFormatException, which is caught after tvNumber is already set.
            tvDuration.setText(text.replace("X", (Integer.valueOf(data.image_num) + Integer.valueOf(data.text_num)) + ""));
            tvDuration.setText(tvDuration.getText().toString().replace("00:00", getTimestamp(Integer.valueOf(data.duration))));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        player.pause();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        player.release();
        player = null;
        super.onDestroy();
    }

    /**
     * Clearing both flags hides the overlay and lets the next start tap call initTemplate again.
     */
    private void onDownloadFailed() {
        runOnUiThread(() -> {
            downloading = false;
            ifClickStart = false;
            progressViewContainer.setVisibility(View.GONE);
        });
    }

    private void initView() {
        playerView = ((StyledPlayerView) findViewById(R.id.player_view));
        tvName = findViewById(R.id.tv_template_name);
        tvDuration = findViewById(R.id.tv_template_duration);
        tvNumber = findViewById(R.id.tv_template_number);
        progressView = findViewById(R.id.progress);
        progressViewContainer = findViewById(R.id.progress_container);
    }

    private void initListener() {
        findViewById(R.id.back).setOnClickListener((v) -> finish());
        findViewById(R.id.start).setOnClickListener((v) -> {
            File file = new File(mTemplateFolder);
            if (file.exists()) {
                TemplateEditActivity.start(this, mTemplateFolder, Integer.valueOf(data.text_num));
            } else {
                // The editor is not opened now; the download callback opens it once the template
                // is unzipped. A failed download is started again.
                if (!downloading) {
                    initTemplate();
                }
                ifClickStart = true;
                progressViewContainer.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Minutes are not wrapped into hours: 125 gives "02:05", 3700 gives "61:40".
     */
    public String getTimestamp(long seconds) {
        int time = (int) seconds;
        int minute = time / 60;
        int second = (int) (seconds % 60);
        return String.format("%02d:%02d", minute, second);
    }

}
