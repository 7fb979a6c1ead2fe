/*
 * Runs the template editing screen. A template folder is loaded in the background into a
 * TemplateModel, and one full-size TemplateView is built for each asset group; groups are numbered
 * from 1, while views and thumbnails are numbered from 0. Media replacement goes through the
 * Matisse picker and, for video, a clip screen, and the results come back to onActivityResult by
 * request code. Storage permission is checked first, and the blocked action is retried in
 * onRequestPermissionsResult. Preview and export both build the model's replaceable JSON on a
 * worker thread, then either show a RealtimePreviewFragment or drive an SXTemplateRender that
 * reports progress to the ExportView. mModel and selectedIndex carry the edit target across trips
 * to other activities.
 */
package com.quaveren.jijian.standardtemplate;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.PointF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quaveren.jijian.Myapplication;
import com.quaveren.jijian.R;
import com.quaveren.jijian.homepage.VideoClipActivity;
import com.quaveren.jijian.standardtemplate.adapter.GroupThumbAdapter;
import com.quaveren.jijian.standardtemplate.model.AssetModel;
import com.quaveren.jijian.standardtemplate.model.MediaUiModel;
import com.quaveren.jijian.standardtemplate.model.TemplateModel;
import com.quaveren.jijian.standardtemplate.model.TextUiModel;
import com.quaveren.jijian.standardtemplate.util.GroupThumbDecoration;
import com.quaveren.jijian.standardtemplate.util.HeightProvider;
import com.quaveren.jijian.standardtemplate.widget.AssetDelegate;
import com.quaveren.jijian.standardtemplate.widget.TemplateView;
import com.quaveren.jijian.standardtemplate.widget.TextAssetEditLayout;
import com.quaveren.jijian.utils.Utils;
import com.quaveren.jijian.widget.ExportView;
import com.quaveren.sxvideoengine.SXRenderListener;
import com.quaveren.sxvideoengine.SXTemplate;
import com.quaveren.sxvideoengine.SXTemplateRender;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.impl.GlideEngine;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.json.JSONException;

/**
 * The AssetDelegate overrides (pickMedia, editText, getDefaultFontFile) are the entry points for
 * editing a single asset; everything else is driven by the thumbnail list, buttons and activity
 * results.
 */
public class TemplateEditActivity extends AppCompatActivity implements AssetDelegate {

    private static final String TAG = "TemplateEditActivity";
    private static final String KEY_FOLDER = "KEY_FOLDER";
    private static final String TV_NUMBER = "TV_NUMBER";

    /**
     * The request codes are distinct because onActivityResult and onRequestPermissionsResult
     * choose their branch only by comparing against these values.
     */
    private static final int REQUEST_SINGLE_MEDIA = 11;
    private static final int REQUEST_MULTI_IMAGE = 12;
    private static final int REQUEST_PERMISSION_MULTI = 21;
    private static final int REQUEST_PERMISSION_SINGLE = 22;
    private static final int REQUEST_PERMISSION_RENDER = 23;
    private static final int REQUEST_CLIP_VIDEO = 31;
    /**
     * When a grant comes back under this code, onRequestPermissionsResult reruns LoadTemplateTask
     * for the same folder.
     */
    public final int PERMISSION_STORAGE = 2001;

    public TemplateModel mTemplateModel;

    private String mTemplateFolder;
    private FrameLayout mContainer;
    private FrameLayout fragmentContainer;

    /**
     * Entry i holds the view for group i + 1, so a thumbnail position indexes this list directly
     * and model.groups needs position + 1.
     */
    private ArrayList<TemplateView> mTemplateViews;
    private TextAssetEditLayout mTextEditLayout;
    private HeightProvider mHeightProvider;

    private GroupThumbAdapter mGroupThumbAdapter;
    private TemplateViewFragment templateViewFragment;

    /**
     * Target of the single-media pick and of a clip result. It is set by pickMedia and cleared
     * before the thumbnail path opens the clip screen, so a null value sends the clip result to
     * group selectedIndex + 1.
     */
    private MediaUiModel mModel;
    /**
     * 0-based thumbnail position of the last group opened for editing. setImageAsset and the clip
     * result both rely on it still being current when they run.
     */
    private int selectedIndex;

    private TextView tvNumber;
    private TextView tvBatchImport;

    ExportView exportView;
    private FrameLayout viewKxConfirm;

    /**
     * Launches the editor with the template folder path and a count that onCreate shows in the
     * tvNumber label.
     */
    public static void start(Context context, String folder, int number) {
        Intent intent = new Intent(context, TemplateEditActivity.class);
        intent.putExtra(KEY_FOLDER, folder);
        intent.putExtra(TV_NUMBER, number);
        context.startActivity(intent);
    }

    /**
     * Hiding only changes visibility; the rotation animation is loaded and restarted each time the
     * bar is shown.
     */
    public void showProgressBar(boolean show) {
        findViewById(R.id.progress_view).setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.progress_anim);
            LinearInterpolator lir = new LinearInterpolator();
            anim.setInterpolator(lir);
            findViewById(R.id.progress_iv).startAnimation(anim);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so that the inflated views
        // pick it up.
        setTheme(R.style.SXVE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_template_edit);

        mContainer = findViewById(R.id.edit_view_container);
        fragmentContainer = findViewById(R.id.fragment_container);
        exportView = findViewById(R.id.export_view);
        tvBatchImport = findViewById(R.id.batch_import);
        viewKxConfirm = findViewById(R.id.kx_confirm);
        // Assigned before LoadTemplateTask starts: text slots ask getDefaultFontFile() on its thread.
        mTextEditLayout = findViewById(R.id.text_edit_layout);

        findViewById(R.id.btn_kx_confirm).setOnClickListener(v -> {
            startPreview();
            viewKxConfirm.setVisibility(View.GONE);
        });
        findViewById(R.id.btn_kx_close).setOnClickListener(v -> {
            viewKxConfirm.setVisibility(View.GONE);
        });

        mTemplateFolder = getIntent().getStringExtra(KEY_FOLDER);
        // When the TEST flag is on, the folder passed in the intent is ignored and a fixed path is
        // used.
        if (Myapplication.TEST) {
            mTemplateFolder = "/sdcard/template/template/template";
        }
        // Match the batch import view's width to the template's output aspect ratio
        tvBatchImport.post(() -> {
            SXTemplate t = new SXTemplate(mTemplateFolder, SXTemplate.TemplateUsage.kForRender);
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) tvBatchImport.getLayoutParams();
            // Multiplying before dividing keeps integer precision. For example, a height of 300
            // with 720x1280 output gives 300*720/1280 = 168. This runs in post so the layout
            // params are read after the view is attached.
            lp.width = lp.height * t.getOutputWidth() / t.getOutputHeight();
            tvBatchImport.setLayoutParams(lp);
            // This SXTemplate is opened only to read the output size, so it is released right
            // away.
            t.release();
        });
        tvBatchImport.setOnClickListener(this::batchImport);
        // The task runs asynchronously, so this catch covers only failures in starting it; load
        // errors are handled inside doInBackground.
        try {
            new LoadTemplateTask().execute(mTemplateFolder);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This is safe to create after execute because onPostExecute, which fills the list, is
        // posted to the main thread and runs only after onCreate returns.
        mTemplateViews = new ArrayList<>();
        initThumb();
        tvNumber = findViewById(R.id.tv_number);
        int number = getIntent().getIntExtra(TV_NUMBER, 0);
        tvNumber.setText(String.format("作品中包含%d个可替换文字", number));

        // Each height reported by HeightProvider becomes the text edit layout's placeholder
        // height. The provider is released in onDestroy.
        mHeightProvider = new HeightProvider(this).init();
        mHeightProvider.setHeightListener(height -> {
            mTextEditLayout.setPlaceHolderHeight(height);
        });
    }

    @Override
    protected void onDestroy() {
        mHeightProvider.release();
        if (exportView != null) {
            exportView.destroy();
        }
        super.onDestroy();
    }

    private void initThumb() {
        RecyclerView thumbList = findViewById(R.id.list_thumb);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        thumbList.setLayoutManager(layoutManager);
        thumbList.addItemDecoration(new GroupThumbDecoration());
        mGroupThumbAdapter = new GroupThumbAdapter();
        thumbList.setAdapter(mGroupThumbAdapter);
        // Selecting a thumbnail only switches which TemplateView is visible. Editing opens the
        // detail fragment or the clip screen for the matching group.
        mGroupThumbAdapter.setOnItemSelectedListener(new GroupThumbAdapter.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int position) {
                selectGroup(position);
            }

            @Override
            public void onItemEdit(int position) {
                selectedIndex = position;
                // Thumbnail position p refers to model group p + 1. Only the group's first asset
                // decides whether the path is empty, a video or an image.
                String imagePath = mTemplateModel.groups.get(position + 1).getFirstAssetModel().newAssetPath;
                boolean ifMatted = false;
                boolean ifEnableMatting = false;
                // Matting is offered only when the first asset is media, and ifMatted then
                // reflects its current state. Text assets leave both flags false.
                if (mTemplateModel.groups.get(position + 1).getAssets().get(0).ui instanceof MediaUiModel) {
                    ifMatted = ((MediaUiModel) mTemplateModel.groups.get(position + 1).getAssets().get(0).ui).getIfMatting();
                    ifEnableMatting = true;
                }
                // An empty path (nothing chosen yet) and an image path both open
                // TemplateViewFragment for the group in the shared container. Only a video path
                // goes to the clip screen.
                if (TextUtils.isEmpty(imagePath)) {
                    templateViewFragment = TemplateViewFragment.newInstance(position + 1, ifMatted, ifEnableMatting);
                    fragmentContainer.setVisibility(View.VISIBLE);
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.fragment_container, templateViewFragment, "TemplateViewFragment")
                            .commit();
                    getSupportFragmentManager().beginTransaction().show(templateViewFragment);

                } else {
                    if (Utils.ifVideo(imagePath)) {
                        // Clearing mModel routes the REQUEST_CLIP_VIDEO result to the group's
                        // first asset through selectedIndex, not to a model left over from an
                        // earlier pickMedia.
                        mModel = null;
                        // The asset duration is divided by the template fps before it is passed,
                        // and the group size is used as the clip's target dimensions.
                        VideoClipActivity.start(TemplateEditActivity.this, mTemplateModel.groups.get(position + 1).getSize().getWidth(), mTemplateModel.groups.get(position + 1).getSize().getHeight(),
                                mTemplateModel.groups.get(position + 1).getFirstAssetModel().mDuration / mTemplateModel.fps, imagePath, REQUEST_CLIP_VIDEO, ifEnableMatting, ifMatted);
                    } else {
                        templateViewFragment = TemplateViewFragment.newInstance(position + 1, ifMatted, ifEnableMatting);
                        fragmentContainer.setVisibility(View.VISIBLE);
                        getSupportFragmentManager().beginTransaction()
                                .replace(R.id.fragment_container, templateViewFragment, "TemplateViewFragment")
                                .commit();
                        getSupportFragmentManager().beginTransaction().show(templateViewFragment);
                    }
                }
            }
        });
    }

    public void selectGroup(int position) {
        // Exactly one view is visible afterward, namely the one at the given thumbnail position. A
        // position outside the list hides them all.
        for (int i = 0; i < mTemplateViews.size(); i++) {
            mTemplateViews.get(i).setVisibility(i == position ? View.VISIBLE : View.GONE);
        }
    }

    public void done(View view) {
        render();
    }

    public void preview(View view) {
        if (mTemplateModel != null) {
            // Templates with matting first show the confirm overlay; its confirm button calls
            // startPreview and hides the overlay, and its close button only hides it. A null
            // model, while the template is still loading or after it failed, does nothing.
            if (mTemplateModel.ifHasMatting()) {
                viewKxConfirm.setVisibility(View.VISIBLE);
            } else {
                startPreview();
            }
        }
    }

    private void startPreview() {
        showProgressBar(true);
        new Thread(() -> {
            try {
                // The JSON is built off the UI thread using the external cache dir. The fragment
                // swap and hiding the progress bar must happen back on the UI thread.
                String json = mTemplateModel.getReplaceableJson(getExternalCacheDir().getPath());

                runOnUiThread(() -> {
                    RealtimePreviewFragment previewFragment = RealtimePreviewFragment.newInstance(json, mTemplateFolder);
                    fragmentContainer.setVisibility(View.VISIBLE);
                    showProgressBar(false);
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.fragment_container, previewFragment)
                            .commit();

                    getSupportFragmentManager().beginTransaction().show(previewFragment);
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }).start();
    }

    public void render() {
        // Without storage permission, the request is made and render is called again from
        // onRequestPermissionsResult once it is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_RENDER);
            return;
        }

        if (mTemplateModel == null) {
            return;
        }
        // The template is opened on the UI thread so the export view can be sized from its output
        // dimensions before the worker configures and commits it.
        SXTemplate template = new SXTemplate(mTemplateFolder, SXTemplate.TemplateUsage.kForRender);
        exportView.setUpExportView(mTemplateModel.getFirstResource(), false, template.getOutputWidth(), template.getOutputHeight());
        new Thread(() -> {
            String json = null;
            try {
                json = mTemplateModel.getReplaceableJson(getExternalCacheDir().getPath());
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            // Replaceable JSON, the text cache dir and source prepare are all set before commit,
            // and the watermark is added after it. Keep this order when adding steps.
            template.setReplaceableJson(json);
            template.setDrawTextCacheDir(getExternalCacheDir().getPath());
            template.enableSourcePrepare();
            template.commit();
            template.addWatermark(Myapplication.getInstance().getWaterMarkPath(), new Point(50, 50), new PointF(0.75f, 0.75f), 0, 0);
            String outputPath = getOutputPath();
            SXTemplateRender render = new SXTemplateRender(template, null, outputPath);
            render.setRenderListener(new SXRenderListener() {
                @Override
                public void onStart() {
                }

                @Override
                public void onUpdate(int progress) {
                    // The export view being hidden means the user dismissed it, so stop rendering
                    if (exportView.getVisibility() == View.VISIBLE) {
                        exportView.setCurrentProgress(progress);
                    } else {
                        exportView.setCurrentProgress(0f);
                        render.cancel();
                    }
                }

                @Override
                public void onFinish(boolean done, String msg) {
                    if (!done) {
                        Toast.makeText(TemplateEditActivity.this, msg, Toast.LENGTH_SHORT).show();
                    } else {
                        // A media scanner broadcast for the finished file lets gallery apps see it
                        // before ExportActivity opens.
                        Intent intent1 = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        intent1.setData(Uri.fromFile(new File(outputPath)));
                        sendBroadcast(intent1);
                        ExportActivity.start(TemplateEditActivity.this, outputPath, mTemplateModel.getFirstResource());
                        exportView.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onCancel() {
                    exportView.setVisibility(View.GONE);
                }
            });
            render.start();
        }).start();
    }

    private String getOutputPath() {
        // The DCIM/Camera folder is created if it is missing. The file name gets the current time
        // in milliseconds, for example SXEditDemo1700000000000.mp4, so repeated exports do not
        // overwrite each other.
        File mediaStorageDir = new File(Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DCIM + File.separator + "Camera");
        if (!mediaStorageDir.exists()) {
            mediaStorageDir.mkdirs();
        }
        return Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DCIM + File.separator + "Camera/" + "SXEditDemo" + System.currentTimeMillis() + ".mp4";
    }

    @Override
    public void pickMedia(MediaUiModel model) {
        // The model is stored before the permission check so that pickSingleMedia, called after a
        // grant, still has a target when its result comes back.
        mModel = model;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_SINGLE);
            return;
        }
        pickSingleMedia();
    }

    private void pickMultiImage() {
        if (mTemplateModel == null) {
            return;
        }
        // Counts the replaceable assets not yet replaced. That count caps the picker selection, so
        // two empty slots allow at most two files. Each asset's ui is cast to MediaUiModel.
        int count = 0;
        for (AssetModel assetModel :
                mTemplateModel.getReplaceableAssets()) {
            if (!((MediaUiModel) assetModel.ui).getIfReplace()) {
                count++;
            }

        }
        // With zero unreplaced assets, the picker is not opened and a short toast says there is no
        // replaceable material.
        if (count > 0) {
            Matisse.from(this)
                    .choose(EnumSet.of(MimeType.JPEG, MimeType.PNG, MimeType.MPEG, MimeType.MP4,
                            MimeType.QUICKTIME, MimeType.THREEGPP, MimeType.THREEGPP2, MimeType.MKV, MimeType.WEBM
                            , MimeType.TS, MimeType.AVI, MimeType.GIF, MimeType.WEBP), false)
                    .maxSelectable(count)
                    .countable(true)
                    .picDetail(true)
                    .showSingleMediaType(false)
                    .showBottom(true)
                    .spanCount(3)
                    .selectMode(3)
                    .ifAllFirst(false)
                    .imageEngine(new GlideEngine())
                    .forResult(REQUEST_MULTI_IMAGE);
        } else
            Toast.makeText(this, "无可替换素材", Toast.LENGTH_SHORT).show();
    }

    /**
     * Single pick for the mModel slot: the result returns under REQUEST_SINGLE_MEDIA, and images
     * are applied at once while videos go to the clip screen.
     */
    private void pickSingleMedia() {
        Matisse.from(this)
                .choose(EnumSet.of(MimeType.JPEG, MimeType.PNG, MimeType.MPEG, MimeType.MP4,
                        MimeType.QUICKTIME, MimeType.THREEGPP, MimeType.THREEGPP2, MimeType.MKV, MimeType.WEBM
                        , MimeType.TS, MimeType.AVI, MimeType.GIF, MimeType.WEBP))
                .maxSelectable(1)
                .showSingleMediaType(true)
                .picDetail(false)
                .countable(false)
                .showBottom(false)
                .theme(R.style.Matisse_Dracula)
                .forResult(REQUEST_SINGLE_MEDIA);
    }

    @Override
    public void editText(TextUiModel config) {
        mTextEditLayout.setVisibility(View.VISIBLE);
        mTextEditLayout.setupWith(config);
        // When the fill or stroke color is the exact string "#000000", item 1 is selected in the
        // matching color list. The comparison is case-sensitive, so "#000000" matches but
        // "#000000" in other case does not.
        if ("#000000".equals(config.getFillColor()))
            mTextEditLayout.colorListAdapter.setItem(1);
        if ("#000000".equals(config.getStrokeColor()))
            mTextEditLayout.strokeColorListAdapter.setItem(1);
    }

    @Override
    public String getDefaultFontFile() {
        return mTextEditLayout.getFirstFontFile();
    }

    public void close(View view) {
        finish();
    }

    public void batchImport(View view) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_MULTI);
            return;
        }
        pickMultiImage();
    }

    /**
     * Removes every fragment the manager holds, not just the one in the container. commitNow
     * ensures they are gone before the container is hidden. Does nothing if the container is
     * already hidden.
     */
    public void hideDetailFragment() {
        if (fragmentContainer.getVisibility() == View.VISIBLE) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            List<Fragment> fragments = fm.getFragments();
            for (int j = 0; j < fragments.size(); j++) {
                ft.remove(fragments.get(j));
            }
            ft.commitNow();
            fragmentContainer.setVisibility(View.GONE);
        }
    }

    public void setGroup(int groupIndex) {
        // groupIndex is the 1-based model group; its view sits at groupIndex - 1. invalidate
        // forces the view to redraw with the new group.
        mTemplateViews.get(groupIndex - 1).setAssetGroup(mTemplateModel.groups.get(groupIndex));
        mTemplateViews.get(groupIndex - 1).invalidate();
    }

    public void setMatting(int index, boolean ifMatting) {
        ((MediaUiModel) mTemplateModel.groups.get(index).getAssets().get(0).ui).setIfMatting(ifMatting);
        mTemplateModel.groups.get(index).notifyRedraw();
        mTemplateViews.get(index - 1).invalidate();
    }

    public void setImageAsset(String imagepath) {
        ((MediaUiModel) mTemplateViews.get(selectedIndex).getGroupModel().getFirstAssetModel().ui).setImageAsset(imagepath);
        mGroupThumbAdapter.notifyItemChanged(selectedIndex);
        mTemplateViews.get(selectedIndex).invalidate();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if (requestCode == REQUEST_SINGLE_MEDIA && resultCode == RESULT_OK) {
            int i;
            String filePath, extension;
            i = 0;
            // Only the first picked path is used; the picker for this request allows one item.
            filePath = Matisse.obtainPathResult(data).get(i);
            if (TextUtils.isEmpty(filePath))
                return;
            extension = "";
            // The extension is the text after the last dot, so "/x/a.clip.mp4" yields "mp4". With
            // no dot it stays empty, and the MIME lookup then decides the branch.
            i = filePath.lastIndexOf(".");
            if (i >= 0) {
                extension = filePath.substring(i + 1);
            }

            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            // Matting is reset for any new media before the type is checked, so a replaced image
            // or video starts unmatted.
            mModel.setIfMatting(false);
            if (MimeType.isImage(mime)) {
                mModel.setImageAsset(filePath);
                // If the detail fragment is open, it is told about the new image so its matting
                // selection is cleared to match.
                if (templateViewFragment != null && fragmentContainer.getVisibility() == View.VISIBLE) {
                    templateViewFragment.unSelectKx();
                }
            } else if (MimeType.isVideo(mime)) {
                super.onActivityResult(requestCode, resultCode, data);
                // The detail fragment is closed before the clip screen opens. The clip result is
                // then applied through mModel, which is still set.
                hideDetailFragment();
                VideoClipActivity.start(this, mModel.size.getWidth(), mModel.size.getHeight(),
                        mModel.getDuration() / mTemplateModel.fps, filePath, REQUEST_CLIP_VIDEO, true, mModel.getIfMatting());
            } else {
                Log.e(TAG, "unknown mime type: " + filePath);
            }
        } else if (requestCode == REQUEST_MULTI_IMAGE && resultCode == RESULT_OK) {
            List<String> paths = Matisse.obtainPathResult(data);
            // Bulk replacement runs on a worker thread. If this branch runs before the template
            // has loaded, mTemplateModel is still null.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mTemplateModel.setReplaceFiles(paths);
                }
            }).start();
        } else if (requestCode == REQUEST_CLIP_VIDEO && resultCode == RESULT_OK) {
            // The clip screen returns the clipped path, a mute flag, the start time and the
            // matting choice as extras; missing extras fall back to the defaults given here.
            String path = data.getStringExtra("path");
            boolean mute = data.getBooleanExtra("mute", false);
            float start = data.getFloatExtra("start_time", 0);
            boolean ifMatting = data.getBooleanExtra("ifMatting", false);
            // When no MediaUiModel was stored by pickMedia, the result is applied to the first
            // asset of the group at thumbnail position selectedIndex instead.
            if (mModel != null) {
                mModel.setVideoPath(path, mute, start);
                mModel.setIfMatting(ifMatting);
            } else {
                ((MediaUiModel) mTemplateModel.groups.get(selectedIndex + 1).getFirstAssetModel().ui).setIfMatting(ifMatting);
                ((MediaUiModel) mTemplateModel.groups.get(selectedIndex + 1).getFirstAssetModel().ui).setVideoPath(path, mute, start);
            }
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Each code reruns the action that asked for permission. A denial, or an empty result
        // array from a cancelled dialog, does nothing.
        if (requestCode == REQUEST_PERMISSION_SINGLE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pickSingleMedia();
            }
        } else if (requestCode == REQUEST_PERMISSION_MULTI) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pickMultiImage();
            }
        } else if (requestCode == REQUEST_PERMISSION_RENDER) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                render();
            }
        } else if (requestCode == PERMISSION_STORAGE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                new LoadTemplateTask().execute(mTemplateFolder);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes layers in order: first the detail or preview fragment container, then the
        // text edit layout, and only then the activity.
        if (fragmentContainer.getVisibility() == View.VISIBLE) {
            hideDetailFragment();
        } else {
            if (mTextEditLayout.getVisibility() == View.VISIBLE) {
                mTextEditLayout.hide();
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * The model is built on a worker thread and the views on the main thread. This TemplateModel
     * constructor receives the activity, and the text slots call getDefaultFontFile during
     * loading.
     */
    class LoadTemplateTask extends AsyncTask<String, Void, TemplateModel> {
        @Override
        protected TemplateModel doInBackground(String... templateFolder) {
            TemplateModel model = null;
            try {
                model = new TemplateModel(templateFolder[0], TemplateEditActivity.this);
            } catch (IOException | IllegalArgumentException | JSONException e) {
                e.printStackTrace();
            }
            return model;
        }

        @Override
        protected void onPostExecute(TemplateModel model) {
            // A failed load leaves mTemplateModel null and builds no views. Preview and batch
            // import then do nothing, and render returns after its permission check.
            if (model == null)
                return;
            mTemplateModel = model;
            mGroupThumbAdapter.setTemplateModel(model);

            // Groups run from 1 to groupSize inclusive. Views are appended in that order, so group
            // i lands at list index i - 1, and only group 1 starts visible.
            for (int i = 1; i <= model.groupSize; ++i) {
                TemplateView view = new TemplateView(TemplateEditActivity.this);
                // Each view fills the container (-1 is MATCH_PARENT), is centered on a black
                // background, and uses a hardware layer.
                view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                view.setBackgroundColor(0xFF000000);
                view.setVisibility(i == 1 ? View.VISIBLE : View.GONE);
                view.setAssetGroup(model.groups.get(i));
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
                params.gravity = Gravity.CENTER;

                mTemplateViews.add(view);
                mContainer.addView(view, params);
            }
        }
    }

}
