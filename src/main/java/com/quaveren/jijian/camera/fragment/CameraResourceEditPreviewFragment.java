/*
 * Previews the captured media files as one composition, and lets the user play, seek, mute, export
 * it as an MP4 or open it in EditActivity. An SXEditManager is built lazily when the SurfaceView's
 * surface is first created. Its top level holds a track that shows a nested composite, and that
 * composite holds one track per valid path. The seek bar counts milliseconds: playback callbacks
 * move it and the time labels, while user drags seek the manager.
 */
package com.quaveren.jijian.camera.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quaveren.jijian.R;
import com.quaveren.jijian.base.BaseFragment;
import com.quaveren.jijian.edit.EditActivity;
import com.quaveren.jijian.edit.widget.AspectRatioFrameLayout;
import com.quaveren.jijian.widget.ExportView;
import com.quaveren.sxedit.SXComposite;
import com.quaveren.sxedit.SXEditManager;
import com.quaveren.sxedit.SXEditOptions;
import com.quaveren.sxedit.SXMediaTrack;
import com.quaveren.sxedit.SXResource;
import com.quaveren.sxedit.SXTrackGroup;
import com.quaveren.sxedit.util.Size;

import java.io.File;
import java.util.ArrayList;

public class CameraResourceEditPreviewFragment extends BaseFragment implements View.OnClickListener {
    private static final String KEY_RESOURCES = "resources";
    private AspectRatioFrameLayout container;
    private SurfaceView surface;
    private SeekBar seekBar;
    private TextView tvCurrent, tvTotal, tvImport, tvSave;
    private ImageView ivBack, ivPlay, ivVolume;
    /**
     * Playback state. stopped is set when playback reaches the end and cleared by the next frame
     * or play tap. ifVolume true means the video tracks are muted.
     */
    private double currentTime = 0;
    private boolean isPlaying = false;
    private boolean stopped = false;
    private boolean ifVolume = false;
    private ExportView exportView;
    private int w, h;

    private SXEditOptions mOptions;
    private SXEditManager mEditManager;
    private ArrayList<String> paths;
    private ArrayList<SXMediaTrack> tracks = new ArrayList<>();

    /**
     * Width and height become the output size passed to SXEditOptions, and the paths are the media
     * to combine.
     */
    public static CameraResourceEditPreviewFragment newInstance(int w, int h, ArrayList<String> paths) {
        CameraResourceEditPreviewFragment fragment = new CameraResourceEditPreviewFragment();
        Bundle args = new Bundle();
        args.putStringArrayList(KEY_RESOURCES, paths);
        args.putInt("width", w);
        args.putInt("height", h);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void initArguments(Bundle bundle) {
        paths = bundle.getStringArrayList(KEY_RESOURCES);
        w = bundle.getInt("width");
        h = bundle.getInt("height");
    }

    @Override
    protected int initRootView() {
        return R.layout.fragment_camera_preview;
    }

    @Override
    protected void initView() {
        // Keeps the screen on while the preview is shown.
        mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ivBack = mRootView.findViewById(R.id.back);
        ivVolume = mRootView.findViewById(R.id.volume);

        container = mRootView.findViewById(R.id.aspectRatioLayout);
        surface = mRootView.findViewById(R.id.surface);
        ivPlay = mRootView.findViewById(R.id.play);
        tvCurrent = mRootView.findViewById(R.id.tv_current);
        tvTotal = mRootView.findViewById(R.id.tv_total);
        tvImport = mRootView.findViewById(R.id.tv_import);
        tvSave = mRootView.findViewById(R.id.tv_save);
        seekBar = mRootView.findViewById(R.id.seek_bar);
        exportView = mRootView.findViewById(R.id.export_view);
    }

    @Override
    protected void initListener() {
        ivBack.setOnClickListener(this);
        ivVolume.setOnClickListener(this);
        ivPlay.setOnClickListener(this);
        tvImport.setOnClickListener(this);
        tvSave.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                if (b) {
                    // Only user drags seek. Progress is in milliseconds, so 2500 seeks to 2.5 s.
                    // The null check covers drags made before the surface, and so the manager,
                    // exists.
                    if (mEditManager != null) mEditManager.seek(i / 1000.0f);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        surface.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // The manager is built on the first surface creation, after initView has found
                // every view it touches. A later recreated surface reuses it and is only attached.
                if (mEditManager == null) initEditManager();
                mEditManager.setDisplaySurface(surface.getHolder().getSurface());
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                // surfaceCreated runs before these callbacks, so the manager exists here.
                mEditManager.surfaceChanged(holder.getSurface(), width, height);
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                mEditManager.surfaceDestroyed();
            }
        });
    }

    private SXTrackGroup bgGroup;
    private SXTrackGroup mainTrackGroup;
    private SXComposite mainComp;
    private SXMediaTrack mainCompTrack;

    private void updateDuration() {
        double duration = mEditManager.getContentMaxTime(false);
        mEditManager.setDuration(duration);
    }

    /**
     * Order matters: first arrange the composite's tracks, then size the composite to its content,
     * then give the outer track the composite's length.
     */
    private void updateMainTrackDuration() {
        mainTrackGroup.arrangeTracks(true);
        mainComp.setDuration(mainComp.getContentMaxTime(true));
        mainCompTrack.setDuration(mainComp.getDuration());
    }

    private void initEditManager() {
        // The license comes from a string resource, and the output size comes from the fragment
        // arguments.
        mOptions = new SXEditOptions(getString(R.string.license), w, h, 25);
        mOptions.setFontFile("/system/fonts/NotoSansCJK-Regular.ttc");
        mOptions.setEnableSourceManager(false);
        mEditManager = new SXEditManager(mOptions);
        // A top-level group created before the main one and given no tracks here.
        bgGroup = mEditManager.addNewGroup();
        //主合成
        Size size = mEditManager.getSize();

        // The composite takes the manager's output size. Its duration of 1 is replaced by
        // updateMainTrackDuration once the tracks are in.
        mainComp = mEditManager.createComposite(size.getWidth(), size.getHeight(), 1L);
        SXResource mainResource = new SXResource(mainComp);
        mainCompTrack = mEditManager.createMediaTrackWithResource(mainResource);
        mEditManager.addNewGroup().addTrack(mainCompTrack, 0);

        mainTrackGroup = mainComp.addNewGroup();
        for (int i = 0; i < paths.size(); i++) {
            SXMediaTrack track = mainComp.createMediaTrack(paths.get(i));
            // Paths that give no track, or an invalid one, are skipped, so tracks may hold fewer
            // entries than paths, or none.
            if (track != null && track.isValid()) {
                track.fitToComposite(false, 0);
                mainTrackGroup.addTrack(track, 0);
                tracks.add(track);
            }
        }
        // The composite and its track are sized first, because the project duration is read from
        // content that includes that track.
        updateMainTrackDuration();
        updateDuration();

        // Sets the seek bar range in milliseconds; a 12.34 s project gives a max of 12340.
        seekBar.setMax((int) (mEditManager.getDuration() * 1000.0));
        seekBar.setProgress(0);
        // The layout and the surface buffer both use the output size, so the preview has the
        // proportions of the exported frame.
        container.setSize(mOptions.getWidth(), mOptions.getHeight());
        surface.getHolder().setFixedSize(mOptions.getWidth(), mOptions.getHeight());

        mEditManager.setPlayStateListener(new SXEditManager.PlayerStateListener() {
            @Override
            public void onPlayFrame(int index, double time) {
                currentTime = time;
                updateTimestamp(currentTime);
                stopped = false;
                // A programmatic update, so the seek listener does not seek back.
                seekBar.setProgress((int) (time * 1000.0));
            }

            @Override
            public void onPlayFinished() {
                isPlaying = false;
                // Marks the end so the next play tap restarts from 0.
                stopped = true;
                ivPlay.setImageResource(R.drawable.icon_kaishi);
            }
        });

        updateTimestamp(0);
        mEditManager.setRenderListener(new SXEditManager.RenderListener() {
            @Override
            public void renderProgress(float progress) {
                // The progress is multiplied by 100 before display; for example, 0.42 becomes 42.
                exportView.setCurrentProgress(progress * 100);
            }

            @Override
            public void renderFinished(String path) {
                exportView.setUpPlayerView(path);
            }
        });

        // Starts playback a second after setup by simulating a tap, which runs the play branch of
        // onClick.
        ivPlay.postDelayed(() -> ivPlay.performClick(), 1000);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back: {
                mActivity.onBackPressed();
                break;
            }
            case R.id.play: {
                if (!isPlaying) {
                    // After playback has finished, rewinds to the start before playing again.
                    if (stopped) {
                        mEditManager.seek(0);
                        stopped = false;
                    }
                    mEditManager.start();
                    ivPlay.setImageResource(R.drawable.icon_zanting);
                    isPlaying = true;
                } else {
                    pausePlaying();
                }
                break;
            }
            case R.id.tv_import: {
                Intent intent = new Intent(mActivity, EditActivity.class);
                intent.putStringArrayListExtra("resources", paths);
                mActivity.startActivity(intent);
                break;
            }
            case R.id.tv_save: {
                // The export view is prepared with the first path, so paths must not be empty
                // here.
                exportView.setUpExportView(paths.get(0), false, 0, 0);
                // Output goes to DCIM/Camera on external storage, which is created if missing. The
                // current time in milliseconds makes each file name distinct.
                File file = new File(Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DCIM + File.separator + "Camera");
                if (!file.exists()) {
                    file.mkdirs();
                }
                mEditManager.render(file + "/SXEditDemo" + System.currentTimeMillis() + ".mp4");
                break;
            }
            case R.id.volume: {
                ifVolume = !ifVolume;
                for (SXMediaTrack track : tracks) {
                    // Static images are skipped. Toggling ifVolume to true sets volume 0, and
                    // toggling it back sets 1.
                    if (!track.isStaticImage()) track.getAudio().setVolume(ifVolume ? 0.f : 1.0f);
                }
                ivVolume.setImageResource(ifVolume ? R.drawable.icon_shenyin_b : R.drawable.icon_shenyin_a);
                break;
            }
        }
    }

    private void pausePlaying() {
        if (mEditManager != null) {
            mEditManager.pause();
        }
        ivPlay.setImageResource(R.drawable.icon_kaishi);
        isPlaying = false;
    }

    /**
     * The cast applies before the division, so minutes use integer division. For example, duration
     * 125.7 s gives 125 / 60 = 2 minutes, and 125.7 % 60 = 5.7 is cut to 5 seconds, shown as
     * 02:05.
     */
    public void updateTimestamp(double currentTime) {
        if (mEditManager != null) {
            double duration = mEditManager.getDuration();
            int minDuration = (int) duration / 60;
            int minCurrentTime = (int) currentTime / 60;
            int secondDuration = (int) (duration % 60);
            int secondCurrentTime = (int) (currentTime % 60);
            this.tvCurrent.setText(String.format("%02d:%02d", minCurrentTime, secondCurrentTime));
            this.tvTotal.setText(String.format("%02d:%02d", minDuration, secondDuration));
        }
    }

    @Override
    protected void onLazyLoad() {

    }
}
