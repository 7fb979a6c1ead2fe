/*
 * Shows a horizontal list of blend modes for the selected media track and applies each pick at
 * once. The adapter is filled with the ten modes from getBlendList and marked with the track's
 * current mode. Each selection sets the mode on the track and redraws the current frame. The
 * submit button only hides the panel, since changes are applied as they are picked and nothing is
 * kept to undo them.
 */
package com.quaveren.jijian.edit.fragment.clip;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quaveren.jijian.R;
import com.quaveren.jijian.base.BaseFragment;
import com.quaveren.jijian.edit.EditActivity;
import com.quaveren.jijian.edit.adapter.BlendAdapter;
import com.quaveren.jijian.edit.manager.ActionManager;
import com.quaveren.jijian.edit.manager.TrackActionManager;
import com.quaveren.sxedit.SXMediaTrack;
import com.quaveren.sxedit.types.SXBlendMode;

import java.util.ArrayList;
import java.util.List;

public class BlendFragment extends BaseFragment {

    private View btnSubmit;
    private BlendAdapter blendAdapter;
    private RecyclerView listBlend;
    /**
     * Read once in initView from the current selection and cast, so the selection must be a media
     * track.
     */
    private SXMediaTrack track;

    @Override
    protected int initRootView() {
        return R.layout.fragment_blend;
    }

    @Override
    protected void initArguments(Bundle arguments) {

    }

    @Override
    protected void initView() {
        btnSubmit = findViewById(R.id.iv_submit);
        listBlend = findViewById(R.id.list_blend);
        track = (SXMediaTrack) TrackActionManager.getInstance().getCurrentSelectTrack();

        blendAdapter = new BlendAdapter();
        blendAdapter.setBlendModes(getBlendList());
        // Marks the track's existing mode, so the list opens showing the track's current state.
        blendAdapter.setSelectedMode(track.getBlendMode());
        listBlend.setLayoutManager(new LinearLayoutManager(mActivity, RecyclerView.HORIZONTAL, false));
        listBlend.setAdapter(blendAdapter);
    }

    @Override
    protected void initListener() {
        // Closes through the activity; the chosen mode is already on the track.
        btnSubmit.setOnClickListener(v -> {
            ((EditActivity)mActivity).hideDetailFragment();
        });

        blendAdapter.setOnSelectedListener(mode -> {
            // Each tap overwrites the track's mode; updateCurrentFrame makes the preview show it
            // immediately.
            track.setBlendMode(mode);
            ActionManager.getInstance().getListener().updateCurrentFrame();
        });
    }

    @Override
    protected void onLazyLoad() {

    }

    /**
     * Each entry pairs a localised label, a preview image from the app's bundled assets under
     * assets/blend/, and the engine mode it applies. The list order is the display order, starting
     * with NORMAL.
     */
    private List<BlendAdapter.BlendData> getBlendList(){
        List<BlendAdapter.BlendData> list = new ArrayList<>();
        list.add(new BlendAdapter.BlendData(getString(R.string.blend_normal)
                ,"file:///android_asset/assets/blend/" +
                "Normal.png"
                , SXBlendMode.NORMAL));
        list.add(new BlendAdapter.BlendData(getString(R.string.blend_lighten)
                ,"file:///android_asset/assets/blend/" +
                "Lighten.png"
                , SXBlendMode.LIGHTEN));
        list.add(new BlendAdapter.BlendData(getString(R.string.blend_darken)
                ,"file:///android_asset/assets/blend/" +
                "Darken.png"
                , SXBlendMode.DARKEN));
        list.add(new BlendAdapter.BlendData(getString(R.string.blend_multiply)
                ,"file:///android_asset/assets/blend/" +
                "Multiply.png"
                , SXBlendMode.MULTIPLY));
        list.add(new BlendAdapter.BlendData(getString(R.string.blend_average)
                ,"file:///android_asset/assets/blend/" +
                "Average.png"
                , SXBlendMode.AVERAGE));
        list.add(new BlendAdapter.BlendData(getString(R.string.blend_add)
                ,"file:///android_asset/assets/blend/" +
                "Add.png"
                , SXBlendMode.ADD));
        list.add(new BlendAdapter.BlendData(getString(R.string.blend_subtract)
                ,"file:///android_asset/assets/blend/" +
                "Subtract.png"
                , SXBlendMode.SUBTRACT));
        list.add(new BlendAdapter.BlendData(getString(R.string.blend_difference)
                ,"file:///android_asset/assets/blend/" +
                "Difference.png"
                , SXBlendMode.DIFFERENCE));
        list.add(new BlendAdapter.BlendData(getString(R.string.blend_screen)
                ,"file:///android_asset/assets/blend/" +
                "Screen.png"
                , SXBlendMode.SCREEN));
        list.add(new BlendAdapter.BlendData(getString(R.string.blend_overlay)
                ,"file:///android_asset/assets/blend/" +
                "Overlay.png"
                , SXBlendMode.OVERLAY));
        return list;
    }
}
