/*
 * A bottom-panel fragment for restyling the currently selected text track of the editor. It builds
 * five horizontal lists (fonts, preset text styles, section titles, colours, alignments) and acts
 * as the click listener for all of them. Each click writes to the shared `SXTextTrack` and then
 * asks the action manager's listener to redraw the current frame. A background task fills a
 * name-to-url map of downloadable fonts that font clicks read later. The `colorCategory` field,
 * set by the section titles, decides whether the main seek bar and the colour list act on fill or
 * on stroke.
 */
package com.quaveren.jijian.edit.fragment.text;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quaveren.jijian.R;
import com.quaveren.jijian.base.BaseFragment;
import com.quaveren.jijian.base.CategoryModel;
import com.quaveren.jijian.base.ListData;
import com.quaveren.jijian.edit.EditActivity;
import com.quaveren.jijian.edit.adapter.AlignmentAdapter;
import com.quaveren.jijian.edit.adapter.BackgroundAdapter;
import com.quaveren.jijian.edit.adapter.TextStyleAdapter;
import com.quaveren.jijian.edit.adapter.TitleAdapter;
import com.quaveren.jijian.edit.data.ActionItem;
import com.quaveren.jijian.edit.listener.OnActionClickListener;
import com.quaveren.jijian.edit.manager.ActionManager;
import com.quaveren.jijian.edit.manager.TrackActionManager;
import com.quaveren.jijian.edit.utils.Constants;
import com.quaveren.jijian.utils.AppExecutors;
import com.quaveren.jijian.utils.OkHttpPool;
import com.quaveren.sxedit.SXTextTrack;
import com.quaveren.sxedit.types.SXTextAlignmentType;
import com.quaveren.sxedit.types.SXTextDirectionType;
import com.quaveren.sxvideoengine.SXTemplate;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class TextStyleFragment extends BaseFragment<OnActionClickListener> implements OnActionClickListener, AlignmentAdapter.AlignmentClickListener {

    private RecyclerView rv_1;
    private RecyclerView rv_2;
    private RecyclerView rv_3;
    private RecyclerView rv_4;
    private ConstraintLayout cl_bottom;
    private TextView mSeekBarName;
    private SeekBar mSeekBar;
    private View fl_color;
    /**
     * Values for `colorCategory`; the text section sets the first and the stroke section the
     * second.
     */
    private static final int COLOR_TEXT = 0;
    private static final int COLOR_STROKE = 1;
    /**
     * Static, so it is shared by every instance; `initView` overwrites it from the selected
     * track's font size before any stroke mapping runs.
     */
    private static float max_stroke_width = 20;

    /**
     * Starts as fill, so colour clicks made before any section title is chosen set the fill
     * colour.
     */
    private int colorCategory = COLOR_TEXT;
    private ArrayList<ActionItem> itemArrayList;
    private ArrayList<String> strList;

    private SXTextTrack track;
    private String downloadPath;

    /**
     * Written on a network thread in `showItem` and read on the UI thread in `applyFont`, so every
     * access locks on the map itself.
     */
    private HashMap<String, String> textUrlMap = new HashMap<>();

    private SeekBar seek_spacing;

    private RecyclerView list_alignment;
    private View alignmentGroup;
    @Override
    protected void initArguments(Bundle arguments) {

    }

    @Override
    protected int initRootView() {
        return R.layout.fragment_text_style;
    }

    @Override
    protected void onLazyLoad() {

    }

    @Override
    protected void initView() {
        // Fonts are stored under the app's external files dir in `resource/font`; `applyFont`
        // looks for and downloads files here.
        downloadPath = getActivity().getExternalFilesDir("resource").getAbsolutePath() + "/font";
        rv_1 = mRootView.findViewById(R.id.rv_1);
        rv_2 = mRootView.findViewById(R.id.rv_2);
        rv_3 = mRootView.findViewById(R.id.rv_3);
        rv_4 = mRootView.findViewById(R.id.rv_4);

        mSeekBarName = mRootView.findViewById(R.id.tv_bottom_right);
        mSeekBar = mRootView.findViewById(R.id.seekBar);

        // The selected track must be an `SXTextTrack`, or this cast throws. All later handlers
        // write to this one instance.
        track = (SXTextTrack) TrackActionManager.getInstance().getCurrentSelectTrack();
        // A third of the font size bounds the stroke slider. For example, font size 60 gives a
        // maximum of 20, so progress 50 maps to width 10.
        max_stroke_width = track.getFontSize() / 3f;

        fl_color = findViewById(R.id.fl_color);
        seek_spacing = findViewById(R.id.seekBar_spacing);
        list_alignment = findViewById(R.id.list_text_alignment);
        alignmentGroup = findViewById(R.id.group_alignment);

        // Seeds the spacing slider from the track. This call is not from the user, so the spacing
        // listener ignores it.
        int tracking = track.getTracking();
        seek_spacing.setProgress(tracking);

        showItem();
    }

    @Override
    protected void initListener() {
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // `setProgress` calls made in `onActionClick` arrive with `fromUser` false. They
                // only move the thumb and never write back to the track.
                if (!fromUser) return;
                if (colorCategory == COLOR_TEXT) {
                    // Progress is read as a percentage: 75 becomes opacity 0.75.
                    track.setOpacity(progress / 100f);
                } else {
                    // Stroke mode scales the percentage by `max_stroke_width`, so progress 100
                    // reaches the maximum.
                    track.setStrokeWidth(progress / 100f * max_stroke_width);
                }
                updateSurface();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        seek_spacing.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Progress is passed to the track unscaled as its tracking value. The activity
                    // is notified of the text change after the redraw request.
                    track.setTracking(progress);
                    updateSurface();
                    ((EditActivity)mActivity).onTextChanged();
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

    private void updateSurface() {
        // All style changes end here, so the preview shows the new track state.
        ActionManager.getInstance().getListener().updateCurrentFrame();
    }

    @Override
    public void onActionClick(ActionItem action) {
        // Items from every adapter built in `showItem` share this listener, so `actionType`
        // decides which list the click came from.
        switch (action.actionType) {
            case "text":
                switch (action.actionName) {
                    // The text section shows the colour list, switches colour clicks and the main
                    // slider to fill, and reloads the slider from the current opacity.
                    case "文本":
                        fl_color.setVisibility(View.VISIBLE);
                        seek_spacing.setVisibility(View.GONE);
                        alignmentGroup.setVisibility(View.GONE);
                        colorCategory = COLOR_TEXT;
                        mSeekBarName.setText("透明度");
                        float opacity = track.getOpacity();
                        // Truncates, so opacity 0.755 shows as 75.
                        mSeekBar.setProgress((int) (opacity * 100));
                        break;
                    // The stroke section moves colour clicks and the main slider to stroke and
                    // sets the slider from the current stroke width.
                    case "描边":
                        fl_color.setVisibility(View.VISIBLE);
                        colorCategory = COLOR_STROKE;
                        mSeekBarName.setText("描边粗细度");
                        float strokeWidth = track.getStrokeWidth();
                        // inverse of the seek bar mapping: width = progress / 100 * max_stroke_width
                        mSeekBar.setProgress((int) (strokeWidth / max_stroke_width * 100));
                        fl_color.setVisibility(View.VISIBLE);
                        seek_spacing.setVisibility(View.GONE);
                        alignmentGroup.setVisibility(View.GONE);
                        break;
                    // The spacing section hides the colour list and shows only the spacing slider.
                    // It leaves `colorCategory` unchanged.
                    case "字间距":
                        fl_color.setVisibility(View.GONE);
                        seek_spacing.setVisibility(View.VISIBLE);
                        alignmentGroup.setVisibility(View.GONE);
                        break;
                    // The alignment section shows only the alignment list.
                    case "对齐":
                        fl_color.setVisibility(View.GONE);
                        seek_spacing.setVisibility(View.GONE);
                        alignmentGroup.setVisibility(View.VISIBLE);
                        break;
                }
                break;
            // the font items are built with the two-argument ActionItem, whose type is resId
            case ActionItem.resId:
                // The display name of the font item doubles as the key into `textUrlMap`.
                String filename = action.actionName;
                applyFont(filename);
                break;
            case "color list":
                // For colour items, `iconResId` holds a colour resource id, not a drawable.
                applyColor(action.iconResId);
                break;
            case "text style":
                applyTextStyle(action);
                break;
        }
    }

    private void applyFont(String name) {
        // Reads the url under the lock. It stays null when the list has not loaded yet, the
        // request failed, or the name is absent from it.
        String url;
        synchronized (textUrlMap) {
            url = textUrlMap.get(name);
        }
        // With no url, the track gets the system CJK font file path.
        if (TextUtils.isEmpty(url)) {
            track.setFontFile("/system/fonts/NotoSansCJK-Regular.ttc");
            updateSurface();
        } else {
            // The cache file name comes from the url through `OkHttpPool.getUrlName` plus `.ttf`.
            // A second click on the same font then finds the file and skips the download.
            File file = new File(downloadPath, OkHttpPool.getUrlName(url) + ".ttf");
            if (!file.exists()) {
                OkHttpPool.download(url, downloadPath, new OkHttpPool.DownloadListener() {
                    @Override
                    public void onSuccess(File f) {
                        // The download callback sets the font and redraws. Nothing changes on
                        // failure, so the previous font stays.
                        track.setFontFile(file.getPath());
                        updateSurface();
                    }

                    @Override
                    public void onFail(Exception e) {

                    }

                    @Override
                    public void onProgress(int pg) {

                    }
                });
            } else {
                track.setFontFile(file.getAbsolutePath());
                updateSurface();
            }
        }
    }

    private void applyColor(int res) {
        // Resolves the resource to an ARGB int. `colorCategory` then picks whether fill or stroke
        // receives it.
        int color = getResources().getColor(res);
        if (colorCategory == COLOR_TEXT) {
            track.setFillColor(color);
        } else {
            track.setStrokeColor(color);
        }
        updateSurface();
    }

    private void applyTextStyle(ActionItem item) {
        // A style item with an empty source path stands for "no style" and resets the track
        // instead of loading a style.
        if (!TextUtils.isEmpty(item.srcPath)) {
            track.setTextStyle(item.srcPath);
        } else {
            track.resetTextStyle();
        }
        updateSurface();
    }

    private void showItem() {
        itemArrayList = new ArrayList<>();
        // Font entries use the two-argument `ActionItem`, which is what routes them to the font
        // branch of `onActionClick`.
        itemArrayList.add(new ActionItem("系统", R.drawable.ziti_xt_nor));
        itemArrayList.add(new ActionItem("锐字真言体", R.drawable.ziti_rzzy_nor));
        itemArrayList.add(new ActionItem("庆科黄油体", R.drawable.ziti_qkhy_nor));
        itemArrayList.add(new ActionItem("快乐体", R.drawable.ziti_klt_nor));
        itemArrayList.add(new ActionItem("优设标题黑", R.drawable.ziti_ysbt_nor));

        // load the download urls of the fonts, keyed by font name
        AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                synchronized (textUrlMap) {
                    // Clears first, so a reload never mixes old and new entries. Lookups made
                    // between this clear and the fill below find nothing.
                    textUrlMap.clear();
                }
                String coreVersion = SXTemplate.getVECurrentVersion();
                // The engine version is sent without a `.beta` suffix, so a beta build asks for
                // the same font list as the release it is based on.
                if (coreVersion.contains(".beta")) {
                    coreVersion = coreVersion.replace(".beta", "");
                }
                // The body is built by string concatenation, so `coreVersion` is inserted into the
                // JSON as is.
                String json = OkHttpPool.request("https://api.fontsource.example/source/typeface/list", "{\"page_size\":10000, \"core_version\":\"" + coreVersion + "\", \"app_version\":\"1.0.6\"}");
                CategoryModel resModel = OkHttpPool.GSON_INSTANCE.fromJson(json, CategoryModel.class);
                // Parsing happens outside the lock. If the request, the parse or `data.list`
                // fails, the catch below runs before any entry is put, and the map stays empty.
                ListData[] items = resModel.data.list;
                synchronized (textUrlMap) {
                    // If two entries share a name, the later one's url wins.
                    for (int i = 0; i < items.length; i++) {
                        textUrlMap.put(items[i].name, items[i].url);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        TextStyleAdapter textStyleAdapter = new TextStyleAdapter(mActivity, "text_style_name");
        textStyleAdapter.updateData(itemArrayList);
        textStyleAdapter.setActionClickListener(this);
        rv_1.setAdapter(textStyleAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mActivity, RecyclerView.HORIZONTAL, false);
        rv_1.setLayoutManager(layoutManager);

        // style
        ArrayList<ActionItem> styleList = new ArrayList<>();
        // The first style item has empty icon and source paths, which `applyTextStyle` treats as a
        // reset.
        styleList.add(new ActionItem("", "", "text style"));
        // Adds five presets, ts1 to ts5. The icon is read from the assets and the style from
        // `Constants.resourcePath`.
        for (int i = 1; i <= 5; i++) {
            String iconUrl = "file:///android_asset/assets/文字样式/ts" + i + ".png";
            String srcSrc = Constants.resourcePath + "/文字样式/ts" + i;
            styleList.add(new ActionItem(iconUrl, srcSrc, "text style"));
        }
        textStyleAdapter = new TextStyleAdapter(mActivity, "text_style");
        textStyleAdapter.updateData(styleList);
        textStyleAdapter.setActionClickListener(this);
        rv_2.setAdapter(textStyleAdapter);
        layoutManager = new LinearLayoutManager(mActivity, RecyclerView.HORIZONTAL, false);
        rv_2.setLayoutManager(layoutManager);

        // effect list
        strList = new ArrayList<>();
        // The order here is the order of the section titles on screen. The names must match the
        // cases in `onActionClick`, or a tap does nothing.
        strList.add("文本");
        strList.add("描边");
        strList.add("字间距");
        strList.add("对齐");
        TitleAdapter titleAdapter = new TitleAdapter(mActivity);
        titleAdapter.updateData(strList);
        titleAdapter.setActionClickListener(this);
        rv_3.setAdapter(titleAdapter);
        layoutManager = new LinearLayoutManager(mActivity, RecyclerView.HORIZONTAL, false);
        rv_3.setLayoutManager(layoutManager);
        // color
        ArrayList<ActionItem> colorList = new ArrayList<>();
        // The first swatch uses the alpha colour resource. The others follow `bg_color_1` to
        // `bg_color_17`. Only the resource id and the "color list" type reach `applyColor`.
        colorList.add(new ActionItem("color0",R.color.bg_color_alpha, "color list"));
        colorList.add(new ActionItem("color1",R.color.bg_color_1, "color list"));
        colorList.add(new ActionItem("color1",R.color.bg_color_2, "color list"));
        colorList.add(new ActionItem("color1",R.color.bg_color_3, "color list"));
        colorList.add(new ActionItem("color1",R.color.bg_color_4, "color list"));
        colorList.add(new ActionItem("color1",R.color.bg_color_5, "color list"));
        colorList.add(new ActionItem("color1",R.color.bg_color_6, "color list"));
        colorList.add(new ActionItem("color1",R.color.bg_color_7, "color list"));
        colorList.add(new ActionItem("color1",R.color.bg_color_8, "color list"));
        colorList.add(new ActionItem("color1",R.color.bg_color_9, "color list"));
        colorList.add(new ActionItem("color1",R.color.bg_color_10, "color list"));
        colorList.add(new ActionItem("color1",R.color.bg_color_11, "color list"));
        colorList.add(new ActionItem("color1",R.color.bg_color_12, "color list"));
        colorList.add(new ActionItem("color1",R.color.bg_color_13, "color list"));
        colorList.add(new ActionItem("color1",R.color.bg_color_14, "color list"));
        colorList.add(new ActionItem("color1",R.color.bg_color_15, "color list"));
        colorList.add(new ActionItem("color1",R.color.bg_color_16, "color list"));
        colorList.add(new ActionItem("color1",R.color.bg_color_17, "color list"));
        BackgroundAdapter backgroundAdapter = new BackgroundAdapter(mActivity, "color");
        backgroundAdapter.updateData(colorList);
        backgroundAdapter.setActionClickListener(this);
        rv_4.setAdapter(backgroundAdapter);
        layoutManager = new LinearLayoutManager(mActivity, RecyclerView.HORIZONTAL, false);
        rv_4.setLayoutManager(layoutManager);

        list_alignment.setLayoutManager(new LinearLayoutManager(mActivity, RecyclerView.HORIZONTAL, false));
        AlignmentAdapter alignmentAdapter = new AlignmentAdapter();
        list_alignment.setAdapter(alignmentAdapter);
        ArrayList<AlignmentAdapter.AlignmentData> list_data = new ArrayList<>();
        // These names must match the cases in `onAlignmentClick`, or the click changes nothing but
        // still redraws.
        list_data.add(new AlignmentAdapter.AlignmentData("左对齐", R.drawable.icon_zuoduiqi));
        list_data.add(new AlignmentAdapter.AlignmentData("左右居中", R.drawable.icon_zhongduiqi));
        list_data.add(new AlignmentAdapter.AlignmentData("右对齐", R.drawable.icon_youduiqi));
        list_data.add(new AlignmentAdapter.AlignmentData("上对齐", R.drawable.icon_shushangduiqi));
        list_data.add(new AlignmentAdapter.AlignmentData("上下居中", R.drawable.icon_shuzhongduiqi));
        list_data.add(new AlignmentAdapter.AlignmentData("下对齐", R.drawable.icon_shuxiaduiqi));
        alignmentAdapter.setData(list_data);
        alignmentAdapter.setListener(this);
    }

    @Override
    public void onAlignmentClick(AlignmentAdapter.AlignmentData data) {
        // The first three entries use horizontal direction. The last three use vertical direction
        // and reuse LEFT, CENTER and RIGHT for top, middle and bottom.
        switch (data.name) {
            case "左对齐":
                track.setDirection(SXTextDirectionType.HORIZONTAL);
                track.setAlignment(SXTextAlignmentType.LEFT);
                break;
            case "左右居中":
                track.setDirection(SXTextDirectionType.HORIZONTAL);
                track.setAlignment(SXTextAlignmentType.CENTER);
                break;
            case "右对齐":
                track.setDirection(SXTextDirectionType.HORIZONTAL);
                track.setAlignment(SXTextAlignmentType.RIGHT);
                break;
            case "上对齐":
                track.setDirection(SXTextDirectionType.VERTICAL);
                track.setAlignment(SXTextAlignmentType.LEFT);
                break;
            case "上下居中":
                track.setDirection(SXTextDirectionType.VERTICAL);
                track.setAlignment(SXTextAlignmentType.CENTER);
                break;
            case "下对齐":
                track.setDirection(SXTextDirectionType.VERTICAL);
                track.setAlignment(SXTextAlignmentType.RIGHT);
                break;
        }
        // Unlike the spacing listener, this passes `onTextChanged` to `updateCurrentFrame` as a
        // callback instead of calling it directly.
        ActionManager.getInstance().getListener().updateCurrentFrame(() -> ((EditActivity)mActivity).onTextChanged());
    }
}
