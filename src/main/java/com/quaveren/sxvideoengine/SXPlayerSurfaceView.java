package com.quaveren.sxvideoengine;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * The surface a template plays on. Each setTemplate gives a new player and releases the one
 * before; the play callback set here goes to whichever player is current.
 */
public class SXPlayerSurfaceView extends SurfaceView {
    private SXTemplatePlayer mPlayer;
    private SXTemplatePlayer.PlayStateListener mPlayCallback;

    public SXPlayerSurfaceView(Context context) {
        super(context);
    }

    public SXPlayerSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SXPlayerSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SXTemplatePlayer setTemplate(SXTemplate template) {
        if (mPlayer != null) {
            mPlayer.release();
        }
        mPlayer = new SXTemplatePlayer(template, getHolder().getSurface());
        mPlayer.setPlayStateListener(mPlayCallback);
        return mPlayer;
    }

    public void setPlayCallback(SXTemplatePlayer.PlayStateListener callback) {
        mPlayCallback = callback;
        if (mPlayer != null) {
            mPlayer.setPlayStateListener(callback);
        }
    }
}
