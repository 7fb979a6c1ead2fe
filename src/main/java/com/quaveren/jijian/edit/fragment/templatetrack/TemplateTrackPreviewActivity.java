/*
 * Previews one template: it plays the demo video with ExoPlayer, fills the name, duration and
 * material-count labels, and makes sure the template package is under downloadPath, downloading
 * and unzipping it in the background if not. The template arrives as a ListData JSON string in the
 * "json" extra. Pressing start returns the same record as "dataJson" with RESULT_OK once the
 * package is present. If the download is still running, ifClickStart defers that return until
 * onSuccess, and a failed download closes the screen only when start was pressed.
 */
package com.quaveren.jijian.edit.fragment.templatetrack;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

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

public class TemplateTrackPreviewActivity extends AppCompatActivity {

    private StyledPlayerView playerView;

    private SimpleExoPlayer player;

    private FrameLayout progressViewContainer;

    private CircleProgressView progressView;

    private TextView tvName,tvDuration,tvNumber;


    /**
     * The same directory the template list adapter unzips into, so each screen sees the other's
     * downloads.
     */
    private String downloadPath;

    /**
     * Path that the start button checks; it is set in initTemplate, which runs at the end of
     * initListener, before any click can arrive.
     */
    private String mTemplateFolder;

    private ListData data;

    /**
     * Set when start is pressed before the package exists; the download callbacks then close the
     * screen, with a result only on success.
     */
    private boolean ifClickStart = false;

    /**
     * jsonStr must be a serialized ListData, as the list screen supplies through ActionItem.id.
     */
    public static void start(Activity activity,String jsonStr,int requestCode) {
        Intent intent = new Intent(activity,TemplateTrackPreviewActivity.class);
        intent.putExtra("json",jsonStr);
        activity.startActivityForResult(intent,requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_template_track_preview);
        String jsonStr = getIntent().getStringExtra("json");
        data = OkHttpPool.GSON_INSTANCE.fromJson(jsonStr,ListData.class);
        downloadPath = getExternalFilesDir("resource").getAbsolutePath() + "/StandardTemplate";
        // initView must come first because initListener uses the views it finds, and initListener
        // ends by calling initTemplate.
        initView();
        initListener();
    }

    private void initView() {
        playerView = findViewById(R.id.player_view);
        tvName = findViewById(R.id.tv_template_name);
        tvDuration = findViewById(R.id.tv_template_duration);
        tvNumber = findViewById(R.id.tv_template_number);
        progressView = findViewById(R.id.progress);
        progressViewContainer = findViewById(R.id.progress_container);
    }

    private void initTemplate() {
        try {
            File f = new File(downloadPath,OkHttpPool.getUrlName(data.url));
            mTemplateFolder = f.getPath();
            // The labels are filled before the existence check, so they show whether or not a
            // download follows.
            config();
            if(!f.exists()) {
               // The download runs on the network executor; progress keeps updating the ring while
               // its container is hidden, so the ring is current if start is pressed.
               AppExecutors.getInstance().networkIO().execute(()->{
                   OkHttpPool.download(data.url, downloadPath, new OkHttpPool.DownloadListener() {
                       @Override
                       public void onSuccess(File file) {
                           try {
                               // Unzipping runs on the callback thread, and an exception from it
                               // is handled the same way as a failed download.
                               OkHttpPool.unZipFile(file, downloadPath, true);

                               runOnUiThread(()->{
                                   progressViewContainer.setVisibility(View.GONE);
                                   if(ifClickStart) {
                                       Intent intent = new Intent();
                                       intent.putExtra("dataJson",OkHttpPool.GSON_INSTANCE.toJson(data));
                                       setResult(RESULT_OK,intent);
                                       finish();
                                   }
                               });
                           }catch (Exception e){
                               e.printStackTrace();
                               onTemplateFailed();
                           }

                       }

                       @Override
                       public void onProgress(int progress) {
                           try {
                               runOnUiThread(()->{
                                   progressView.setProgress(progress);
                                   progressView.setText(progress+"%");
                               });
                           }catch (Exception e){
                               e.printStackTrace();
                           }

                       }

                       @Override
                       public void onFail(Exception e) {
                           e.printStackTrace();
                           onTemplateFailed();
                       }
                   });
               });
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the ring and shows a toast. If start was pressed, the flag is cleared and the screen
     * finishes without setResult, so the caller gets RESULT_CANCELED.
     */
    private void onTemplateFailed() {
        runOnUiThread(()->{
            progressViewContainer.setVisibility(View.GONE);
            Toast.makeText(this,"模板下载失败",Toast.LENGTH_SHORT).show();
            if(ifClickStart) {
                ifClickStart = false;
                finish();
            }
        });
    }

    private void config() {
        try {
            tvNumber.setText(String.format("导入%s个图片或视频素材，%s个文字素材即可制作",data.image_num,data.text_num));
            // Replaces "X" with the total material count: for image_num 3 and text_num 2 the two
            // Integers add to 5 first, then + "" makes "5". An exception here leaves the labels
            // partly filled.
            tvDuration.setText(tvDuration.getText().toString().replace("X",Integer.valueOf(data.image_num)+Integer.valueOf(data.text_num)+""));
            // Replaces "00:00" with the duration, read as seconds and formatted by getTimestamp.
            tvDuration.setText(tvDuration.getText().toString().replace("00:00",getTimestamp(Integer.valueOf(data.duration))));
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        // Pausing on stop keeps the video from playing while the screen is hidden; onDestroy
        // releases the player.
        if(player != null)
            player.pause();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if(player != null) {
            player.release();
            // Set to null after release so later onStop or onDestroy calls skip the released
            // player.
            player = null;
        }
        super.onDestroy();
    }

    private void initListener() {
        findViewById(R.id.back).setOnClickListener(view-> finish());
        findViewById(R.id.start).setOnClickListener(view->{
            if(new File(mTemplateFolder).exists()) {
                Intent intent = new Intent();
                intent.putExtra("dataJson",OkHttpPool.GSON_INSTANCE.toJson(data));
                setResult(RESULT_OK,intent);
                finish();
            }else {
                ifClickStart = true;
                progressViewContainer.setVisibility(View.VISIBLE);
            }
        });

        player = new SimpleExoPlayer.Builder(this).build();
        playerView.setPlayer(player);

        playerView.setShowNextButton(false);
        playerView.setShowPreviousButton(false);
        playerView.setShowRewindButton(false);
        playerView.setShowFastForwardButton(false);
        playerView.setControllerAutoShow(false);
        // Sets 5000 ms as the fast-forward and rewind step.
        playerView.setControlDispatcher(new DefaultControlDispatcher(5000,5000));

        MediaItem mediaItem = MediaItem.fromUri(Uri.parse(data.demo_video));
        // setMediaItem comes before prepare so the player loads this video; play then starts it
        // once it is ready.
        player.setMediaItem(mediaItem);        player.prepare();
        player.play();

        tvName.setText(data.name);
        initTemplate();
    }

    /**
     * Formats seconds as mm:ss: 125 gives minute 2 and second 5, so "02:05". Minutes are not
     * capped at 59, so 3700 gives "61:40".
     */
    public String getTimestamp(long seconds) {
        final int minute = (int) seconds / 60;
        final int second = (int) (seconds % 60);
        String timestamp = String.format("%02d:%02d", minute, second);

        return timestamp;
    }
}
