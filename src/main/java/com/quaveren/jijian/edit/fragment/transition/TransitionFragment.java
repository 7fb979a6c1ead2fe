/*
 * Lets the user pick a transition effect for one clip of the editor's main track group, tune its
 * length with a seek bar, or apply it to every clip. initView reads the clip chosen by the "id"
 * argument and fetches the transition catalogue on a network thread. The handler then fills two
 * lists: category titles on top and transition items below. Picking an item downloads and unzips
 * its archive into downloadPath when no local copy exists, then attaches it to the clip. Every
 * change ends in updateMainTracks so the timeline and the current frame show the new state.
 */
package com.quaveren.jijian.edit.fragment.transition;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quaveren.jijian.R;
import com.quaveren.jijian.base.BaseFragment;
import com.quaveren.jijian.edit.EditActivity;
import com.quaveren.jijian.edit.adapter.TitleAdapter;
import com.quaveren.jijian.edit.adapter.TransitionItemAdapter;
import com.quaveren.jijian.edit.data.ActionItem;
import com.quaveren.jijian.edit.listener.ActionListener;
import com.quaveren.jijian.edit.listener.OnActionClickListener;
import com.quaveren.jijian.edit.manager.ActionManager;
import com.quaveren.jijian.edit.manager.TrackActionManager;
import com.quaveren.jijian.utils.AppExecutors;
import com.quaveren.jijian.utils.OkHttpPool;
import com.quaveren.sxedit.SXMediaTrack;
import com.quaveren.sxedit.SXTrack;
import com.quaveren.sxedit.SXTrackGroup;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Serves as the click listener for both adapters, so onActionClick must tell category titles from
 * transition items by their actionType.
 */
public class TransitionFragment extends BaseFragment implements OnActionClickListener {
    private RecyclerView mTitle_recycler;
    private RecyclerView mItem1_recycler;
    private SeekBar mSeekBar;
    private ImageView mIv_submit;
    private TextView tvDuration;
    private TitleAdapter titleAdapter;
    private final String folderName = "视频转场";
    private ArrayList<String> titleList = new ArrayList<>();
    /**
     * Maps each category title to its transition items. The background fetch replaces this map,
     * and the handler and onActionClick look it up by title.
     */
    private HashMap<String, List<ActionItem>> itemArrayMap = new HashMap<>();
    private String downloadPath;
    private TransitionItemAdapter adapter;
    private String trackId;
    private SXMediaTrack track;
    private View seekbarGroup;
    /**
     * Longest transition the seek bar can express, in seconds judging by the "%.1fs" label. Every
     * default transition uses half of it.
     */
    private double maxDuration;
    private SXTrackGroup mainGroup;
    private ArrayList<ActionItem> itemArrayList;

    @Override
    protected void initArguments(Bundle bundle) {
        // Id of the clip being edited. initView needs it to look the track up in the main group.
        trackId = bundle.getString("id");
    }

    @Override
    protected int initRootView() {
        return R.layout.fragment_edit_transition;
    }

    /**
     * Message codes for the handler. They carry network and download results back to the thread
     * that owns the views.
     */
    private static final int REQUEST_FINISH = 1001;
    private static final int DOWNLOAD_FINISH = 1002;
    private static final int DOWNLOAD_FINISH_ALL = 1003;

    @Override
    protected void initView() {
        // Archives are unzipped here. Both the file-exists checks and checkSelection build local
        // paths from this same base.
        downloadPath = getActivity().getExternalFilesDir("resource").getAbsolutePath() + "/" + "transition";

        mTitle_recycler = mRootView.findViewById(R.id.title_recycler);
        mItem1_recycler = mRootView.findViewById(R.id.item1_recycler);
        mSeekBar = mRootView.findViewById(R.id.seekBar);
        mIv_submit = mRootView.findViewById(R.id.iv_submit);

        titleAdapter = new TitleAdapter(mActivity);
        titleAdapter.setActionClickListener(this);
        mTitle_recycler.setAdapter(titleAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mActivity, RecyclerView.HORIZONTAL, false);
        mTitle_recycler.setLayoutManager(layoutManager);

        seekbarGroup = findViewById(R.id.group_seekbar);
        tvDuration = (TextView) findViewById(R.id.tv_duration);

        ActionListener listener = ActionManager.getInstance().getListener();
        mainGroup = listener.getMainGroup();
        // The cast assumes every track in the main group is an SXMediaTrack. The apply-all code
        // makes the same assumption.
        track = (SXMediaTrack) mainGroup.getTrack(trackId);
        maxDuration = 2;
        // The duration controls show only when the clip already has a transition. Otherwise they
        // appear once applyTransition runs.
        if (track.hasTransition()) {
            double transitionDuration = track.getTransitionDuration();
            seekbarGroup.setVisibility(View.VISIBLE);
            updateSeekBar(transitionDuration);
        }

        adapter = new TransitionItemAdapter(mActivity);
        adapter.setActionClickListener(this);
        mItem1_recycler.setAdapter(adapter);
        LinearLayoutManager layoutManager1 = new LinearLayoutManager(mActivity, RecyclerView.HORIZONTAL, false);
        mItem1_recycler.setLayoutManager(layoutManager1);

        AppExecutors.getInstance().networkIO().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The map and titleList are filled off the main thread. Only the handler
                    // message moves the data into the adapters. On IOException no message is sent,
                    // so both lists stay empty.
                    itemArrayMap = OkHttpPool.getDataList(6, titleList, true, false);
                    handler.sendEmptyMessage(REQUEST_FINISH);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Highlights the item whose local unzipped path matches the clip's current transition
     * resource. If the clip has no resource path, the selection is left untouched. If no item
     * matches, the first item is selected.
     */
    private void checkSelection(List<ActionItem> itemArrayList) {
        String resourcePath = track.getTransitionResource().getResourcePath();
        if (TextUtils.isEmpty(resourcePath)) {
            return;
        }
        for (int i = 0; i < itemArrayList.size(); i++) {
            // Items with an empty actionType have no download URL, so they can never match and are
            // skipped.
            if (!TextUtils.isEmpty(itemArrayList.get(i).actionType)) {
                if (resourcePath.equals(downloadPath + "/" + OkHttpPool.getUrlName(itemArrayList.get(i).actionType))) {
                    adapter.setSelectedPosition(i);
                    return;
                }
            }
        }
        adapter.setSelectedPosition(0);
    }

    @Override
    protected void initListener() {
        // Registering a listener makes the root clickable, so taps on empty areas stop here and do
        // not reach views underneath.
        mRootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags change the clip. This keeps the programmatic setProgress in
                // updateSeekBar from feeding back into the track.
                if (fromUser) {
                    // Progress maps linearly onto 0..maxDuration. With progress 50 and maxDuration
                    // 2 the duration is 1.0 s, and the preview plays from 1.0 s before the clip's
                    // end to 1.0 s after it.
                    double duration = (progress / 100f) * maxDuration;
                    tvDuration.setText(String.format("%.1fs", duration));
                    track.setTransitionDuration(duration);
                    ActionManager.getInstance().getListener().updateCurrentFrame();
                    ((EditActivity) mActivity).preview(track.getStartTime() + track.getDuration() - duration, track.getStartTime() + track.getDuration() + duration);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        mIv_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The main tracks are rebuilt before the detail panel is hidden, so the timeline
                // already reflects the edit when it returns.
                updateMainTracks();
                TrackActionManager.getInstance().hideDetailFragment();
            }
        });
        findViewById(R.id.tv_applyall).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty path means no item has been picked, or the "无" entry was picked last.
                // Apply-all then strips the transition from every clip instead of adding one.
                if (TextUtils.isEmpty(path)) {
                    for (SXTrack mTrack : mainGroup.getTracks()) {
                        SXMediaTrack mediaTrack = (SXMediaTrack) mTrack;
                        mediaTrack.removeTransition();
                    }
                    updateMainTracks();
                    mActivity.onBackPressed();
                } else {
                    // The local file name comes from the item URL. An existing unzipped copy is
                    // applied at once; otherwise it is downloaded first.
                    File file = new File(downloadPath, OkHttpPool.getUrlName(path));
                    String resourcePath = file.getAbsolutePath();
                    if (file.exists()) {
                        for (SXTrack mTrack : mainGroup.getTracks()) {
                            SXMediaTrack mediaTrack = (SXMediaTrack) mTrack;
                            // Each clip gets half of maxDuration, 1.0 s with the default of 2. The
                            // seek bar and main tracks are refreshed once per clip inside the
                            // loop.
                            double transitionDuration = maxDuration / 2;
                            ActionManager.getInstance().getListener().addTransition(mediaTrack, resourcePath, transitionDuration);
                            updateSeekBar(transitionDuration);
                            updateMainTracks();
                        }
                        mActivity.onBackPressed();
                    } else {
                        OkHttpPool.download(path, downloadPath, new OkHttpPool.DownloadListener() {
                            @Override
                            public void onSuccess(File file) {
                                // This runs on the download callback. Only the message is handed
                                // to the handler, which then applies the transition to all clips
                                // and closes the screen.
                                OkHttpPool.unZipFile(file, downloadPath, true);
                                Message message = handler.obtainMessage();
                                message.what = DOWNLOAD_FINISH_ALL;
                                message.obj = resourcePath;
                                handler.sendMessage(message);
                            }

                            @Override
                            public void onFail(Exception e) {

                            }

                            @Override
                            public void onProgress(int progress) {

                            }
                        });
                    }
                }

            }
        });
        // Opens a fixed remote clip in the activity's video fragment.
        mRootView.findViewById(R.id.video).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((EditActivity) getActivity()).showVideoFragment("https://static.video-demo.example/2021/04/15/16/35/剪辑SDK——视频转场.mp4");
            }
        });
    }

    /**
     * Adds a transition at half the maximum length, syncs the seek bar, and rebuilds the main
     * tracks. It then previews the window centred on the clip's end, e.g. end−1.0 s to end+1.0 s
     * when maxDuration is 2.
     */
    private void applyTransition(String resourcePath) {
        seekbarGroup.setVisibility(View.VISIBLE);
        double transitionDuration = maxDuration / 2;
        ActionManager.getInstance().getListener().addTransition(track, resourcePath, transitionDuration);
        updateSeekBar(transitionDuration);
        updateMainTracks();
        ((EditActivity) mActivity).preview(track.getStartTime() + track.getDuration() - transitionDuration, track.getStartTime() + track.getDuration() + transitionDuration);
    }

    /**
     * URL of the most recently picked transition item, not a file path. The empty string means
     * none has been picked, or "无" was picked last.
     */
    private String path = "";

    @Override
    public void onActionClick(ActionItem actionItem) {
        String actionType = actionItem.actionType;
        // Title entries carry the type "text" and switch the item list to their category. Every
        // other type is a transition item, whose actionType holds its download URL.
        switch (actionType) {
            case "text":
                adapter.updateData(itemArrayMap.get(actionItem.actionName));
                checkSelection(itemArrayMap.get(actionItem.actionName));
                break;
            default:
                // The "无" entry clears the clip's transition and the remembered URL, so a later
                // apply-all removes transitions instead of adding one.
                if ("无".equals(actionItem.actionName)) {
                    this.path = "";
                    track.removeTransition();
                    seekbarGroup.setVisibility(View.GONE);
                    updateMainTracks();
                } else {
                    File file = new File(downloadPath, OkHttpPool.getUrlName(actionItem.actionType));
                    // The absolute path is captured before downloading. It travels in the message
                    // so the handler applies the same file the callback unzipped.
                    String path = file.getAbsolutePath();
                    // Remembers the URL for apply-all, before the download finishes.
                    this.path = actionItem.actionType;
                    if (!file.exists()) {
                        OkHttpPool.download(actionItem.actionType, downloadPath, new OkHttpPool.DownloadListener() {
                            @Override
                            public void onSuccess(File file) {
                                OkHttpPool.unZipFile(file, downloadPath, true);
                                Message message = handler.obtainMessage();
                                message.what = DOWNLOAD_FINISH;
                                // Applying happens through the handler, not inside the callback,
                                // so the view updates in applyTransition run on the handler's
                                // thread.
                                message.obj = path;
                                handler.sendMessage(message);
                            }

                            @Override
                            public void onFail(Exception e) {

                            }

                            @Override
                            public void onProgress(int progress) {

                            }
                        });
                    } else {
                        applyTransition(path);
                    }
                }
                break;
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REQUEST_FINISH:
                    titleAdapter.updateData(titleList);
                    // With no category the item list stays empty.
                    if (titleList.isEmpty()) break;
                    // The first category is shown by default, and checkSelection marks the clip's
                    // current transition in it.
                    adapter.updateData(itemArrayMap.get(titleList.get(0)));
                    checkSelection(itemArrayMap.get(titleList.get(0)));
                    break;
                case DOWNLOAD_FINISH:
                    // msg.obj is the absolute unzipped path set in onActionClick.
                    applyTransition((String) msg.obj);
                    break;
                case DOWNLOAD_FINISH_ALL:
                    // Applies the downloaded transition to every clip at half the maximum length,
                    // then leaves the screen.
                    for (SXTrack mTrack : mainGroup.getTracks()) {
                        SXMediaTrack mediaTrack = (SXMediaTrack) mTrack;
                        double transitionDuration = maxDuration / 2;
                        ActionManager.getInstance().getListener().addTransition(mediaTrack, (String) msg.obj, transitionDuration);
                        updateSeekBar(transitionDuration);
                        updateMainTracks();
                    }
                    mActivity.onBackPressed();
                    break;
            }
        }
    };

    /**
     * The order matters: the main group is refreshed before its track list is read, so the
     * timeline receives the updated tracks before the frame is redrawn.
     */
    private void updateMainTracks() {
        ActionListener listener = ActionManager.getInstance().getListener();
        listener.updateMainGroup();
        List<SXMediaTrack> mainTracks = listener.getMainTracks();
        TrackActionManager.getInstance().addMainTrack(mainTracks);
        ActionManager.getInstance().getListener().updateCurrentFrame();
    }

    private void updateSeekBar(double transitionDuration) {
        // The inverse of the seek bar mapping: 1.0 s of 2 gives progress 50. The cast truncates,
        // so 0.99 s gives 49.
        mSeekBar.setProgress((int) ((transitionDuration / maxDuration) * 100));
        tvDuration.setText(String.format("%.1fs", transitionDuration));
    }

    @Override
    protected void onLazyLoad() {

    }
}
