/*
 * Loads the photo given in the Intent into uCrop's GestureCropImageView, fixed to the given ratio;
 * the user drags to frame it and save crops it. The cropped JPEG is written as a new file in the
 * app's "ClipImage" directory, and its path is returned to the caller.
 */
package com.quaveren.jijian.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.quaveren.jijian.R;
import com.quaveren.jijian.homepage.widget.TitleBar;
import com.yalantis.ucrop.callback.BitmapCropCallback;
import com.yalantis.ucrop.view.GestureCropImageView;
import com.yalantis.ucrop.view.UCropView;

import java.io.File;

/**
 * Crops a photo to a template slot's aspect ratio. Answers RESULT_OK with the cropped file's
 * path in "path". Uses the cover-crop layout without its replace button.
 */
public class ClipImageActivity extends AppCompatActivity {

    private GestureCropImageView mGestureCropImageView;

    public static void start(Activity activity, String path, float ratio, int requestCode) {
        Intent intent = new Intent(activity, ClipImageActivity.class);
        intent.putExtra("path", path);
        intent.putExtra("ratio", ratio);
        // The result comes back to the caller under its own requestCode.
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_clip_cover);
        String path = getIntent().getStringExtra("path");
        // Without the extra the ratio is 0f, and it is passed unchanged to setTargetAspectRatio.
        float ratio = getIntent().getFloatExtra("ratio", 0f);

        TitleBar titleBar = findViewById(R.id.title_bar);
        titleBar.setTitle("拖动选择图片显示区域");
        titleBar.setBackButtonIcon(R.drawable.icon_guanbi);
        // The layout is shared with cover cropping; its replace and choose controls have no use
        // here.
        findViewById(R.id.tv_replace).setVisibility(View.GONE);
        findViewById(R.id.choose_image).setVisibility(View.GONE);

        UCropView cropView = findViewById(R.id.UCropView);
        mGestureCropImageView = cropView.getCropImageView();
        mGestureCropImageView.setTargetAspectRatio(ratio);
        // If the image cannot be loaded, the failure is only logged and the screen stays open.
        try {
            mGestureCropImageView.setImageUri(Uri.fromFile(new File(path)),
                    Uri.fromFile(new File(getExternalFilesDir("ClipImage"), System.currentTimeMillis() + ".jpg")));
        } catch (Exception e) {
            e.printStackTrace();
        }
        findViewById(R.id.save).setOnClickListener(v -> crop());
    }

    private void crop() {
        // The crop is saved as JPEG at quality 90 to the output Uri given in setImageUri.
        mGestureCropImageView.cropAndSaveImage(Bitmap.CompressFormat.JPEG, 90, true, new BitmapCropCallback() {
            @Override
            public void onBitmapCropped(Uri resultUri, int offsetX, int offsetY, int imageWidth, int imageHeight) {
                Intent data = new Intent();
                // The file Uri's path is returned as a plain path, matching the path the caller
                // passed in.
                data.putExtra("path", resultUri.getPath());
                setResult(RESULT_OK, data);
                finish();
            }

            @Override
            public void onCropFailure(Throwable t) {
                // The screen stays open, so the user can try again or leave.
                t.printStackTrace();
            }
        });
    }
}
