/*
 * Lets the user view a list of image and video paths one at a time, delete or replace entries, and
 * return the edited list to the caller. start passes the list and a starting index as intent
 * extras, and onCreate reads them into path and index, which every later step shares.
 * setUpResource shows the entry at an index: a video plays muted in an ExoPlayer view, and an
 * image loads into an ImageView through Glide. Any earlier player is released first. Taps on the
 * thumbnail strip, deletion and Matisse replacement each update path or index and then call
 * setUpResource. Close and save hand both back through setResult.
 */
package com.quaveren.jijian.dynamictemplate;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.quaveren.jijian.R;
import com.quaveren.jijian.dynamictemplate.adapter.DynamicResourceAdapter;
import com.quaveren.jijian.utils.ToastUtil;
import com.quaveren.jijian.utils.Utils;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class DynamicResourceEditActivity extends AppCompatActivity implements View.OnClickListener {
    private ImageView cropView;
    private TextView tvNumber, tvReplace, tvSave;
    private ImageView ivClose, ivDelete;
    private RecyclerView recyclerView;
    private ArrayList<String> path;
    private DynamicResourceAdapter adapter;
    /**
     * Position of the entry shown; after a deletion it is kept within the bounds of path.
     */
    private int index;
    private SimpleExoPlayer player;
    private StyledPlayerView mVideoView;
    /**
     * Whether the player was set to play when the activity stopped; onStart resumes playback only
     * in that case.
     */
    private boolean resumePlay;
    private static final int REQUEST_SINGLE_MEDIA = 11;

    /**
     * context must be an AppCompatActivity because it is cast to start for a result, and paths
     * must be an ArrayList for the cast passed to putStringArrayListExtra.
     */
    public static void start(Context context, List<String> paths, int index, int requestCode) {
        Intent intent = new Intent(context, DynamicResourceEditActivity.class);
        intent.putStringArrayListExtra("path", (ArrayList<String>) paths);
        intent.putExtra("index", index);
        ((AppCompatActivity) context).startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dynamic_resource_edit);
        path = getIntent().getStringArrayListExtra("path");
        index = getIntent().getIntExtra("index", 0);
        // initView already shows the entry at index through setUpResource, so path and index must
        // be read before it runs.
        initView();
        initListener();
        initRecyclerView();
    }

    private void initRecyclerView() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        adapter = new DynamicResourceAdapter(this);
        adapter.setUseForEdit(true);
        recyclerView.setAdapter(adapter);
        adapter.updateData(path);
        adapter.setListener(new DynamicResourceAdapter.OnResourceItemClick() {
            @Override
            public void onItemClick(int index) {
            }

            @Override
            public void onItemEditClick(int position) {
                // setUpResource takes the position as an argument, so updating index afterwards
                // does not change what is displayed.
                setUpResource(position);
                index = position;
            }
        });
        // Highlights the starting entry; notifyItemChanged redraws just that row.
        adapter.setSelectPosition(index);
        adapter.notifyItemChanged(index);
    }

    private void initView() {
        ivClose = findViewById(R.id.iv_close);
        tvNumber = findViewById(R.id.tv_number);
        ivDelete = findViewById(R.id.iv_delete);
        cropView = findViewById(R.id.UCropView);
        recyclerView = findViewById(R.id.recycler);
        tvReplace = findViewById(R.id.tv_replace);
        tvSave = findViewById(R.id.tv_save);
        mVideoView = findViewById(R.id.video_view);
        setUpResource(index);
    }

    private void setUpResource(int index) {
        // The counter is 1-based: index 0 of 3 entries shows "1/3".
        tvNumber.setText((index + 1) + "/" + path.size());
        // Free the player of the previously shown resource
        if (player != null) {
            player.release();
            player = null;
        }
        // Utils.ifVideo decides which of the two views is used; the other is hidden, so only one
        // is visible at a time.
        if (Utils.ifVideo(path.get(index))) {
            mVideoView.setVisibility(View.VISIBLE);
            cropView.setVisibility(View.GONE);
            player = new SimpleExoPlayer.Builder(this).build();
            mVideoView.setPlayer(player);
            mVideoView.setShowNextButton(false);
            mVideoView.setShowPreviousButton(false);
            mVideoView.setShowRewindButton(false);
            mVideoView.setShowFastForwardButton(false);
            mVideoView.setControllerAutoShow(false);
            MediaItem mediaItem = MediaItem.fromUri(path.get(index));
            player.setMediaItem(mediaItem);
            // Playback is muted and starts as soon as the player is prepared.
            player.setVolume(0f);
            player.prepare();
            player.play();
        } else {
            cropView.setVisibility(View.VISIBLE);
            mVideoView.setVisibility(View.GONE);
            Glide.with(this).load(path.get(index)).into(cropView);
        }
    }

    private void initListener() {
        ivClose.setOnClickListener(this::onClick);
        ivDelete.setOnClickListener(this::onClick);
        tvReplace.setOnClickListener(this::onClick);
        tvSave.setOnClickListener(this::onClick);
    }

    @Override
    public void onClick(View v) {
        // Close and save share this branch, so both return the current list and index with
        // RESULT_OK.
        switch (v.getId()) {
            case R.id.iv_close:
            case R.id.tv_save: {
                Intent intent = new Intent();
                intent.putStringArrayListExtra("path", path);
                intent.putExtra("index", index);
                setResult(RESULT_OK, intent);
                finish();
            }
            break;
            case R.id.iv_delete: {
                // At least one entry must remain; with a single entry a toast is shown and the
                // list stays unchanged.
                if (path.size() <= 1) {
                    ToastUtil.showToast(this, "最后一个素材不可删除。");
                    return;
                }
                path.remove(index);
                // Deleting the last entry moves index back: deleting index 2 of 3 leaves 2 entries
                // and index 1. Otherwise index now points at the entry that followed the removed
                // one.
                if (index >= path.size()) {
                    index = path.size() - 1;
                }
                adapter.setSelectPosition(index);
                // The whole list is refreshed because removal shifts the positions of all later
                // entries.
                adapter.notifyDataSetChanged();
                setUpResource(index);
            }
            break;
            case R.id.tv_replace: {
                // Opens Matisse for one video or image (MP4, QuickTime, JPEG, PNG or GIF); the
                // choice returns in onActivityResult under REQUEST_SINGLE_MEDIA.
                Matisse.from(this)
                        .choose(EnumSet.of(MimeType.MP4, MimeType.JPEG, MimeType.PNG, MimeType.GIF, MimeType.QUICKTIME), false)
                        .maxSelectable(1)
                        .showSingleMediaType(true)
                        .picDetail(false)
                        .countable(false)
                        .showBottom(false)
                        .theme(R.style.Matisse_Dracula)
                        .forResult(REQUEST_SINGLE_MEDIA);
            }
            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SINGLE_MEDIA && resultCode == RESULT_OK) {
            // The picked path replaces the entry at the current index in place, so the list's size
            // and order stay the same.
            path.set(index, Matisse.obtainPathResult(data).get(0));
            adapter.notifyItemChanged(index);
            setUpResource(index);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (player != null && resumePlay) {
            player.play();
        }
    }

    @Override
    protected void onStop() {
        if (player != null) {
            // Records whether playback was on before pausing, so a video the user paused stays
            // paused when the activity starts again.
            resumePlay = player.getPlayWhenReady();
            player.pause();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Releases the player of the entry shown last; setUpResource releases earlier ones when
        // switching entries.
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }
}
