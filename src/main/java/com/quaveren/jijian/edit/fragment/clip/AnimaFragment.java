/*
 * Lets the user pick an animation for the currently selected media track and set how long it
 * lasts. When the view is built, a background task fetches the animation list for the given
 * category, puts a "none" entry first, and posts REQUEST_FINISH to a main-thread handler. The
 * handler fills the adapter and restores the earlier choice from a static map keyed by track id. A
 * pick removes the effect held in animationEffect and applies the new one from an unzipped local
 * folder, downloading it first when absent. The seek bar maps a share of the clip length to the
 * effect length and replays a preview window.
 */
package com.quaveren.jijian.edit.fragment.clip;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quaveren.jijian.R;
import com.quaveren.jijian.base.BaseFragment;
import com.quaveren.jijian.base.CategoryModel;
import com.quaveren.jijian.base.ListData;
import com.quaveren.jijian.edit.EditActivity;
import com.quaveren.jijian.edit.adapter.AnimaAdapter;
import com.quaveren.jijian.edit.data.ActionItem;
import com.quaveren.jijian.edit.data.AnimationModel;
import com.quaveren.jijian.edit.listener.OnActionClickListener;
import com.quaveren.jijian.edit.manager.TrackActionManager;
import com.quaveren.jijian.utils.AppExecutors;
import com.quaveren.jijian.utils.OkHttpPool;
import com.quaveren.sxedit.SXAnimationEffect;
import com.quaveren.sxedit.SXMediaTrack;
import com.quaveren.sxedit.types.SXEffectTimeFollowType;
import com.quaveren.sxvideoengine.SXTemplate;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AnimaFragment extends BaseFragment  implements OnActionClickListener {

    /**
     * What codes for the handler: the list request has finished, or a download has been unzipped
     * and can be applied.
     */
    private static final int REQUEST_FINISH = 1001;
    private static final int DOWNLOAD_FINISH = 1002;
    private RecyclerView mItem1_recycler;
    private ArrayList<ActionItem> itemArrayList = new ArrayList<>();

    /**
     * Compared against AnimationModel.LOOP, ENTER and EXIT to choose timing and preview window; it
     * also decides whether a stored record counts as this panel's selection.
     */
    private int mAnimType;
    private SeekBar seekBar;
    private View seekBarGroup;
    private TextView mTvStart;
    private TextView mTvEnd;
    //<trackid,animation>
    private static Map<String, AnimationModel> animations = new HashMap<>();
    /**
     * Read once in initView from the current selection and cast, so the selection must be a media
     * track when the panel opens.
     */
    private SXMediaTrack track;
    /**
     * The one effect this fragment manages; null when none is applied. removeAnim deletes it and
     * the seek bar resizes it.
     */
    private SXAnimationEffect animationEffect;
    private AnimaAdapter adapter;
    /**
     * Folder where animation archives are downloaded and unzipped; each item's files live in a
     * subfolder named from its address.
     */
    private String downloadPath;
    private String category_id;

    /**
     * Instances come from newInstance, which attaches the arguments that initArguments reads.
     */
    private AnimaFragment() {}

    /**
     * Stores the animation type and category id under the keys that initArguments reads back.
     */
    public static AnimaFragment newInstance(int animType,String category_id){
        AnimaFragment fragment = new AnimaFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("type",animType);
        bundle.putString("categoryId",category_id);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected int initRootView() {
        return R.layout.fragment_animation;
    }

    @Override
    protected void initArguments(Bundle arguments) {
        // A missing type falls back to 0.
        mAnimType = arguments.getInt("type",0);
        category_id = arguments.getString("categoryId");
    }

    @Override
    protected void initView() {
        // Lives under the app's external files directory "resource", in the subfolder videoAnim.
        downloadPath = getActivity().getExternalFilesDir("resource").getAbsolutePath()+"/videoAnim";
        mItem1_recycler = mRootView.findViewById(R.id.item1_recycler);
        seekBar = mRootView.findViewById(R.id.seekBar);
        seekBarGroup = findViewById(R.id.seekbar_group);
        mTvStart = findViewById(R.id.tv_seekbar_start);
        mTvEnd = findViewById(R.id.tv_seekbar_end);
        track = (SXMediaTrack) TrackActionManager.getInstance().getCurrentSelectTrack();
        adapter = new AnimaAdapter(mActivity);
        adapter.setActionClickListener(this);
        mItem1_recycler.setAdapter(adapter);
        LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(mActivity,LinearLayoutManager.HORIZONTAL, false);
        mItem1_recycler.setLayoutManager(mLinearLayoutManager);
        // Labels show one decimal; a 4.26 s clip shows "4.3s" on the right and "0.0s" on the left.
        mTvStart.setText(String.format("%.1fs",0.0f));
        mTvEnd.setText(String.format("%.1fs",track.getDuration()));
        //请求数据
        AppExecutors.getInstance().networkIO().execute(()->{
            try {
                // The server receives the engine version with any ".beta" marker removed.
                String coreVersion = SXTemplate.getVECurrentVersion();
                if(coreVersion.contains(".beta")){
                    coreVersion = coreVersion.replace(".beta","");
                }
                // The body asks for type 8 in the given category, with the category id inserted
                // unquoted and a page size of 10000 so the whole category comes back in one page.
                String request = OkHttpPool.request("https://media-api.example/source/sources/list", "{\"type\":8,\"category_id\":" + category_id + ",\"page_size\":10000, \"core_version\":\"" +coreVersion+"\", \"app_version\":\"1.0.6\"}");
                CategoryModel categoryModel = OkHttpPool.GSON_INSTANCE.fromJson(request, CategoryModel.class);
                // Cleared before refilling so a repeated load does not append; the list is filled
                // here on the worker and read by the handler only after the message arrives.
                itemArrayList.clear();
                //添加一个无项目
                itemArrayList.add(new ActionItem("无","",""));
                // Server entries keep their order after the "none" entry, whose empty srcPath
                // onActionClick treats as removal.
                for (ListData listData : categoryModel.data.list) {
                    itemArrayList.add(OkHttpPool.changeData(listData));
                }
                // Posted only on success; on any exception the trace is printed and the adapter
                // keeps its previous data.
                handler.sendEmptyMessage(REQUEST_FINISH);
            }catch (Exception e){
                e.printStackTrace();
            }
        });

    }

    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that builds
     * the fragment; network and download callbacks reach the UI through it.
     */
    private  Handler handler = new Handler(){
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what){
                case REQUEST_FINISH:
                    adapter.updateData(itemArrayList);
                    AnimationModel animationModel = animations.get(track.getTrackId());
                    // A stored pick is shown only when it belongs to this panel's type; a track
                    // with an ENTER record shows "none" in the EXIT panel.
                    if(animationModel != null && animationModel.type == mAnimType)
                        adapter.setSelectedItemName(animationModel.resName);
                    else adapter.setSelectedItemName("无");
                    if(animationModel != null) {
                        //更新seekbar位置
                        List<SXAnimationEffect> animations = track.getAnimations();
                        if (animations != null && animations.size() > 0) {
                            // The track's first animation becomes the managed effect whenever any
                            // record exists, even one of another type, so the next pick in this
                            // panel removes it.
                            animationEffect = animations.get(0);
                            if (animationModel.type == mAnimType) {
                                seekBarGroup.setVisibility(View.VISIBLE);
                                // Progress is the effect length as a percentage of the clip,
                                // truncated: 1.5 s on a 5 s clip gives 30.
                                seekBar.setProgress((int) (animationEffect.getDuration() / track.getDuration() * 100));
                            }
                        }
                    }
                    break;
                case DOWNLOAD_FINISH:
                    removeAnim();
                    // The message carries {unzipped folder path, item name}, built in the download
                    // callback.
                    addAnim(((String[])msg.obj)[0],((String[])msg.obj)[1]);
                    break;
            }
        }
    };

    @Override
    protected void initListener() {
        mRootView.setOnClickListener(v -> {
            //防止穿透
        });
        // Submit only hides the panel; every change has already been applied to the track.
        findViewById(R.id.iv_submit).setOnClickListener(v -> TrackActionManager.getInstance().hideDetailFragment());
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Converts progress to seconds: with a max of 100, progress 30 on a 5 s clip gives 1.5
            // s. The left label is updated for every change, including setProgress calls from
            // code, while the effect is changed only for user drags.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                //progress 传过来的是百分比
                double duration = (double) progress / seekBar.getMax() * track.getDuration();
                //duration 就是时间
                if(fromUser && animationEffect!=null) {
                    // Except for LOOP, the cycle length follows the duration so one cycle fills
                    // the effect.
                    animationEffect.setDuration(duration);
                    if(mAnimType != AnimationModel.LOOP)animationEffect.setDurationOfOneCycle(duration);
                    // Pushes the resized effect to the track before the preview is played.
                    TrackActionManager.getInstance().updateTrackAnimation();

                    // Preview window. LOOP plays the whole clip. ENTER plays from the clip
                    // start for the effect length, capped at the clip. Otherwise the window ends
                    // at the clip end. For example, a clip at 2 s lasting 5 s with a 1.5 s effect
                    // previews 5.5 to 7 s.
                    double start;
                    double stop;
                    if(mAnimType == AnimationModel.LOOP){
                        start = track.getStartTime();
                        stop = start + track.getDuration();
                    }else if(mAnimType == AnimationModel.ENTER){
                        start = track.getStartTime();
                        if(track.getDuration()>duration)
                            stop = start+ duration;
                        else stop = start + track.getDuration();
                    }else {
                        start = track.getStartTime();
                        stop = start + track.getDuration();
                        // When the clip end comes before the effect length, the window starts at
                        // zero: an end at 1 s with a 1.5 s effect previews 0 to 1 s.
                        if(stop < duration)start = 0;
                        else start = stop - duration;
                    }
                    ((EditActivity)mActivity).preview(start,stop);
                }
                ((TextView)findViewById(R.id.tv_seekbar_start)).setText(String.format("%.1fs",duration));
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
    protected void onLazyLoad() {

    }

    @Override
    public void onActionClick(ActionItem action) {
        //先删除所有
        removeAnim();
        // The "none" entry has an empty srcPath, so after removal the track is refreshed, the seek
        // bar hidden and nothing added; its record in the static map is left unchanged.
        if(TextUtils.isEmpty(action.srcPath)){
            TrackActionManager.getInstance().updateTrackAnimation();
            seekBarGroup.setVisibility(View.GONE);
            return;
        }
        // actionType is used as the download address, and its derived name names both the cached
        // folder and the path passed on after unzipping, so a second pick of the same item skips
        // the download.
        File destFile = new File(downloadPath, OkHttpPool.getUrlName(action.actionType));
        if (!destFile.exists()) {
            OkHttpPool.download(action.actionType, downloadPath, new OkHttpPool.DownloadListener() {
                @Override
                public void onSuccess(File file) {
                    // The archive is unpacked into downloadPath before the handler is told, so
                    // addAnim runs on the main thread with files present.
                    OkHttpPool.unZipFile(file, downloadPath, true);
                    Message message = handler.obtainMessage();
                    message.what = DOWNLOAD_FINISH;
                    message.obj = new String[]{downloadPath+"/"+OkHttpPool.getUrlName(action.actionType),action.actionName};
                    handler.sendMessage(message);
                }

                @Override
                public void onFail(Exception e) {

                }

                @Override
                public void onProgress(int progress) {

                }
            });
        }else {
            // Cached items are applied straight away on the calling thread, with no message round
            // trip.
            addAnim(destFile.getAbsolutePath(),action.actionName);
        }
    }

    /**
     * Adds the animation at path to the track and places it by panel type, then records the pick
     * so reopening this panel restores it. If the engine returns no effect, the path is logged and
     * nothing is recorded, but the seek bar stays visible.
     */
    private void addAnim(String path,String resName) {
        seekBarGroup.setVisibility(View.VISIBLE);
        //添加
        animationEffect = track.addAnimation(path,3, 0);

        if(animationEffect==null){
            Log.e("animationEffect",path);
            return;
        }

        double start = 0;
        double stop = 0;
        // The effect is placed by type. LOOP is stretched to the clip. EXIT follows the end
        // and previews the last 3 s, or from zero when the clip ends before 3 s. ENTER follows
        // the start and previews the first 3 s, or the whole clip if shorter.
        if(mAnimType == AnimationModel.LOOP){
            animationEffect.setDuration(track.getDuration());
            start = track.getStartTime();
            stop = start + track.getDuration();
        }else if(mAnimType == AnimationModel.EXIT) {
            animationEffect.setEffectFollowType(SXEffectTimeFollowType.FOLLOW_END);
            // A clip at 2 s lasting 5 s ends at 7 s, so the EXIT preview runs from 4 to 7 s.
            stop = track.getStartTime() + track.getDuration();
            if (stop < 3)start = 0;
            else  start = stop - 3;
        }else if(mAnimType == AnimationModel.ENTER){
            animationEffect.setEffectFollowType(SXEffectTimeFollowType.FOLLOW_START);
            start = track.getStartTime();
            if(track.getDuration()>3) stop = start+3;
            else stop = start + track.getDuration();
        }
        // The seek bar starts at the effect's placed length relative to the clip.
        seekBar.setProgress((int) (animationEffect.getDuration()/track.getDuration()*100));
        //记录数据
        AnimationModel model = new AnimationModel();
        // The record is overwritten per track, so a track remembers only its latest pick of any
        // type.
        model.id = animationEffect.getEffectId();
        model.type = mAnimType;
        model.resName = resName;
        animations.put(track.getTrackId(),model);

        // Pushes the new effect to the track before the preview is played.
        TrackActionManager.getInstance().updateTrackAnimation();
        //预览
        ((EditActivity)mActivity).preview(start,stop);
    }

    /**
     * Removes only the effect held in the field and clears it, so a repeated call does nothing.
     */
    private void removeAnim(){
        if(animationEffect!=null){
            track.removeAnimation(animationEffect.getEffectId());
            animationEffect = null;
        }
    }

}
