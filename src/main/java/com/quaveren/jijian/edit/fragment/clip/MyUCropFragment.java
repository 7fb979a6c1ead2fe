/*
 * Runs a crop panel for one media track passed in the arguments. initView turns the track into an
 * image file and loads it into the gesture crop view: the picture itself, or a JPEG of the frame
 * at the clip start. The save button runs crop, which asks the view to write the chosen area. On
 * success, crop applies the area's offset and size to the track through ActionManager's listener,
 * refreshes the preview frame and closes the panel. Without a track, nothing is loaded and saving
 * only closes the panel.
 */
package com.quaveren.jijian.edit.fragment.clip;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.quaveren.jijian.R;
import com.quaveren.jijian.base.BaseFragment;
import com.quaveren.jijian.edit.EditActivity;
import com.quaveren.jijian.edit.listener.UCropFragmentCallback;
import com.quaveren.jijian.edit.manager.ActionManager;
import com.quaveren.jijian.homepage.widget.TitleBar;
import com.quaveren.jijian.utils.ToastUtil;
import com.yalantis.ucrop.callback.BitmapCropCallback;
import com.yalantis.ucrop.view.GestureCropImageView;
import com.yalantis.ucrop.view.UCropView;
import com.quaveren.sxedit.SXMediaTrack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Crops the selected clip (Bundle "track"). The clip's picture (for a video, its first shown
 * frame) is framed in a uCrop view; saving hands the chosen area to ActionListener.cropTrack as its
 * size and the matrix that moves the area to the origin, then closes the panel. An activity that
 * implements UCropFragmentCallback is told of the work and of the result.
 */
public class MyUCropFragment extends BaseFragment {

    /**
     * The saved crop: the cropped picture and the area it came from, in source pixels.
     */
    public static class UCropResult {
        public final Uri resultUri;
        public final int offsetX;
        public final int offsetY;
        public final int width;
        public final int height;

        public UCropResult(Uri resultUri, int offsetX, int offsetY, int width, int height) {
            this.resultUri = resultUri;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            this.width = width;
            this.height = height;
        }
    }

    private SXMediaTrack track;
    private GestureCropImageView mGestureCropImageView;

    @Override
    protected int initRootView() {
        return R.layout.fragment_clip_cover;
    }

    @Override
    protected void initArguments(Bundle arguments) {
        if (arguments != null) {
            track = (SXMediaTrack) arguments.getSerializable("track");
        }
    }

    @Override
    protected void initView() {
        TitleBar titleBar = mRootView.findViewById(R.id.title_bar);
        titleBar.setTitle("裁剪");
        titleBar.setBackButtonIcon(R.drawable.icon_guanbi);
        titleBar.setBackListener(v -> close());
        // Only the clip's own picture is cropped here.
        mRootView.findViewById(R.id.choose_image).setVisibility(View.GONE);
        mRootView.findViewById(R.id.tv_replace).setVisibility(View.GONE);
        UCropView cropView = mRootView.findViewById(R.id.UCropView);
        mGestureCropImageView = cropView.getCropImageView();
        mGestureCropImageView.setTargetAspectRatio(0);
        if (track == null) {
            return;
        }
        try {
            File source = getSourcePicture();
            // Each opening takes a new output name from the current time, so earlier crop results
            // in the crop folder are not overwritten.
            File output = new File(mActivity.getExternalFilesDir("crop"), System.currentTimeMillis() + ".jpg");
            mGestureCropImageView.setImageUri(Uri.fromFile(source), Uri.fromFile(output));
        } catch (IOException e) {
            e.printStackTrace();
            // A load failure only shows a toast; the panel stays open with an empty crop view.
            ToastUtil.showToast(mActivity, "无法读取素材画面");
        }
    }

    /**
     * The image file itself, or for a video the frame at the clip's start, saved as a JPEG.
     */
    private File getSourcePicture() throws IOException {
        String path = track.getResource().getResourcePath();
        // A still image is cropped from its own file, so no frame is extracted for it.
        if (track.isStaticImage()) {
            return new File(path);
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            // The factor 1000000 treats the clip start as seconds, so a start of 1.5 becomes
            // 1500000 µs. OPTION_CLOSEST_SYNC takes the nearest sync frame, which may not fall
            // exactly at that instant.
            Bitmap frame = retriever.getFrameAtTime((long) (track.getStartTime() * 1000000), MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            if (frame == null) {
                throw new IOException("no frame in " + path);
            }
            // The frame is always written to the same temp file, so each new session overwrites
            // the previous frame.
            File file = new File(mActivity.getExternalFilesDir("crop/temp"), "frame.jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            return file;
        } catch (RuntimeException e) {
            // Runtime failures from the retriever, such as a bad path, are rethrown as IOException
            // so that initView's catch shows the toast.
            throw new IOException(e);
        } finally {
            try {
                // The retriever is released on every path. A failure while releasing is ignored so
                // that it cannot replace the returned file or the original error.
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    protected void initListener() {
        mRootView.findViewById(R.id.save).setOnClickListener(v -> crop());
    }

    private void crop() {
        if (track == null) {
            close();
            return;
        }
        // The callback is optional. When the host activity does not implement
        // UCropFragmentCallback, progress and the result are simply not reported.
        final UCropFragmentCallback callback = mActivity instanceof UCropFragmentCallback ? (UCropFragmentCallback) mActivity : null;
        if (callback != null) {
            callback.loadingProgress(true);
        }
        mGestureCropImageView.cropAndSaveImage(Bitmap.CompressFormat.JPEG, 90, true, new BitmapCropCallback() {
            @Override
            public void onBitmapCropped(Uri resultUri, int offsetX, int offsetY, int imageWidth, int imageHeight) {
                Matrix matrix = new Matrix();
                // Translating by the negative offset moves the crop area's top-left corner to the
                // origin. For example, an area starting at (120, 40) gets translate(-120, -40),
                // and imageWidth by imageHeight then bounds what remains.
                matrix.setTranslate(-offsetX, -offsetY);
                ActionManager.getInstance().getListener().cropTrack(track, imageWidth, imageHeight, matrix);
                // The frame is refreshed after cropTrack so that the preview shows the new crop.
                ActionManager.getInstance().getListener().updateCurrentFrame();
                if (callback != null) {
                    callback.loadingProgress(false);
                    callback.onCropFinish(new UCropResult(resultUri, offsetX, offsetY, imageWidth, imageHeight));
                }
                close();
            }

            @Override
            public void onCropFailure(Throwable t) {
                t.printStackTrace();
                if (callback != null) {
                    callback.loadingProgress(false);
                }
                // After a failure the panel stays open, so saving can be tried again.
                ToastUtil.showToast(mActivity, "裁剪失败");
            }
        });
    }

    private void close() {
        // Only an EditActivity host can hide the panel; under any other activity, close does
        // nothing.
        if (mActivity instanceof EditActivity) {
            ((EditActivity) mActivity).hideDetailFragment();
        }
    }
}
