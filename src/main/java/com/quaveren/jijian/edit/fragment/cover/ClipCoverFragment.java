/*
 * Crops a picture to a given aspect ratio with uCrop's GestureCropImageView, for either
 * EditActivity or TemplateEditActivity as host. initView loads the picture and points the crop
 * output into ClipCover/temp. Saving crops to JPEG, clears the other temp files, and returns the
 * result. Under EditActivity the result goes to the fragment tagged "ChooseCover"; otherwise it
 * goes to TemplateEditActivity.setImageAsset, and then the panel closes. Under EditActivity,
 * choosing another picture reopens the picker, and onActivityResult reloads the crop view with the
 * pick.
 */
package com.quaveren.jijian.edit.fragment.cover;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.quaveren.jijian.R;
import com.quaveren.jijian.base.BaseFragment;
import com.quaveren.jijian.edit.EditActivity;
import com.quaveren.jijian.homepage.widget.TitleBar;
import com.quaveren.jijian.standardtemplate.TemplateEditActivity;
import com.quaveren.jijian.utils.MediaHelper;
import com.yalantis.ucrop.callback.BitmapCropCallback;
import com.yalantis.ucrop.view.GestureCropImageView;
import com.yalantis.ucrop.view.UCropView;
import com.zhihu.matisse.Matisse;

import java.io.File;

public class ClipCoverFragment extends BaseFragment {

  private TitleBar titleBar;
  private String mPath;
  /**
   * Read with Bundle.getFloat, so it is 0 when the argument is absent.
   */
  private float ratio;


  private UCropView cropView;
  private GestureCropImageView mGestureCropImageView;

  public static ClipCoverFragment getInstance(String path, float ratio) {
    ClipCoverFragment fragment = new ClipCoverFragment();
    Bundle bundle = new Bundle();
    bundle.putString(IMAGE_PATH, path);
    bundle.putFloat(RATIO, ratio);
    fragment.setArguments(bundle);
    return fragment;
  }


  private static final String IMAGE_PATH = "PATH";
  private static final String RATIO = "ratio";

  @Override
  protected void initArguments(Bundle bundle) {
    mPath = bundle.getString(IMAGE_PATH);
    ratio = bundle.getFloat(RATIO);
  }

  @Override
  protected int initRootView() {
    return R.layout.fragment_clip_cover;
  }

  @Override
  protected void initView() {
    titleBar = mRootView.findViewById(R.id.title_bar);
    titleBar.setTitle("拖动选择图片显示区域");
    titleBar.setBackButtonIcon(R.drawable.icon_guanbi);
    titleBar.setBackListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Any host that is not EditActivity is cast to TemplateEditActivity here and in the other
        // host checks below.
        if (getActivity() instanceof EditActivity) {
          ((EditActivity) getActivity()).hideClipCoverFragment();
        } else {
          ((TemplateEditActivity) getActivity()).hideDetailFragment();
        }
      }
    });
    cropView = mRootView.findViewById(R.id.UCropView);
    mGestureCropImageView = cropView.getCropImageView();
    mGestureCropImageView.setTargetAspectRatio(ratio);
    mRootView.findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        cropAndSaveImage();
      }
    });
    try {
      // The timestamped output file sits in ClipCover/temp, the folder emptied after cropping. A
      // failure to load is only logged.
      mGestureCropImageView.setImageUri(Uri.fromFile(new File(mPath)), Uri.fromFile(new File(mActivity.getExternalFilesDir("ClipCover/temp"), System.currentTimeMillis() + ".jpg")));
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Under a template host the replace label is hidden; its choose_image click closes the panel
    // instead of picking.
    if (getActivity() instanceof TemplateEditActivity) {
      mRootView.findViewById(R.id.tv_replace).setVisibility(View.GONE);
    }
  }

  public void cropAndSaveImage() {
    // Crops to JPEG at quality 90. The result arrives in onBitmapCropped, and failures go to
    // onCropFailure.
    mGestureCropImageView.cropAndSaveImage(Bitmap.CompressFormat.JPEG, 90, true, new BitmapCropCallback() {

      @Override
      public void onBitmapCropped(
          Uri resultUri,
          int offsetX,
          int offsetY,
          int imageWidth,
          int imageHeight
      ) {
        // 清除剪裁过程产生的中间图缓存
        for (File file : mActivity.getExternalFilesDir("ClipCover/temp").listFiles()) {
          // Deletes every file in ClipCover/temp except the crop result, which is kept because it
          // is the picture being returned.
          if (!file.getAbsolutePath().equals(resultUri.getPath())) {
            file.delete();
          }
        }
        // Requires ChooseCoverFragment to be attached under the tag "ChooseCover", since the
        // lookup is cast without a check.
        if (getActivity() instanceof EditActivity) {
          ((ChooseCoverFragment)getActivity().getSupportFragmentManager().findFragmentByTag("ChooseCover")).setImagePath(resultUri);
          ((EditActivity)getActivity()).hideClipCoverFragment();
        } else {
          ((TemplateEditActivity) getActivity()).setImageAsset(resultUri.getPath());
          ((TemplateEditActivity) getActivity()).hideDetailFragment();
        }
      }

      @Override
      public void onCropFailure(Throwable t) {
        // A failed crop is only logged, and the panel stays open.
        t.printStackTrace();
      }
    });
  }

  @Override
  protected void initListener() {
    mRootView.findViewById(R.id.choose_image).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Only the EditActivity host reopens the picker; a template host just closes the panel.
        if (getActivity() instanceof EditActivity) {
          // Uses the same request code as ChooseCoverFragment. The result comes back to
          // onActivityResult here.
          MediaHelper.chooseOnePicture(getActivity(), EditActivity.CODE_CHOOSE_COVER);
        } else {
          ((TemplateEditActivity) getActivity()).hideDetailFragment();
        }
      }
    });
  }

  @Override
  protected void onLazyLoad() {

  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Reloads the crop view with the new pick. Its output goes to ClipCover rather than
    // ClipCover/temp, so the temp cleanup after cropping does not remove it.
    if (requestCode == EditActivity.CODE_CHOOSE_COVER && resultCode == Activity.RESULT_OK) {
      mPath = Matisse.obtainPathResult(data).get(0);
      try {
        mGestureCropImageView.setImageUri(Uri.fromFile(new File(mPath)), Uri.fromFile(new File(mActivity.getExternalFilesDir("ClipCover"), System.currentTimeMillis() + ".jpg")));
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }
}
