/*
 * Runs a camera screen that takes photos and records clips through a CameraManager drawing into an
 * SXPlayerSurfaceView, and collects the results in a horizontal thumbnail strip. onResume creates
 * and starts the manager once camera permission is granted, and onPause and onDestroy pause and
 * release it. Nearly every tap goes through onClick, which switches on the view id. Ratio choices
 * resize the camera, and the capture button takes a photo or starts recording depending on the
 * mode label, optionally after a 3 or 7 second countdown and with the torch lit. Each finished
 * item appends a bitmap to list and its file path to pathList at the same index; the ratio button
 * stays disabled while they hold anything. Template, beauty, filter, magic and preview panels are
 * fragments placed in fragmentContainer and closed through hideDetailFragment.
 */
package com.quaveren.jijian.camera;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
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
import com.quaveren.jijian.camera.adapter.CameraThumbAdapter;
import com.quaveren.jijian.camera.fragment.CameraBeautyFragment;
import com.quaveren.jijian.camera.fragment.CameraFilterFragment;
import com.quaveren.jijian.camera.fragment.CameraMagicFragment;
import com.quaveren.jijian.camera.fragment.CameraResourceEditPreviewFragment;
import com.quaveren.jijian.camera.fragment.CameraTemplatePreviewFragment;
import com.quaveren.jijian.camera.manager.CameraManager;
import com.quaveren.jijian.utils.OkHttpPool;
import com.quaveren.jijian.utils.ToastUtil;
import com.quaveren.jijian.utils.Utils;
import com.quaveren.sxvideoengine.SXPlayerSurfaceView;
import com.quaveren.sxvideoengine.SXVideo;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CameraActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageView ivClose;
    private ImageView ivDelay;
    private ImageView ivRatio;
    private ImageView ivFlash;
    private ImageView ivSwitch;
    private ImageView ivCapture;
    private ImageView ivNext;

    private LinearLayout btnMagic;
    private LinearLayout btnFilter;
    private LinearLayout btnBeauty;
    private LinearLayout btnTemplate;

    private SXPlayerSurfaceView mPlayerSurface;

    private FrameLayout fragmentContainer;
    private FrameLayout recordView;

    private Chronometer mChronometer;
    private TextView tvTimer;
    private ImageView ivRecord;

    private TextView tvCurrent;
    private TextView tvVideo;
    private TextView tvImage;

    private ImageView iv11, iv34, iv43, iv169, iv916;

    private ConstraintLayout ratioMenu;

    private ConstraintLayout bottomMenu;

    private ConstraintLayout topMenu;

    private ConstraintLayout deleteView;

    private FrameLayout test;

    private ImageView ivMatting;

    private ImageView ivCameraPreview;

    private SeekBar seekBar;
    private TextView tvLevel;

    /**
     * Null until camera permission is granted; it is created at most once, either in onResume or
     * in onRequestPermissionsResult.
     */
    private CameraManager mCameraManager;

    /**
     * Request codes that onRequestPermissionsResult uses to tell a camera grant from an audio
     * grant.
     */
    private final static int REQUEST_CAMERA_PERMISSION = 0X21;

    private final static int REQUEST_AUDIO_PERMISSION = 0X22;

    private RecyclerView thumbRecyclerView;

    private CameraThumbAdapter cameraThumbAdapter;

    /**
     * Parallel to pathList: index i holds the thumbnail of the file at pathList index i. Every add
     * and remove in this class touches both lists together, and the adapter is given this list and
     * notified after each change.
     */
    private List<Bitmap> list = new ArrayList<>();

    private ArrayList<String> pathList = new ArrayList<>();

    /**
     * Countdown in seconds before a capture or recording starts; the delay button cycles it 0 → 3
     * → 7 → 0.
     */
    private int delay = 0;

    /**
     * Matting on or off; reapplied to the manager on resume, after a camera switch and on every
     * size change.
     */
    private boolean ifMatting = false;

    /**
     * Only a flag: the torch is switched on just for the moment of a capture or for the length of
     * a recording, then switched off again in the matching callback.
     */
    private boolean ifEnableFlash = false;

    /**
     * Keeps the latest countdown so onDestroy can cancel it before the manager is destroyed.
     */
    private CountDownTimer countDownTimer;

    /**
     * Written by startRecording and read back in the stopRecord callback to build the clip's
     * thumbnail and path entry.
     */
    private String mOutputPath;

    /**
     * Selection state read from outside this class; all three are reset to null whenever the
     * aspect ratio changes, and cameraTemplate takes the file name derived from a template URL.
     */
    public String cameraTemplate;
    public String filter;
    public String filterCategory;

    /**
     * Base folder for downloaded assets; template files sit under its cameraTemplate subfolder and
     * filters under its cameraFilter subfolder.
     */
    private String downloadPath;

    /**
     * Returns null if camera permission has not yet been granted.
     */
    public CameraManager getCameraManager() {
        return mCameraManager;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        setUiFullscreen();
        // The system can bring the bars back (for example after a swipe), so fullscreen flags are
        // applied again on every visibility change.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(visibility -> {
            setUiFullscreen();
        });
        downloadPath = getExternalFilesDir("resource").getPath();
        initView();
        initListener();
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
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        if (mCameraManager != null) {
            mCameraManager.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The manager is built only with camera permission; without it the request is made and the
        // result continues in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            if (mCameraManager == null) {
                mCameraManager = new CameraManager(this, mPlayerSurface);
            }
            // Brings the flash icon back in line with ifEnableFlash after the activity returns.
            ivFlash.setImageResource(ifEnableFlash ? R.drawable.icon_paishe_shanguang_a : R.drawable.icon_paishe_shanguang_b);
            // Keeps the camera surface hidden while a panel fragment is open, matching what
            // btn_next does.
            if (fragmentContainer.getVisibility() == View.VISIBLE) {
                mPlayerSurface.setVisibility(View.GONE);
            }
            // Matting is set before start so the restarted preview uses the current choice.
            mCameraManager.setMatting(ifMatting);
            mCameraManager.start();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // An empty result array means the request was cancelled, so nothing is done.
        if (grantResults.length == 0) {
            return;
        }
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Only builds the manager here; starting it is left to onResume.
                if (mCameraManager == null) {
                    mCameraManager = new CameraManager(this, mPlayerSurface);
                }
            } else {
                Toast.makeText(this, "请开启相机权限", Toast.LENGTH_SHORT).show();
                finish();
            }
        } else if (requestCode == REQUEST_AUDIO_PERMISSION) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Continues the record tap that triggered the audio request, using the current
                // delay.
                record(delay);
            } else {
                Toast.makeText(this, "请开启录音权限", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void setUiFullscreen() {
        int uiOptions;
        // From KitKat on, IMMERSIVE_STICKY is added so the bars hide again by themselves after
        // being swiped in.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        } else {
            uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        getWindow().getDecorView().setSystemUiVisibility(uiOptions);
    }

    private void captureFrameDelay(int timer) {
        tvTimer.setText("" + timer);
        tvTimer.setVisibility(View.VISIBLE);
        bottomMenu.setVisibility(View.GONE);
        topMenu.setVisibility(View.GONE);
        // Ticks every 980 ms over timer seconds. With 3 s the ticks fall near 3000, 2020 and 1040
        // ms left and show "3", "2", "1"; the menus are hidden for the countdown and shown again
        // when it finishes.
        countDownTimer = new CountDownTimer(timer * 1000, 980) {
            @Override
            public void onTick(long millisUntilFinished) {
                // A tick with under 500 ms left would round to "0", so it is skipped and the last
                // digit stays up until onFinish.
                if (millisUntilFinished < 500) {
                    return;
                }
                tvTimer.setText(String.format("%.0f", millisUntilFinished / 1000.0F));
            }

            @Override
            public void onFinish() {
                // Capture is requested before the menus come back; the capture itself runs later
                // on a timer thread.
                captureFrame();
                tvTimer.setVisibility(View.GONE);
                bottomMenu.setVisibility(View.VISIBLE);
                topMenu.setVisibility(View.VISIBLE);
            }
        };
        countDownTimer.start();
    }

    private void recordDelay(int timer) {
        tvTimer.setText("" + timer);
        tvTimer.setVisibility(View.VISIBLE);
        bottomMenu.setVisibility(View.GONE);
        topMenu.setVisibility(View.GONE);
        // Same countdown as captureFrameDelay, but it ends by starting a recording.
        countDownTimer = new CountDownTimer(timer * 1000, 980) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (millisUntilFinished < 500) {
                    return;
                }
                tvTimer.setText(String.format("%.0f", millisUntilFinished / 1000.0F));
            }

            @Override
            public void onFinish() {
                startRecording();
                tvTimer.setVisibility(View.GONE);
                // Menus stay hidden because a recording is now running; the stopRecord callback in
                // onClick restores them.
                bottomMenu.setVisibility(View.GONE);
                topMenu.setVisibility(View.GONE);
            }
        };
        countDownTimer.start();
    }

    private void capture(int delay) {
        // A delay of 0 captures at once; any other value goes through the on-screen countdown
        // first.
        if (delay == 0) {
            captureFrame();
        } else {
            captureFrameDelay(delay);
        }
    }

    private void record(int delay) {
        if (delay == 0) {
            startRecording();
        } else {
            recordDelay(delay);
        }
    }

    private void startRecording() {
        // The torch lit here is switched off in the stopRecord callback.
        if (ifEnableFlash) {
            mCameraManager.enableTorch(true);
        }
        // Each clip gets its own file named with the current time in milliseconds, under the app's
        // "camera" external folder.
        mOutputPath = getExternalFilesDir("camera") + "/camera_template" + System.currentTimeMillis() + ".mp4";
        mCameraManager.startRecord(mOutputPath);
        bottomMenu.setVisibility(View.GONE);
        topMenu.setVisibility(View.GONE);
        recordView.setVisibility(View.VISIBLE);
        // Resetting the base to now makes the chronometer count the clip's length from zero.
        mChronometer.setBase(SystemClock.elapsedRealtime());
        mChronometer.start();
    }

    @Override
    public void onClick(View view) {
        // Single dispatcher for every view wired in initListener; the cases are matched by view
        // id.
        switch (view.getId()) {
            case R.id.camera_close:
                finish();
                break;
            case R.id.camera_flash:
                // Only the icon and the flag change here; the torch itself is driven by
                // captureFrame and startRecording.
                if (ifEnableFlash) {
                    ivFlash.setImageResource(R.drawable.icon_paishe_shanguang_b);
                } else {
                    ivFlash.setImageResource(R.drawable.icon_paishe_shanguang_a);
                }
                ifEnableFlash = !ifEnableFlash;
                break;
            case R.id.camera_ratio:
                ratioMenu.setVisibility(View.VISIBLE);
                break;
            case R.id.camera_ratio_916:
                // 9:16 is 720×1280. It is the only ratio whose surface is pinned to the bottom;
                // the others are centered. Every ratio case also resets the template and filter
                // fields.
                mCameraManager.setCameraSize(720, 1280, mPlayerSurface, ifMatting);
                ivRatio.setImageResource(R.drawable.icon_paishe_916);
                ratioMenu.setVisibility(View.GONE);
                iv916.setAlpha(1.0f);
                iv169.setAlpha(0.5f);
                iv34.setAlpha(0.5f);
                iv43.setAlpha(0.5f);
                iv11.setAlpha(0.5f);
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mPlayerSurface.getLayoutParams();
                layoutParams.gravity = Gravity.BOTTOM;
                mPlayerSurface.setLayoutParams(layoutParams);
                filter = null;
                cameraTemplate = null;
                filterCategory = null;
                break;
            case R.id.camera_ratio_169:
                // 16:9 landscape at 1280×720.
                mCameraManager.setCameraSize(1280, 720, mPlayerSurface, ifMatting);
                ivRatio.setImageResource(R.drawable.icon_paishe_169);
                ratioMenu.setVisibility(View.GONE);
                iv169.setAlpha(1.0f);
                iv916.setAlpha(0.5f);
                iv34.setAlpha(0.5f);
                iv43.setAlpha(0.5f);
                iv11.setAlpha(0.5f);
                layoutParams = (FrameLayout.LayoutParams) mPlayerSurface.getLayoutParams();
                layoutParams.gravity = Gravity.CENTER;
                mPlayerSurface.setLayoutParams(layoutParams);
                filter = null;
                cameraTemplate = null;
                filterCategory = null;
                break;
            case R.id.camera_ratio_34:
                // 3:4 at 720×960.
                mCameraManager.setCameraSize(720, 960, mPlayerSurface, ifMatting);
                ivRatio.setImageResource(R.drawable.icon_paishe_34);
                ratioMenu.setVisibility(View.GONE);
                iv34.setAlpha(1.0f);
                iv916.setAlpha(0.5f);
                iv11.setAlpha(0.5f);
                iv43.setAlpha(0.5f);
                iv169.setAlpha(0.5f);
                filter = null;
                cameraTemplate = null;
                filterCategory = null;
                layoutParams = (FrameLayout.LayoutParams) mPlayerSurface.getLayoutParams();
                layoutParams.gravity = Gravity.CENTER;
                mPlayerSurface.setLayoutParams(layoutParams);
                break;
            case R.id.camera_ratio_43:
                // 4:3 at 960×720.
                mCameraManager.setCameraSize(960, 720, mPlayerSurface, ifMatting);
                ivRatio.setImageResource(R.drawable.icon_paishe_43);
                ratioMenu.setVisibility(View.GONE);
                iv43.setAlpha(1.0f);
                iv916.setAlpha(0.5f);
                iv11.setAlpha(0.5f);
                iv34.setAlpha(0.5f);
                iv169.setAlpha(0.5f);
                filter = null;
                cameraTemplate = null;
                filterCategory = null;
                layoutParams = (FrameLayout.LayoutParams) mPlayerSurface.getLayoutParams();
                layoutParams.gravity = Gravity.CENTER;
                mPlayerSurface.setLayoutParams(layoutParams);
                break;
            case R.id.camera_ratio_11:
                // Square at 720×720.
                mCameraManager.setCameraSize(720, 720, mPlayerSurface, ifMatting);
                ivRatio.setImageResource(R.drawable.icon_paishe_11);
                ratioMenu.setVisibility(View.GONE);
                iv11.setAlpha(1.0f);
                iv916.setAlpha(0.5f);
                iv34.setAlpha(0.5f);
                iv43.setAlpha(0.5f);
                iv169.setAlpha(0.5f);
                layoutParams = (FrameLayout.LayoutParams) mPlayerSurface.getLayoutParams();
                layoutParams.gravity = Gravity.CENTER;
                mPlayerSurface.setLayoutParams(layoutParams);
                filter = null;
                cameraTemplate = null;
                filterCategory = null;
                break;
            // Tapping the dimmed menu background closes the ratio menu without changing the size.
            case R.id.ratio_menu:
                ratioMenu.setVisibility(View.GONE);
                break;
            case R.id.camera_switch:
                // When the back camera is active the switch goes to the front one, so flash is
                // turned off and its button disabled; switching back enables it again.
                if (mCameraManager.getCameraPosition() == CameraManager.BACK_CAMERA) {
                    ivFlash.setEnabled(false);
                    ivFlash.setImageResource(R.drawable.icon_paishe_shanguang_b);
                    ifEnableFlash = false;
                } else {
                    ivFlash.setEnabled(true);
                }
                mCameraManager.switchCamera();
                // Matting is applied again because the camera has changed.
                mCameraManager.setMatting(ifMatting);
                break;
            case R.id.camera_yanshi:
                // Any value other than 0, 3 or 7 would leave delay unchanged; only these three are
                // ever assigned.
                if (delay == 0) {
                    delay = 3;
                    ivDelay.setImageResource(R.drawable.icon_paishe_yanchi_3);
                } else if (delay == 3) {
                    delay = 7;
                    ivDelay.setImageResource(R.drawable.icon_paishe_yanchi_7);
                } else if (delay == 7) {
                    delay = 0;
                    ivDelay.setImageResource(R.drawable.icon_paishe_yanchi_wu);
                }
                break;
            case R.id.capture:
                // The mode is read from the label text, which only the video and image cases set.
                if ("拍照".equals(tvCurrent.getText())) {
                    capture(delay);
                } else {
                    // Taps are ignored while a recording is running; recording stops through the
                    // record view instead.
                    if (!mCameraManager.isRecording()) {
                        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                            record(delay);
                        } else {
                            // Without audio permission, recording resumes in
                            // onRequestPermissionsResult if the permission is granted.
                            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_AUDIO_PERMISSION);
                        }
                    }
                }
                break;
            // Switches to video mode: the label text decides what the capture button does, and
            // only the button for the other mode stays visible.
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
            case R.id.btn_template:
                // Each panel button replaces whatever fragment is in the container with a new one
                // and shows the container; hideDetailFragment undoes this.
                CameraTemplatePreviewFragment cameraTemplatePreviewFragment = new CameraTemplatePreviewFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, cameraTemplatePreviewFragment).commit();
                getSupportFragmentManager().beginTransaction().show(cameraTemplatePreviewFragment);
                fragmentContainer.setVisibility(View.VISIBLE);
                break;
            case R.id.btn_beauty:
                // Beauty is enabled on the manager before its panel opens, and the bottom menu is
                // hidden until the panel closes.
                mCameraManager.enableBeauty();
                CameraBeautyFragment cameraBeautyFragment = new CameraBeautyFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, cameraBeautyFragment).commit();
                getSupportFragmentManager().beginTransaction().show(cameraBeautyFragment);
                fragmentContainer.setVisibility(View.VISIBLE);
                bottomMenu.setVisibility(View.GONE);
                break;
            case R.id.btn_filter:
                CameraFilterFragment cameraFilterFragment = new CameraFilterFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, cameraFilterFragment).commit();
                getSupportFragmentManager().beginTransaction().show(cameraFilterFragment);
                fragmentContainer.setVisibility(View.VISIBLE);
                bottomMenu.setVisibility(View.GONE);
                break;
            case R.id.btn_magic:
                CameraMagicFragment cameraMagicFragment = new CameraMagicFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, cameraMagicFragment).commit();
                getSupportFragmentManager().beginTransaction().show(cameraMagicFragment);
                fragmentContainer.setVisibility(View.VISIBLE);
                bottomMenu.setVisibility(View.GONE);
                break;
            case R.id.btn_next:
                mPlayerSurface.setVisibility(View.GONE);
                // ivNext is only visible while list is non-empty, so index 0 exists here. Its
                // width and height are passed along, and because ratio changes are blocked while
                // items exist, the first item's size stands for the current ratio.
                CameraResourceEditPreviewFragment previewFragment = CameraResourceEditPreviewFragment.newInstance(list.get(0).getWidth(), list.get(0).getHeight(), pathList);
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, previewFragment).commit();
                getSupportFragmentManager().beginTransaction().show(previewFragment);
                fragmentContainer.setVisibility(View.VISIBLE);
                break;
            case R.id.record:
                // The callback gets a success flag, an int and a message. On failure the message
                // is shown as a toast, and in either case the torch, chronometer and menus are
                // restored.
                mCameraManager.stopRecord((aBoolean, i, s) -> {
                    if (aBoolean) {
                        // Utils.getBitmapFrameAt builds the clip's thumbnail from the saved file;
                        // the bitmap and path are added at the same index.
                        Bitmap bitmap = Utils.getBitmapFrameAt(mOutputPath, -1);
                        list.add(bitmap);
                        pathList.add(mOutputPath);
                        disableRatio(true);
                        ivNext.setVisibility(View.VISIBLE);
                        cameraThumbAdapter.notifyDataSetChanged();
                        thumbRecyclerView.scrollToPosition(list.size() - 1);
                    } else {
                        ToastUtil.showToast(this, s);
                    }
                    // Turns off the torch that startRecording lit.
                    if (ifEnableFlash) {
                        mCameraManager.enableTorch(false);
                    }
                    mChronometer.stop();
                    bottomMenu.setVisibility(View.VISIBLE);
                    topMenu.setVisibility(View.VISIBLE);
                    recordView.setVisibility(View.GONE);
                });
                break;
            // Tapping the delete overlay's background or its close icon dismisses it without
            // deleting anything.
            case R.id.view_delete:
            case R.id.iv_close:
                deleteView.setVisibility(View.GONE);
                break;
            // Toggles matting and updates its icon; the flag is also passed to every later
            // setCameraSize call.
            case R.id.matting:
                ifMatting = !ifMatting;
                ivMatting.setImageResource(ifMatting ? R.drawable.icon_pskx_1 : R.drawable.icon_pskx);
                mCameraManager.setMatting(ifMatting);
                break;
            // Taps on the full-size photo preview simply hide it again.
            case R.id.iv_camera_preview:
                ivCameraPreview.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // While a panel is open, back closes the panel instead of leaving the activity.
        if (fragmentContainer.getVisibility() == View.VISIBLE) {
            hideDetailFragment();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Removes every fragment the support manager holds, not just the one in the container, and
     * brings back the surface and bottom menu that the panel buttons and btn_next hid.
     */
    public void hideDetailFragment() {
        if (fragmentContainer.getVisibility() == View.VISIBLE) {
            // 移除所有 Fragment
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            List<Fragment> fragments = fm.getFragments();
            for (int i = 0; i < fragments.size(); i++) {
                transaction.remove(fragments.get(i));
            }
            // commitNow carries out the removal at once, before the container is hidden.
            transaction.commitNow();
            fragmentContainer.setVisibility(View.GONE);
        }
        // Runs even when no panel was open, so calling it also resets the surface and menu
        // visibility.
        mPlayerSurface.setVisibility(View.VISIBLE);
        bottomMenu.setVisibility(View.VISIBLE);
    }

    /**
     * Lights the torch if flash is on, then asks the manager for a frame on a one-shot Timer. The
     * callback adds the saved path and bitmap to the parallel lists and turns the torch off again.
     */
    private void captureFrame() {
        if (ifEnableFlash) {
            mCameraManager.enableTorch(true);
        }
        Timer timer = new Timer();
        // Runs on the Timer's own thread, not on the thread that called captureFrame.
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                mCameraManager.captureFrame((s, bitmap) -> {
                    list.add(bitmap);
                    pathList.add(s);
                    ivNext.setVisibility(View.VISIBLE);
                    disableRatio(true);
                    thumbRecyclerView.scrollToPosition(list.size() - 1);
                    cameraThumbAdapter.notifyDataSetChanged();
                    if (ifEnableFlash) {
                        mCameraManager.enableTorch(false);
                    }
                });
                // Cancelling from inside the task stops the Timer after this single run, so its
                // thread does not stay alive.
                timer.cancel();
            }
        };
        // With flash on, the capture waits 200 ms after the torch is switched on; otherwise it is
        // scheduled without delay.
        if (ifEnableFlash) {
            timer.schedule(task, 200);
        } else {
            timer.schedule(task, 0);
        }
    }

    /**
     * Disabled while any photo or clip exists, so every item in the strip shares one ratio; it is
     * enabled again when deletion empties the list.
     */
    public void disableRatio(boolean disable) {
        if (disable) {
            ivRatio.setAlpha(0.5f);
            ivRatio.setEnabled(false);
        } else {
            ivRatio.setAlpha(1.0f);
            ivRatio.setEnabled(true);
        }
    }

    /**
     * A template always switches the camera to 720×1280 and the 9:16 icon, then loads the template
     * file named after the URL from downloadPath/cameraTemplate.
     */
    public void setCameraTemplate(String url) {
        mCameraManager.setCameraSize(720, 1280, mPlayerSurface, ifMatting);
        ivRatio.setImageResource(R.drawable.icon_paishe_916);
        cameraTemplate = OkHttpPool.getUrlName(url);
        mCameraManager.setMagic(downloadPath + "/cameraTemplate/" + cameraTemplate);
    }

    /**
     * Loads the filter file named after the URL from downloadPath/cameraFilter; the public filter
     * field is left unchanged.
     */
    public void setCameraFilter(String url) {
        mCameraManager.setFilter(downloadPath + "/cameraFilter/" + OkHttpPool.getUrlName(url));
    }

    /**
     * Passes the strength straight through to the manager.
     */
    public void setFilterAlpha(float alpha) {
        mCameraManager.setFilterAlpha(alpha);
    }

    /**
     * Clears the public filter field as well as the manager's filter, so both stay in step.
     */
    public void removeCameraFilter() {
        filter = null;
        mCameraManager.removeCameraFilter();
    }

    /**
     * Looks up the views, sets up the thumbnail strip and the portrait-grade slider, and wires the
     * adapter's tap and delete events.
     */
    private void initView() {
        ivClose = findViewById(R.id.camera_close);
        ivDelay = findViewById(R.id.camera_yanshi);
        ivRatio = findViewById(R.id.camera_ratio);
        ivFlash = findViewById(R.id.camera_flash);
        ivSwitch = findViewById(R.id.camera_switch);
        ivCapture = findViewById(R.id.capture);
        ivNext = findViewById(R.id.btn_next);

        mPlayerSurface = findViewById(R.id.player_surface_view);

        tvCurrent = findViewById(R.id.current);
        tvVideo = findViewById(R.id.video);
        tvImage = findViewById(R.id.image);

        btnMagic = findViewById(R.id.btn_magic);
        btnFilter = findViewById(R.id.btn_filter);
        btnBeauty = findViewById(R.id.btn_beauty);
        btnTemplate = findViewById(R.id.btn_template);

        ratioMenu = findViewById(R.id.ratio_menu);

        bottomMenu = findViewById(R.id.bottom_menu);

        mChronometer = findViewById(R.id.chronometer);
        tvTimer = findViewById(R.id.tv_timer);
        ivRecord = findViewById(R.id.record);
        recordView = findViewById(R.id.record_view);

        fragmentContainer = findViewById(R.id.fragment_container);

        thumbRecyclerView = findViewById(R.id.thumb_recycler);

        topMenu = findViewById(R.id.top_menu);

        iv916 = findViewById(R.id.camera_ratio_916);
        iv169 = findViewById(R.id.camera_ratio_169);
        iv11 = findViewById(R.id.camera_ratio_11);
        iv34 = findViewById(R.id.camera_ratio_34);
        iv43 = findViewById(R.id.camera_ratio_43);

        ivMatting = findViewById(R.id.matting);

        deleteView = findViewById(R.id.view_delete);

        ivCameraPreview = findViewById(R.id.iv_camera_preview);

        // Thumbnails scroll horizontally, oldest first.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        thumbRecyclerView.setLayoutManager(linearLayoutManager);
        cameraThumbAdapter = new CameraThumbAdapter(this);
        thumbRecyclerView.setAdapter(cameraThumbAdapter);
        // The adapter gets the same list that captures and deletions change.
        cameraThumbAdapter.setDataList(list);

        test = findViewById(R.id.test_matting);

        seekBar = findViewById(R.id.seek_bar);
        tvLevel = findViewById(R.id.tv_level);
        // The slider gives grades 0–9; each change is shown in tvLevel and passed to
        // SXVideo.setPortraitGrade.
        seekBar.setMax(9);
        // One second after setup the grade is set to 9 on the main thread, without moving the
        // slider or changing tvLevel.
        new Handler().postDelayed(() -> SXVideo.setPortraitGrade(9), 1000);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                tvLevel.setText("" + i);
                SXVideo.setPortraitGrade(i);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        tvLevel.setText("0");

        // p is the tapped position in both lists. With ifDelete the delete overlay opens;
        // otherwise the item is previewed.
        cameraThumbAdapter.setListener((p, ifDelete) -> {
            if (ifDelete) {
                deleteView.setVisibility(View.VISIBLE);
                // A new listener is set on every delete request, replacing the old one, so
                // confirming always removes the most recently chosen position.
                findViewById(R.id.tv_confirm).setOnClickListener(view -> {
                            deleteView.setVisibility(View.VISIBLE);
                            // Removes the same index from both lists so they stay aligned.
                            list.remove(p);
                            pathList.remove(p);
                            cameraThumbAdapter.notifyDataSetChanged();
                            // Once the last item is gone, the next button hides and ratio changes
                            // are allowed again.
                            if (list.size() == 0) {
                                ivNext.setVisibility(View.GONE);
                                disableRatio(false);
                            }
                            deleteView.setVisibility(View.GONE);
                        }
                );
            } else {
                // Clips open in VideoPreviewActivity; photos are shown in the full-size preview
                // view, which a tap dismisses.
                if (Utils.ifVideo(pathList.get(p))) {
                    VideoPreviewActivity.start(this, pathList.get(p));
                } else {
                    ivCameraPreview.setImageBitmap(list.get(p));
                    ivCameraPreview.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Every listener points to onClick; the delete overlay's confirm button is the only one wired
     * elsewhere, inside the adapter listener.
     */
    private void initListener() {
        ivClose.setOnClickListener(this);
        ivDelay.setOnClickListener(this);
        ivRatio.setOnClickListener(this);
        ivFlash.setOnClickListener(this);
        ivSwitch.setOnClickListener(this);
        ivCapture.setOnClickListener(this);
        ivNext.setOnClickListener(this);

        tvVideo.setOnClickListener(this);
        tvImage.setOnClickListener(this);

        btnMagic.setOnClickListener(this);
        btnFilter.setOnClickListener(this);
        btnBeauty.setOnClickListener(this);
        btnTemplate.setOnClickListener(this);

        ratioMenu.setOnClickListener(this);

        ivRecord.setOnClickListener(this);

        iv916.setOnClickListener(this);
        iv169.setOnClickListener(this);
        iv11.setOnClickListener(this);
        iv34.setOnClickListener(this);
        iv43.setOnClickListener(this);

        deleteView.setOnClickListener(this);
        // The close icon is looked up here because it has no field of its own.
        findViewById(R.id.iv_close).setOnClickListener(this);

        ivCameraPreview.setOnClickListener(this);

        ivMatting.setOnClickListener(this);
    }
}
