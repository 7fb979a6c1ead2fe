/*
 * Full-screen camera screen that takes either a photo or a video whose length is the duration
 * string passed to start(), then shows the result in a CameraShotConfirmFragment over the preview.
 * The CameraManager is created lazily once camera permission is granted, started in onResume,
 * paused in onPause and destroyed in onDestroy. A click on the capture button reads the mode from
 * tvCurrent's text and goes through capture() or record(), each with an optional 3 or 7 second
 * countdown and an optional torch. The fields delay, ifEnableFlash and mCountDownTimer are shared
 * between the click handler and those paths. hideDetailFragment removes the confirm fragment and
 * restarts the preview if onResume had hidden it.
 */
package com.quaveren.jijian.camera;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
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

import com.quaveren.jijian.R;
import com.quaveren.jijian.camera.fragment.CameraShotConfirmFragment;
import com.quaveren.jijian.camera.manager.CameraManager;
import com.quaveren.jijian.utils.ToastUtil;
import com.quaveren.jijian.widget.CircleProgressView;
import com.quaveren.sxvideoengine.SXPlayerSurfaceView;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CameraReplaceShotActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Request codes let onRequestPermissionsResult tell a camera grant apart from a microphone
     * grant.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 33;
    private static final int REQUEST_AUDIO_PERMISSION = 34;
    private SXPlayerSurfaceView mPlayerSurface;
    private ImageView ivClose;
    private ImageView ivFlash;
    private ImageView ivSwitch;
    private ImageView ivDelay;
    private TextView tvVideo;
    private TextView tvImage;
    private ImageView ivCapture;
    private TextView tvTimer;
    private TextView tvCurrent;
    private ConstraintLayout bottomMenu;
    private FrameLayout fragmentContainer;
    private ConstraintLayout recordView;
    private CircleProgressView progressView;
    private TextView tvTimeStamp;
    private LinearLayout topMenu;
    /**
     * Null until camera permission is granted, so every lifecycle method checks it before use.
     */
    private CameraManager mCameraManager;
    /**
     * Countdown in seconds before a shot or recording; the delay button cycles it through 0, 3 and
     * 7.
     */
    private int delay = 0;
    /**
     * The torch is lit only while a frame is grabbed or a video is recorded, not as a steady
     * light.
     */
    private boolean ifEnableFlash = false;
    /**
     * Target video length from the launching intent, a number followed by one unit character.
     */
    private String timeStr;
    /**
     * Path of the latest recording, read again by the stopRecord callback to open the confirm
     * fragment.
     */
    private String mOutputPath;
    /**
     * Holds whichever countdown started last, either a delay countdown or the recording timer, so
     * onDestroy can cancel it.
     */
    private CountDownTimer mCountDownTimer;

    /**
     * Launches the screen for a result; timeStr must be parseable by startRecording or recording
     * will throw.
     */
    public static void start(Activity context, String timeStr, int requestCode) {
        Intent starter = new Intent(context, CameraReplaceShotActivity.class);
        starter.putExtra("timeStr", timeStr);
        context.startActivityForResult(starter, requestCode);
    }

    /**
     * initView must run before initListener, because the listeners are attached to the views it
     * looks up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_replace_shot);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); //设置常亮
        setUiFullscreen();
        // Re-applies the immersive flags whenever the system bars reappear, e.g. after a swipe
        // from the edge.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
                new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        setUiFullscreen();
                    }
                });
        // Read once here; startRecording assumes it is non-null.
        timeStr = getIntent().getStringExtra("timeStr");
        initView();
        initListener();
    }

    /**
     * Hides the status and navigation bars and lays the content out under them.
     */
    private void setUiFullscreen() {
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;

        // IMMERSIVE_STICKY only exists from API 19, so older devices get the plain flags, which
        // clear on the next touch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        getWindow().getDecorView().setSystemUiVisibility(uiOptions);
    }

    /**
     * Hides both menus during the countdown so no second shot can be started, then restores them
     * after the frame is taken.
     */
    private void captureFrameDelay(int second) {
        tvTimer.setText(second + "");
        tvTimer.setVisibility(View.VISIBLE);
        bottomMenu.setVisibility(View.GONE);
        topMenu.setVisibility(View.GONE);
        // The 980 ms interval gives one tick per displayed second. For second = 3: ticks near
        // 3000, 2020 and 1040 ms show "3", "2" and "1" by rounding (2020 / 1000 = 2.02 -> "2").
        mCountDownTimer = new CountDownTimer(second * 1000, 980) {
            @Override
            public void onTick(long millisUntilFinished) {
                // A tick near the end, e.g. 60 ms, is skipped so the label never shows "0" before
                // onFinish hides it.
                if (millisUntilFinished < 500) {
                    return;
                }
                tvTimer.setText(String.format("%.0f", millisUntilFinished / 1000f));
            }

            @Override
            public void onFinish() {
                captureFrame();
                tvTimer.setVisibility(View.GONE);
                bottomMenu.setVisibility(View.VISIBLE);
                topMenu.setVisibility(View.VISIBLE);
            }
        }.start();
    }

    /**
     * Same countdown as captureFrameDelay, but onFinish keeps both menus hidden because
     * startRecording shows recordView in their place.
     */
    private void recordDelay(int second) {
        tvTimer.setText(second + "");
        tvTimer.setVisibility(View.VISIBLE);
        bottomMenu.setVisibility(View.GONE);
        topMenu.setVisibility(View.GONE);
        mCountDownTimer = new CountDownTimer(second * 1000, 980) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (millisUntilFinished < 500) {
                    return;
                }
                tvTimer.setText(String.format("%.0f", millisUntilFinished / 1000f));
            }

            @Override
            public void onFinish() {
                startRecording();
                tvTimer.setVisibility(View.GONE);
                bottomMenu.setVisibility(View.GONE);
                topMenu.setVisibility(View.GONE);
            }
        }.start();
    }

    /**
     * Turns the torch on first when flash is enabled, then grabs a frame on a one-shot Timer and
     * hands the path and bitmap to a new confirm fragment that replaces whatever is in
     * fragment_container.
     */
    private void captureFrame() {
        if (ifEnableFlash) {
            mCameraManager.enableTorch(true);
        }
        final Timer timer = new Timer();
        final TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // The callback turns the torch back off only after the frame arrives, so the light
                // covers the grab.
                mCameraManager.captureFrame(((path, bitmap) -> {
                    CameraShotConfirmFragment shotConfirmFragment = CameraShotConfirmFragment.newInstance(path, "替换原素材", bitmap);
                    CameraReplaceShotActivity.this.getSupportFragmentManager().
                            beginTransaction().replace(R.id.fragment_container, shotConfirmFragment).commit();
                    CameraReplaceShotActivity.this.getSupportFragmentManager().beginTransaction().show(shotConfirmFragment);
                    fragmentContainer.setVisibility(View.VISIBLE);
                    if (ifEnableFlash) {
                        mCameraManager.enableTorch(false);
                    }
                }));
                // Cancelling inside run ends the Timer's thread after this single use, since a new
                // Timer is made per shot.
                timer.cancel();
            }
        };
        // java.util.Timer runs the task on its own background thread, even with a delay of 0.
        // Give the torch time to light up before grabbing the frame
        if (ifEnableFlash) {
            timer.schedule(task, 200);
        } else {
            timer.schedule(task, 0);
        }

    }

    /**
     * A delay of 0 shoots at once; any other value runs a countdown first.
     */
    private void capture(int delay) {
        if (delay == 0) {
            captureFrame();
        } else {
            captureFrameDelay(delay);
        }
    }

    /**
     * A delay of 0 records at once; any other value runs a countdown first.
     */
    private void record(int delay) {
        if (delay == 0) {
            startRecording();
        } else {
            recordDelay(delay);
        }
    }

    /**
     * Starts recording to a fresh file and stops it automatically after timeStr seconds, then
     * opens the confirm fragment with the video path and no bitmap.
     */
    private void startRecording() {
        if (ifEnableFlash) {
            mCameraManager.enableTorch(true);
        }
        // The millisecond timestamp makes each file name distinct, under the app's external
        // "camera" directory.
        mOutputPath = getExternalFilesDir("camera") + "/camera_template" + System.currentTimeMillis() + ".mp4";
        mCameraManager.startRecord(mOutputPath);
        bottomMenu.setVisibility(View.GONE);
        topMenu.setVisibility(View.GONE);
        recordView.setVisibility(View.VISIBLE);

        tvTimeStamp.setText("0.0s / " + timeStr);
        // timeStr ends with a unit suffix, e.g. "3.0s"
        String substring = timeStr.substring(0, timeStr.length() - 1);
        // A non-numeric timeStr throws NumberFormatException here, after recording has already
        // started.
        float time = Float.valueOf(substring);
        // Ticks every 100 ms. For "3.0s" the timer runs 3000 ms; at 1500 ms left the progress is
        // 100 - (1500 / 3000 * 100) = 50 and the label reads "1.5s / 3.0s".
        mCountDownTimer = new CountDownTimer((long) (1000 * time), 100) {
            @Override
            public void onTick(long millisUntilFinished) {
                progressView.setProgress(100 - (int) ((millisUntilFinished / (1000 * time)) * 100));
                tvTimeStamp.setText(String.format("%.1fs", (1000 * time - millisUntilFinished) / 1000f) + " / " + timeStr);
            }

            @Override
            public void onFinish() {
                // The last tick can land up to 100 ms before the end, so progress is forced to
                // full here.
                progressView.setProgress(100);
                // Recording stops only from this timer, so the video length matches timeStr. The
                // callback restores the menus, hides recordView and shows the result.
                mCameraManager.stopRecord(((success, errorCode, message) -> {
                    if (!success) {
                        ToastUtil.showToast(CameraReplaceShotActivity.this, message);
                    }
                    if (ifEnableFlash) {
                        mCameraManager.enableTorch(false);
                    }
                    bottomMenu.setVisibility(View.VISIBLE);
                    topMenu.setVisibility(View.VISIBLE);
                    recordView.setVisibility(View.GONE);

                    CameraShotConfirmFragment shotConfirmFragment = CameraShotConfirmFragment.newInstance(mOutputPath, "替换原素材", null);
                    CameraReplaceShotActivity.this.getSupportFragmentManager().
                            beginTransaction().replace(R.id.fragment_container, shotConfirmFragment).commit();
                    CameraReplaceShotActivity.this.getSupportFragmentManager().beginTransaction().show(shotConfirmFragment);
                    fragmentContainer.setVisibility(View.VISIBLE);
                }));
            }
        }.start();
    }

    /**
     * Single handler for every button registered in initListener, dispatched by view id.
     */
    @Override
    public void onClick(View v) {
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
                // The mode is taken from the label set by the image and video tabs, so those texts
                // must match the strings compared here.
                if ("拍照".equals(tvCurrent.getText())) {
                    capture(delay);
                } else {
                    // Ignores taps while recording, so a second startRecord cannot begin before
                    // the timer stops the first.
                    if (mCameraManager.isRecording()) {
                        return;
                    }

                    // Without microphone permission this asks for it and returns;
                    // onRequestPermissionsResult then calls record(delay) when it is granted.
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.RECORD_AUDIO},
                                REQUEST_AUDIO_PERMISSION);
                        return;
                    }
                    record(delay);
                }
                break;
            case R.id.record:
                mCameraManager.stopRecord(((success, errorCode, message) -> {
                    if (!success) {
                        ToastUtil.showToast(CameraReplaceShotActivity.this, message);
                    }
                    if (ifEnableFlash) {
                        mCameraManager.enableTorch(false);
                    }
                    bottomMenu.setVisibility(View.VISIBLE);
                    topMenu.setVisibility(View.VISIBLE);
                }));
                break;
            case R.id.camera_flash:
                // The icon is set for the new state before the flag flips: turning flash on shows
                // the _a icon.
                if (ifEnableFlash) {
                    ivFlash.setImageResource(R.drawable.icon_paishe_shanguang_b);
                } else {
                    ivFlash.setImageResource(R.drawable.icon_paishe_shanguang_a);
                }
                ifEnableFlash = !ifEnableFlash;
                break;
            case R.id.camera_switch:
                // Checks the position before switching. Leaving the back camera disables the flash
                // button and clears the flag; coming back to it enables the button again.
                if (mCameraManager.getCameraPosition() == CameraManager.BACK_CAMERA) {
                    ivFlash.setEnabled(false);
                    ivFlash.setImageResource(R.drawable.icon_paishe_shanguang_b);
                    ifEnableFlash = false;
                } else {
                    ivFlash.setEnabled(true);
                }
                mCameraManager.switchCamera();
                break;
            case R.id.camera_yanshi:
                // Cycle the delay: none -> 3s -> 7s -> none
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
            default:
                break;
        }
    }

    /**
     * Removes every fragment the manager holds, then restarts the camera preview if it was hidden.
     */
    public void hideDetailFragment() {
        if (fragmentContainer.getVisibility() == View.VISIBLE) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            List<Fragment> fragments = fragmentManager.getFragments();
            for (int i = 0; i < fragments.size(); i++) {
                transaction.remove(fragments.get(i));
            }
            // commitNow removes the fragments at once, before the container is hidden.
            transaction.commitNow();
            fragmentContainer.setVisibility(View.GONE);
        }
        // The preview is only hidden when onResume found the confirm fragment showing and skipped
        // start(), so start() runs only in that case and is not called twice.
        boolean restart = mPlayerSurface.getVisibility() != View.VISIBLE;
        mPlayerSurface.setVisibility(View.VISIBLE);
        if (restart && mCameraManager != null) {
            mCameraManager.start();
        }
    }

    /**
     * Looks up every view once; all other methods use these fields without null checks.
     */
    private void initView() {
        ivClose = findViewById(R.id.camera_close);
        ivDelay = findViewById(R.id.camera_yanshi);
        ivFlash = findViewById(R.id.camera_flash);
        ivSwitch = findViewById(R.id.camera_switch);
        tvCurrent = findViewById(R.id.current);
        tvVideo = findViewById(R.id.video);
        tvImage = findViewById(R.id.image);
        ivCapture = findViewById(R.id.capture);
        mPlayerSurface = findViewById(R.id.player_surface_view);
        tvTimer = findViewById(R.id.tv_timer);
        topMenu = findViewById(R.id.top_menu);
        bottomMenu = findViewById(R.id.bottom_menu);
        fragmentContainer = findViewById(R.id.fragment_container);
        recordView = findViewById(R.id.record_view);
        progressView = findViewById(R.id.progress_view);
        tvTimeStamp = findViewById(R.id.tv_timestamp);
    }

    /**
     * Releases the camera while in the background; onResume starts it again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mCameraManager != null) {
            mCameraManager.pause();
        }
    }

    /**
     * The countdown is cancelled first, so a pending onFinish cannot call captureFrame or
     * stopRecord on a destroyed manager.
     */
    @Override
    protected void onDestroy() {
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
        if (mCameraManager != null) {
            mCameraManager.destroy();
        }
        super.onDestroy();
    }

    /**
     * Checks camera permission on every resume and asks for it when it is missing.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            if (mCameraManager == null) {
                mCameraManager = new CameraManager(this, mPlayerSurface);
            }
            // Restores the flash icon from the flag, which survives pause and resume.
            ivFlash.setImageResource(ifEnableFlash ? R.drawable.icon_paishe_shanguang_a : R.drawable.icon_paishe_shanguang_b);
            // While the confirm fragment is showing, the preview is hidden instead of started;
            // hideDetailFragment restarts it later.
            if (fragmentContainer.getVisibility() == View.VISIBLE) {
                mPlayerSurface.setVisibility(View.GONE);
            } else {
                mCameraManager.start();
            }
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
        }
    }

    /**
     * Each request asks for one permission, so only grantResults[0] is read.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // An empty result means the request was interrupted and is ignored.
        if (grantResults.length == 0) {
            return;
        }
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // A camera denial closes the screen, since nothing works without a preview.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (mCameraManager == null) {
                    mCameraManager = new CameraManager(this, mPlayerSurface);
                }
            } else {
                Toast.makeText(this, "请开启相机权限", Toast.LENGTH_SHORT).show();
                finish();
            }
        } else if (requestCode == REQUEST_AUDIO_PERMISSION) {
            // A microphone grant resumes the recording the capture tap asked for; a denial only
            // shows a toast.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                record(delay);
            } else {
                Toast.makeText(this, "请开启录音权限", Toast.LENGTH_SHORT).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    /**
     * Attaches the listeners for tabs, capture, close, delay, flash and switch.
     */
    private void initListener() {
        tvVideo.setOnClickListener(this);
        tvImage.setOnClickListener(this);
        ivCapture.setOnClickListener(this);
        ivClose.setOnClickListener(this);
        ivDelay.setOnClickListener(this);
        ivFlash.setOnClickListener(this);
        ivSwitch.setOnClickListener(this);
    }
}
