/*
 * Builds a video from a downloaded dynamic template: the user grants storage access, picks
 * pictures and videos, chooses a template from a list fetched over the network, and previews the
 * result in an SXPlayerSurfaceView. Three tabs swap the bottom panel between the template list,
 * the reorderable media list and a fixed music list, and a subtitle overlay edits the template's
 * default texts. Every change to pathList, subtitleItems or the template name goes through
 * switchTemplate, which turns them into replaceable JSON with getJson, commits an SXTemplate on a
 * background thread and then creates the player on the UI thread. render() repeats that build for
 * output and writes an mp4 with SXTemplateRender, showing progress in ExportView.
 */
package com.quaveren.jijian.dynamictemplate;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quaveren.jijian.Myapplication;
import com.quaveren.jijian.R;
import com.quaveren.jijian.base.CategoryModel;
import com.quaveren.jijian.dynamictemplate.adapter.DynamicMusicAdapter;
import com.quaveren.jijian.dynamictemplate.adapter.DynamicResourceAdapter;
import com.quaveren.jijian.dynamictemplate.adapter.DynamicTemplateAdapter;
import com.quaveren.jijian.dynamictemplate.adapter.SubtitleAdapter;
import com.quaveren.jijian.dynamictemplate.data.Subtitle;
import com.quaveren.jijian.dynamictemplate.data.SubtitleItem;
import com.quaveren.jijian.dynamictemplate.listener.OnRecyclerItemClickListener;
import com.quaveren.jijian.edit.data.ActionItem;
import com.quaveren.jijian.standardtemplate.util.FileUtils;
import com.quaveren.jijian.utils.AppExecutors;
import com.quaveren.jijian.utils.MediaHelper;
import com.quaveren.jijian.utils.OkHttpPool;
import com.quaveren.jijian.widget.ExportView;
import com.quaveren.sxvideoengine.SXConfigUtils;
import com.quaveren.sxvideoengine.SXPlayerSurfaceView;
import com.quaveren.sxvideoengine.SXRenderListener;
import com.quaveren.sxvideoengine.SXTemplate;
import com.quaveren.sxvideoengine.SXTemplateAsset;
import com.quaveren.sxvideoengine.SXTemplatePlayer;
import com.quaveren.sxvideoengine.SXTemplateRender;
import com.zhihu.matisse.Matisse;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 动态模板制作
 */
public class DynamicTemplateActivity extends AppCompatActivity
        implements View.OnClickListener, DynamicResourceAdapter.OnResourceItemClick {

    /**
     * Request codes read by onActivityResult: MEDIA_MULTI is the first pick, where cancelling
     * closes the screen; MEDIA_MULTI_NO_MIN adds more files; MEDIA_EDIT returns the list from
     * DynamicResourceEditActivity. They must stay distinct from each other for the switch to route
     * results.
     */
    public final int MEDIA_MULTI = 1003;
    public final int MEDIA_MULTI_NO_MIN = 1004;
    public final int MEDIA_EDIT = 1005;

    /**
     * Request code matched in onRequestPermissionsResult for the storage permission request.
     */
    public final int PERMISSION_STORAGE = 2001;

    private SXPlayerSurfaceView mPlayerView;
    /**
     * Stays null until the first switchTemplate commit finishes on the UI thread, so every use in
     * this class checks it for null first.
     */
    private SXTemplatePlayer mPlayer;

    private TextView tvTemplate;
    private TextView tvResource;
    private TextView tvMusic;

    private View templateUnderLine;
    private View resourceUnderLine;
    private View musicUnderLine;

    private RecyclerView templateRecyclerView;
    private RecyclerView musicRecyclerView;

    private TextView tvCurrent;
    private TextView tvTotal;
    private SeekBar seekBar;
    private ImageView ivPlay;
    private ImageView btnPlay;

    private ConstraintLayout clResource;
    private RecyclerView resourceRecyclerView;

    private ConstraintLayout renameView;
    private EditText etRename;
    private TextView tvRenameConfirm;
    private ImageView ivRenameClose;

    private DynamicMusicAdapter dynamicMusicAdapter;
    private DynamicTemplateAdapter dynamicTemplateAdapter;
    private DynamicResourceAdapter dynamicResourceAdapter;
    private FrameLayout subtitleView;
    private RecyclerView subtitleRecycler;
    private SubtitleAdapter subtitleAdapter;

    /**
     * Shared with DynamicTemplateAdapter through updateData; it is only appended to on the UI
     * thread after the network load, then the adapter is notified.
     */
    List<ActionItem> items = new ArrayList<>();
    /**
     * Ordered media files. A file's position here is the index written by getJson and the index
     * field of each SubtitleItem, so reordering or removing files shifts what those indexes point
     * to. It is null until the first MEDIA_MULTI result.
     */
    private List<String> pathList;
    /**
     * Null until a music item is chosen; the same value is handed to SXTemplateRender in render().
     */
    private String musicPath;

    /**
     * Current text rows, each tagged with the file index it belongs to. Only files with text rows
     * appear, so a row's position is not a file index. getJson reads these rows.
     */
    private ArrayList<SubtitleItem> subtitleItems = new ArrayList<>();
    /**
     * Rebuilt from the template's config.json by initSubtitleList, then copied into subtitleItems.
     */
    private ArrayList<SubtitleItem> defaultSubtitles = new ArrayList<>();

    /**
     * Root folder holding one subfolder per template name, each with its config.json.
     */
    private String downloadPath;
    /**
     * Null until a template is picked; switchTemplate returns at once when given null.
     */
    private String currentTemplateName;

    private SXTemplate mTemplate;

    private ItemTouchHelper mItemTouchHelper;

    /**
     * True while a template commit is in progress. switchTemplate drops calls made in that window
     * instead of queuing them, so such a change shows only after a later trigger.
     */
    private boolean ifCommit = false;
    /**
     * Row in subtitleItems being renamed; set by onRenameClick and read by the confirm button.
     */
    private int subtitleItemsIndex;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dynamic_template);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Templates are looked up under this path in switchTemplate, render and initSubtitleList.
        downloadPath = getExternalFilesDir("resource").getAbsolutePath() + "/dynamicTemplate";
        initView();
        initListener();
        // Comes last: the media picker opens either here or after the permission is granted, and
        // the template list is only loaded once a pick returns.
        requestPermission();
    }

    private void initView() {
        mPlayerView = findViewById(R.id.surface_view);

        tvTemplate = findViewById(R.id.tv_template);
        tvResource = findViewById(R.id.tv_resource);
        tvMusic = findViewById(R.id.tv_music);

        templateUnderLine = findViewById(R.id.view_template_underline);
        resourceUnderLine = findViewById(R.id.view_resource_underline);
        musicUnderLine = findViewById(R.id.view_music_underline);

        templateRecyclerView = findViewById(R.id.template_recycler);
        musicRecyclerView = findViewById(R.id.music_recycler);

        seekBar = findViewById(R.id.seek_bar);
        tvCurrent = findViewById(R.id.tv_current);
        tvTotal = findViewById(R.id.tv_total);
        ivPlay = findViewById(R.id.iv_play);

        clResource = findViewById(R.id.resource_cl);
        resourceRecyclerView = findViewById(R.id.resource_recycler);

        // Assigned here although the field is declared further down the class.
        exportView = findViewById(R.id.export_view);

        subtitleView = findViewById(R.id.subtitle_view);
        subtitleRecycler = findViewById(R.id.subtitle_recycler);

        renameView = findViewById(R.id.rename_view);
        etRename = findViewById(R.id.et_rename);
        tvRenameConfirm = findViewById(R.id.confirm);
        ivRenameClose = findViewById(R.id.rename_close);

        btnPlay = findViewById(R.id.play_btn);
    }

    private void initListener() {
        // The activity is the click handler for every button; onClick tells them apart by view id.
        findViewById(R.id.btn_template).setOnClickListener(this::onClick);
        findViewById(R.id.btn_resource).setOnClickListener(this::onClick);
        findViewById(R.id.btn_music).setOnClickListener(this::onClick);
        findViewById(R.id.iv_add_resource).setOnClickListener(this::onClick);
        findViewById(R.id.tv_zimu).setOnClickListener(this::onClick);
        tvRenameConfirm.setOnClickListener(this::onClick);
        ivRenameClose.setOnClickListener(this::onClick);
        subtitleView.setOnClickListener(this::onClick);
        ivPlay.setOnClickListener(this::onClick);
        btnPlay.setOnClickListener(this::onClick);

        findViewById(R.id.play_view).setOnClickListener(this::onClick);
      
        // Both player callbacks move to the UI thread before they touch any view.
        mPlayerView.setPlayCallback(new SXTemplatePlayer.PlayStateListener() {
            @Override
            public void onProgressChanged(int position) {
                mPlayerView.post(new Runnable() {
                    @Override
                    public void run() {

                        // Progress is a frame number, since the seek bar's max is set to the
                        // template duration in frames. Dividing by frameRate gives whole seconds:
                        // frame 95 at 25 fps is 3 s, shown as 00:03.
                        seekBar.setProgress(position);
                        updateTimestamp(position / mTemplate.frameRate());

                    }
                });
            }

            @Override
            public void onFinish() {
                DynamicTemplateActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ivPlay.setSelected(false);
                        // The play icon of the selected music row is reset along with the main
                        // one.
                        if (dynamicMusicAdapter != null && dynamicMusicAdapter.getSelectViewHolder() != null)
                            dynamicMusicAdapter.getSelectViewHolder().iv_play.setSelected(false);
                    }
                });
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Only drags by the user seek the player. The seek bar is also moved by
                // setProgress from the play callback, and seeking on those changes would feed each
                // position back into the player.
                if (fromUser) {
                    if (mPlayer != null) mPlayer.seek(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    @Override
    public void onItemEditClick(int position) {
        // Passes the whole list and the tapped position; the edited list comes back as MEDIA_EDIT.
        DynamicResourceEditActivity.start(this, pathList, position, MEDIA_EDIT);
    }

    @Override
    public void onItemClick(int position) {
        // The removed file's subtitles go, and those of later files move down one file index
        // (subtitleItems holds only the files that have text, so its positions are not file
        // indexes).
        for (int i = subtitleItems.size() - 1; i >= 0; i--) {
            // Walking from the end means remove(i) never shifts a row that is still unvisited.
            // With row indexes [0,2,3] and position 2, the result is [0,2], where the former 3 has
            // become 2.
            if (subtitleItems.get(i).index == position) subtitleItems.remove(i);
            else if (subtitleItems.get(i).index > position) subtitleItems.get(i).index--;
        }
        // Rebuilds the preview from the current lists; nothing happens while a commit runs or
        // before any template is chosen.
        switchTemplate(currentTemplateName);
    }

    /**
     * Runs once, when the resource tab is first opened; later visits only toggle visibility.
     */
    private void setUpResourceRecycler() {
        templateRecyclerView.setVisibility(View.GONE);
        musicRecyclerView.setVisibility(View.GONE);
        clResource.setVisibility(View.VISIBLE);

        LinearLayoutManager layout = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        resourceRecyclerView.setLayoutManager(layout);
        dynamicResourceAdapter = new DynamicResourceAdapter(this);

        resourceRecyclerView.setAdapter(dynamicResourceAdapter);

        dynamicResourceAdapter.updateData(pathList);
        dynamicResourceAdapter.setListener(this);

        // A long press starts a drag and gives a 70 ms vibration; plain taps do nothing here.
        resourceRecyclerView.addOnItemTouchListener(new OnRecyclerItemClickListener(resourceRecyclerView) {
            @Override
            public void onItemClick(RecyclerView.ViewHolder vh) {
            }

            @Override
            public void onItemLongClick(RecyclerView.ViewHolder vh) {
                //震动
                mItemTouchHelper.startDrag(vh);
                Vibrator vb = (Vibrator) getSystemService(Activity.VIBRATOR_SERVICE);
                vb.vibrate(70);
            }
        });

        // The helper is created after the touch listener, which only reads it when a long press
        // happens.
        mItemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
            @Override
            public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {

                // Items can only be dragged sideways. Swipe flags are 0, so onSwiped never fires.
                final int dragFlags = ItemTouchHelper.RIGHT | ItemTouchHelper.LEFT;
                int swipeFlags = 0;
                return makeMovementFlags(dragFlags, swipeFlags);
            }

            @Override
            public void onMoved(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, int fromPos, @NonNull RecyclerView.ViewHolder target, int toPos, int x, int y) {

                super.onMoved(recyclerView, viewHolder, fromPos, target, toPos, x, y);
            }

            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder source, @NonNull RecyclerView.ViewHolder target) {
                int fromPosition = source.getAdapterPosition();
                int toPosition = target.getAdapterPosition();

                // move item in `fromPosition` to `toPosition` in adapter.
                if (fromPosition < toPosition) {
                    // handle items moving. [fromPosition, toPosition]
                    for (int i = fromPosition; i < toPosition; i++) {
                        // Adjacent swaps move one item while keeping the others in order: moving 0
                        // to 2 in [a,b,c] gives [b,c,a].
                        Collections.swap(pathList, i, i + 1);
                    }
                } else {
                    // handle items moving. [toPosition,fromPosition]
                    for (int i = fromPosition; i > toPosition; i--) {
                        Collections.swap(pathList, i, i - 1);
                    }
                }
                // The selection follows the dragged item; if the target was selected, the
                // selection moves to fromPosition.
                if (dynamicResourceAdapter.getSelectPosition() == fromPosition) {
                    dynamicResourceAdapter.setSelectPosition(toPosition);
                } else if (dynamicResourceAdapter.getSelectPosition() == toPosition) {
                    dynamicResourceAdapter.setSelectPosition(fromPosition);
                }
                dynamicResourceAdapter.notifyItemMoved(fromPosition, toPosition);

                return true;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
            }

            @Override
            public void onSelectedChanged(@Nullable RecyclerView.ViewHolder viewHolder, int actionState) {
                super.onSelectedChanged(viewHolder, actionState);
            }

            @Override
            public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);
                // Runs when the drag ends, so the preview is rebuilt once per drag with the new
                // order instead of on every step.
                dynamicResourceAdapter.notifyDataSetChanged();
                switchTemplate(currentTemplateName);
            }
        });
        mItemTouchHelper.attachToRecyclerView(resourceRecyclerView);
    }

    /**
     * Built once, on the first visit to the music tab.
     */
    private void setUpMusicRecycler() {
        templateRecyclerView.setVisibility(View.GONE);
        clResource.setVisibility(View.GONE);
        musicRecyclerView.setVisibility(View.VISIBLE);

        LinearLayoutManager layout = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        musicRecyclerView.setLayoutManager(layout);
        dynamicMusicAdapter = new DynamicMusicAdapter(this);

        musicRecyclerView.setAdapter(dynamicMusicAdapter);
        dynamicMusicAdapter.setActionClickListener((data) -> {
            if (mPlayer != null) {
                // The file path is the URL's file name under downloadPath/music. Nothing happens
                // before a player exists, and playback restarts with the new audio.
                musicPath = getExternalFilesDir("resource").getAbsolutePath() + "/dynamicTemplate/music/" + OkHttpPool.getNameFromUrl(data.actionType);
                mPlayer.replaceAudio(musicPath);
                ivPlay.setSelected(true);
                btnPlay.setVisibility(View.GONE);
                mPlayer.start();
            }
        });
        // Six fixed entries, each with a title, a cover drawable and an audio URL.
        List<ActionItem> templates = new ArrayList<ActionItem>();
        templates.add(new ActionItem("Study and Relax", R.drawable.tp_yy, "https://static.video-cdn.example/2021/05/27/11/29/Study-and-Relax.mp3"));
        templates.add(new ActionItem("A Happy Christmas", R.drawable.tp_yy2, "https://static.video-cdn.example/2021/05/11/14/50/AveryHappy-Christmas.mp3"));
        templates.add(new ActionItem("Daredevil", R.drawable.tp_yy3, "https://static.video-cdn.example/2021/05/11/14/35/Daredevil.mp3"));
        templates.add(new ActionItem("Don't Go", R.drawable.tp_yy4, "https://static.video-cdn.example/2021/05/11/14/49/dontgo.mp3"));
        templates.add(new ActionItem("Hey Billy", R.drawable.tp_yy5, "https://static.video-cdn.example/2021/05/11/14/45/Hey-Billy.mp3"));
        templates.add(new ActionItem("Pop-03", R.drawable.tp_yy6, "https://static.video-cdn.example/2021/05/11/14/37/Pop.mp3"));

        dynamicMusicAdapter.updateData(templates);
    }

    /**
     * Called after the first media pick, or from the template tab if the adapter is still null.
     */
    private void setUpTemplateRecycler() {
        LinearLayoutManager layout = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        templateRecyclerView.setLayoutManager(layout);

        dynamicTemplateAdapter = new DynamicTemplateAdapter(this, getExternalFilesDir("resource").getAbsolutePath() + "/dynamicTemplate");

        templateRecyclerView.setAdapter(dynamicTemplateAdapter);

        dynamicTemplateAdapter.setActionClickListener(new DynamicTemplateAdapter.OnItemClick() {
            @Override
            public void onActionClick(ActionItem data, int position) {
                // A tap hides the download indicator and switches to the template whose folder
                // name comes from the item's URL via getUrlName.
                runOnUiThread(() -> findViewById(R.id.view_downloading).setVisibility(View.GONE));
                switchTemplate(OkHttpPool.getUrlName(data.actionType));
            }

            @Override
            public void onDownloadStart() {
                findViewById(R.id.view_downloading).setVisibility(View.VISIBLE);
            }

            @Override
            public void onClick(int position) {
            }
        });

        // The adapter holds the same items list that is filled later on the UI thread, so
        // notifyDataSetChanged on the UI thread is what shows the new entries.
        dynamicTemplateAdapter.updateData(items);

        // The list request runs on the network executor; failures are only printed and leave the
        // list empty.
        AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                String veVersion = SXTemplate.getVECurrentVersion();

                // A ".beta" suffix is stripped from the engine version before it is sent, so
                // "x.y.beta" goes out as "x.y".
                String body = OkHttpPool.request("https://api.video-cdn.example/source/sources/list", "{\"type\":2,\"page_size\":10000, \"core_version\":\"" + (veVersion.contains(".beta") ? veVersion.replace(".beta", "") : veVersion) + "\", \"app_version\":\"1.0.6\"}");
                CategoryModel model = OkHttpPool.GSON_INSTANCE.fromJson(body, CategoryModel.class);
                // Only errno 0 is treated as success; any other value adds nothing to the list.
                if (model.errno == 0) {
                    List<ActionItem> loaded = new ArrayList<>();
                    for (int j = 0; j < model.data.list.length; j++) {
                        ActionItem data = OkHttpPool.changeData(model.data.list[j]);
                        // Each entry's id is set to its category name.
                        data.id = model.data.list[j].category_name;
                        loaded.add(data);
                    }
                    // The shared list is changed on the UI thread, where the adapter reads it; the
                    // first entry is then marked selected.
                    runOnUiThread(() -> {
                        items.addAll(loaded);
                        dynamicTemplateAdapter.setSelectedPosition(0);
                        dynamicTemplateAdapter.notifyDataSetChanged();
                    });

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        });
    }

    private void initSubtitleList() {
        // Reads the current template's config.json and, for each file index, the assets tied to
        // that file. If any step throws, the exception is printed and subtitleItems stays
        // unchanged, since it is only replaced at the end.
        try {
            SXConfigUtils config;
            if (Myapplication.TEST) {
                config = new SXConfigUtils(FileUtils.readJsonFromFile(new File("/sdcard/template/dynamic/template", "config.json")),
                        this.pathList.size());
            } else {
                config = new SXConfigUtils(FileUtils.readJsonFromFile(new File(downloadPath + "/" + currentTemplateName, "config.json")),
                        this.pathList.size());
            }
            defaultSubtitles.clear();
            for (int i = 0; i < pathList.size(); i++) {
                List<SXTemplateAsset> list = config.getRelatedAssetForFile(i);
                if (list != null && list.size() > 0) {
                    for (SXTemplateAsset asset : list) {
                        // Only assets with replace type 2 or 3 that carry a ui.default string
                        // become rows; that type is later written back as "type" by getJson.
                        if (asset.getReplaceType() == 2 || asset.getReplaceType() == 3) {
                            JSONObject obj = new JSONObject(asset.getAsstJson());
                            if (obj.has("ui")) {
                                // The "ui" value is itself a JSON string, so it is parsed a second
                                // time.
                                JSONObject ui = new JSONObject(obj.getString("ui"));
                                if (ui.has("default")) {
                                    String str = ui.getString("default");
                                    defaultSubtitles.add(new SubtitleItem(i, pathList.get(i), new Subtitle(asset.getReplaceType(), str)));
                                }
                            }
                        }
                    }
                }
            }
            // User-edited text is carried onto the fresh defaults by matching file index and the
            // row's order within that file.
            for (int i = 0; i < defaultSubtitles.size(); i++) {
                // n counts earlier default rows for the same file, and the loop below takes the
                // n-th old row of that file. For defaults [f0a, f1a, f1b], f1b has n = 1: the
                // first old row for file 1 only drops n to 0, and the second one supplies its
                // text.
                int n = 0;
                for (int k = 0; k < i; k++) {
                    if (defaultSubtitles.get(k).index == defaultSubtitles.get(i).index) n++;
                }
                for (int j = 0; j < subtitleItems.size(); j++) {
                    if (subtitleItems.get(j).index == defaultSubtitles.get(i).index && n-- == 0) {
                        defaultSubtitles.get(i).subtitle.str = subtitleItems.get(j).subtitle.str;
                        break;
                    }
                }
            }
            // The list is refilled in place, so any adapter that already holds subtitleItems sees
            // the new rows.
            subtitleItems.clear();
            subtitleItems.addAll(defaultSubtitles);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setUpSubtitleRecycler() {
        try {
            // The list and its adapter are rebuilt each time the subtitle button is tapped, so the
            // texts match the current files.
            initSubtitleList();
            LinearLayoutManager layout = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
            subtitleRecycler.setLayoutManager(layout);

            subtitleAdapter = new SubtitleAdapter(this);

            subtitleRecycler.setAdapter(subtitleAdapter);

            subtitleAdapter.updateData(subtitleItems);

            subtitleAdapter.setListener(new SubtitleAdapter.OnSubtitleItemClick() {
                @Override
                public void onDeleteClick(int position) {
                    // The row's file is removed from pathList with its subtitles, and the
                    // subtitles of later files move down one file index.
                    int index = subtitleItems.get(position).index;
                    for (int i = subtitleItems.size() - 1; i >= 0; i--) {
                        if (subtitleItems.get(i).index == index) subtitleItems.remove(i);
                        else if (subtitleItems.get(i).index > index) subtitleItems.get(i).index--;
                    }
                    subtitleAdapter.notifyDataSetChanged();
                    // Because index is an int, remove takes the element at that position, not an
                    // equal object. The preview is only rebuilt when the overlay is closed.
                    pathList.remove(index);
                    dynamicResourceAdapter.notifyDataSetChanged();
                }

                @Override
                public void onRenameClick(int position) {
                    // The panel is filled with the current text, and the row is remembered for the
                    // confirm button.
                    renameView.setVisibility(View.VISIBLE);
                    etRename.setText(subtitleItems.get(position).subtitle.str);
                    subtitleItemsIndex = position;
                }
            });

            subtitleView.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void requestPermission() {
        // Without write access, a toast asks the user to enable storage permission and the
        // permission is requested. With access, the picker opens at once under MEDIA_MULTI.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(getApplicationContext(), "没有存储权限,请手动开启存储权限", Toast.LENGTH_SHORT).show();
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_STORAGE);
        } else {
            MediaHelper.chooseMultiVideoAndPictureForDynamicTemplate(this, 10000, MEDIA_MULTI);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_STORAGE:
                // An empty result, which Android returns when the request is cancelled, is treated
                // like a denial and closes the screen.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    MediaHelper.chooseMultiVideoAndPictureForDynamicTemplate(this, 10000, MEDIA_MULTI);
                } else {
                    finish();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case MEDIA_MULTI:
                if (resultCode == RESULT_OK) {
                    // Each path that FileUtils.scaleImage decodes is replaced by a new PNG copy in
                    // the cache directory; paths for which it returns null are kept as they are.
                    pathList = Matisse.obtainPathResult(data);
                    for (int i = 0; i < pathList.size(); i++) {
                        Bitmap bmp = FileUtils.scaleImage(pathList.get(i));
                        if (bmp != null) {
                            String outPath = getExternalCacheDir().getPath() + File.separator + UUID.randomUUID() + ".png";
                            FileUtils.saveBitmapToPath(bmp, outPath);
                            pathList.set(i, outPath);
                        }
                    }
                    // The template list is only loaded after the first successful pick; cancelling
                    // the pick closes the screen.
                    setUpTemplateRecycler();
                } else {
                    finish();
                }
                break;
            case MEDIA_MULTI_NO_MIN:
                if (resultCode == RESULT_OK) {
                    List<String> pathAdd = Matisse.obtainPathResult(data);
                    // New files are appended, so existing subtitle rows keep their indexes.
                    // initSubtitleList then adds default rows for the new files before the preview
                    // is rebuilt.
                    this.pathList.addAll(pathAdd);
                    dynamicResourceAdapter.notifyDataSetChanged();
                    initSubtitleList();
                    switchTemplate(currentTemplateName);
                }
                break;
            case MEDIA_EDIT:
                if (resultCode == RESULT_OK) {
                    // The edit screen's list replaces the whole list, the resource selection is
                    // cleared, and the subtitle texts are matched again by file index and order.
                    pathList = data.getStringArrayListExtra("path");
                    dynamicResourceAdapter.setSelectPosition(-1);
                    dynamicResourceAdapter.updateData(pathList);
                    initSubtitleList();
                    switchTemplate(currentTemplateName);
                }
                break;
        }
    }

    ExportView exportView;

    /**
     * Makes DCIM/Camera if it is missing. The file name is the prefix plus the current
     * milliseconds, so 1234 gives <storage>/DCIM/Camera/SXEditDemo1234.mp4.
     */
    private String getOutputPath() {
        File fileDir = new File(Environment.getExternalStorageDirectory()
                + File.separator + Environment.DIRECTORY_DCIM
                + File.separator + "Camera");
        if (!fileDir.exists()) {
            fileDir.mkdirs();
        }
        String outputFile = Environment.getExternalStorageDirectory()
                + File.separator + Environment.DIRECTORY_DCIM
                + File.separator + "Camera/SXEditDemo"
                + System.currentTimeMillis() + ".mp4";
        return outputFile;
    }


    /**
     * Pauses the preview and builds a separate template with render usage; the TEST branch uses
     * preview usage instead. pathList.get(0) needs at least one file.
     */
    public void render() {
        if (mPlayer != null) {
            mPlayer.pause();
        }
        ivPlay.setSelected(false);

        // 获取渲染指定分辨率的模板
        SXTemplate template;
        if (Myapplication.TEST) {
            template = new SXTemplate("/sdcard/template/dynamic/template", SXTemplate.TemplateUsage.kForPreview);
        } else {
            template = new SXTemplate(downloadPath + "/" + currentTemplateName, SXTemplate.TemplateUsage.kForRender);
        }

        exportView.setUpExportView(pathList.get(0), false, template.getOutputWidth(), template.getOutputHeight());

        // getJson writes fresh scaled PNG copies on every call, for the render as well as for the
        // preview.
        template.setReplaceableJson(getJson(getExternalCacheDir().getPath()));

        template.setDrawTextCacheDir(getExternalCacheDir().getPath());
        template.enableSourcePrepare();

        // Commit, watermark and render run on a new thread so the UI thread is not blocked.
        new Thread(() -> {
            // 渲染前准备工作，commit
            template.commit();

            // 添加水印
            template.addWatermark(Myapplication.getInstance().getWaterMarkPath(), new Point(50, 50),
                    new PointF(0.5625f, 0.5625f), 0, 0);

            String outputFile = getOutputPath();

            // musicPath is passed as it is, null when no track was picked.
            SXTemplateRender render = new SXTemplateRender(template, musicPath, outputFile);
            render.setRenderListener(new SXRenderListener() {
                @Override
                public void onStart() {

                }

                @Override
                public void onUpdate(int i) {

                    // Hiding the export view cancels the export: the next progress update resets
                    // the bar and cancels, and onCancel then hides the view.
                    if (exportView.getVisibility() == View.VISIBLE) {
                        exportView.setCurrentProgress(i);
                    } else {
                        exportView.setCurrentProgress(0.0f);
                        render.cancel();
                    }
                }

                @Override
                public void onFinish(boolean b, String s) {
                    // On failure the engine's message is shown. On success the file is announced
                    // to the media scanner so it appears in the gallery, and the export view plays
                    // it.
                    if (!b) {
                        Toast.makeText(DynamicTemplateActivity.this, s, Toast.LENGTH_SHORT).show();
                    } else {
                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        intent.setData(Uri.fromFile(new File(outputFile)));
                        sendBroadcast(intent);
                        exportView.setUpPlayerView(outputFile);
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

    /**
     * These take a View so they can act as onClick handlers set in a layout.
     */
    public void done(View v) {
        render();
    }

    public void close(View v) {
        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_music:
                // Each tab colours its own label white and shows its underline, greys the other
                // two, and builds its list on the first visit.
                tvMusic.setTextColor(getResources().getColor(R.color.white));
                musicUnderLine.setVisibility(View.VISIBLE);
                tvResource.setTextColor(getResources().getColor(R.color.text_unselect));
                resourceUnderLine.setVisibility(View.GONE);
                tvTemplate.setTextColor(getResources().getColor(R.color.text_unselect));
                templateUnderLine.setVisibility(View.GONE);
                if (dynamicMusicAdapter == null) {
                    setUpMusicRecycler();
                } else {
                    templateRecyclerView.setVisibility(View.GONE);
                    clResource.setVisibility(View.GONE);
                    musicRecyclerView.setVisibility(View.VISIBLE);
                    dynamicMusicAdapter.notifyDataSetChanged();
                }
                break;
            case R.id.btn_resource:
                tvResource.setTextColor(getResources().getColor(R.color.white));
                resourceUnderLine.setVisibility(View.VISIBLE);
                tvMusic.setTextColor(getResources().getColor(R.color.text_unselect));
                musicUnderLine.setVisibility(View.GONE);
                tvTemplate.setTextColor(getResources().getColor(R.color.text_unselect));
                templateUnderLine.setVisibility(View.GONE);
                if (dynamicResourceAdapter == null) {
                    setUpResourceRecycler();
                } else {
                    musicRecyclerView.setVisibility(View.GONE);
                    templateRecyclerView.setVisibility(View.GONE);
                    clResource.setVisibility(View.VISIBLE);
                    dynamicResourceAdapter.notifyDataSetChanged();
                }
                // The subtitle button is shown only when the template adapter reports that the
                // template has subtitles.
                if (dynamicTemplateAdapter.getIfHasSubtitle())
                    findViewById(R.id.tv_zimu).setVisibility(View.VISIBLE);
                else
                    findViewById(R.id.tv_zimu).setVisibility(View.GONE);
                break;
            case R.id.btn_template:
                tvTemplate.setTextColor(getResources().getColor(R.color.white));
                templateUnderLine.setVisibility(View.VISIBLE);
                tvMusic.setTextColor(getResources().getColor(R.color.text_unselect));
                musicUnderLine.setVisibility(View.GONE);
                tvResource.setTextColor(getResources().getColor(R.color.text_unselect));
                resourceUnderLine.setVisibility(View.GONE);

                if (dynamicTemplateAdapter == null) {
                    setUpTemplateRecycler();
                } else {
                    musicRecyclerView.setVisibility(View.GONE);
                    clResource.setVisibility(View.GONE);
                    templateRecyclerView.setVisibility(View.VISIBLE);
                    dynamicTemplateAdapter.notifyDataSetChanged();
                }
                break;
            case R.id.iv_add_resource:
                // The player is paused only if a template was ever committed.
                if (mPlayer != null) mPlayer.pause();
                // Results come back under MEDIA_MULTI_NO_MIN, which appends to pathList.
                MediaHelper.chooseMultiVideoAndPictureForDynamicTemplateNoMin(this, 10000, MEDIA_MULTI_NO_MIN);
                break;
            case R.id.tv_zimu:
                setUpSubtitleRecycler();
                break;
            case R.id.confirm:
                renameView.setVisibility(View.GONE);
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(etRename.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                // The edited text goes into the remembered row; the preview only picks it up when
                // the overlay is closed.
                subtitleItems.get(subtitleItemsIndex).subtitle.str = etRename.getText().toString();
                subtitleAdapter.notifyItemChanged(subtitleItemsIndex);
                break;
            case R.id.rename_close:
                renameView.setVisibility(View.GONE);
                InputMethodManager inputMethodManager0 = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager0.hideSoftInputFromWindow(etRename.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                break;
            case R.id.subtitle_view:
                // Closing the overlay rebuilds the preview with the edited subtitles before hiding
                // it.
                switchTemplate(currentTemplateName);
                subtitleView.setVisibility(View.GONE);
                break;
            case R.id.play_btn:
            case R.id.iv_play:
            case R.id.play_view:
                // Three views share one play toggle. It does nothing before a player exists, and
                // otherwise keeps the main icon, the big play button and the music row icon in
                // step.
                if (mPlayer == null) return;
                if (mPlayer.isPlaying()) {
                    btnPlay.setVisibility(View.VISIBLE);
                    ivPlay.setSelected(false);
                    if (dynamicMusicAdapter != null && dynamicMusicAdapter.getSelectViewHolder() != null)
                        dynamicMusicAdapter.getSelectViewHolder().iv_play.setSelected(false);
                    mPlayer.pause();
                } else {
                    ivPlay.setSelected(true);
                    btnPlay.setVisibility(View.GONE);
                    if (dynamicMusicAdapter != null && dynamicMusicAdapter.getSelectViewHolder() != null)
                        dynamicMusicAdapter.getSelectViewHolder().iv_play.setSelected(true);
                    mPlayer.start();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback stops on leaving the screen and is not resumed on return.
        if (mPlayer != null) {
            mPlayer.pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mPlayer != null) {
            mPlayer.stop();
        }
    }

    /**
     * Builds one JSON object per file in pathList order: main_file is a scaled PNG copy, or the
     * original path when scaleImage returns null. Replaces holds that file's non-empty text rows
     * and is left out when there are none. For [a.jpg, b.mp4] with a row (index 0, type 2, "Hi"),
     * this gives
     * [{"main_file":"<cache>/<uuid>.png","replaces":[{"type":2,"attr":{"text":"Hi"}}]},{"main_file":"b.mp4"}].
     * Returns null if anything throws.
     */
    private String getJson(String cachePath) {
        try {
            JSONArray ar = new JSONArray();
            for (int i = 0; i < pathList.size(); i++) {
                JSONObject ob = new JSONObject();
                Bitmap bmp = FileUtils.scaleImage(pathList.get(i));
                if (bmp != null) {
                    String outPath = cachePath + File.separator + UUID.randomUUID() + ".png";
                    FileUtils.saveBitmapToPath(bmp, outPath);
                    ob.put("main_file", outPath);
                } else {
                    ob.put("main_file", pathList.get(i));
                }
                JSONArray jar = new JSONArray();
                if (subtitleItems != null) {
                    for (SubtitleItem s : subtitleItems) {
                        if (s.index == i && !TextUtils.isEmpty(s.subtitle.str)) {
                            JSONObject jo = new JSONObject();
                            jo.put("type", s.subtitle.type);
                            JSONObject attr = new JSONObject();
                            attr.put("text", s.subtitle.str);
                            jo.put("attr", attr);
                            jar.put(jo);
                        }
                    }
                    if (jar.length() > 0)
                        ob.put("replaces", jar);
                }
                ar.put(ob);
            }
            return ar.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 切换模板
     *
     * @param templateName 模板名
     */
    private void switchTemplate(String templateName) {
        // Only one commit runs at a time. Switching to a different template drops the old subtitle
        // rows, so no text replacements are sent until the subtitle panel rebuilds them.
        if (ifCommit || templateName == null) {
            return;
        }
        if (!templateName.equals(currentTemplateName)) {
            defaultSubtitles.clear();
            subtitleItems.clear();
        }
        // The gate is set before the thread starts and cleared only in the UI block, after the
        // player starts.
        ifCommit = true;
        currentTemplateName = templateName;

        if (Myapplication.TEST) {
            mTemplate = new SXTemplate("/sdcard/template/dynamic/template", SXTemplate.TemplateUsage.kForPreview);
        } else {
            mTemplate = new SXTemplate(downloadPath + "/" + currentTemplateName, SXTemplate.TemplateUsage.kForPreview);
        }
        mTemplate.setReplaceableJson(getJson(getExternalCacheDir().getPath()));
        mTemplate.enableSourcePrepare();
        mTemplate.setDrawTextCacheDir(getExternalCacheDir().getPath());
        // 开启子线程渲染
        new Thread() {
            @Override
            public void run() {
                // The field is read once so that the UI block below uses the same template that
                // was committed.
                SXTemplate template = mTemplate;
                // 渲染前准备工作，commit
                template.commit();

                // 添加水印
                template.addWatermark(Myapplication.getInstance().getWaterMarkPath(), new Point(50, 50),
                        new PointF(0.5625f, 0.5625f), 0, 0);
                DynamicTemplateActivity.this.runOnUiThread(() -> {
                    // A screen closed during the commit gets no player.
                    if (isDestroyed()) {
                        return;
                    }
                    // 初始化模板播放进度条、时间等信息
                    int duration = template.realDuration();
                    seekBar.setMax(duration);
                    int m = duration / template.frameRate() / 60;
                    int s = (duration / template.frameRate()) % 60;
                    tvTotal.setText(String.format("%02d:%02d", m, s));

                    // 预览界面初始化，并设置模板
                    mPlayer = mPlayerView.setTemplate(template);
                    ivPlay.setSelected(true);
                    btnPlay.setVisibility(View.GONE);
                    if (dynamicMusicAdapter != null && dynamicMusicAdapter.getSelectViewHolder() != null)
                        dynamicMusicAdapter.getSelectViewHolder().iv_play.setSelected(true);
                    seekBar.setProgress(0);
                    mPlayer.start();
                    // Reopens the gate so the next switchTemplate call is accepted.
                    ifCommit = false;
                });
            }
        }.start();
    }

    /**
     * Minutes are not capped at 59, so 3725 s is shown as 62:05.
     */
    private void updateTimestamp(int time) {
        int m = time / 60;
        int s = time % 60;
        tvCurrent.setText(String.format("%02d:%02d", m, s));
    }

}
