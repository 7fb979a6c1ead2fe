/*
 * Previews a template live in an SXPlayerSurfaceView. The fragment arguments carry a
 * replaceable-source JSON string and a template path. initView configures the template and gets
 * the player from the view, then commits the template and adds a watermark on a background thread
 * before starting the player. That thread and onDestroy share a lock and the mDestroyed flag, so
 * the player is not started after it has been stopped. Save hides this fragment and asks the host,
 * which must be a TemplateEditActivity, to render.
 */
package com.quaveren.jijian.standardtemplate;

import android.graphics.Point;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.View;

import com.quaveren.jijian.Myapplication;
import com.quaveren.jijian.R;
import com.quaveren.jijian.base.BaseFragment;
import com.quaveren.sxvideoengine.SXPlayerSurfaceView;
import com.quaveren.sxvideoengine.SXTemplate;
import com.quaveren.sxvideoengine.SXTemplatePlayer;

public class RealtimePreviewFragment extends BaseFragment implements View.OnClickListener {
    private String mSources;
    private SXTemplate mTemplate;
    private SXPlayerSurfaceView mPlayerView;
    private SXTemplatePlayer mPlayer;
    private boolean mDestroyed;

    public RealtimePreviewFragment() {
    }

    /**
     * The keys "resources" and "templatePath" must match the ones initArguments reads.
     */
    public static RealtimePreviewFragment newInstance(String sources, String template) {
        RealtimePreviewFragment preview = new RealtimePreviewFragment();
        Bundle args = new Bundle();
        args.putString("resources", sources);
        args.putString("templatePath", template);
        preview.setArguments(args);
        return preview;
    }

    @Override
    protected void initListener() {
    }

    @Override
    protected int initRootView() {
        return R.layout.fragment_realtime_preview;
    }

    @Override
    protected void initArguments(Bundle bundle) {
        mSources = bundle.getString("resources");
        // initView reads mTemplate, so this method must run before it.
        mTemplate = new SXTemplate(bundle.getString("templatePath"), SXTemplate.TemplateUsage.kForPreview);
    }

    @Override
    protected void initView() {
        mPlayerView = (SXPlayerSurfaceView) mRootView.findViewById(R.id.surface_view);
        mTemplate.setReplaceableJson(mSources);
        mTemplate.enableSourcePrepare();
        mTemplate.setDrawTextCacheDir(mActivity.getExternalCacheDir().getPath());
        // The player handle is taken on the main thread before the background work, so onDestroy
        // can stop it even if the commit has not finished.
        mPlayer = mPlayerView.setTemplate(mTemplate);
        // commit and the watermark run off the main thread, and the player starts only after both
        // finish.
        new Thread(() -> {
            mTemplate.commit();
            mTemplate.addWatermark(
                    Myapplication.getInstance().getWaterMarkPath(),
                    new Point(50, 50),
                    new PointF(1, 1),
                    0,
                    0
            );
            // The fragment instance is the lock onDestroy also takes, and checking mDestroyed
            // inside it keeps a late start from following stop.
            synchronized (RealtimePreviewFragment.this) {
                if (!mDestroyed) {
                    mPlayer.start();
                }
            }
        }).start();
        findViewById(R.id.content).setOnClickListener(this);
        findViewById(R.id.close).setOnClickListener(this);
        findViewById(R.id.save).setOnClickListener(this);
    }

    @Override
    protected void onLazyLoad() {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        synchronized (this) {
            mDestroyed = true;
            // mPlayer is set in initView, so this assumes the view was created.
            mPlayer.stop();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.close:
            case R.id.content:
                mActivity.onBackPressed();
                break;
            case R.id.save:
                ((TemplateEditActivity) mActivity).hideDetailFragment();
                ((TemplateEditActivity) mActivity).render();
                break;
        }
    }
}
