/*
 * Wraps an SXCamera, the camera SXTemplate built on it and the player that a surface view returns
 * for that template, and drives preview, effects, photo capture and recording through them. The
 * constructor builds camera, template and player in that order and commits the template before
 * giving it to the view. It then applies the default camera template and a watermark copied from
 * assets. setCameraSize rebuilds the same chain when the output size changes, so every other
 * method acts on the camera, template and player of the latest build. The constructor starts
 * nothing: start runs the player and then the camera, pause stops only the camera, and destroy
 * stops only the player.
 */
package com.quaveren.jijian.camera.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;

import com.quaveren.jijian.Myapplication;
import com.quaveren.jijian.utils.Utils;
import com.quaveren.sxvideoengine.SXCamera;
import com.quaveren.sxvideoengine.SXCamera.SXCameraFrameRate;
import com.quaveren.sxvideoengine.SXCamera.SXCameraPosition;
import com.quaveren.sxvideoengine.SXCamera.SXCameraSize;
import com.quaveren.sxvideoengine.SXCamera.SXCameraSourceType;
import com.quaveren.sxvideoengine.SXCameraTemplate;
import com.quaveren.sxvideoengine.SXFilter;
import com.quaveren.sxvideoengine.SXPlayerSurfaceView;
import com.quaveren.sxvideoengine.SXTemplate;
import com.quaveren.sxvideoengine.SXTemplatePlayer;

import java.io.File;

public class CameraManager {
    public static final int DEFAULT_WIDTH = 720;
    public static final int DEFAULT_HEIGHT = 1280;
    public static final int DEFAULT_FPS = 25;
    public static final int BACK_CAMERA = 0;
    public static final int FRONT_CAMERA = 1;
    private SXCamera mSxCamera;
    private SXTemplatePlayer mPlayer;
    private SXTemplate mTemplate;
    /**
     * The camera template last applied, by setMagic or setToDefaultCameraTemplate;
     * getCameraTemplate returns it and enableBeauty acts on it.
     */
    private SXCameraTemplate mCameraTemplate;
    private Context mContext;
    /**
     * Absolute path of the app's external "resource" directory, under which the default camera
     * template is stored.
     */
    private String downloadPath;

    public CameraManager(Context context, SXPlayerSurfaceView sxPlayerSurfaceView) {
        mContext = context;
        // The camera always captures at 720x1280 and 30 fps from the back camera, while the
        // template below outputs DEFAULT_WIDTH x DEFAULT_HEIGHT at DEFAULT_FPS.
        mSxCamera = new SXCamera(context, SXCameraSize.k720x1280, SXCameraFrameRate.k30, SXCameraPosition.kBackCamera, SXCameraSourceType.kAudioAndVideo);
        mTemplate = SXTemplate.createCameraTemplate(DEFAULT_WIDTH, DEFAULT_HEIGHT, DEFAULT_FPS, mSxCamera);
        mTemplate.commit();
        mPlayer = sxPlayerSurfaceView.setTemplate(mTemplate);
        downloadPath = mContext.getExternalFilesDir("resource").getAbsolutePath();
        // downloadPath must be assigned first, because the default camera template is resolved
        // under it.
        setToDefaultCameraTemplate();
        File water = mContext.getExternalFilesDir("waterMark");
        // The copy runs only when the directory holds no files at all; any existing file there
        // skips it.
        if (water.listFiles().length <= 0) {
            Utils.copyFileFromAssets(mContext, "watermark.png", water.getPath() + "/watermark.png");
        }
        // Same watermark arguments as the portrait branch of setCameraSize.
        mTemplate.addWatermark(water.getPath() + "/watermark.png", new Point(50, 50), new PointF(0.5625f, 0.5625f), 0, 0);
    }

    public void setCameraSize(int w, int h, SXPlayerSurfaceView surfaceView, boolean isMatting) {
        // 判断宽高是否改变
        if (mTemplate.getOutputWidth() == w && mTemplate.getOutputHeight() == h) {
            return;
        }
        // The current facing is read before the old camera is stopped, so the new camera opens on
        // the same side.
        SXCameraPosition position = mSxCamera.getPosition();
        mSxCamera.stop();
        mSxCamera = new SXCamera(mContext, SXCameraSize.k720x1280, SXCameraFrameRate.k30, position, SXCameraSourceType.kAudioAndVideo);
        // The frame rate is the literal 25, equal to DEFAULT_FPS.
        mTemplate = SXTemplate.createCameraTemplate(w, h, 25, mSxCamera);
        mTemplate.commit();
        mPlayer = surfaceView.setTemplate(mTemplate);
        setToDefaultCameraTemplate();
        // Landscape output such as 1280x720 uses a PointF of (1, 1); portrait or square output
        // such as 720x1280 or 720x720 uses (0.5625, 0.5625), as the constructor does.
        if (w > h) {
            mTemplate.addWatermark(Myapplication.getInstance().getWaterMarkPath(), new Point(50, 50), new PointF(1f, 1f), 0, 0);
        } else {
            mTemplate.addWatermark(Myapplication.getInstance().getWaterMarkPath(), new Point(50, 50), new PointF(0.5625f, 0.5625f), 0, 0);
        }
        // Unlike the constructor, a rebuild restarts preview itself, player before camera. Matting
        // is set again because it applies to the new camera object.
        mPlayer.start();
        mSxCamera.start();
        mSxCamera.setPortraitMattingEnabled(isMatting);
    }

    /**
     * Replaces the current camera template with one loaded from path; it stays until
     * setToDefaultCameraTemplate runs, directly or through a setCameraSize rebuild.
     */
    public void setMagic(String path) {
        mCameraTemplate = new SXCameraTemplate(path);
        mTemplate.setCameraTemplate(mCameraTemplate);
    }


    /**
     * Each call builds a new SXFilter from path and replaces the template's filter;
     * removeCameraFilter clears it by passing null.
     */
    public void setFilter(String path) {
        SXFilter filter = new SXFilter(path);
        mTemplate.setFilter(filter);
    }

    public void setToDefaultCameraTemplate() {
        // For example: <downloadPath>/cameraTemplate/无效果/720x1280. It ships in the assets
        // (cameraTemplate/<w>x<h>) and is copied there when missing.
        if (!new File(downloadPath + "/cameraTemplate/无效果").exists()) {
            Utils.copyDirFromAssets(mContext, "cameraTemplate", downloadPath + "/cameraTemplate/无效果");
        }
        // The 720x1280 subfolder comes from the constants, not from the template's current output
        // size.
        mCameraTemplate = new SXCameraTemplate(downloadPath + "/cameraTemplate/无效果/" + DEFAULT_WIDTH + "x" + DEFAULT_HEIGHT);
        mTemplate.setCameraTemplate(mCameraTemplate);
    }

    public void enableTorch(boolean isEnable) {
        mSxCamera.enableTorch(isEnable);
    }

    public int getCameraPosition() {
        // Any position other than kBackCamera maps to FRONT_CAMERA.
        return mSxCamera.getPosition() == SXCameraPosition.kBackCamera ? BACK_CAMERA : FRONT_CAMERA;
    }

    public SXCameraTemplate getCameraTemplate() {
        return mCameraTemplate;
    }

    public void setFilterAlpha(float f) {
        mTemplate.setFilterAlpha(f);
    }

    public void removeCameraFilter() {
        mTemplate.setFilter(null);
    }

    public void switchCamera() {
        if (mSxCamera.getPosition() == SXCameraPosition.kBackCamera) {
            mSxCamera.setPosition(SXCameraPosition.kFrontCamera);
        } else {
            mSxCamera.setPosition(SXCameraPosition.kBackCamera);
        }
    }

    public boolean isRecording() {
        return mPlayer.isRecording();
    }

    public void stopRecord(SXTemplatePlayer.OnRecordFinishListener mRecordFinishListener) {
        mPlayer.stopRecord(mRecordFinishListener);
    }

    public void captureFrame(CaptureFrameFinish finish) {
        mPlayer.captureFrame(bitmap -> {
            // The name carries the current time in milliseconds, as camera_template<millis>.jpg,
            // so successive captures in the "camera" directory get distinct names.
            String path = mContext.getExternalFilesDir("camera") + "/camera_template" + System.currentTimeMillis() + ".jpg";
            Utils.saveBitmap2(bitmap, path);
            // The file at path is fully written before the callback runs.
            finish.onCaptureFinish(path, bitmap);
        });
    }

    public void startRecord(String path) {
        mPlayer.startRecord(path, true);
    }

    public void enableBeauty() {
        // This acts on mCameraTemplate, the camera template shown (the default or the magic one).
        mCameraTemplate.enableBeauty();
        mCameraTemplate.setFaceReshapeEnable(true);
    }

    /**
     * 打开人像抠图
     */
    public void setMatting(boolean enable) {
        mSxCamera.setPortraitMattingEnabled(enable);
    }

    public void start() {
        // Player starts before camera, the same order setCameraSize uses.
        if (mPlayer != null && mSxCamera != null) {
            mPlayer.start();
            mSxCamera.start();
        }
    }

    public void destroy() {
        if (mPlayer != null) {
            mPlayer.stop();
        }
    }

    public void pause() {
        if (mSxCamera != null) {
            mSxCamera.stop();
        }
    }

    public interface CaptureFrameFinish {
        void onCaptureFinish(String path, Bitmap bitmap);
    }
}
