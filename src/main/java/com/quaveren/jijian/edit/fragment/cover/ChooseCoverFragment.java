/*
 * Lets the user pick a cover for the video being edited, either a frame of the video or a picture
 * from the gallery. Scrolling the thumbnail strip seeks the edit manager to the matching time.
 * Picking a picture goes through the gallery picker, then ClipCoverFragment for cropping, which
 * calls setImagePath with the result. On save, the captured frame or a copy of the cropped picture
 * is written under ClipCover, any previous cover file is deleted, and the new path is handed to
 * EditActivity before the panel closes. The save mode is read from whether video_bar is visible.
 */
package com.quaveren.jijian.edit.fragment.cover;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaveren.jijian.R;
import com.quaveren.jijian.base.BaseFragment;
import com.quaveren.jijian.edit.EditActivity;
import com.quaveren.jijian.edit.widget.TrackScrollView;
import com.quaveren.jijian.edit.widget.VideoCoverView;
import com.quaveren.jijian.utils.MediaHelper;
import com.quaveren.jijian.utils.ScreenUtil;
import com.quaveren.jijian.utils.ToastUtil;
import com.quaveren.jijian.utils.Utils;
import com.quaveren.sxedit.SXEditManager;
import com.zhihu.matisse.Matisse;

import java.io.File;

public class ChooseCoverFragment extends BaseFragment implements View.OnClickListener {

    private ImageView ivPreview;
    private VideoCoverView videoCoverView;
    private TrackScrollView scrollView;
    private TextView tvImage;
    private TextView tvVideo;

    // 是否选择了图片封面
    private boolean ifSelectImage = false;

    private ImageView ivAdd;
    private TextView tvAdd;

    private static final String COVER_PATH = "coverPath";

    /**
     * Cover path received at creation. Its file is deleted once a new cover has been saved, so
     * replacing a cover leaves only one file behind.
     */
    private String oldCoverPath;
    /**
     * In image mode this holds the cropped file set by setImagePath, and save swaps it for a copy.
     * In video mode it is assigned the file of the captured frame.
     */
    private String coverPath;
    /**
     * Uncropped gallery path. btn_edit reopens cropping from this path rather than from the
     * already cropped result.
     */
    private String imagePath;

    private EditActivity editActivity;

    public static ChooseCoverFragment getInstance(String coverPath) {
        ChooseCoverFragment fragment = new ChooseCoverFragment();
        Bundle bundle = new Bundle();
        bundle.putString(COVER_PATH, coverPath);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void initArguments(Bundle bundle) {
        oldCoverPath = bundle.getString(COVER_PATH);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is the one passed to MediaHelper.chooseOnePicture; only the first picked
        // path is used. The video ratio is passed on so the crop matches the video frame.
        if (requestCode == EditActivity.CODE_CHOOSE_COVER && resultCode == Activity.RESULT_OK) {
            imagePath = Matisse.obtainPathResult(data).get(0);
            editActivity.showClipCoverFragment(imagePath, editActivity.getVideoRatio());
        }
    }

    @Override
    protected int initRootView() {
        return R.layout.fragment_new_choose_cover;
    }

    /**
     * Called by ClipCoverFragment after a crop. Setting ifSelectImage makes a later switch to the
     * image tab show the edit button instead of the add prompt.
     */
    public void setImagePath(Uri uri) {
        coverPath = uri.getPath();
        ivPreview.setImageURI(uri);
        ifSelectImage = true;
        ivAdd.setVisibility(View.GONE);
        tvAdd.setVisibility(View.GONE);
        ivPreview.setBackgroundColor(getResources().getColor(R.color.bg_window));
        mRootView.findViewById(R.id.btn_edit).setVisibility(View.VISIBLE);
    }

    @Override
    protected void initView() {
        videoCoverView = mRootView.findViewById(R.id.thumb);
        scrollView = mRootView.findViewById(R.id.scroll_view);
        tvImage = mRootView.findViewById(R.id.image);
        tvVideo = mRootView.findViewById(R.id.video);
        ivPreview = mRootView.findViewById(R.id.iv_preview);
        ivAdd = mRootView.findViewById(R.id.iv_add);
        tvAdd = mRootView.findViewById(R.id.tv_add);
        ivPreview.setOnClickListener(this);
        mRootView.findViewById(R.id.video).setOnClickListener(this);
        mRootView.findViewById(R.id.image).setOnClickListener(this);
        mRootView.findViewById(R.id.save).setOnClickListener(this);
        // Queued with post so getBitmap runs on a later turn of the UI loop, after the view has
        // been laid out.
        videoCoverView.post(() -> {
            videoCoverView.getBitmap();
        });
        editActivity = ((EditActivity) mActivity);
        // Only a ratio above 1 takes this branch: 1.78 resizes the preview to full screen width
        // and 175dp high, while 1.0 keeps the layout size.
        if(editActivity.getVideoRatio() > 1f){

            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) ivPreview.getLayoutParams();
            layoutParams.width = ScreenUtil.INSTANCE.getScreenWidth(editActivity);
            layoutParams.height = ScreenUtil.INSTANCE.dp2px(175f);
        }
    }

    @Override
    protected void initListener() {
        scrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Overscroll can report a negative offset. Clamping it to 0 keeps the seek time
                // from going below zero.
                int x = scrollX;
                if (x < 0) {
                    x = 0;
                }
                // Maps the offset to a time proportionally. For example, with a content width of
                // 1000 and scrollX 250, percent is 0.25, so a duration of 20 seeks to 5.
                double percent = (double) x / videoCoverView.getContentWidth();
                double time = percent * editActivity.getEditManager().getDuration();
                editActivity.getEditManager().seek(time);
            }
        });
        mRootView.findViewById(R.id.btn_edit).setOnClickListener(this);
        mRootView.findViewById(R.id.btn_close).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.save:
                // A visible video_bar means the video tab is active, so the cover is taken from
                // the current frame. Otherwise the chosen picture is used.
                if (mRootView.findViewById(R.id.video_bar).getVisibility() == View.VISIBLE) {
                    // The capture reports back through a callback. Saving, deleting the old cover
                    // and handing the path over all happen inside it, so they only run once a
                    // frame exists.
                    editActivity.getEditManager().captureCurrentFrame(bitmap -> {
                        // The timestamp name gives each save a new file, distinct from the old
                        // cover that is deleted next.
                        coverPath = mActivity.getExternalFilesDir("ClipCover").getPath() + "/" + System.currentTimeMillis() + ".jpg";
                        Utils.saveBitmap2(bitmap, coverPath);
                        if (!TextUtils.isEmpty(oldCoverPath)) {
                            File oldCover = new File(oldCoverPath);
                            if (oldCover.exists()) {
                                oldCover.delete();
                            }
                        }
                        editActivity.setCoverImage(coverPath);
                        editActivity.hideDetailFragment();
                    });
                } else {
                    // Image mode with nothing picked only shows a toast, and the panel stays open.
                    if (TextUtils.isEmpty(coverPath)) {
                        ToastUtil.showToast(mActivity, "未添加图片，请选择图片后重试。");
                    } else {
                        // The cropped file may sit in ClipCover/temp, which ClipCoverFragment
                        // clears on its next crop, so it is copied out under a new timestamp name
                        // first.
                        String newPath = mActivity.getExternalFilesDir("ClipCover").getPath() + "/" + System.currentTimeMillis() + ".jpg";
                        Utils.copyFile(coverPath, newPath);
                        coverPath = newPath;
                        if (!TextUtils.isEmpty(oldCoverPath)) {
                            File oldCover = new File(oldCoverPath);
                            if (oldCover.exists()) {
                                oldCover.delete();
                            }
                        }
                        editActivity.setCoverImage(coverPath);
                        editActivity.hideDetailFragment();
                    }
                }
                break;
            // Video tab: hides the picture widgets and the edit button, and shows the frame strip
            // and the video surface.
            case R.id.video:
                tvVideo.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                tvImage.setBackgroundColor(getResources().getColor(R.color.color_image));
                mRootView.findViewById(R.id.video_bar).setVisibility(View.VISIBLE);
                ivAdd.setVisibility(View.GONE);
                tvAdd.setVisibility(View.GONE);
                ivPreview.setVisibility(View.GONE);
                editActivity.hideSurface(false);
                mRootView.findViewById(R.id.btn_edit).setVisibility(View.GONE);
                break;
            // Image tab: hides the video surface, then shows the add prompt if no picture has been
            // chosen yet, or the edit button if one has.
            case R.id.image:
                tvImage.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                tvVideo.setBackgroundColor(getResources().getColor(R.color.color_image));
                ivPreview.setVisibility(View.VISIBLE);
                mRootView.findViewById(R.id.video_bar).setVisibility(View.GONE);
                editActivity.hideSurface(true);
                if (!ifSelectImage) {
                    ivAdd.setVisibility(View.VISIBLE);
                    tvAdd.setVisibility(View.VISIBLE);
                } else {
                    mRootView.findViewById(R.id.btn_edit).setVisibility(View.VISIBLE);
                }
                break;
            case R.id.iv_preview:
                // The picker result returns to onActivityResult under CODE_CHOOSE_COVER.
                MediaHelper.chooseOnePicture(getActivity(), EditActivity.CODE_CHOOSE_COVER);
                break;
            case R.id.btn_edit:
                // Crops again from the original picked picture, using the video ratio.
                editActivity.showClipCoverFragment(imagePath, editActivity.getVideoRatio());
                break;
            case R.id.btn_close:
                editActivity.onBackPressed();
                break;
        }
    }

    @Override
    protected void onLazyLoad() {

    }
}
