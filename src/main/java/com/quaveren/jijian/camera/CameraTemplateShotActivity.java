/*
 * Reads the template once in onCreate into segments, then runs a shoot loop around one
 * CameraManager, which is created only once camera permission is held. The shared state is
 * segments, the index current and mOutputPath. A photo (captureFrame) or a timed video
 * (startRecording) ends in showConfirm, which covers the camera with the confirm fragment; that
 * fragment calls addImageToList, which moves current on or opens the preview. onResume starts the
 * camera or keeps it hidden behind the panel, onPause pauses it, and onDestroy cancels the timer
 * before releasing the camera.
 */
package com.quaveren.jijian.camera;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quaveren.jijian.R;
import com.quaveren.jijian.camera.adapter.ShotTemplateAdapter;
import com.quaveren.jijian.camera.data.TemplateData;
import com.quaveren.jijian.camera.fragment.CameraShotConfirmFragment;
import com.quaveren.jijian.camera.manager.CameraManager;
import com.quaveren.jijian.standardtemplate.util.FileUtils;
import com.quaveren.jijian.utils.ToastUtil;
import com.quaveren.jijian.widget.CircleProgressView;
import com.quaveren.sxvideoengine.SXPlayerSurfaceView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Guided shoot for a "shoot the same" template: every replaceable slot of the template's
 * config.json (an asset with "ui" and "type" 1, in file order, as ConfigModel counts them) is one
 * segment, shot in turn as a photo or as a video of the slot's length (ui "duration", frames at
 * the template's fps; the template's duration when absent).
 * Each shot is confirmed in CameraShotConfirmFragment; once every segment has a file the list goes
 * to CameraResourcePreviewActivity. Tapping a segment in the strip selects it to be shot again.
 */
public class CameraTemplateShotActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Request codes only need to differ from one another; onRequestPermissionsResult and
     * onActivityResult branch on them.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 33;
    private static final int REQUEST_AUDIO_PERMISSION = 34;
    private static final int REQUEST_PREVIEW = 35;

    private SXPlayerSurfaceView mPlayerSurface;
    private ImageView ivFlash;
    private TextView tvVideo;
    private TextView tvImage;
    private ImageView ivCapture;
    private TextView tvCurrent;
    private ConstraintLayout bottomMenu;
    private LinearLayout topMenu;
    private FrameLayout fragmentContainer;
    private ConstraintLayout recordView;
    private CircleProgressView progressView;
    private TextView tvTimeStamp;
    private ShotTemplateAdapter adapter;

    private CameraManager mCameraManager;
    /**
     * The torch is lit only for the length of one capture or recording and turned off in its
     * callback; switching to the front camera resets this to false.
     */
    private boolean ifEnableFlash = false;
    private String templatePath;
    private ArrayList<TemplateData> segments = new ArrayList<>();
    /**
     * Index into segments of the slot being shot; it starts at 0 and is moved by strip taps and by
     * addImageToList.
     */
    private int current;
    /**
     * Kept in a field because the stop callback, which runs after the timer ends, needs the path
     * the recording was started with.
     */
    private String mOutputPath;
    private CountDownTimer mRecordTimer;

    /**
     * templatePath must be the template's directory, since readSegments opens config.json inside
     * it.
     */
    public static void start(Activity activity, String templatePath) {
        Intent starter = new Intent(activity, CameraTemplateShotActivity.class);
        starter.putExtra("templatePath", templatePath);
        activity.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_template_shot);
        // Keeps the display awake so it does not sleep during a timed recording.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        templatePath = getIntent().getStringExtra("templatePath");
        // Any read or parse failure is only logged; the empty check below then closes the screen
        // when no segment was read.
        try {
            readSegments();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (segments.isEmpty()) {
            ToastUtil.showToast(this, "模板没有可拍摄的片段");
            finish();
            return;
        }
        initView();
    }

    /**
     * Segments follow one another: each starts where the previous one ends.
     */
    private void readSegments() throws Exception {
        JSONObject config = new JSONObject(FileUtils.readJsonFromFile(new File(templatePath, "config.json")));
        JSONArray assets = config.getJSONArray("assets");
        double fps = config.getDouble("fps");
        double start = 0;
        for (int i = 0; i < assets.length(); i++) {
            JSONObject asset = assets.getJSONObject(i);
            if (!asset.has("ui") || asset.optInt("type") != 1) {
                continue;
            }
            // optDouble evaluates its fallback first, so config must hold "duration" even when
            // every slot has its own. Durations are in frames: ui duration 75 at fps 25 gives 3.0
            // s, labelled "3.0s", and the next segment starts at 3.0.
            double duration = asset.getJSONObject("ui").optDouble("duration", config.getDouble("duration")) / fps;
            JSONArray size = asset.getJSONArray("size");
            // Locale.US keeps a '.' decimal point in the label, which startRecording parses back
            // into seconds.
            segments.add(new TemplateData(String.format(Locale.US, "%.1fs", duration), null,
                    start, start + duration, size.getInt(0), size.getInt(1)));
            start += duration;
        }
    }

    private void initView() {
        mPlayerSurface = findViewById(R.id.player_surface_view);
        topMenu = findViewById(R.id.top_menu);
        bottomMenu = findViewById(R.id.bottom_menu);
        ivFlash = findViewById(R.id.camera_flash);
        tvCurrent = findViewById(R.id.current);
        tvVideo = findViewById(R.id.video);
        tvImage = findViewById(R.id.image);
        ivCapture = findViewById(R.id.capture);
        fragmentContainer = findViewById(R.id.fragment_container);
        recordView = findViewById(R.id.record_view);
        progressView = findViewById(R.id.progress_view);
        tvTimeStamp = findViewById(R.id.tv_timestamp);

        RecyclerView recyclerView = findViewById(R.id.recycler);
        // The segment strip scrolls horizontally.
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        adapter = new ShotTemplateAdapter(this);
        recyclerView.setAdapter(adapter);
        adapter.updateData(segments);
        adapter.setSelectedPosition(current);
        // Taps are ignored while recording, so the segment being filled and its timer length
        // cannot change mid-take.
        adapter.setListener(item -> {
            if (mCameraManager != null && mCameraManager.isRecording()) {
                return;
            }
            current = segments.indexOf(item);
            adapter.setSelectedPosition(current);
        });

        findViewById(R.id.camera_close).setOnClickListener(this);
        findViewById(R.id.camera_switch).setOnClickListener(this);
        ivFlash.setOnClickListener(this);
        tvVideo.setOnClickListener(this);
        tvImage.setOnClickListener(this);
        ivCapture.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Choosing a mode only swaps the label, the visible toggle and the capture icon; the
        // capture branch reads the label back.
        switch (v.getId()) {
            case R.id.camera_close:
                finish();
                break;
            case R.id.video:
                tvVideo.setVisibility(View.GONE);
                tvCurrent.setText("视频");
                tvImage.setVisibility(View.VISIBLE);
                ivCapture.setImageResource(R.drawable.icon_meiyan_paishe);
                break;
            case R.id.image:
                tvVideo.setVisibility(View.VISIBLE);
                tvCurrent.setText("拍照");
                tvImage.setVisibility(View.GONE);
                ivCapture.setImageResource(R.drawable.icon_paizhao);
                break;
            case R.id.capture:
                if (mCameraManager == null || mCameraManager.isRecording()) {
                    return;
                }
                // The mode comes from the label text, so it must equal "拍照" exactly as set in the
                // image branch; anything else records video.
                if ("拍照".equals(tvCurrent.getText())) {
                    captureFrame();
                } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_AUDIO_PERMISSION);
                } else {
                    startRecording();
                }
                break;
            case R.id.camera_flash:
                // The icon follows the state being switched to: turning on shows the _a icon,
                // turning off the _b icon.
                ivFlash.setImageResource(ifEnableFlash ? R.drawable.icon_paishe_shanguang_b : R.drawable.icon_paishe_shanguang_a);
                ifEnableFlash = !ifEnableFlash;
                break;
            case R.id.camera_switch:
                // Flash is only offered on the back camera.
                if (mCameraManager.getCameraPosition() == CameraManager.BACK_CAMERA) {
                    ivFlash.setEnabled(false);
                    ivFlash.setImageResource(R.drawable.icon_paishe_shanguang_b);
                    ifEnableFlash = false;
                } else {
                    ivFlash.setEnabled(true);
                }
                mCameraManager.switchCamera();
                break;
            default:
                break;
        }
    }

    private void captureFrame() {
        // The torch stays on until the capture callback turns it off.
        if (ifEnableFlash) {
            mCameraManager.enableTorch(true);
        }
        // The callback is moved onto the UI thread before it touches the views and fragments.
        mCameraManager.captureFrame((path, bitmap) -> runOnUiThread(() -> {
            if (ifEnableFlash) {
                mCameraManager.enableTorch(false);
            }
            showConfirm(path, bitmap);
        }));
    }

    /**
     * Records exactly the current segment's length, then stops by itself.
     */
    private void startRecording() {
        if (ifEnableFlash) {
            mCameraManager.enableTorch(true);
        }
        String timeStr = segments.get(current).duration;
        // Drops the trailing 's' from a label such as "3.0s" to get 3.0 seconds.
        float time = Float.parseFloat(timeStr.substring(0, timeStr.length() - 1));
        // Each take gets its own timestamped .mp4 in the app's external "camera" directory.
        mOutputPath = getExternalFilesDir("camera") + "/camera_template" + System.currentTimeMillis() + ".mp4";
        mCameraManager.startRecord(mOutputPath);
        // The menus are hidden for the whole take and restored in the stop callback.
        bottomMenu.setVisibility(View.GONE);
        topMenu.setVisibility(View.GONE);
        recordView.setVisibility(View.VISIBLE);
        progressView.setProgress(0);
        tvTimeStamp.setText("0.0s / " + timeStr);
        // A 3.0 s segment gives a 3000 ms timer ticking every 100 ms.
        mRecordTimer = new CountDownTimer((long) (1000 * time), 100) {
            @Override
            public void onTick(long millisUntilFinished) {
                // With 1200 ms left of 3000: progress is 100 - 1200*100/3000 = 60, and the label
                // reads (3000-1200)/1000 = "1.8s / 3.0s".
                progressView.setProgress(100 - (int) (millisUntilFinished * 100 / (1000 * time)));
                tvTimeStamp.setText(String.format(Locale.US, "%.1fs", (1000 * time - millisUntilFinished) / 1000f) + " / " + timeStr);
            }

            @Override
            public void onFinish() {
                // Set to 100 here because the last tick may stop short of it.
                progressView.setProgress(100);
                mCameraManager.stopRecord((success, errorCode, message) -> {
                    if (ifEnableFlash) {
                        mCameraManager.enableTorch(false);
                    }
                    bottomMenu.setVisibility(View.VISIBLE);
                    topMenu.setVisibility(View.VISIBLE);
                    recordView.setVisibility(View.GONE);
                    // Only a successful recording goes to confirmation; on failure the message is
                    // shown and the segment stays empty.
                    if (success) {
                        showConfirm(mOutputPath, null);
                    } else {
                        ToastUtil.showToast(CameraTemplateShotActivity.this, message);
                    }
                });
            }
        }.start();
    }

    private void showConfirm(String path, Bitmap bitmap) {
        // replace drops any fragment already in the container. A video passes no bitmap.
        CameraShotConfirmFragment fragment = CameraShotConfirmFragment.newInstance(path, "确认", bitmap);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
        // This visibility is what onResume and hideDetailFragment check to tell whether the panel
        // covers the camera.
        fragmentContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Called by CameraShotConfirmFragment when a shot is kept: it fills the current segment, and
     * the next empty segment becomes current. With none left the template preview opens.
     */
    public void addImageToList(String path, Bitmap bitmap) {
        TemplateData segment = segments.get(current);
        segment.srcPath = path;
        segment.bitmap = bitmap;
        // Looks for the next empty slot after current, wrapping; -1 means every segment has a
        // file.
        int next = nextEmpty();
        if (next >= 0) {
            current = next;
            adapter.setSelectedPosition(current);
        } else {
            // The strip is refreshed so it shows the last file before the preview opens.
            adapter.notifyDataSetChanged();
            // Photos are already saved at srcPath; bitmaps stay out of the Intent to keep it small.
            for (TemplateData data : segments) {
                data.bitmap = null;
            }
            // REQUEST_PREVIEW routes the edited list back into onActivityResult.
            CameraResourcePreviewActivity.start(this, templatePath, segments, REQUEST_PREVIEW);
        }
    }

    private int nextEmpty() {
        // Checks the slots after current in order and current last: with 4 segments and current 2
        // it checks 3, 0, 1, 2.
        for (int i = 1; i <= segments.size(); i++) {
            int index = (current + i) % segments.size();
            if (TextUtils.isEmpty(segments.get(index).srcPath)) {
                return index;
            }
        }
        return -1;
    }

    public void hideDetailFragment() {
        if (fragmentContainer.getVisibility() == View.VISIBLE) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // Removes every fragment of the manager, not only the container's; commitNow finishes
            // the removal before the camera is shown again.
            List<Fragment> fragments = fragmentManager.getFragments();
            for (Fragment fragment : fragments) {
                transaction.remove(fragment);
            }
            transaction.commitNow();
            fragmentContainer.setVisibility(View.GONE);
        }
        // Read before the surface is made visible: the camera is restarted only when onResume had
        // hidden the surface while the panel was up.
        boolean restart = mPlayerSurface.getVisibility() != View.VISIBLE;
        mPlayerSurface.setVisibility(View.VISIBLE);
        if (restart && mCameraManager != null) {
            mCameraManager.start();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The preview returns the list with the clips it replaced, re-shot or cropped.
        if (requestCode == REQUEST_PREVIEW && resultCode == RESULT_OK && data != null) {
            ArrayList<TemplateData> back = data.getParcelableArrayListExtra("data");
            if (back != null) {
                // segments stays the same object; only its contents are replaced with the returned
                // list.
                segments.clear();
                segments.addAll(back);
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without camera permission nothing starts here; the grant branch below only creates the
        // manager.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            if (mCameraManager == null) {
                mCameraManager = new CameraManager(this, mPlayerSurface);
            }
            // While the confirm panel is up the camera is not started and its surface is hidden.
            if (fragmentContainer.getVisibility() == View.VISIBLE) {
                mPlayerSurface.setVisibility(View.GONE);
            } else {
                mCameraManager.start();
            }
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mCameraManager != null) {
            mCameraManager.pause();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelled first so onFinish cannot call into a released camera.
        if (mRecordTimer != null) {
            mRecordTimer.cancel();
        }
        if (mCameraManager != null) {
            mCameraManager.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (mCameraManager == null) {
                    mCameraManager = new CameraManager(this, mPlayerSurface);
                }
            } else {
                // Without the camera the screen cannot work, so it closes.
                Toast.makeText(this, "请开启相机权限", Toast.LENGTH_SHORT).show();
                finish();
            }
        } else if (requestCode == REQUEST_AUDIO_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startRecording();
            } else {
                // A denied microphone only stops video; photos can still be taken.
                Toast.makeText(this, "请开启录音权限", Toast.LENGTH_SHORT).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
