/*
 * Hosts the video editor screen: it creates or restores an SXEditManager project, binds it to a
 * SurfaceView for preview, and keeps the track timeline views, the bottom menus and the overlay
 * fragments in step with it. A project comes from picked media, camera resources passed in the
 * intent, or a saved DraftData. Once the storage permission is held, requestPermission builds it
 * through initMainTrack or recoverFromData. Playback callbacks move the timeline, and scrolling
 * the timeline while paused seeks the player, so the scroll position and the play position mirror
 * each other. Selection events from TrackActionManager switch the sub-menu stack, and onPause
 * writes the project back as a draft, while export renders a copy of the project through a second
 * manager.
 */
package com.quaveren.jijian.edit;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.quaveren.jijian.Myapplication;
import com.quaveren.jijian.R;
import com.quaveren.jijian.edit.adapter.ActionAdapter;
import com.quaveren.jijian.edit.data.ActionItem;
import com.quaveren.jijian.edit.data.KeyFrameBean;
import com.quaveren.jijian.edit.data.TrackActionBean;
import com.quaveren.jijian.edit.fragment.clip.MaskFragment;
import com.quaveren.jijian.edit.fragment.cover.ChooseCoverFragment;
import com.quaveren.jijian.edit.fragment.cover.ClipCoverFragment;
import com.quaveren.jijian.edit.fragment.export.ExportFragment;
import com.quaveren.jijian.edit.fragment.keyframe.AddKeyFrameFragment;
import com.quaveren.jijian.edit.fragment.sticker.AnimaStickerFragment;
import com.quaveren.jijian.edit.fragment.sticker.StickerFragment;
import com.quaveren.jijian.edit.fragment.text.TextFragment;
import com.quaveren.jijian.edit.fragment.transition.TransitionFragment;
import com.quaveren.jijian.edit.fragment.video.VideoFragment;
import com.quaveren.jijian.edit.listener.ActionListener;
import com.quaveren.jijian.edit.listener.KeyFrame;
import com.quaveren.jijian.edit.listener.OnActionClickListener;
import com.quaveren.jijian.edit.listener.OnFragmentActionListener;
import com.quaveren.jijian.edit.listener.TrackActionListener;
import com.quaveren.jijian.edit.manager.ActionManager;
import com.quaveren.jijian.edit.manager.TrackActionManager;
import com.quaveren.jijian.edit.menu.AdjustMenu;
import com.quaveren.jijian.edit.menu.AudioMenu;
import com.quaveren.jijian.edit.menu.BackgroundMenu;
import com.quaveren.jijian.edit.menu.ClipMenu;
import com.quaveren.jijian.edit.menu.EffectsMenu;
import com.quaveren.jijian.edit.menu.FilterMenu;
import com.quaveren.jijian.edit.menu.PipMenu;
import com.quaveren.jijian.edit.menu.RatioMenu;
import com.quaveren.jijian.edit.menu.StickerMenu;
import com.quaveren.jijian.edit.menu.TextMenu;
import com.quaveren.jijian.edit.utils.Constants;
import com.quaveren.jijian.edit.utils.TrackConfig;
import com.quaveren.jijian.edit.utils.TrackUtil;
import com.quaveren.jijian.edit.widget.AspectRatioFrameLayout;
import com.quaveren.jijian.edit.widget.CurveSpeedView;
import com.quaveren.jijian.edit.widget.SurfaceOverlay;
import com.quaveren.jijian.edit.widget.TrackFlexibleRuler;
import com.quaveren.jijian.edit.widget.TrackGroupView;
import com.quaveren.jijian.edit.widget.TrackScrollView;
import com.quaveren.jijian.edit.widget.VideoTrackView;
import com.quaveren.jijian.homepage.data.DraftData;
import com.quaveren.jijian.utils.AppExecutors;
import com.quaveren.jijian.utils.AssetsCopyer;
import com.quaveren.jijian.utils.MediaHelper;
import com.quaveren.jijian.utils.OkHttpPool;
import com.quaveren.jijian.utils.ScreenUtil;
import com.quaveren.jijian.utils.ToastUtil;
import com.quaveren.jijian.utils.Utils;
import com.quaveren.jijian.widget.ExportView;
import com.quaveren.sxedit.SXAudioTrack;
import com.quaveren.sxedit.SXEditManager;
import com.quaveren.sxedit.SXEditOptions;
import com.quaveren.sxedit.SXEffect;
import com.quaveren.sxedit.SXMediaTrack;
import com.quaveren.sxedit.SXTrack;
import com.quaveren.sxedit.SXTrackGroup;
import com.quaveren.sxedit.SXVideoEffect;
import com.quaveren.sxedit.types.SXKeyframeType;
import com.quaveren.sxedit.types.SXProgressInterpolatorType;
import com.quaveren.sxedit.util.PointF;
import com.quaveren.sxedit.util.Size;
import com.quaveren.sxedit.util.TextUtils;
import com.zhihu.matisse.Matisse;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Serves as the menu click sink for the bottom menu, the click handler for most of its own views,
 * and a TrackActionListener registered with TrackActionManager, so track, effect and audio
 * selection changes arrive here. Most editing work is delegated to ActionManager's listener, which
 * wraps the same SXEditManager held in mEditManager.
 */
public class EditActivity extends AppCompatActivity implements OnActionClickListener, View.OnClickListener, TrackActionListener {
    private static final String TAG = "EditActivity";
    /**
     * Request codes for startActivityForResult flows handled in onActivityResult: background
     * media, audio taken from a picked video, and cover choice. The cover result is forwarded to
     * the cover fragment rather than handled in the switch.
     */
    public static final int CODE_SEL_BG_MEDIA = 1005;
    public static final int CODE_EXTRACT_AUDIO = 1006;
    public static final int CODE_CHOOSE_COVER = 1007;
    /**
     * Instance request codes for the multi-media picker and the picture-in-picture source picker,
     * plus the storage permission request code checked in onRequestPermissionsResult.
     */
    public final int MEDIA_MULTI = 1003;
    public final int CODE_PIP_SRC = 1004;
    public final int PERMISSION_STORAGE = 2001;
    private ActionAdapter mSubMenuAdapter;
    private ImageButton mAddKeyFrameButton, mAddKeyFrameButtonPip;
    private TextView mTimeText;
    private ImageView mPlayButton;
    private SurfaceView mSurface;
    private FrameLayout mFullscreen;
    private FrameLayout mMenu_container, mEase_container, crop_container, cover_container;
    private RecyclerView mMenu, rv_submenu;
    private ImageView iv_submenu_back, iv_volume, iv_cover;
    private View ll_submenu_container;
    private AspectRatioFrameLayout mContainer;
    private VideoTrackView videoTrackView;
    private TrackScrollView hsView;
    private TrackFlexibleRuler timeRuler;
    private FrameLayout ll_cover;
    private LinearLayout ll_volume;
    private ConstraintLayout cl_mid;
    private TextView tv_add_music, tv_mute;
    private SurfaceOverlay overlay;
    private TrackGroupView trackGroupView;
    private ExportView exportView;
    private StyledPlayerView playerView;
    private SimpleExoPlayer player;
    private SXEditOptions mOptions;
    private SXEditManager mEditManager;
    /**
     * Paths handed in by the launching intent under "resources"; when present and no draft exists,
     * they seed the project instead of opening the picker.
     */
    private ArrayList<String> cameraResources;
    /**
     * File path of the project cover image. It is set before setDefaultCover writes into it,
     * replaced by setCoverImage, and saved with the draft. ifSetCover turns true only once the
     * user sets a cover explicitly, and only then does export prepend the cover frame.
     */
    private String mCoverPath = null;
    private boolean ifSetCover = false;
    /**
     * Group and track that addCover inserts for export; deleteCover removes them by id and nulls
     * both so a second export starts clean.
     */
    private SXMediaTrack mCoverTrack = null;
    private SXTrackGroup mCoverGroup = null;
    private ActionListener mActionListener;
    private OnFragmentActionListener onFragmentActionListener;
    /**
     * Object that answers addKeyFrame() with the time and type for a new keyframe. onTrackSelect
     * points it at videoTrackView for main-track clips or at the pip track for picture-in-picture
     * clips, and onTrackUnSelect clears it.
     */
    public KeyFrame keyFrameHandler;
    /**
     * Sub-menu stack, one slot per depth 0 to 3, with menuCurrent naming the slot now on screen.
     * showSubMenu fills a slot for its level, and hideSubmenu steps back by reading the slot one
     * level lower.
     */
    public MenuItem menuItem0, menuItem1, menuItem2, menuItem3, menuCurrent;
    /**
     * Curve-speed control points keyed by caller-chosen strings, stored through savePoint and read
     * back by getPointInfo; the map lives only as long as this activity.
     */
    private HashMap<String, ArrayList<CurveSpeedView.ControlPoint>> pointInfo = new HashMap<String, ArrayList<CurveSpeedView.ControlPoint>>();
    /**
     * Draft being edited. It is null for a brand-new project until initMainTrack creates and saves
     * one, and set from the intent when reopening a draft.
     */
    private DraftData draftData = null;
    private String mCurrentCurveSpeed = "无";
    /**
     * Time at which a preview started by preview() should stop; -1 means no preview bound is
     * active, and onPlayFrame resets it to -1 once reached.
     */
    private double previewEndTime = -1;
    /**
     * Separate manager used only while exporting, built from the JSON of the live project so
     * rendering does not disturb the preview manager; it is destroyed and nulled in
     * renderFinished.
     */
    private SXEditManager mRenderEditManager = null;
    private SXEditManager.PlayerStateListener playStateListener = new SXEditManager.PlayerStateListener() {
        // Called per displayed frame with the frame time. It stores the time, refreshes the time
        // text and clears the stopped flag so a later play does not rewind to zero.
        @Override
        public void onPlayFrame(int index, double time) {
            currentTime = time;
            updateTimestamp(currentTime);
            stopped = false;
            // Only playback drives the timeline scroll; while paused the user owns the scroll
            // position. The scroll listener skips seeking while isPlaying is true, so these
            // scrolls do not feed back into the player.
            if (isPlaying) {
                int x = TrackUtil.getInstance().getDurationWidth(currentTime);
                scrollTo(x);
            }
            // Lets the registered track views follow the playhead, for example to update selection
            // or overlay state at the new time.
            TrackActionManager.getInstance().onProgressChanged(time);
            // A bounded preview pauses on the first frame at or past its end. With preview(2.0,
            // 3.5), frames at 3.48 play on and the frame at 3.52 pauses playback and resets the
            // bound.
            if (previewEndTime != -1 && time >= previewEndTime) {
                mEditManager.pause();
                previewEndTime = -1;
                isPlaying = false;
                mPlayButton.setImageResource(R.drawable.icon_kaishi);
            }
        }

        // Marks playback as finished so the next play() seeks back to 0 before starting.
        @Override
        public void onPlayFinished() {
            isPlaying = false;
            stopped = true;
            mPlayButton.setImageResource(R.drawable.icon_kaishi);
        }
    };
    /**
     * Play time saved when the cover chooser opens, which seeks to 0; hideDetailFragment seeks
     * back to it when the cover container closes.
     */
    public double durationBeforeCover = 0;
    /**
     * Receives progress and completion from the export manager, and is also registered on the
     * preview manager.
     */
    SXEditManager.RenderListener renderListener = new SXEditManager.RenderListener() {
        // Progress arrives as a fraction and is shown as a percentage, so 0.42 becomes 42. If the
        // export view has been hidden, which onBackPressed does, the progress is reset and the
        // export render is cancelled.
        @Override
        public void renderProgress(float v) {
            if (exportView.getVisibility() == View.VISIBLE) {
                exportView.setCurrentProgress(v * 100);
            } else {
                exportView.setCurrentProgress(0);
                if (mRenderEditManager != null) {
                    mRenderEditManager.cancelRender();
                }
            }
        }

        // Removes the cover frame, asks the media scanner to index the new file so it appears in
        // the gallery, shows the result in the export view if it is still open, and then releases
        // the export manager.
        @Override
        public void renderFinished(String outputPath) {
            deleteCover();
            //通知图库更新
            Intent scannerIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(new File(outputPath));
            scannerIntent.setData(contentUri);
            EditActivity.this.sendBroadcast(scannerIntent);


            // 播放
            if (exportView.getVisibility() == View.VISIBLE) {
                exportView.setUpPlayerView(outputPath);
            }
            mRenderEditManager.destroy();
            mRenderEditManager = null;
        }
    };

    static {
        // The native library must be loaded before any SX editing class is used, so it is loaded
        // when the class is first initialised.
        System.loadLibrary("sx-edit");
    }

    /**
     * Order matters here: views must be found before menus and listeners are set up, and track
     * views must be registered with TrackActionManager before requestPermission may create the
     * project and push main tracks to them. The asset copy runs on the disk executor and only when
     * the resource directory does not yet exist.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_edit);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        draftData = (DraftData) getIntent().getSerializableExtra("DraftData");
        cameraResources = getIntent().getStringArrayListExtra("resources");
        //获取控件
        findView();
        //初始化菜单和子菜单
        initMenu();
        initSubMenu();
        //注册轨道视图和监听
        init();
        //点击事件
        initListener();
        //权限判定
        requestPermission();
        // Bundled resources such as the default music file under Constants.resourcePath are copied
        // out of the APK on first launch; later launches skip the copy because the directory check
        // succeeds.
        AppExecutors.getInstance().diskIO().execute(() -> {
            if (!new File(Constants.resourcePath).exists()) {
                Log.d(TAG, "onCreate: copy assets");
                //复制assets中的资源文件
                AssetsCopyer.releaseAssets(EditActivity.this, "assets", Constants.rootPath);
            }

        });
    }

    /**
     * Shows a fragment in the menu container, replacing whatever was there. hideDetailFragment
     * hides the container and removes its fragments.
     */
    public void showMenuContainerFragment(Fragment fragment) {
        mMenu_container.setVisibility(View.VISIBLE);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.menu_container, fragment)
                .commit();
        getSupportFragmentManager().beginTransaction()
                .show(fragment);
    }

    /**
     * Same as the menu container variant but in the crop container and with a tag, so
     * hideDetailFragment can find the "video" fragment and hideClipCoverFragment can find
     * "ClipCover".
     */
    public void showCropContainerFragment(Fragment fragment, String tag) {
        crop_container.setVisibility(View.VISIBLE);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.crop_container, fragment, tag)
                .commit();
        getSupportFragmentManager().beginTransaction()
                .show(fragment);
    }

    /**
     * Places a tagged fragment in the ease container; hideCurveSpeedFragment removes it later
     * through the "CurveSpeed" tag.
     */
    public void showEaseContainerFragment(Fragment fragment, String tag) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.ease_container, fragment, tag)
                .commit();
        getSupportFragmentManager().beginTransaction()
                .show(fragment);
        mEase_container.setVisibility(View.VISIBLE);
    }

    public ImageButton getKeyFrameButton() {
        return mAddKeyFrameButton;
    }

    public ImageButton getKeyFrameButtonPip() {
        return mAddKeyFrameButtonPip;
    }

    public SXEditManager getEditManager() {
        return mEditManager;
    }

    public SurfaceOverlay getOverlay() {
        return overlay;
    }

    public VideoTrackView getVideoTrackView() {
        return videoTrackView;
    }

    public TrackGroupView getTrackGroupView() {
        return trackGroupView;
    }

    public KeyFrame getKeyFrameHandler() {
        return keyFrameHandler;
    }

    /**
     * Moves only the horizontal timeline; the scroll listener then updates the shared scroll
     * offset and, when paused, seeks the player to the matching time.
     */
    public void scrollTo(int x) {
        hsView.scrollTo(x, 0);
    }

    /**
     * Plays the range from start to end. The seek happens first, and the start is delayed by 50 ms
     * before the end bound and isPlaying are set, so onPlayFrame stops playback once it reaches
     * end.
     */
    public void preview(double start, double end) {
        mEditManager.seek(start);
        mPlayButton.setImageResource(R.drawable.icon_zanting);
        new Handler().postDelayed(() -> {
            mEditManager.start();
            previewEndTime = end;
            isPlaying = true;
        }, 50);
    }

    /**
     * Keeps the screen on while the preview surface exists and layers the surface above the
     * window, including media overlays.
     */
    @Override
    protected void onResume() {
        mSurface.getHolder().setKeepScreenOn(true);
        mSurface.setZOrderOnTop(true);
        mSurface.setZOrderMediaOverlay(true);
        super.onResume();
    }

    /**
     * Binds every view field. The overlay is given the aspect-ratio container so its editing
     * gestures can be mapped onto the preview area.
     */
    private void findView() {
        mSurface = findViewById(R.id.surface);
        mFullscreen = findViewById(R.id.fullscreen_container);
        mContainer = findViewById(R.id.aspectRatioLayout);
        mMenu = findViewById(R.id.bottom_menu);
        iv_submenu_back = findViewById(R.id.iv_submenu_back);
        ll_submenu_container = findViewById(R.id.ll_submenu_container);
        mMenu_container = findViewById(R.id.menu_container);
        mEase_container = findViewById(R.id.ease_container);
        crop_container = findViewById(R.id.crop_container);
        cover_container = findViewById(R.id.cover_container);
        rv_submenu = findViewById(R.id.rv_submenu);
        exportView = findViewById(R.id.export_view);
        mPlayButton = findViewById(R.id.iv_play);
        mAddKeyFrameButton = findViewById(R.id.iv_add_key_frame);
        mAddKeyFrameButtonPip = findViewById(R.id.iv_add_key_frame_pip);
        mTimeText = findViewById(R.id.tv_time);
        hsView = findViewById(R.id.hsView);
        timeRuler = findViewById(R.id.timeRuler);
        videoTrackView = findViewById(R.id.videoTrackView);
        tv_add_music = findViewById(R.id.tv_add_music);
        ll_volume = findViewById(R.id.ll_volume);
        ll_cover = findViewById(R.id.ll_cover);
        iv_cover = findViewById(R.id.iv_cover);
        iv_volume = findViewById(R.id.iv_volume);
        tv_mute = findViewById(R.id.tv_mute);
        cl_mid = findViewById(R.id.cl_mid);
        trackGroupView = findViewById(R.id.trackGroupView);
        overlay = findViewById(R.id.overlay);
        overlay.setSurfaceContainer(mContainer);
        playerView = findViewById(R.id.player_view);
    }

    /**
     * Builds the fixed bottom menu. onActionClick dispatches on each item's icon resource id, so
     * the icon ids are what link an entry to its handler.
     */
    private void initMenu() {
        mMenu.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        ActionAdapter menuAdapter = new ActionAdapter();
        mMenu.setAdapter(menuAdapter);
        ArrayList<ActionItem> actions = new ArrayList<>();
        actions.add(new ActionItem("剪辑", R.drawable.icon_jianji));
        actions.add(new ActionItem("文本", R.drawable.icon_wenben));
        actions.add(new ActionItem("贴纸", R.drawable.icon_tiezhi));
        actions.add(new ActionItem("画中画", R.drawable.icon_huazhonghua));
        actions.add(new ActionItem("特效", R.drawable.icon_texiao));
        actions.add(new ActionItem("滤镜", R.drawable.icon_lvjing));
        actions.add(new ActionItem("背景", R.drawable.icon_beijing));
        actions.add(new ActionItem("调节", R.drawable.icon_tiaojie));
        actions.add(new ActionItem("音频", R.drawable.icon_yinpin));
        menuAdapter.submitList(actions);
        menuAdapter.setOnActionClickListener(this);
    }

    /**
     * Registers the timeline views and overlay for track updates and for selection callbacks. This
     * activity is registered too, so its onTrackSelect and unselect handlers receive selections
     * made in any track view.
     */
    private void init() {
        //初始化轨道管理
        TrackActionManager.getInstance().putTrackView(videoTrackView);
        TrackActionManager.getInstance().putTrackView(trackGroupView);
        TrackActionManager.getInstance().putTrackView(timeRuler);
        TrackActionManager.getInstance().putTrackView(overlay);

        TrackActionManager.getInstance().putTrackActionListener(videoTrackView);
        TrackActionManager.getInstance().putTrackActionListener(trackGroupView);
        TrackActionManager.getInstance().putTrackActionListener(overlay);
        TrackActionManager.getInstance().putTrackActionListener(this);

        // The back button starts with tag 0 and an empty first-tag slot.
        iv_submenu_back.setTag(0);
        iv_submenu_back.setTag(R.id.tag_first, null);
    }

    /**
     * Wires clicks for the editing controls. The volume row starts tagged true, meaning original
     * sound is on, which the toggle in onClick relies on.
     */
    private void initListener() {
        iv_submenu_back.setOnClickListener(this);
        mPlayButton.setOnClickListener(this);
        mAddKeyFrameButton.setOnClickListener(this);
        mAddKeyFrameButtonPip.setOnClickListener(this);
        cl_mid.setOnClickListener(this);
        tv_add_music.setOnClickListener(this);
        ll_volume.setTag(true);
        ll_volume.setOnClickListener(this);
        ll_cover.setOnClickListener(this);
        findViewById(R.id.iv_add).setOnClickListener(this);
        findViewById(R.id.btn_close).setOnClickListener(this);
        videoTrackView.setOnClickListener(this);
        trackGroupView.setOnClickListener(this);
        hsView.setSmoothScrollingEnabled(true);
        hsView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            // Keeps the shared scroll offset, the main track and the pip track aligned with the
            // timeline scroll. When paused, it converts the pixel offset to a time through
            // TrackUtil and seeks there.
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY,
                                       int oldScrollX, int oldScrollY) {
                TrackUtil.getInstance().setMainTrackScrollX(scrollX);
                videoTrackView.setMainTrackScrollX(scrollX);
                trackGroupView.getPipTrack().setMainTrackScrollX(scrollX);
                if (!isPlaying) {
                    double ss = TrackUtil.getInstance().getDurationByLength(scrollX);
                    ActionManager.getInstance().getListener().seekTo(ss);
                }
            }
        });
        timeRuler.setOnDurationWidthResizeListener(new TrackFlexibleRuler.OnDurationWidthResizeListener() {
            // Puts the add-music button exactly half a screen in from both sides so it lines up
            // with the centre playhead. The volume and cover controls sit 127 dp and 77 dp left of
            // that centre line. The delayed requestLayout re-applies the layout after the margins
            // settle.
            @Override
            public void OnDurationWidthResize(int durationWidth) {
                //设置按钮位置
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) tv_add_music.getLayoutParams();
                params.leftMargin = TrackConfig.SCREEN_WIDTH_HALF;
                params.rightMargin = TrackConfig.SCREEN_WIDTH_HALF;
                tv_add_music.setLayoutParams(params);
                ConstraintLayout.LayoutParams volLp = (ConstraintLayout.LayoutParams) ll_volume.getLayoutParams();
                volLp.leftMargin = TrackConfig.SCREEN_WIDTH_HALF - ScreenUtil.INSTANCE.dp2px(127f);
                ll_volume.setLayoutParams(volLp);
                ConstraintLayout.LayoutParams covLp = (ConstraintLayout.LayoutParams) ll_cover.getLayoutParams();
                covLp.leftMargin = TrackConfig.SCREEN_WIDTH_HALF - ScreenUtil.INSTANCE.dp2px(77f);
                ll_cover.setLayoutParams(covLp);
                tv_add_music.postDelayed(() -> tv_add_music.requestLayout(), 100);
            }
        });
        timeRuler.setOnClickListener(this);
        overlay.setListener(new SurfaceOverlay.OverlayListener() {
            // Double-tapping or otherwise editing a track on the overlay opens the text editor for
            // text tracks, type 2, and the animated sticker panel for every other type.
            @Override
            public void onEditTrack(SXTrack track) {
                // 类型2为文本轨道
                if (track.getType() == 2) {
                    showTextFragment(0);
                } else {
                    showAnimationStickerFragment();
                }
            }

            // Overlay drags only record keyframes once the selected track already has at least one
            // position, scale or rotation keyframe. A track without keyframes is moved directly
            // and no keyframe is created. The keyframe time is made relative to the track start.
            @Override
            public void onScroll(float x, float y) {
                SXMediaTrack track = (SXMediaTrack) TrackActionManager.getInstance().getCurrentSelectTrack();
                if (track.getKeyframeSize(SXKeyframeType.POSITION) > 0 || track.getKeyframeSize(SXKeyframeType.SCALE) > 0 || track.getKeyframeSize(SXKeyframeType.ROTATION) > 0) {
                    KeyFrameBean keyFrameBean = keyFrameHandler.addKeyFrame();
                    // The keyframe time is relative to the track: the track start is multiplied by
                    // 1000 and subtracted. With a start of 2.5 and a keyframe time of 4000, the
                    // stored offset is 1500.
                    track.addKeyframeData(SXKeyframeType.POSITION, keyFrameBean.time - (int) (track.getStartTime() * 1000), new PointF(x, y), keyFrameBean.type);
                }
            }

            // Records a scale keyframe from a pinch under the same rule as onScroll. The point
            // carries the scale and the width-to-height scale ratio.
            @Override
            public void onScale(float scale, float widthHeightScaleRatio) {
                SXMediaTrack track = (SXMediaTrack) TrackActionManager.getInstance().getCurrentSelectTrack();
                if (track.getKeyframeSize(SXKeyframeType.POSITION) > 0 || track.getKeyframeSize(SXKeyframeType.SCALE) > 0 || track.getKeyframeSize(SXKeyframeType.ROTATION) > 0) {
                    KeyFrameBean keyFrameBean = keyFrameHandler.addKeyFrame();
                    track.addKeyframeData(SXKeyframeType.SCALE, keyFrameBean.time - (int) (track.getStartTime() * 1000), new PointF(scale, widthHeightScaleRatio), keyFrameBean.type);
                }
            }

            // Records a rotation keyframe from the rotation delta under the same rule as onScroll.
            @Override
            public void onRotate(float deltaAngle) {
                SXMediaTrack track = (SXMediaTrack) TrackActionManager.getInstance().getCurrentSelectTrack();
                if (track.getKeyframeSize(SXKeyframeType.POSITION) > 0 || track.getKeyframeSize(SXKeyframeType.SCALE) > 0 || track.getKeyframeSize(SXKeyframeType.ROTATION) > 0) {
                    KeyFrameBean keyFrameBean = keyFrameHandler.addKeyFrame();
                    track.addKeyframeData(SXKeyframeType.ROTATION, keyFrameBean.time - (int) (track.getStartTime() * 1000), deltaAngle, keyFrameBean.type);
                }
            }
        });

        // The export button is disabled so repeated taps do not stack export panels;
        // hideDetailFragment enables it again.
        findViewById(R.id.export).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setEnabled(false);
                ExportFragment exportFragment = new ExportFragment();
                showCropContainerFragment(exportFragment, null);
            }
        });
    }

    /**
     * Renders the current project to a timestamped MP4 in the DCIM Camera folder. It hides open
     * panels, shows the export view with the cover, builds a second manager from the live
     * project's JSON at the chosen size and frame rate, adds the cover frame if one was set, and
     * starts rendering. Progress and completion come back through renderListener.
     */
    public void export(int quality, int fps) {
        hideDetailFragment();
        exportView.setUpExportView(mCoverPath, true, 0, 0);
        File outputFile = new File(Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DCIM + File.separator + "Camera"); //输出的文件路径
        if (!outputFile.exists()) {
            outputFile.mkdirs();
        }

        SXEditOptions options = null;
        // Quality scales the project size: 0 gives three quarters, 1 the same size and 2 one and a
        // half times. A 720 by 1280 project exports at 540 by 960, 720 by 1280, or 1080 by 1920.
        // Integer division truncates odd results.
        if (quality == 0) {
            options = new SXEditOptions(Myapplication.getInstance().getVELicense(), mOptions.getWidth() * 3 / 4, mOptions.getHeight() * 3 / 4, fps);
        } else if (quality == 1) {
            options = new SXEditOptions(Myapplication.getInstance().getVELicense(), mOptions.getWidth(), mOptions.getHeight(), fps);
        } else if (quality == 2) {
            options = new SXEditOptions(Myapplication.getInstance().getVELicense(), mOptions.getWidth() * 3 / 2, mOptions.getHeight() * 3 / 2, fps);
        }
        // The render manager needs the same font file and source manager setting as the preview
        // manager so that text renders alike.
        options.setFontFile("/system/fonts/NotoSansCJK-Regular.ttc");
        options.setEnableSourceManager(true);

        // The export manager is built from a JSON snapshot, so edits made during the render do not
        // reach the file being written.
        mRenderEditManager = new SXEditManager(options, mEditManager.toJson());
        mRenderEditManager.setRenderListener(renderListener);
        addCover(mRenderEditManager);
        mRenderEditManager.render(outputFile + "/SXEditDemo" + System.currentTimeMillis() + ".mp4");
    }

    @Deprecated
    public void fullscreen(View v) {
        mContainer.removeView(mSurface);
        mFullscreen.setVisibility(View.VISIBLE);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        mFullscreen.addView(mSurface, 0, params);
    }

    /**
     * When the user chose a cover, adds a new group holding the cover image as a track one frame
     * long at time 0 of that group, so it becomes the video's first frame.
     */
    private void addCover(SXEditManager manager) {
        if (ifSetCover) {
            mCoverGroup = manager.addNewGroup();
            mCoverTrack = manager.createMediaTrack(mCoverPath);
            mCoverTrack.fitToComposite(false, 0);
            // One frame lasts 1 / fps seconds, for example 0.04 at 25 fps.
            double inFrameTime = 1.0 / manager.getFps();
            mCoverTrack.setDuration(inFrameTime);
            mCoverGroup.addTrack(mCoverTrack, 0);
        }
    }

    /**
     * Removes the cover track and group by id from the preview manager and clears both fields;
     * each part is skipped when its field is already null.
     */
    private void deleteCover() {
        if (mCoverTrack != null) {
            mEditManager.deleteTrack(mCoverTrack.getTrackId());
            mCoverTrack = null;
        }
        if (mCoverGroup != null) {
            mEditManager.deleteGroup(mCoverGroup.getGroupId());
            mCoverGroup = null;
        }
    }

    @Deprecated
    public void exitFullscreen(View v) {
        mFullscreen.removeView(mSurface);
        mFullscreen.setVisibility(View.GONE);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        mContainer.addView(mSurface, 0, params);
    }

    /**
     * Opens the secondary track area for one track type and hides the add-music button, which
     * overlaps that area.
     */
    public void addTrackItemView(String trackType) {
        trackGroupView.setVisibility(View.VISIBLE);
        tv_add_music.setVisibility(View.GONE);
        trackGroupView.turnTrackGroup(trackType);
    }

    public void setOnFragmentActionListener(OnFragmentActionListener listener) {
        this.onFragmentActionListener = listener;
    }

    /**
     * isPlaying mirrors the player state for UI decisions. stopped is set when playback runs to
     * the end and makes play() rewind. currentTime is the last frame time reported by the player.
     */
    private boolean isPlaying = false, stopped = false;
    private double currentTime = 0;

    /**
     * Routes clicks for the editor controls. Track-view clicks clear the selection in the other
     * track view first, so at most one of the two views holds a selection.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_close:
                finish();
                break;
            case R.id.cl_mid:
                TrackActionManager.getInstance().cancelSelectTrackByClick();
                break;
            case R.id.iv_add:
                // Opens the multi-picker for up to 9 videos or pictures; the result arrives as
                // MEDIA_MULTI and is appended to the main track.
                MediaHelper.chooseMultiVideoAndPicture(this, 9, MEDIA_MULTI);
                break;
            case R.id.iv_submenu_back:
                hideSubmenu();
                break;
            case R.id.iv_add_key_frame:
            case R.id.iv_add_key_frame_pip:
                // The keyframe handler picks the time, and the current position, scale, rotation
                // and opacity of the selected track are recorded there with linear interpolation.
                long time = keyFrameHandler.addKeyFrame().time;
                addKeyFrame(time, SXProgressInterpolatorType.LINEAR);
                break;
            case R.id.iv_play:
                play(v);
                break;
            case R.id.tv_add_music:
                tv_add_music.setVisibility(View.GONE);
                addTrackItemView("music");
                // The default music is added only when no audio group holds a track. Zero groups
                // go straight on. One group returns if it has tracks and otherwise falls through
                // to the default case. The default case returns on the first group that has any
                // track.
                switch (ActionManager.getInstance().getListener().getAudioGroups().size()) {
                    case 0:
                        break;
                    case 1:
                        if (ActionManager.getInstance().getListener().getAudioGroups().get(0).getTracks().size() > 0) {
                            return;
                        }
                    default:
                        for (SXTrackGroup trackGroup : ActionManager.getInstance().getListener().getAudioGroups()) {
                            if (trackGroup.getTracks().size() > 0) {
                                return;
                            }
                        }
                }
                // Adds the bundled music file copied out in onCreate, then refreshes the audio
                // groups, the main group, the main tracks and the shown frame, since adding audio
                // can change the project.
                String path = Constants.resourcePath + "/audio/music.mp3";
                ActionManager.getInstance().getListener().addAudioTrack(path);
                List<SXTrackGroup> audioGroups = ActionManager.getInstance().getListener().getAudioGroups();
                TrackActionManager.getInstance().setAudioGroup(audioGroups);
                ActionManager.getInstance().getListener().updateMainGroup();
                List<SXMediaTrack> mainTracks3 = mActionListener.getMainTracks();
                TrackActionManager.getInstance().addMainTrack(mainTracks3);
                ActionManager.getInstance().getListener().updateCurrentFrame();
                break;
            case R.id.videoTrackView:
                trackGroupView.cancelSelectTrackByClick();
                // A click that lands on a track pauses playback and marks the view as selected in
                // the scroll view; a click on empty space clears the selection.
                if (videoTrackView.isClicked()) {
                    pausePlaying();
                    hsView.setSelectedChildView(v);
                } else {
                    TrackActionManager.getInstance().cancelSelectTrackByClick();
                }
                break;
            case R.id.trackGroupView:
                videoTrackView.cancelSelectTrackByClick();
                if (trackGroupView.isClicked()) {
                    pausePlaying();
                    hsView.setSelectedChildView(v);
                } else {
                    TrackActionManager.getInstance().cancelSelectTrackByClick();
                    TrackActionManager.getInstance().cancelSelectEffectByClick();
                    TrackActionManager.getInstance().cancelSelectAudioByClick();
                }
                break;
            case R.id.ll_volume:
                // The Boolean tag holds the current sound state. True means original sound is on,
                // so the click mutes the video, swaps the icon and label, and stores false; the
                // next click reverses it.
                Object tag = v.getTag();
                if (tag instanceof Boolean) {
                    boolean soundOn = (boolean) tag;
                    if (soundOn) {
                        ToastUtil.showToast(getBaseContext(), "关闭原声");
                        iv_volume.setImageResource(R.drawable.icon_kaiqishengyin);
                        tv_mute.setText("打开原声");
                        ActionManager.getInstance().getListener().muteVideo(true);
                        v.setTag(false);
                    } else {
                        ToastUtil.showToast(getBaseContext(), "打开原声");
                        ActionManager.getInstance().getListener().muteVideo(false);
                        iv_volume.setImageResource(R.drawable.icon_guanbishengyin);
                        tv_mute.setText("关闭原声");
                        v.setTag(true);
                    }
                }
                break;
            case R.id.timeRuler:
                hideDetailFragment();
                break;
            case R.id.ll_cover:
                // Opens the cover chooser with the current cover path. Export is hidden and
                // overlay editing turned off while it is open. The play time is remembered before
                // seeking to 0, so hideDetailFragment can return to it.
                cover_container.setVisibility(View.VISIBLE);
                ChooseCoverFragment coverFragment = ChooseCoverFragment.getInstance(mCoverPath);
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.cover_container, coverFragment, "ChooseCover")
                        .commit();
                getSupportFragmentManager().beginTransaction()
                        .show(coverFragment);
                findViewById(R.id.export).setVisibility(View.GONE);
                overlay.setCurrentMod(SurfaceOverlay.MOD_NONE);
                durationBeforeCover = currentTime;
                mEditManager.seek(0);
                break;
            default:
                break;
        }
    }

    /**
     * Passing true hides both the surface and its container; false shows them again.
     */
    public void hideSurface(boolean surface) {
        mSurface.setVisibility(surface ? View.GONE : View.VISIBLE);
        mContainer.setVisibility(surface ? View.GONE : View.VISIBLE);
    }


    /**
     * Saving before super.onPause stores the draft every time the editor leaves the foreground.
     */
    @Override
    protected void onPause() {
        saveTrackInfo();
        super.onPause();
    }

    /**
     * Writes the project to the draft store. The duration is formatted as minutes and seconds, and
     * the file sizes of all resources listed in the project JSON are summed. The cover, timestamp,
     * JSON, size and the ids, effects and keyframes held by the track views are then stored.
     * Nothing is saved while no project exists.
     */
    private void saveTrackInfo() {
        if (mEditManager != null) {
            double duration = mEditManager.getDuration();
            // Duration 125.7 gives 2 minutes and 5 seconds, written "02:05".
            String durationText = String.format("%02d:%02d", (int) duration / 60, (int) (duration % 60));
            String json = mEditManager.toJson();
            // The project JSON is parsed only to list its resources. Entries with an empty path
            // are skipped, and the rest add Utils.getFileSize to the total, which is written with
            // two decimals.
            TrackActionBean recoverBean = OkHttpPool.GSON_INSTANCE.fromJson(json, TrackActionBean.class);
            float size = 0;
            for (TrackActionBean.Resources resource : recoverBean.resources) {
                if (!TextUtils.isEmpty(resource.path)) {
                    size += Utils.getFileSize(resource.path);
                }
            }

            // An existing draft is updated in place by its id; otherwise a new draft is built from
            // the same values and saved as a new record.
            if (draftData != null) {
                draftData.setSize(String.format("%.2fMB", size));
                draftData.setCoverPath(mCoverPath);
                draftData.setUpdateTime("更新于" + Utils.getTimeStamp());
                draftData.setDuration(durationText);
                draftData.setSxJson(json);
                if (mOptions != null) {
                    draftData.setWidth(mOptions.getWidth());
                    draftData.setHeight(mOptions.getHeight());
                }
                draftData.setIfSetCoverImage(ifSetCover);

                ActionManager.getInstance().getListener().setIds(draftData);
                trackGroupView.getEffectTrackInstance().saveEffect(draftData);
                trackGroupView.getFilterOrAdjustTrackInstance().saveEffect(draftData);
                videoTrackView.saveKeyFrameBean(draftData);
                trackGroupView.getPipTrack().saveKeyFrameBean(draftData);

                draftData.update(draftData.getId());
            } else {
                DraftData draft = new DraftData(mCoverPath,Utils.getTimeStampAsName(), "更新于" + Utils.getTimeStamp(), String.format("%.2fMB", size), durationText, json);

                ActionManager.getInstance().getListener().setIds(draft);
                trackGroupView.getEffectTrackInstance().saveEffect(draft);
                trackGroupView.getFilterOrAdjustTrackInstance().saveEffect(draft);
                videoTrackView.saveKeyFrameBean(draft);
                trackGroupView.getPipTrack().saveKeyFrameBean(draft);
                draft.setIfSetCoverImage(ifSetCover);
                if (mOptions != null) {
                    draft.setWidth(mOptions.getWidth());
                    draft.setHeight(mOptions.getHeight());
                }

                draft.save();
            }
        }
    }

    /**
     * Adds one keyframe of each kind (position, scale, rotation, opacity) for the selected track
     * at the given time, using the track's current values. The time is first made relative to the
     * track start, as in the overlay handlers.
     */
    public void addKeyFrame(long time, SXProgressInterpolatorType type) {
        SXMediaTrack track = (SXMediaTrack) TrackActionManager.getInstance().getCurrentSelectTrack();
        track.addKeyframeData(SXKeyframeType.POSITION, time - (int) (track.getStartTime() * 1000), new PointF(track.getPosition()[0], track.getPosition()[1]), type);
        track.addKeyframeData(SXKeyframeType.SCALE, time - (int) (track.getStartTime() * 1000), new PointF(track.getScale()[0], track.getScale()[1]), type);
        track.addKeyframeData(SXKeyframeType.ROTATION, time - (int) (track.getStartTime() * 1000), track.getRotation(), type);
        track.addKeyframeData(SXKeyframeType.OPACITY, time - (int) (track.getStartTime() * 1000), track.getOpacity(), type);
    }

    public void showAddKeyFrameFragment(String id) {
        showMenuContainerFragment(AddKeyFrameFragment.getInstance(id));
    }

    public void showVideoFragment(String path) {
        showCropContainerFragment(VideoFragment.getInstance(path), "video");
    }

    /**
     * Closes whichever detail panel is open and restores the surface and the export button. If the
     * cover chooser was open, playback seeks back to the time saved when it opened. The crop
     * container is handled alone; otherwise every attached fragment is removed at once.
     */
    @Override
    public void hideDetailFragment() {
        hideSurface(false);
        findViewById(R.id.export).setVisibility(View.VISIBLE);
        findViewById(R.id.export).setEnabled(true);
        if (cover_container.getVisibility() == View.VISIBLE) {
            mEditManager.seek(durationBeforeCover);
        }
        // Only the fragment tagged "video" is removed here, and the crop container is hidden even
        // when no such fragment exists.
        if (crop_container.getVisibility() == View.VISIBLE) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            Fragment fragment = fragmentManager.findFragmentByTag("video");
            if (fragment != null) {
                fragment.onDestroy();
                transaction.remove(fragment);
                transaction.commitNow();
            }
            crop_container.setVisibility(View.GONE);
        } else if (mMenu_container.getVisibility() == View.VISIBLE || mEase_container.getVisibility() == View.VISIBLE || cover_container.getVisibility() == View.VISIBLE) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            List<Fragment> list = fragmentManager.getFragments();
            for (int i = 0; i < list.size(); i++) {
                Fragment fragment = list.get(i);
                if (fragment instanceof MaskFragment) {
                    overlay.setCurrentMod(SurfaceOverlay.MOD_CLIP);
                }
                transaction.remove(fragment);
            }
            transaction.commitNow();
            mMenu_container.setVisibility(View.GONE);
            cover_container.setVisibility(View.GONE);
            mEase_container.setVisibility(View.GONE);
            onFragmentActionListener = null;
            overlay.setEditing(false);
        }
    }

    /**
     * Back steps out one layer at a time: first the export view (releasing its player), then any
     * detail panel, then the sub-menu. Only when none are open does it leave the editor.
     */
    @Override
    public void onBackPressed() {

        if (findViewById(R.id.export_view).getVisibility() == View.VISIBLE) {
            findViewById(R.id.export_view).setVisibility(View.GONE);
            if (player != null) {
                playerView.setVisibility(View.GONE);
                player.release();
                player = null;
            }
        } else if (mMenu_container.getVisibility() == View.VISIBLE || crop_container.getVisibility() == View.VISIBLE || mEase_container.getVisibility() == View.VISIBLE || cover_container.getVisibility() == View.VISIBLE) {
            hideDetailFragment();
        } else if (ll_submenu_container.getVisibility() == View.VISIBLE) {
            hideSubmenu();
        } else {
            super.onBackPressed();
            finish();
        }
    }

    /**
     * Releases the native project, then resets TrackActionManager and every menu singleton built
     * with this activity, so the next editor session does not reuse state from this one.
     */
    @Override
    protected void onDestroy() {
        if (mEditManager != null) {
            mEditManager.destroy();
            ToastUtil.showToastAtCenter(this,"作品已自动保存至草稿");
        }
        TrackActionManager.destroy();
        AdjustMenu.destroy();
        BackgroundMenu.destroy();
        ClipMenu.destroy();
        EffectsMenu.destroy();
        FilterMenu.destroy();
        PipMenu.destroy();
        RatioMenu.destroy();
        StickerMenu.destroy();
        TextMenu.destroy();
        AudioMenu.destroy();
        super.onDestroy();
    }

    /**
     * Stores curve-speed points under a key, replacing any earlier list for that key.
     */
    public void savePoint(String key, ArrayList<CurveSpeedView.ControlPoint> points) {
        pointInfo.put(key, points);
    }

    public void setCurveSpeedName(String name) {
        mCurrentCurveSpeed = name;
    }

    public String getCurveSpeedName() {
        return mCurrentCurveSpeed;
    }

    /**
     * Returns the stored curve-speed points for the key, or null if none were saved under it.
     */
    public ArrayList<CurveSpeedView.ControlPoint> getPointInfo(String key) {
        if (pointInfo.containsKey(key)) {
            return pointInfo.get(key);
        } else {
            return null;
        }
    }

    /**
     * Dispatches bottom-menu and sub-menu items by icon id. Item ids distinguish entries that
     * share an icon: "from_pip" opens effects or filters as level 1 under the pip menu, and the
     * pip icon covers adding a source, showing the pip track, or opening the pip menu.
     */
    @Override
    public void onActionClick(ActionItem item) {
        switch (item.iconResId) {
            case R.drawable.icon_jianji:
                TrackActionManager.getInstance().getCursorSelectMainTrack();
                showSubMenu(ClipMenu.getInstance(this).getActionList(), ClipMenu.getInstance(this), "selectMainTrack", 0);
                overlay.setCurrentMod(SurfaceOverlay.MOD_CLIP);
                break;
            case R.drawable.icon_texiao:
                if ("from_pip".equals(item.id)) {
                    showSubMenu(EffectsMenu.getInstance(this).getActionList(), EffectsMenu.getInstance(this), "Effect", 1);
                } else {
                    showSubMenu(EffectsMenu.getInstance(this).getActionList(), EffectsMenu.getInstance(this), "Effect", 0);
                    addTrackItemView("effect");
                }
                break;
            case R.drawable.icon_wenben:
                overlay.setCurrentMod(SurfaceOverlay.MOD_TEXT);
                showSubMenu(TextMenu.getInstance(this).getActionList(), TextMenu.getInstance(this), "Text", 0);
                addTrackItemView("textOrSticker");
                break;
            case R.drawable.icon_tiezhi:
                overlay.setCurrentMod(SurfaceOverlay.MOD_TEXT);
                showSubMenu(StickerMenu.getInstance(this).getActionList(), StickerMenu.getInstance(this), "Sticker", 0);
                addTrackItemView("textOrSticker");
                break;
            case R.drawable.icon_huazhonghua:
                // "add_pip" opens the single-item picker, whose result comes back as CODE_PIP_SRC;
                // "add_audio" only reveals the pip track area.
                if ("add_pip".equals(item.id)) {
                    MediaHelper.chooseOneVideoOrPicture(this, CODE_PIP_SRC);
                } else if ("add_audio".equals(item.id)) {
                    addTrackItemView("pip");
                } else {
                    showSubMenu(PipMenu.getInstance(this).getActionList(), PipMenu.getInstance(this), "pip", 0);
                    addTrackItemView("pip");
                    overlay.setCurrentMod(SurfaceOverlay.MOD_PIP);
                }
                break;
            case R.drawable.icon_lvjing:
                if ("from_pip".equals(item.id)) {
                    showSubMenu(FilterMenu.getInstance(this).getActionList(), FilterMenu.getInstance(this), "Filter", 1);
                } else {
                    addTrackItemView("filterOrAdjust");
                    showSubMenu(FilterMenu.getInstance(this).getActionList(), FilterMenu.getInstance(this), "Filter", 0);
                }
                break;
            case R.drawable.icon_beijing:
                showSubMenu(BackgroundMenu.getInstance(this).getActionList(), BackgroundMenu.getInstance(this), "Background", 0);
                break;
            case R.drawable.icon_tiaojie:
                addTrackItemView("filterOrAdjust");
                showSubMenu(AdjustMenu.getInstance(this).getActionList(), AdjustMenu.getInstance(this), "Adjust", 0);
                break;
            case R.drawable.icon_yinpin:
                addTrackItemView("music");
                showSubMenu(AudioMenu.getInstance(this).getActionList(), AudioMenu.getInstance(this), "Audio", 0);
                break;
            case R.drawable.icon_wancheng:
                hideDetailFragment();
                break;
            case R.drawable.icon_bili:
                showSubMenu(RatioMenu.getInstance(this).getActionList(), RatioMenu.getInstance(this), "Ratio", 0);
                break;
        }
    }

    public void showClipCoverFragment(String path, float scale) {
        showCropContainerFragment(ClipCoverFragment.getInstance(path, scale), "ClipCover");
    }

    public void hideClipCoverFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment fragment = fragmentManager.findFragmentByTag("ClipCover");
        if (fragment != null) {
            transaction.remove(fragment);
        }
        transaction.commit();
        crop_container.setVisibility(View.GONE);
    }

    public void hideCurveSpeedFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment fragment = fragmentManager.findFragmentByTag("CurveSpeed");
        if (fragment != null) {
            transaction.remove(fragment);
        }
        transaction.commit();
        mEase_container.setVisibility(View.GONE);
    }

    public void hideEaseFragment() {
        mEase_container.setVisibility(View.GONE);
    }

    public void showAnimationStickerFragment() {
        showMenuContainerFragment(new AnimaStickerFragment());
    }

    public void extractAudio() {
        MediaHelper.chooseOneVideo(this, CODE_EXTRACT_AUDIO);
    }

    /**
     * One entry of the sub-menu stack: its depth, an id used to recognise the menu, the items
     * shown and the listener that handles their clicks.
     */
    public static class MenuItem {
        int level;
        String listId;
        List<ActionItem> sourceList;
        OnActionClickListener listener;
    }

    /**
     * Shows a sub-menu and records it at the given depth. A level 0 call replaces the whole root,
     * and deeper calls fill their slot so hideSubmenu can return to the level below. The back icon
     * changes with depth, and the adapter is swapped to the new items and listener before the
     * container is shown.
     */
    public void showSubMenu(List<ActionItem> sourceList, OnActionClickListener listener, String listId, int level) {
        //画中画下的编辑、变速、动画放在第三级菜单
        if (null != menuItem0 && menuItem0.listId.equals("pip") && ("Bianji".equals(listId) || "Biansu".equals(listId) || "Anim".equals(listId))) {
            level = 2;
        }
        switch (level) {
            case 0:
                iv_submenu_back.setImageResource(R.drawable.icon_fanhui);
                menuItem0 = new MenuItem();
                menuItem0.level = level;
                menuItem0.listener = listener;
                menuItem0.sourceList = sourceList;
                menuItem0.listId = listId;
                menuCurrent = menuItem0;
                break;
            case 1:
                iv_submenu_back.setImageResource(R.drawable.icon_fanhui2);
                menuItem1 = new MenuItem();
                menuItem1.level = level;
                menuItem1.listener = listener;
                menuItem1.sourceList = sourceList;
                menuItem1.listId = listId;
                menuCurrent = menuItem1;
                break;

            case 2:
                iv_submenu_back.setImageResource(R.drawable.icon_fanhui3);
                menuItem2 = new MenuItem();
                menuItem2.level = level;
                menuItem2.listener = listener;
                menuItem2.sourceList = sourceList;
                menuItem2.listId = listId;
                menuCurrent = menuItem2;
                break;

            case 3:
                iv_submenu_back.setImageResource(R.drawable.icon_fanhui_4);
                menuItem3 = new MenuItem();
                menuItem3.level = level;
                menuItem3.listener = listener;
                menuItem3.sourceList = sourceList;
                menuItem3.listId = listId;
                menuCurrent = menuItem3;
                break;
        }


        // Setting the listener on the shared adapter makes item clicks go to the menu object that
        // owns the list.
        mSubMenuAdapter.submitList(sourceList);
        mSubMenuAdapter.setOnActionClickListener(listener);
        mSubMenuAdapter.notifyDataSetChanged();
        ll_submenu_container.setVisibility(View.VISIBLE);
    }

    public void subMenuItemChanged() {
        mSubMenuAdapter.notifyDataSetChanged();
    }

    public void showProgressBar(boolean show) {
        findViewById(R.id.progress_iv).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Handles the sub-menu back button. Selection menus clear the current selection through
     * TrackActionManager, whose listeners include this activity. Other menus pop one level: level
     * 0 closes the sub-menu area, and higher levels re-show the slot one below and clear their own
     * slot.
     */
    public void hideSubmenu() {
        if (menuCurrent == null) {
            return;
        }
        // These ids belong to menus opened by selecting a track, effect or audio clip, so going
        // back from them means ending that selection.
        if (menuCurrent.listId.equals("selectMainTrack") || menuCurrent.listId.equals("selectPip") || menuCurrent.listId.equals("selectText") || menuCurrent.listId.equals("selectSticker")) {
            if (TrackActionManager.getInstance().getCurrentSelectTrack() != null) {
                TrackActionManager.getInstance().onTrackUnSelect(TrackActionManager.getInstance().getCurrentSelectTrack());
            }
        } else if (menuCurrent.listId.equals("selectFilter") || menuCurrent.listId.equals("selectEffect") || menuCurrent.listId.equals("selectAdjust")) {
            if (TrackActionManager.getInstance().getCurrentSelectEffect() != null) {
                TrackActionManager.getInstance().onEffectUnSelect(TrackActionManager.getInstance().getCurrentSelectEffect());
            }
        } else if (menuCurrent.listId.equals("selectAudio")) {
            if (TrackActionManager.getInstance().getCurrentSelectAudio() != null) {
                TrackActionManager.getInstance().onAudioUnSelect(TrackActionManager.getInstance().getCurrentSelectAudio());
            }
        } else {
            // Leaving the animation menu also hides the animation mask on the tracks.
            if (menuCurrent.listId.equals("Anim")) {
                TrackActionManager.getInstance().showTrackAnimationMask(false);
            }
            switch (menuCurrent.level) {
                case 0:
                    hideSubmenuLayout();
                    break;
                case 1:
                    menuCurrent = menuItem0;
                    menuItem1 = null;
                    showSubMenu(menuCurrent.sourceList, menuCurrent.listener, menuCurrent.listId, menuCurrent.level);
                    break;
                case 2:
                    menuCurrent = menuItem1;
                    menuItem2 = null;
                    showSubMenu(menuCurrent.sourceList, menuCurrent.listener, menuCurrent.listId, menuCurrent.level);
                    break;
                case 3:
                    menuCurrent = menuItem2;
                    menuItem3 = null;
                    showSubMenu(menuCurrent.sourceList, menuCurrent.listener, menuCurrent.listId, menuCurrent.level);
                    break;
            }
        }
    }

    /**
     * Zero item-animator durations make sub-menu swaps appear instantly, without fade or move
     * animations between lists.
     */
    private void initSubMenu() {
        RecyclerView rv_submenu = findViewById(R.id.rv_submenu);
        rv_submenu.getItemAnimator().setAddDuration(0);
        rv_submenu.getItemAnimator().setChangeDuration(0);
        rv_submenu.getItemAnimator().setMoveDuration(0);
        rv_submenu.getItemAnimator().setRemoveDuration(0);
        rv_submenu.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        mSubMenuAdapter = new ActionAdapter();
        rv_submenu.setAdapter(mSubMenuAdapter);
    }

    /**
     * Makes the first picked item the default cover and writes it to mCoverPath, which the caller
     * must set first. For a video, a frame is pulled on a background thread, shown on the UI
     * thread, and saved as a bitmap. For an image, the file is shown and copied directly.
     */
    public void setDefaultCover(String path) {
        if (Utils.ifVideo(path)) {
            new Thread(() -> {
                Bitmap bitmap = Utils.getBitmapFrameAt(path, -1);
                runOnUiThread(() -> iv_cover.setImageBitmap(bitmap));
                Utils.saveBitmap2(bitmap, mCoverPath);
            }).start();
        } else {
            iv_cover.setImageURI(Uri.fromFile(new File(path)));
            Utils.copyFile(path, mCoverPath);
        }

    }

    /**
     * Handles picker results, then forwards every result to the cover chooser or clip-cover
     * fragment when its container is visible. Those fragments start their own pickers through the
     * activity and need the data back.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case MEDIA_MULTI:
                if (resultCode == RESULT_OK) {
                    List<String> paths = Matisse.obtainPathResult(data);
                    // The first successful pick creates the project. If initMainTrack could not
                    // read a size from the first item, no manager exists and the method returns.
                    // Later picks are appended to the main track.
                    if (mEditManager == null) {
                        //创建项目
                        initMainTrack(paths);
                        if (null == mEditManager) {
                            return;
                        }
                        List<SXMediaTrack> mainTracks = mActionListener.getMainTracks();
                        //获取主轨道
                        TrackActionManager.getInstance().addMainTrack(mainTracks);
                        // A new cover file name under the app's ClipCover folder uses the current
                        // time, so each project gets its own file.
                        mCoverPath = getExternalFilesDir("ClipCover").getPath() + "/" + System.currentTimeMillis() + ".jpg";
                        setDefaultCover(paths.get(0));
                    } else {
                        mActionListener.addMainTrack(paths);
                        List<SXMediaTrack> mainTracks = mActionListener.getMainTracks();
                        TrackActionManager.getInstance().addMainTrack(mainTracks);
                    }
                } else {
                    // Cancelling the very first pick leaves nothing to edit, so the editor closes;
                    // cancelling a later add keeps the project.
                    if (mEditManager == null) {
                        finish();
                    }
                }
                break;
            // Request code 9033 appends the file at recordVideoPath to the main track and
            // refreshes the main track views.
            case 9033:
                if (resultCode == RESULT_OK) {
                    mActionListener.addMainTrack(recordVideoPath);
                    List<SXMediaTrack> mainTracks = mActionListener.getMainTracks();
                    TrackActionManager.getInstance().addMainTrack(mainTracks);
                }
                break;
            case CODE_PIP_SRC:
                if (resultCode == RESULT_OK) {
                    List<String> paths = Matisse.obtainPathResult(data);
                    // A null track means the pip layer could not be added, which the toast reports
                    // as the layer limit; otherwise the pip groups are redrawn and the new track
                    // is selected.
                    SXMediaTrack track = ActionManager.getInstance().getListener().addPIPTrack(paths.get(0));
                    if (track != null) {
                        TrackActionManager.getInstance().addTrackGroup(ActionManager.getInstance().getListener().getPIPGroups(),0);
                        TrackActionManager.getInstance().onTrackSelect(track, false);
                    } else {
                        Toast.makeText(this, "超过最大层级限制", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case CODE_SEL_BG_MEDIA:
                if (resultCode == RESULT_OK) {
                    List<String> paths = Matisse.obtainPathResult(data);
                    ActionManager.getInstance().getListener().setBackgroundResource(paths.get(0));
                }
                break;
            // Request code 9034 resolves the returned content URI to a file path through the
            // MediaStore data column. The cursor is closed in finally, and a missing path ends the
            // case without adding audio.
            case 9034:
                if (resultCode == RESULT_OK && null != data) {
                    Uri selectedVideo = data.getData();
                    String[] filePathColumn = {MediaStore.Video.Media.DATA};
                    Cursor cursor = getContentResolver().query(selectedVideo, filePathColumn, null, null, null);
                    String videoPath = null;
                    if (cursor != null) {
                        try {
                            int column = cursor.getColumnIndex(filePathColumn[0]);
                            if (cursor.moveToFirst() && column >= 0) {
                                videoPath = cursor.getString(column);
                            }
                        } finally {
                            cursor.close();
                        }
                    }
                    if (videoPath == null) {
                        break;
                    }

                    // A null result from addAudioTrack means the file could not be used as audio,
                    // which is reported by toast; otherwise the audio track view is refreshed.
                    if (ActionManager.getInstance().getListener().addAudioTrack(videoPath) != null) {
                        List<SXTrackGroup> audioGroups = ActionManager.getInstance().getListener().getAudioGroups();
                        TrackActionManager.getInstance().setAudioGroup(audioGroups);
                    } else {
                        ToastUtil.showToast(this,"音频格式暂不支持");
                    }
                }
                break;
            // Adds the audio of the picked video as an audio track, then refreshes the audio
            // groups, main tracks, main group and current frame. A failed add changes nothing.
            case CODE_EXTRACT_AUDIO:
                if (resultCode == RESULT_OK) {
                    List<String> pathArr = Matisse.obtainPathResult(data);
                    if (ActionManager.getInstance().getListener().addAudioTrack(pathArr.get(0)) != null) {
                        TrackActionManager.getInstance().setAudioGroup(ActionManager.getInstance().getListener().getAudioGroups());
                        List<SXMediaTrack> mainTracks = mActionListener.getMainTracks();
                        TrackActionManager.getInstance().addMainTrack(mainTracks);
                        ActionManager.getInstance().getListener().updateMainGroup();
                        ActionManager.getInstance().getListener().updateCurrentFrame();
                    }
                }
                break;

        }
        if (cover_container.getVisibility() == View.VISIBLE) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            Fragment fragment = fragmentManager.findFragmentByTag("ChooseCover");
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
        if (crop_container.getVisibility() == View.VISIBLE) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            Fragment fragment = fragmentManager.findFragmentByTag("ClipCover");
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Entry point for starting a project. Without the storage permission it asks for it and
     * returns; onRequestPermissionsResult calls back here on grant. With the permission held, it
     * restores the draft if one was passed in, otherwise builds the project from camera resources,
     * or else opens the picker.
     */
    public void requestPermission() {
        if (ActivityCompat.checkSelfPermission(EditActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(getApplicationContext(), "没有存储权限,请手动开启存储权限", Toast.LENGTH_SHORT).show();
            ActivityCompat.requestPermissions(EditActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_STORAGE);
        } else {
            if (draftData == null) {
                // Camera resources skip the picker, so the project, main tracks and default cover
                // are set up here in the same order as the MEDIA_MULTI result.
                if (cameraResources != null) {
                    initMainTrack(cameraResources);
                    List<SXMediaTrack> mainTracks = mActionListener.getMainTracks();
                    TrackActionManager.getInstance().addMainTrack(mainTracks);
                    mCoverPath = getExternalFilesDir("ClipCover").getPath() + "/" + System.currentTimeMillis() + ".jpg";
                    setDefaultCover(cameraResources.get(0));
                } else {
                    //权限就绪后加载资源
                    MediaHelper.chooseMultiVideoAndPicture(this, 9, MEDIA_MULTI);
                }
            } else {
                recoverFromData();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_STORAGE:
                // After the grant the project starts as requestPermission does with the
                // permission held. A denial closes the editor.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestPermission();
                } else {
                    finish();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }
    }


    String recordVideoPath;

    /**
     * Width-to-height ratio of the first main-track clip, for example 1280 by 720 gives about
     * 1.78. It reads index 0, so the main group must hold at least one track.
     */
    public float getVideoRatio() {
        SXTrack sxTrack = ActionManager.getInstance().getListener().getMainGroup().getTracks().get(0);
        Size size = sxTrack.getTrackSize();
        return (float) size.getWidth() / size.getHeight();
    }

    /**
     * Applies a user-chosen cover: shows it, switches the cover label and edit icon, stores the
     * path, and sets ifSetCover so export prepends it and the draft records it.
     */
    public void setCoverImage(String path) {
        iv_cover.setImageURI(Uri.fromFile(new File(path)));
        ((TextView) findViewById(R.id.set_cover)).setText("封面");
        findViewById(R.id.iv_edit_cover).setVisibility(View.VISIBLE);
        mCoverPath = path;
        ifSetCover = true;
    }

    /**
     * Rebuilds the editor from a saved draft. The manager is created from the stored JSON at the
     * stored size and 25 fps. Then the track views are repopulated from the manager's groups and
     * from the effect and keyframe data kept in the draft, and the surface and play listeners are
     * wired as for a new project.
     */
    private void recoverFromData() {
        mOptions = new SXEditOptions(Myapplication.getInstance().getVELicense(), draftData.getWidth(), draftData.getHeight(), 25);
        mOptions.setFontFile("/system/fonts/NotoSansCJK-Regular.ttc");
        mOptions.setEnableSourceManager(true);
        mEditManager = new SXEditManager(mOptions, draftData.getSxJson());
        mCoverPath = draftData.getCoverPath();
        iv_cover.setImageURI(Uri.fromFile(new File(draftData.getCoverPath())));
        if (draftData.getIfSetCoverImage()) {
            ((TextView) findViewById(R.id.set_cover)).setText("封面");
            findViewById(R.id.iv_edit_cover).setVisibility(View.VISIBLE);
        }

        ActionManager.getInstance().setEditManager(mEditManager, draftData);
        mActionListener = ActionManager.getInstance().getListener();
        List<SXMediaTrack> mainTracks = mActionListener.getMainTracks();
        TrackActionManager.getInstance().addMainTrack(mainTracks);
        // The final argument differs between groups (0 for pip, 1 for text and stickers) and is
        // passed through to the track views unchanged.
        trackGroupView.getPipTrack().addTrackGroup(ActionManager.getInstance().getListener().getPIPGroups(),0);
        trackGroupView.getMusicTrack().setAudioGroup(ActionManager.getInstance().getListener().getAudioGroups());
        trackGroupView.getTextOrStickerTrackInstance().addTrackGroup(ActionManager.getInstance().getListener().getTextStickerGroups(),1);
        trackGroupView.getEffectTrackInstance().setEffectGroup(draftData.getEffectInfo(), mActionListener.getMainTrack());
        trackGroupView.getFilterOrAdjustTrackInstance().setEffectGroup(draftData.getFilterOrAdjustInfo(), mActionListener.getMainTrack());
        trackGroupView.getPipTrack().setKeyFrameBean(draftData.getPipTrackKeyFrameInfo());
        videoTrackView.setKeyFrameBean(draftData.getVideoTrackKeyFrameInfo());

        // The add-music button shows a music label on a dark background once any audio group holds
        // a track, and an add-audio prompt otherwise; hideSubmenuLayout applies the same rule.
        boolean hasAuTracks = false;
        if (ActionManager.getInstance().getListener().getAudioGroups().size() > 0) {
            List<SXTrackGroup> list = ActionManager.getInstance().getListener().getAudioGroups();
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getTracks().size() > 0) {
                    hasAuTracks = true;
                    break;
                }
            }
        }
        if (hasAuTracks) {
            tv_add_music.setText("音乐");
            tv_add_music.setBackground(getResources().getDrawable(R.drawable.bg_transport_black_corner));
        } else {
            tv_add_music.setText("+ 添加音频");
            tv_add_music.setBackground(getResources().getDrawable(R.drawable.bg_item_track_corner));
        }

        // The container and the surface buffer take the project size, so the preview keeps the
        // project's aspect ratio and pixel dimensions.
        mContainer.setSize(mOptions.getWidth(), mOptions.getHeight());
        mSurface.getHolder().setFixedSize(mOptions.getWidth(), mOptions.getHeight());
        // Ties the manager's display to the surface lifetime: it is attached on creation, told
        // about size changes, and detached on destruction, for example when the activity goes to
        // the background.
        mSurface.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                Log.d(TAG, "surfaceCreated: ");
                mEditManager.setDisplaySurface(mSurface.getHolder().getSurface());
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format,
                                       int width, int height) {
                Log.d(TAG, "surfaceChanged: ");
                mEditManager.surfaceChanged(holder.getSurface(), width, height);
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                mEditManager.surfaceDestroyed();
                Log.d(TAG, "surfaceDestroyed: ");
            }
        });
        // Playback frames must reach playStateListener so the time text and timeline follow the
        // player; the time text starts at zero.
        mActionListener.addPlayStateListener(playStateListener);
        updateTimestamp(0.0);
        mEditManager.setRenderListener(renderListener);

    }

    /**
     * Picks the project size from the first item: video dimensions from metadata, image dimensions
     * from a bounds-only decode. Any failure returns null, after a toast in the video cases, and
     * the caller then creates no project. The size is scaled so its shorter side is at most 720.
     */
    private Size getOptionSize(String path) {
        int optionWidth = 0;
        int optionHeight = 0;

        if (Utils.ifVideo(path)) {
            try {
                Log.e(TAG, "path = " + path);
                File file = new File(path);
                if (!file.exists()) {
                    Log.e(TAG, "上传路径不存在 path = " + path);
                    return null;
                }
                MediaMetadataRetriever retr = new MediaMetadataRetriever();
                try {
                    retr.setDataSource(path);
                    // Missing width or height metadata counts as an unreadable video.
                    if (null == retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH) || null == retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)) {
                        ToastUtil.showToast(this, "文件上传有误，请重新选择图片重试。");
                        return null;
                    }
                    optionWidth = Integer.valueOf(retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                    optionHeight = Integer.valueOf(retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                } finally {
                    retr.release();
                }

            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
                Log.e(TAG, "IllegalArgumentException上传路径不存在 path = " + path);
                ToastUtil.showToast(this, "文件上传有误，请重新选择图片重试。");
                return null;
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.e(TAG, "上传路径不存在 path = " + path);
                ToastUtil.showToast(this, "文件上传有误，请重新选择图片重试。");
                return null;
            }

        } else {
            // inJustDecodeBounds reads only the image header, so the dimensions are known without
            // loading the pixels; a zero width or height means the file could not be decoded.
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, opts);
            optionWidth = opts.outWidth;
            optionHeight = opts.outHeight;
            if (optionWidth == 0 || optionHeight == 0) {
                return null;
            }

        }
        // 短边限制为720，按比例缩放
        if (optionWidth >= optionHeight) {
            // Landscape or square case: a height over 720 is set to 720 and the width keeps the
            // ratio. For 1920 by 1080, the ratio 1080/1920 is 0.5625, giving 720 / 0.5625 = 1280
            // wide and 720 high.
            if (optionHeight > 720) {
                float maxHeight = 720f;
                optionWidth = (int) (maxHeight / ((float) optionHeight / optionWidth));
                optionHeight = (int) maxHeight;
            }
        } else {
            // Portrait case, mirrored: 1080 by 1920 becomes 720 wide and 720 / 0.5625 = 1280 high.
            // Sizes already within 720 on the short side are kept.
            if (optionWidth > 720) {
                float maxWidth = 720f;
                optionHeight = (int) (maxWidth / ((float) optionWidth / optionHeight));
                optionWidth = (int) maxWidth;
            }
        }
        return new Size(optionWidth, optionHeight);
    }


    /**
     * Creates a new project from picked paths. The size comes from the first path. A draft record
     * is created if none exists, and the manager is built at that size and 25 fps and handed to
     * ActionManager, which adds the paths as main tracks. The surface and playback listeners are
     * then attached.
     */
    private void initMainTrack(List<String> paths) {
        Size size = getOptionSize(paths.get(0));
        if (size == null) {
            return;
        }

        // The draft is saved now with only a name, so later saves update an existing record.
        if (draftData == null) {
            draftData = new DraftData();
            draftData.setName(Utils.getTimeStampAsName());
            draftData.save();
        }
        mOptions = new SXEditOptions(Myapplication.getInstance().getVELicense(), size.getWidth(), size.getHeight(), 25);
        mOptions.setFontFile("/system/fonts/NotoSansCJK-Regular.ttc");
        mOptions.setEnableSourceManager(true);
        mEditManager = new SXEditManager(mOptions);

        ActionManager.getInstance().setEditManager(mEditManager);
        mActionListener = ActionManager.getInstance().getListener();
        mActionListener.addMainTrack(paths);

        mContainer.setSize(mOptions.getWidth(), mOptions.getHeight());
        mSurface.getHolder().setFixedSize(mOptions.getWidth(), mOptions.getHeight());
        // Ties the manager's display to the surface lifetime: it is attached on creation, told
        // about size changes, and detached on destruction.
        mSurface.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                Log.d(TAG, "surfaceCreated: ");
                mEditManager.setDisplaySurface(mSurface.getHolder().getSurface());
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format,
                                       int width, int height) {
                Log.d(TAG, "surfaceChanged: ");
                mEditManager.surfaceChanged(holder.getSurface(), width, height);
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                mEditManager.surfaceDestroyed();
                Log.d(TAG, "surfaceDestroyed: ");
            }
        });

        mActionListener.addPlayStateListener(playStateListener);
        updateTimestamp(0.0);
        mEditManager.setRenderListener(renderListener);
    }

    /**
     * Toggles playback. After playback reached the end, the flag set by onPlayFinished makes it
     * rewind to 0 before starting again.
     */
    public void play(View v) {
        if (!isPlaying) {
            if (stopped) {
                mEditManager.seek(0);
                stopped = false;
            }
            mEditManager.start();
            mPlayButton.setImageResource(R.drawable.icon_zanting);
            isPlaying = true;
        } else {
            pausePlaying();
        }
    }

    /**
     * Pauses if a project exists but always resets the button and flag, so it can be called before
     * the project is created.
     */
    private void pausePlaying() {
        if (mEditManager != null) {
            mEditManager.pause();
        }
        mPlayButton.setImageResource(R.drawable.icon_kaishi);
        isPlaying = false;
    }

    /**
     * Shows current and total time as minutes and seconds. Time 75.4 with duration 130.9 shows
     * "01:15/02:10". Nothing is shown until a manager exists.
     */
    public void updateTimestamp(double time) {
        if (mEditManager != null) {
            double duration = mEditManager.getDuration();
            int dTotal = (int) (duration) / 60;
            int t = (int) time / 60;
            mTimeText.setText(String.format("%02d:%02d/%02d:%02d", t, (int) (time % 60), dTotal, (int) (duration % 60)));
        }
    }

    @Deprecated
    public void resetSize(int w, int h) {
        pausePlaying();
    }

    /**
     * Dragging inside a track turns timeline scrolling off while the finger is down and back on
     * when it lifts, so the drag does not also scroll the timeline.
     */
    @Override
    public void onMovingUp() {
        hsView.setScrollingEnabled(true);
    }

    @Override
    public void onMovingDown() {
        hsView.setScrollingEnabled(false);
    }

    /**
     * Any touch scroll of the timeline pauses playback, so the scroll listener can seek.
     */
    @Override
    public void onTouchScroll() {
        pausePlaying();
    }

    /**
     * Pauses and brings the selected main-track clip into view, then tells any open fragment.
     * Selections coming from an editing fragment stop there for text and sticker tracks. Otherwise
     * the matching menu opens, and for video or picture tracks the keyframe button and handler are
     * switched to the main or pip track.
     */
    @Override
    public void onTrackSelect(SXTrack track, boolean fromEdit) {
        pausePlaying();
        onMainTrackSelectSeekToCurrentIndex(track);
        if (onFragmentActionListener != null) {
            onFragmentActionListener.onTrackSelect(track, fromEdit);
        }
        if (fromEdit && track.getType() != 0) {
            return;
        }
        // 轨道类型：0 视频/图片，1 贴纸，2 文本
        switch (track.getType()) {
            case 2:
                TextMenu.getInstance(this).showSelectTextTextMenu();
                break;
            case 1:
                StickerMenu.getInstance(this).showSelectStickerActionList();
                break;
            case 0:
                if (trackInMainGroup((SXMediaTrack) track)) {
                    // A main-track selection opens as the root clip menu when no menu is open or
                    // the root is already the clip menu; otherwise it opens one level deeper so
                    // back returns to the menu that was showing.
                    int level = 1;
                    if (menuCurrent == null || (menuCurrent == menuItem0 && menuCurrent.listId.equals("selectMainTrack"))) {
                        level = 0;
                        overlay.setCurrentMod(SurfaceOverlay.MOD_CLIP);
                    }
                    showSubMenu(ClipMenu.getInstance(this).getActionList(), ClipMenu.getInstance(this), "selectMainTrack", level);
                    videoTrackView.invalidate();
                    mAddKeyFrameButton.setVisibility(View.VISIBLE);
                    mAddKeyFrameButton.setEnabled(true);
                    mAddKeyFrameButtonPip.setVisibility(View.GONE);
                    keyFrameHandler = videoTrackView;
                    overlay.setCurrentMod(SurfaceOverlay.MOD_CLIP);
                } else {
                    showSubMenu(ClipMenu.getInstance(this).getActionList(), ClipMenu.getInstance(this), "selectPip", 1);
                    trackGroupView.invalidate();
                    mAddKeyFrameButtonPip.setVisibility(View.VISIBLE);
                    mAddKeyFrameButtonPip.setEnabled(true);
                    mAddKeyFrameButton.setVisibility(View.GONE);
                    keyFrameHandler = trackGroupView.getPipTrack();
                }
                break;
        }
    }

    /**
     * A track belongs to the main group when its owner is the composite itself; tracks in added
     * groups, such as pip, report another owner.
     */
    public boolean trackInMainGroup(SXMediaTrack track) {
        SXTrack.SXTrackOwnerType ownerType = track.getOwnerType();

        if (ownerType == SXTrack.SXTrackOwnerType.Composite) {
            return true;
        }
        return false;
    }

    /**
     * Pauses, scrolls the audio clip into view, and opens the audio selection menu unless the
     * selection came from an editing panel.
     */
    @Override
    public void onAudioSelect(SXAudioTrack track, boolean fromEdit) {
        pausePlaying();
        onAudioSelectSeekToCurrentIndex(track);
        if (!fromEdit) {
            AudioMenu.getInstance(this).showSelectAudioMenu();
        }
    }

    /**
     * Pauses, scrolls a video effect into view, and opens the menu for the effect's type unless
     * the selection came from an editing panel. Filters, generic effects and video effects each
     * map to their own menu.
     */
    @Override
    public void onEffectSelect(SXEffect effect, boolean fromEdit) {
        pausePlaying();
        onEffectSelectSeekToCurrentIndex(effect);
        if (!fromEdit) {
            switch (effect.getType()) {
                case FILTER:
                    FilterMenu.getInstance(this).ShowSelectFilterActionList();
                    break;
                case GENERIC_EFFECT:
                    AdjustMenu.getInstance(this).showSelectAdjustActionList();
                    break;
                case VIDEO_EFFECT:
                    EffectsMenu.getInstance(this).showSelectEffectActionList();
                    break;
            }
        }
    }

    /**
     * Scrolls the timeline so a main-track clip that lies wholly off the playhead comes into
     * reach. If its start is right of the scroll position, the view moves two PX_SIZE past the
     * start; if its end is left of it, two PX_SIZE before the end. With scroll 300 and start 500,
     * it moves to 500 plus twice PX_SIZE. A clip under the playhead leaves the scroll unchanged.
     */
    private void onMainTrackSelectSeekToCurrentIndex(SXTrack track) {
        if (track instanceof SXMediaTrack) {
            SXMediaTrack sxMediaTrack = (SXMediaTrack) track;
            if (trackInMainGroup(sxMediaTrack)) {
                int scrollX = TrackUtil.getInstance().getMainTrackScrollX();
                int start = TrackUtil.getInstance().getDurationWidth(sxMediaTrack.getDisplayTime());
                int end = TrackUtil.getInstance().getDurationWidth(sxMediaTrack.getDuration() + sxMediaTrack.getDisplayTime());
                if (start > scrollX) {
                    scrollTo(start + TrackConfig.PX_SIZE * 2);
                } else if (end < scrollX) {
                    scrollTo(end - TrackConfig.PX_SIZE * 2);
                }
            }
        }
    }

    /**
     * Same scrolling rule as the main-track variant, applied to effects that are SXVideoEffect,
     * using their start time and duration.
     */
    private void onEffectSelectSeekToCurrentIndex(SXEffect effect) {
        if (effect instanceof SXVideoEffect) {

            SXVideoEffect videoEffect = (SXVideoEffect) effect;
            int scrollX = TrackUtil.getInstance().getMainTrackScrollX();
            int start = TrackUtil.getInstance().getDurationWidth(videoEffect.getStartTime());
            int end = TrackUtil.getInstance().getDurationWidth(videoEffect.getDuration() + videoEffect.getStartTime());
            if (start > scrollX) {
                scrollTo(start + TrackConfig.PX_SIZE * 2);
            } else if (end < scrollX) {
                scrollTo(end - TrackConfig.PX_SIZE * 2);
            }
        }
    }

    /**
     * Same scrolling rule, using the audio clip's display time and duration.
     */
    private void onAudioSelectSeekToCurrentIndex(SXAudioTrack audio) {

        int scrollX = TrackUtil.getInstance().getMainTrackScrollX();
        int start = TrackUtil.getInstance().getDurationWidth(audio.getDisplayTime());
        int end = TrackUtil.getInstance().getDurationWidth(audio.getDuration() + audio.getDisplayTime());
        if (start > scrollX) {
            scrollTo(start + TrackConfig.PX_SIZE * 2);
        } else if (end < scrollX) {
            scrollTo(end - TrackConfig.PX_SIZE * 2);
        }
    }

    /**
     * Restores the menu for the track type when a track is deselected while the sub-menu is open,
     * and always closes any detail panel. Sticker and text return to their root menus. Video or
     * picture tracks hide both keyframe buttons and either close the sub-menu or step back to the
     * pip or clip root.
     */
    @Override
    public void onTrackUnSelect(SXTrack track) {
        if (ll_submenu_container.getVisibility() == View.VISIBLE) {
            // 轨道类型：0 视频/图片，1 贴纸，2 文本
            switch (track.getType()) {
                case 1:
                    showSubMenu(StickerMenu.getInstance(this).getActionList(), StickerMenu.getInstance(this), "Sticker", 0);
                    break;
                case 2:
                    showSubMenu(TextMenu.getInstance(this).getActionList(), TextMenu.getInstance(this), "Text", 0);
                    break;
                case 0:
                    mAddKeyFrameButton.setVisibility(View.GONE);
                    mAddKeyFrameButtonPip.setVisibility(View.GONE);
                    keyFrameHandler = null;
                    if (menuCurrent == null) {
                        return;
                    } else if (menuCurrent.level == 0) {
                        hideSubmenuLayout();
                    } else {
                        SXMediaTrack mediaTrack = (SXMediaTrack) track;
                        // Pip tracks, or any menu opened under the pip root, fall back to the pip
                        // root menu.
                        if (menuItem0.listId.equals("pip") || !trackInMainGroup(mediaTrack)) {
                            showSubMenu(PipMenu.getInstance(this).getActionList(), PipMenu.getInstance(this), "pip", 0);
                        } else {
                            // Deselecting from the main-track edit, speed or animation menus
                            // closes the sub-menu area; from other clip sub-menus it returns to
                            // the root menu.
                            if (menuCurrent.listId.equals("Bianji") || menuCurrent.listId.equals("Biansu") || menuCurrent.listId.equals("Anim")) {
                                hideSubmenuLayout();
                            } else {
                                showSubMenu(menuItem0.sourceList, menuItem0.listener, menuItem0.listId, 0);
                            }
                        }
                    }
                    break;
            }
        }
        hideDetailFragment();
    }

    /**
     * Closes the sub-menu area and resets the menu stack root. It hides the secondary track area,
     * shows the add-music button with the label for whether audio exists, and turns overlay
     * editing off.
     */
    private void hideSubmenuLayout() {
        menuCurrent = null;
        menuItem0 = null;
        mSubMenuAdapter.submitList(null);
        mSubMenuAdapter.notifyDataSetChanged();
        ll_submenu_container.setVisibility(View.GONE);
        trackGroupView.setVisibility(View.GONE);
        boolean hasAuTracks = false;
        if (ActionManager.getInstance().getListener().getAudioGroups().size() > 0) {
            List<SXTrackGroup> audioGroups = ActionManager.getInstance().getListener().getAudioGroups();
            for (int i = 0; i < audioGroups.size(); i++) {
                if (audioGroups.get(i).getTracks().size() > 0) {
                    hasAuTracks = true;
                    break;
                }
            }
        }
        tv_add_music.setVisibility(View.VISIBLE);
        if (hasAuTracks) {
            tv_add_music.setText("音乐");
            tv_add_music.setBackground(getResources().getDrawable(R.drawable.bg_transport_black_corner));
        } else {
            tv_add_music.setText("+ 添加音频");
            tv_add_music.setBackground(getResources().getDrawable(R.drawable.bg_item_track_corner));
        }
        overlay.setCurrentMod(SurfaceOverlay.MOD_NONE);
    }

    /**
     * Returns to the root menu for the effect's type when an effect is deselected with the
     * sub-menu open, and closes any detail panel.
     */
    @Override
    public void onEffectUnSelect(SXEffect effect) {
        if (ll_submenu_container.getVisibility() == View.VISIBLE) {
            switch (effect.getType()) {
                case FILTER:
                    showSubMenu(FilterMenu.getInstance(this).getActionList(), FilterMenu.getInstance(this), "Filter", 0);
                    break;
                case GENERIC_EFFECT:
                    showSubMenu(AdjustMenu.getInstance(this).getActionList(), AdjustMenu.getInstance(this), "Adjust", 0);
                    break;
                case VIDEO_EFFECT:
                    showSubMenu(EffectsMenu.getInstance(this).getActionList(), EffectsMenu.getInstance(this), "Effect", 0);
                    break;
            }
        }
        hideDetailFragment();
    }

    /**
     * Returns to the audio root menu when an audio clip is deselected with the sub-menu open, and
     * closes any detail panel.
     */
    @Override
    public void onAudioUnSelect(SXAudioTrack track) {
        if (ll_submenu_container.getVisibility() == View.VISIBLE) {
            showSubMenu(AudioMenu.getInstance(this).getActionList(), AudioMenu.getInstance(this), "Audio", 0);
        }
        hideDetailFragment();
    }

    /**
     * Opens the transition panel for the track, passing its id as the "id" argument.
     */
    @Override
    public void onClickTransition(SXTrack track) {
        TransitionFragment fragment = new TransitionFragment();
        Bundle bundle = new Bundle();
        bundle.putString("id", track.getTrackId());
        fragment.setArguments(bundle);
        showMenuContainerFragment(fragment);
    }

    /**
     * Puts the overlay into editing mode while a text or sticker panel is open; hideDetailFragment
     * switches it back off.
     */
    public void onTextStickerEdit() {
        overlay.setEditing(true);
    }

    /**
     * Opens the sticker panel and registers it for track-selection forwarding from onTrackSelect;
     * the registration lasts until hideDetailFragment clears it.
     */
    public void showStickerFragment() {
        StickerFragment fragment = new StickerFragment();
        showMenuContainerFragment(fragment);
        setOnFragmentActionListener(fragment);
        onTextStickerEdit();
    }

    /**
     * Opens the text panel with its type argument and registers it for track-selection forwarding,
     * as the sticker panel does.
     */
    public void showTextFragment(int type) {
        TextFragment fragment = new TextFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        fragment.setArguments(bundle);
        showMenuContainerFragment(fragment);
        setOnFragmentActionListener(fragment);
        onTextStickerEdit();
    }

    /**
     * Asks the overlay to refresh after text content changes, so its view of the frame matches the
     * edited text.
     */
    public void onTextChanged() {
        overlay.onFrameChanged();
    }

}
