/*
 * Lets the user preview a video template filled with a list of media resources, swap, re-shoot or
 * trim any one of them, and export the result to a video file. Launched with a template path and
 * resource list, it stores each resource path in a ConfigModel, turns that model into replacement
 * JSON and feeds it to an SXTemplate played in the surface view. Each replacement flow pauses
 * playback, remembers the item index in mPosition, and on its result updates the list and model,
 * then rebuilds the preview through initTemplate. Player progress and seek bar drags keep the
 * horizontal list's selected item in step with the playhead. Export builds a second, render-usage
 * template from the same JSON and renders it on a worker thread.
 */
package com.quaveren.jijian.camera;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quaveren.jijian.Myapplication;
import com.quaveren.jijian.R;
import com.quaveren.jijian.camera.adapter.CameraResourceAdapter;
import com.quaveren.jijian.camera.data.ConfigModel;
import com.quaveren.jijian.camera.data.TemplateData;
import com.quaveren.jijian.homepage.VideoClipActivity;
import com.quaveren.jijian.utils.Utils;
import com.quaveren.jijian.widget.ExportView;
import com.quaveren.sxvideoengine.SXPlayerSurfaceView;
import com.quaveren.sxvideoengine.SXRenderListener;
import com.quaveren.sxvideoengine.SXTemplate;
import com.quaveren.sxvideoengine.SXTemplatePlayer;
import com.quaveren.sxvideoengine.SXTemplateRender;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;

public class CameraResourcePreviewActivity extends AppCompatActivity implements View.OnClickListener {
    private SXPlayerSurfaceView mPlayerView;
    /**
     * Assigned from the surface view in initTemplate and reassigned each time the template is
     * rebuilt; it is null until then, which is why the play button and seek bar check it.
     */
    private SXTemplatePlayer mPlayer;
    private SXTemplate mTemplate;

    private ImageView ivPlay;
    private SeekBar seekBar;
    private TextView tvCurrent;
    private TextView tvTotal;

    private String templatePath;
    /**
     * The same list is handed to the adapter and returned as the "data" result; replacements write
     * srcPath into its elements in place.
     */
    private ArrayList<TemplateData> resourcePath;
    private RecyclerView recyclerView;
    private CameraResourceAdapter adapter;

    ExportView exportView;

    /**
     * These codes tell onActivityResult which flow returned; each must differ from the others and
     * from REQUEST_PERMISSION_RENDER.
     */
    private static final int REQUEST_CLIP_VIDEO = 31;
    private static final int REQUEST_CLIP_IMAGE = 32;
    private static final int CHOOSE_SINGLE = 23;
    private static final int REQUEST_CAPTURE = 33;

    /**
     * Index of the item whose capture, replace or clip flow is open; onActivityResult writes the
     * returned path back to this index.
     */
    private int mPosition;

    /**
     * The extra keys written here must match the ones read in onCreate.
     */
    public static void start(Activity activity, String templatePath, ArrayList<TemplateData> resourcePath, int requestCode) {
        Intent intent = new Intent(activity, CameraResourcePreviewActivity.class);
        intent.putExtra("templatePath", templatePath);
        intent.putParcelableArrayListExtra("resourcePaths", resourcePath);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Built in onCreate and left null if the ConfigModel constructor throws, so onActivityResult
     * guards against null and getReplaceJson catches the resulting failure.
     */
    private ConfigModel model;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_resource_preview);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        templatePath = getIntent().getStringExtra("templatePath");
        resourcePath = getIntent().getParcelableArrayListExtra("resourcePaths");
        initView();
        initListener();
        // Each srcPath is stored at its list index, so the model's slot order follows
        // resourcePath; a failure is only logged and the template is still built.
        try {
            model = new ConfigModel(templatePath);
            for (int i = 0; i < resourcePath.size(); i++) {
                model.setResourcePath(resourcePath.get(i).srcPath, i);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // initTemplate needs mPlayerView from initView and the model filled above to produce its
        // JSON.
        initTemplate();
    }

    private void initView() {
        mPlayerView = findViewById(R.id.surface);
        exportView = findViewById(R.id.export_view);
        seekBar = findViewById(R.id.seek_bar);
        ivPlay = findViewById(R.id.iv_play);
        tvCurrent = findViewById(R.id.tv_current);
        tvTotal = findViewById(R.id.tv_total);
        recyclerView = findViewById(R.id.recycler);
        initRecycler();
    }

    @Override
    protected void onDestroy() {
        if (adapter != null) {
            adapter.dismiss();
        }
        // The player stops when the activity is destroyed.
        if (mPlayer != null) {
            mPlayer.stop();
        }
        super.onDestroy();
    }

    private void initRecycler() {
        adapter = new CameraResourceAdapter(CameraResourcePreviewActivity.this);
        // Resources are laid out in one horizontal row, in list order.
        LinearLayoutManager manager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(adapter);
        adapter.setList(resourcePath);
        adapter.notifyDataSetChanged();
        adapter.setListener(new CameraResourceAdapter.OnItemClick() {
            @Override
            public void onClickCapture(int position) {
                // Playback is paused before leaving for the capture screen, which receives the
                // item's duration string.
                mPlayer.pause();
                mPosition = position;
                CameraReplaceShotActivity.start(CameraResourcePreviewActivity.this, resourcePath.get(mPosition).duration, REQUEST_CAPTURE);
            }

            @Override
            public void onClickReplace(int position) {
                mPlayer.pause();
                mPosition = position;
                adapter.dismiss();
                Matisse.from(CameraResourcePreviewActivity.this)
                    .choose(EnumSet.of(MimeType.MP4, MimeType.JPEG, MimeType.PNG, MimeType.GIF, MimeType.QUICKTIME), false)
                    .maxSelectable(1)
                    .showSingleMediaType(true)
                    .picDetail(false)
                    .countable(false)
                    .showBottom(false)
                    .theme(R.style.Matisse_Dracula)
                    .forResult(CHOOSE_SINGLE);
            }

            @Override
            public void onClickClip(int position) {
                mPlayer.pause();
                mPosition = position;
                adapter.dismiss();
                // Videos go to the video clipper with their size and duration; anything else goes
                // to the image cropper.
                if (Utils.ifVideo(resourcePath.get(position).srcPath)) {
                    VideoClipActivity.start(CameraResourcePreviewActivity.this,
                        resourcePath.get(position).width,
                        resourcePath.get(position).height, Float.valueOf(resourcePath.get(position).duration.substring(0, resourcePath.get(position).duration.length() - 1))
                        , resourcePath.get(position).srcPath, REQUEST_CLIP_VIDEO, false, false);
                } else {
                    // Casting width to float first keeps the aspect ratio fractional: 1080 by 1920
                    // gives 0.5625 instead of integer 0.
                    ClipImageActivity.start(CameraResourcePreviewActivity.this, resourcePath.get(position).srcPath, (float)resourcePath.get(position).width / resourcePath.get(position).height, REQUEST_CLIP_IMAGE);
                }
            }

            @Override
            public void onClick(int position) {
                // Seeks to the item's first frame: a startTime of 4 at 25 fps gives frame 100.
                mPlayer.seek((int)(mTemplate.frameRate() * resourcePath.get(position).startTime));
            }
        });
    }

    private void initListener() {
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.export).setOnClickListener(this);
        ivPlay.setOnClickListener(this);
        mPlayerView.setPlayCallback(new SXTemplatePlayer.PlayStateListener() {
            @Override
            public void onProgressChanged(int i) {
                // i is a frame index; at 25 fps frame 130 gives second 5, shown as "00:05".
                int second = i / mTemplate.frameRate();
                int minute = second / 60;
                int sec = second % 60;
                seekBar.setProgress(i);
                runOnUiThread(()->{
                    tvCurrent.setText(String.format("%02d:%02d", minute, sec));
                    int index = adapter.getSelectedPosition();
                    // Scans forward from the current selection and selects the first later item
                    // whose start time has been reached; with items starting at 0, 4 and 8 and
                    // second 5, selection moves from 0 to 1. The scan only moves forward, so the
                    // finish flag below is what brings the selection back to the start.
                    while (index < resourcePath.size() - 1) {
                        if (resourcePath.get(index + 1).startTime <= second) {
                            adapter.setSelectedPosition(index + 1);
                            recyclerView.scrollToPosition(index + 1);
                            break;
                        }
                        index ++;
                    }
                    // The flag is set by onFinish or by a resource replacement, so the first
                    // progress tick after playback restarts resets the selection to item 0.
                    if (adapter.getFinish()) {
                        adapter.setFinish(false);
                        adapter.setSelectedPosition(0);
                        recyclerView.scrollToPosition(0);
                    }
                });
            }

            @Override
            public void onFinish() {
                runOnUiThread(()->{
                    ivPlay.setSelected(false);
                    // Shows the play icon as stopped and arms the selection reset for the next
                    // progress tick.
                    adapter.setFinish(true);
                });

            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // b is true only for user drags, so the setProgress calls from the player callback
                // never feed back into a seek.
                if (!b || mPlayer == null) {
                    return;
                }
                mPlayer.seek(i);
                int second = i / mTemplate.frameRate();
                // Selects the first item whose inclusive start-to-end range contains the second,
                // so a second shared by two adjacent items picks the earlier one.
                for (int j = 0; j < resourcePath.size(); j++) {
                    if (resourcePath.get(j).endTime >= second
                        && resourcePath.get(j).startTime <= second) {
                        adapter.setSelectedPosition(j);
                        recyclerView.scrollToPosition(j);
                        break;
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * Falls back to an empty string when the model throws, including when model was never built.
     */
    private String getReplaceJson() {
        try {
            return model.getReplaceJson();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    private void initTemplate() {
        // Preview-usage template; render() builds its own render-usage one from the same JSON.
        mTemplate = new SXTemplate(templatePath, SXTemplate.TemplateUsage.kForPreview);
        String json = getReplaceJson();
        mTemplate.setReplaceableJson(json);
        mTemplate.setDrawTextCacheDir(getExternalCacheDir().getPath());
        // mPlayer is reassigned to whatever the view returns for this template, so later play,
        // pause and seek calls drive the rebuilt preview.
        mPlayer = mPlayerView.setTemplate(mTemplate);
        new Thread(() -> {
            // commit runs off the UI thread; watermarking and playback start only after it
            // returns.
            mTemplate.commit();
            runOnUiThread(() -> {
                // A screen closed during the commit gets no playback.
                if (isDestroyed()) {
                    return;
                }
                // The watermark is added after commit and before start, at offset (50, 50) with
                // scale 1.
                mTemplate.addWatermark(Myapplication.getInstance().getWaterMarkPath(), new Point(50, 50), new PointF(1.0f, 1.0f), 0, 0);
                mPlayer.start();
                ivPlay.setSelected(true);
                int duration = mTemplate.realDuration();
                seekBar.setMax(duration);
                // realDuration is in frames, which matches the seek bar's maximum. The seconds are
                // rounded up, so 250 frames at 25 fps shows "00:10".
                duration = (duration + mTemplate.frameRate() - 1) / mTemplate.frameRate();
                int minute = duration / 60;
                int second = duration % 60;
                tvTotal.setText(String.format("%02d:%02d", minute, second));
            });
        }).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every branch writes the returned path into the slot at mPosition, updates the model,
        // refreshes that row, sets the finish flag so selection restarts at item 0, and rebuilds
        // the preview; a result other than RESULT_OK changes nothing.
        if (requestCode == CHOOSE_SINGLE) {
            if (resultCode == RESULT_OK) {
                resourcePath.get(mPosition).srcPath = Matisse.obtainPathResult(data).get(0);
                if (model != null) model.setResourcePath(resourcePath.get(mPosition).srcPath, mPosition);
                adapter.notifyItemChanged(mPosition);
                adapter.setFinish(true);
                initTemplate();
            }
        } else if (requestCode == REQUEST_CLIP_IMAGE) {
            if (resultCode == RESULT_OK) {
                resourcePath.get(mPosition).srcPath = data.getStringExtra("path");
                if (model != null) model.setResourcePath(resourcePath.get(mPosition).srcPath, mPosition);
                adapter.notifyItemChanged(mPosition);
                adapter.setFinish(true);
                initTemplate();
            }
        } else if (requestCode == REQUEST_CLIP_VIDEO) {
            if (resultCode == RESULT_OK) {
                resourcePath.get(mPosition).srcPath = data.getStringExtra("path");
                // Video clips also pass a mute flag and a start time, defaulting to false and 0,
                // to the model through setVideoPath.
                if (model != null) model.setVideoPath(resourcePath.get(mPosition).srcPath, data.getBooleanExtra("mute", false), data.getFloatExtra("start_time", 0), mPosition);
                adapter.notifyItemChanged(mPosition);
                adapter.setFinish(true);
                initTemplate();
            }
        } else if (requestCode == REQUEST_CAPTURE) {
            if (resultCode == RESULT_OK) {
                resourcePath.get(mPosition).srcPath = data.getStringExtra("path");
                if (model != null) model.setResourcePath(resourcePath.get(mPosition).srcPath, mPosition);
                adapter.notifyItemChanged(mPosition);
                adapter.setFinish(true);
                initTemplate();
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.export:
                render();
                break;
            case R.id.iv_back :
                Intent intent = new Intent();
                // The list, with any replaced paths, goes back to the caller as the "data" extra.
                intent.putExtra("data", resourcePath);
                setResult(RESULT_OK, intent);
                finish();
                break;
            case R.id.iv_play:
                if (mPlayer == null) {
                    return;
                }
                // The button's selected state mirrors whether the player is running, and each tap
                // flips both.
                if (mPlayer.isPlaying()) {
                    ivPlay.setSelected(false);
                    mPlayer.pause();
                } else {
                    ivPlay.setSelected(true);
                    mPlayer.start();
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Granting the storage permission re-enters render; a denial leaves the export undone
        // without a message.
        if (requestCode == REQUEST_PERMISSION_RENDER) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                render();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private static final int REQUEST_PERMISSION_RENDER = 22;

    private String getOutputPath() {
        // DCIM/Camera is created first if missing, and the current time in milliseconds goes into
        // the file name so each export gets a new file.
        String dirName = Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DCIM + File.separator + "Camera";
        File dir = new File(dirName);
        if (!dir.exists()) dir.mkdirs();

        return Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DCIM + File.separator + "Camera/SXEditDemo" + System.currentTimeMillis() + ".mp4";
    }

    public void render() {
        // Without write permission it requests it and returns; onRequestPermissionsResult calls
        // back here once it is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_RENDER);
            return;
        }
        // The preview is paused so it does not play alongside the export.
        mPlayer.pause();
        ivPlay.setSelected(false);

        // A separate render-usage template is built from the current JSON, so the preview template
        // is left untouched.
        SXTemplate exportTemplate = new SXTemplate(templatePath, SXTemplate.TemplateUsage.kForRender);
        String json = getReplaceJson();
        exportTemplate.setReplaceableJson(json);
        exportTemplate.setDrawTextCacheDir(getExternalCacheDir().getPath());
        exportTemplate.enableSourcePrepare();
        // The export view is prepared with the first resource's path and the template's output
        // size before rendering begins.
        exportView.setUpExportView(resourcePath.get(0).srcPath, false, exportTemplate.getOutputWidth(), exportTemplate.getOutputHeight());

        new Thread(() -> {
            // commit and rendering run on a worker thread, and the output path is chosen only
            // after commit returns.
            exportTemplate.commit();
            final String outFile = getOutputPath();
            final SXTemplateRender render = new SXTemplateRender(exportTemplate, null, outFile);
            render.setRenderListener(new SXRenderListener() {
                @Override
                public void onStart() {
                }

                @Override
                public void onUpdate(int i) {
                    // cancel the export once the export view has been closed
                    if (exportView.getVisibility() == View.VISIBLE) {
                        exportView.setCurrentProgress(i);
                    } else {
                        exportView.setCurrentProgress(0f);
                        render.cancel();
                    }
                }

                @Override
                public void onFinish(boolean b, String s) {
                    // On failure the engine's message is shown as a toast; on success a media scan
                    // broadcast makes the file visible to gallery apps, then the export view plays
                    // the output.
                    if (!b) {
                        Toast.makeText(CameraResourcePreviewActivity.this, s, Toast.LENGTH_SHORT).show();
                    } else {
                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        intent.setData(Uri.fromFile(new File(outFile)));
                        sendBroadcast(intent);
                        exportView.setUpPlayerView(outFile);
                    }
                }

                @Override
                public void onCancel() {
                    // After a cancel the export view is hidden, which also ends any later progress
                    // updates.
                    exportView.setVisibility(View.GONE);
                }
            });
            render.start();
        }).start();
    }
}
