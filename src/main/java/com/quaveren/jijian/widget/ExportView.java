/*
 * Overlay that first shows an export in progress and then the finished result. setUpExportView
 * comes first: it makes the view visible, shows a thumbnail (an image file or a frame of a video),
 * sizes it, shows the progress square and texts, and binds the three click handlers;
 * setCurrentProgress then feeds the square. setUpPlayerView switches to the finished state and
 * plays the exported file in an ExoPlayer held in the player field, which the close, finish and
 * edit-again handlers and destroy release. ifForEdit, set by setUpExportView, decides whether
 * finishing also closes the hosting Activity.
 */
package com.quaveren.jijian.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.quaveren.jijian.R;
import com.quaveren.jijian.utils.Utils;

import java.io.File;

public class ExportView extends FrameLayout {
    private ImageView btn_export_close;
    private TextView tv_export_1;
    private TextView tv_export_finish;
    private TextView tv_saved;
    private TextView tv_export_2;
    private TextView tv_export_3;
    private ImageView export_iv;
    private SquareProcessView squareProcessView;
    private StyledPlayerView player_view;
    /**
     * The hosting Activity, cast from the constructor context; used to build the player and to
     * finish once an export in edit mode is done.
     */
    private Activity mActivity;
    /**
     * Set by setUpExportView; shows the edit-again action and makes the finish action close the
     * Activity.
     */
    private boolean ifForEdit;
    /**
     * Created by setUpPlayerView and null otherwise; each release path sets it back to null, so
     * later release attempts skip it.
     */
    private SimpleExoPlayer player;
    private TextView tv_edit_again;
    public ExportView(Context context) {
        this(context,null);
    }

    public ExportView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public ExportView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Throws ClassCastException when the context is not an Activity, e.g. an application
        // context.
        mActivity = (Activity)context;
        LayoutInflater.from(context).inflate(R.layout.export_view, this, true);
        btn_export_close = (ImageView) findViewById(R.id.btn_export_close);
        tv_export_1 = (TextView) findViewById(R.id.tv_export_1);
        tv_export_finish = (TextView) findViewById(R.id.tv_export_finish);
        tv_saved = (TextView) findViewById(R.id.tv_saved);
        tv_export_2 = (TextView) findViewById(R.id.tv_export_2);
        tv_export_3 = (TextView) findViewById(R.id.tv_export_3);
        export_iv = (ImageView) findViewById(R.id.export_iv);
        squareProcessView = (SquareProcessView) findViewById(R.id.squareProcessView);
        player_view = findViewById(R.id.player_view);
        tv_edit_again = findViewById(R.id.tv_edit_again);
        // The software layer stays until setUpPlayerView switches the view back to no layer before
        // the video surface shows.
        this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    public void setCurrentProgress(float progress) {
        squareProcessView.setCurrentProgress(progress);
    }

    /**
     * Builds a new player on each call and plays the file at path at once; setUpExportView has to
     * run first, since only there are the click handlers that release this player bound.
     */
    public void setUpPlayerView(String path) {
        player = new SimpleExoPlayer.Builder(mActivity).build();
        player_view.setPlayer(player);
        player_view.setShowNextButton(false);
        player_view.setShowPreviousButton(false);
        player_view.setShowRewindButton(false);
        player_view.setShowFastForwardButton(false);
        player_view.setControllerAutoShow(false);

        View surfaceView = player_view.getVideoSurfaceView();
        setLayerType(View.LAYER_TYPE_NONE, null);
        // The video surface is made transparent, ordered above the window, and keeps the screen on
        // while shown.
        if (surfaceView != null && surfaceView instanceof SurfaceView) {
            SurfaceView sfv = (SurfaceView) surfaceView;
            sfv.getHolder().setKeepScreenOn(true);
            sfv.getHolder().setFormat(PixelFormat.TRANSPARENT);
            sfv.setZOrderOnTop(true);
            sfv.setZOrderMediaOverlay(true);
        }
        MediaItem mediaItem = MediaItem.fromUri(Uri.fromFile(new File(path)));

        player.setMediaItem(mediaItem);
        player.prepare();
        player.play();

        // Swaps the progress state for the finished state; progress is reset to 0 so a later
        // export starts empty.
        player_view.setVisibility(View.VISIBLE);
        export_iv.setVisibility(View.INVISIBLE);
        squareProcessView.setCurrentProgress(0f);
        squareProcessView.setVisibility(View.GONE);
        tv_export_1.setVisibility(View.GONE);
        tv_export_2.setVisibility(View.GONE);
        tv_export_3.setVisibility(View.GONE);
        tv_saved.setVisibility(View.VISIBLE);
        tv_export_finish.setVisibility(View.VISIBLE);
        btn_export_close.setVisibility(View.GONE);
        // Relies on ifForEdit from the preceding setUpExportView.
        if (ifForEdit) {
            tv_edit_again.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resets the view to its exporting state; a null or empty thumbPath leaves whatever image
     * export_iv already had.
     */
    public void setUpExportView(String thumbPath,boolean ifForEdit, int width, int height) {
        this.ifForEdit = ifForEdit;
        setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(thumbPath)) {
            if (!Utils.ifVideo(thumbPath)) {
                export_iv.setImageURI(Uri.fromFile(new File(thumbPath)));
            } else {
                export_iv.setImageBitmap(Utils.getBitmapFrameAt(thumbPath, -1));
            }
        }
        player_view.setVisibility(View.GONE);
        export_iv.setVisibility(View.VISIBLE);

        // Sizes the thumbnail only when both sides are known. A width above 1000 px is capped to a
        // fixed box: 1920x1080 becomes 600x350 and 1080x1920 becomes 600x1066, while 720x1280
        // keeps its size; a square counts as portrait. The cast needs a ConstraintLayout parent.
        if (width != 0 && height != 0) {
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) export_iv.getLayoutParams();
            if (width > height) {
                if (width > 1000) {
                    width = 600;
                    height = 350;
                }
            } else {
                if (width > 1000) {
                    width = 600;
                    height = 1066;
                }
            }

            layoutParams.width = width;
            layoutParams.height = height;
            export_iv.setLayoutParams(layoutParams);
        }

        squareProcessView.setVisibility(View.VISIBLE);
        tv_export_1.setVisibility(View.VISIBLE);
        tv_export_2.setVisibility(View.VISIBLE);
        tv_export_3.setVisibility(View.VISIBLE);
        tv_export_finish.setVisibility(View.GONE);
        tv_saved.setVisibility(View.GONE);
        btn_export_close.setVisibility(View.VISIBLE);
        tv_edit_again.setVisibility(View.GONE);
        // Handlers are rebound on each call; close and edit-again both hide the view and release
        // the player.
        btn_export_close.setOnClickListener(v -> {
            setVisibility(View.GONE);
            player_view.setVisibility(View.GONE);
            if (player != null ) {
                player.release();
                player = null;
            }
        });

        tv_export_finish.setOnClickListener(v -> {
           // ifForEdit is read at click time, so the latest setUpExportView call decides: outside
           // edit mode finishing only hides the overlay, in edit mode it also closes the Activity.
           if (!this.ifForEdit) {
               setVisibility(View.GONE);
               player_view.setVisibility(View.GONE);
               if (player != null ) {
                   player.release();
                   player = null;
               }
           }else {
               if (player != null ) {
                   player.release();
                   player = null;
               }
               mActivity.finish();
           }
        });

        tv_edit_again.setOnClickListener(v -> {
            setVisibility(View.GONE);
            player_view.setVisibility(View.GONE);
            if (player != null ) {
                player.release();
                player = null;
            }
        });
    }

    /**
     * Releases the player if one is still held; the views are left as they are.
     */
    public void destroy() {
        if (player != null ) {
            player.release();
            player = null;
        }
    }
}
