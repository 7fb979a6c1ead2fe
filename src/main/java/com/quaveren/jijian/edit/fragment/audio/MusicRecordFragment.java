/*
 * Records a voice clip while the user holds a button and adds it to the edit as a new audio track.
 * Microphone permission is requested on lazy load, and a denial closes the panel. A long press
 * starts a MediaRecorder writing AAC to a timestamped file in the external cache. Lifting the
 * finger stops it, hands the file to the action listener as a track, refreshes the groups and
 * closes the panel. The isRecording flag, shared by the touch handler, startRecord and stopRecord,
 * lets stopping happen only after a successful start.
 */
package com.quaveren.jijian.edit.fragment.audio;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.quaveren.jijian.R;
import com.quaveren.jijian.base.BaseFragment;
import com.quaveren.jijian.edit.EditActivity;
import com.quaveren.jijian.edit.data.ActionItem;
import com.quaveren.jijian.edit.listener.OnActionClickListener;
import com.quaveren.jijian.edit.manager.ActionManager;
import com.quaveren.jijian.edit.manager.TrackActionManager;
import com.quaveren.jijian.utils.ToastUtil;
import com.quaveren.sxedit.SXTrackGroup;

import java.io.IOException;
import java.util.List;

public class MusicRecordFragment extends BaseFragment<OnActionClickListener> {
    /**
     * Request code matched in onRequestPermissionsResult to pick out this fragment's permission
     * request.
     */
    public static final int REQUEST_RECORD_AUDIO = 500;

    private ImageButton ib_record;

    private boolean isRecording = false;
    private MediaRecorder recorder;
    private String outputFile;

    @Override
    protected void initArguments(Bundle bundle) {

    }

    @Override
    protected int initRootView() {
        return R.layout.fragment_record;
    }

    @Override
    protected void initView() {
        ib_record = findViewById(R.id.ib_record);
    }

    @Override
    protected void onLazyLoad() {
        // Asks only when the permission is missing, so loads after a grant do nothing.
        if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO);
        }
    }

    @Override
    protected void initListener() {
        mRootView.findViewById(R.id.iv_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends a completion action to the host listener; nothing happens if no listener
                // is attached.
                if (listener != null) {
                    ActionItem actionItem = new ActionItem("完成", R.drawable.icon_wancheng);
                    actionItem.id = "background_color_selected";
                    listener.onActionClick(actionItem);
                }
            }
        });
        // A plain tap on the panel tells the user that recording needs a press and hold.
        mRootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToastUtil.showToast(getContext(), "请按住录音按键录音");
            }
        });
        GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                startRecord();
            }
        });
        ib_record.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Release stops recording only if a long press actually started it; a short tap
                // never sets the flag.
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    if (isRecording) {
                        stopRecord();
                    }
                }
                gestureDetector.onTouchEvent(event);
                // Returning false lets the button's own touch handling still run.
                return false;
            }
        });
    }

    private void startRecord() {
        recorder = new MediaRecorder();

        // MediaRecorder needs the source, then the output format, then the encoder and file before
        // prepare and start. ADTS output matches the .aac file name.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        outputFile = getOutputFilePath();
        recorder.setOutputFile(outputFile);

        try {
            recorder.prepare();
            recorder.start();
            isRecording = true;
            Toast.makeText(mActivity, "开始录音", Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            e.printStackTrace();
            // On failure the recorder is freed and isRecording stays false, so the next finger
            // lift skips stopRecord.
            recorder.release();
            Toast.makeText(mActivity, "录制失败", Toast.LENGTH_SHORT).show();
        }
    }

    private void stopRecord() {
        if (isRecording) {
            // Cleared first so a repeated call does nothing, even if stopping fails.
            isRecording = false;
            try {
                try {
                    recorder.stop();
                } finally {
                    // Release runs even when stop throws, as it does when the recording holds no
                    // valid data, for example when the finger lifts right after the long press
                    // fires.
                    recorder.release();
                }
                // Groups are refreshed only when the listener returns a track for the file. The
                // panel closes either way unless an exception skips it.
                if (ActionManager.getInstance().getListener().addAudioTrack(outputFile) != null) {
                    List<SXTrackGroup> list = ActionManager.getInstance().getListener().getAudioGroups();
                    TrackActionManager.getInstance().setAudioGroup(list);
                }
                ((EditActivity) mActivity).hideDetailFragment();
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(mActivity, "录制失败", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 录音输出文件路径
     */
    private String getOutputFilePath() {
        String targetPath = mActivity.getExternalCacheDir() + "/"
                + System.currentTimeMillis() + ".aac";
        return targetPath;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only this request with exactly one result is handled here; anything else goes to the
        // superclass.
        if (requestCode == REQUEST_RECORD_AUDIO && grantResults.length == 1) {
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(mActivity, "需要录音权限", Toast.LENGTH_SHORT).show();
                ((EditActivity) mActivity).hideDetailFragment();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
