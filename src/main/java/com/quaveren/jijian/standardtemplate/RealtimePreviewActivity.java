/*
 * Runs a live template preview in which the user picks a timed group of editable properties,
 * adjusts one property at a time with a matching control, and sees the result on the current
 * frame. The editable tree is read from the template and turned into a list of group rows;
 * committing the template runs on a worker thread, and only afterwards is the player created on
 * the UI thread and started. Player progress and seeking both update the clock and enable only
 * those group buttons whose time window holds the current time. Every accepted change goes through
 * setValue, which writes it to the template, redraws the frame and records it in a JSON object
 * handed back to the caller by done or close.
 */
package com.quaveren.jijian.standardtemplate;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quaveren.common.editable.SXEditable;
import com.quaveren.common.editable.SXEditableGroup;
import com.quaveren.common.editable.SXEditableProperty;
import com.quaveren.jijian.Myapplication;
import com.quaveren.jijian.R;
import com.quaveren.jijian.standardtemplate.adapter.TitleItemAdapter;
import com.quaveren.jijian.standardtemplate.model.SXEditablePropertyEx;
import com.quaveren.jijian.standardtemplate.widget.AngleLayout;
import com.quaveren.jijian.standardtemplate.widget.ChildGroupEditLayout;
import com.quaveren.jijian.standardtemplate.widget.ColorPickerLayout;
import com.quaveren.jijian.standardtemplate.widget.EditTextLayout;
import com.quaveren.jijian.standardtemplate.widget.GroupEditLayout;
import com.quaveren.jijian.standardtemplate.widget.GroupEditLayoutDelagate;
import com.quaveren.jijian.standardtemplate.widget.MoveLayout;
import com.quaveren.jijian.standardtemplate.widget.ProgressLayout;
import com.quaveren.jijian.standardtemplate.widget.SeekBarLayout;
import com.quaveren.jijian.standardtemplate.widget.SpinnerLayout;
import com.quaveren.jijian.standardtemplate.widget.SwitchButtonLayout;
import com.quaveren.jijian.utils.ScreenUtil;
import com.quaveren.jijian.utils.ToastUtil;
import com.quaveren.jijian.utils.Utils;
import com.quaveren.sxvideoengine.SXPlayerSurfaceView;
import com.quaveren.sxvideoengine.SXTemplate;
import com.quaveren.sxvideoengine.SXTemplatePlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RealtimePreviewActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * The extras "resources" and "templatePath" are the two keys initTemplate reads back; the
     * caller gets the recorded edits through its activity result under requestCode.
     */
    public static void start(Activity activity, String source, String templatePath, int requestCode){
        Intent intent = new Intent(activity, RealtimePreviewActivity.class);
        intent.putExtra("resources",source);
        intent.putExtra("templatePath",templatePath);
        activity.startActivityForResult(intent,requestCode);
    }

    /**
     * Null until the worker-thread commit finishes and the UI-thread callback creates the player;
     * the click handler and the seek listener test for that.
     */
    private SXPlayerSurfaceView mPlayerView;
    private SXTemplate mTemplate;
    private SXTemplatePlayer mPlayer;
    private SeekBar seekBar;
    private TextView tvCurrent,tvTotal;
    private ImageView ivPlay,btnPlay;
    private ConstraintLayout mainMenu,viewRecycler;
    private RecyclerView itemRecycler;
    private TitleItemAdapter adapter;
    private FrameLayout editLayout;
    private String mSources;
    private LinearLayout container;

    /**
     * Row widgets keyed by editable id, for top-level groups that are shown and for every child of
     * a group, so the time-window checks can switch their buttons on and off.
     */
    private Map<String,GroupEditLayoutDelagate> editLayouts = new HashMap<>();
    /**
     * Property editors keyed by stream path, built once and reused, so a control keeps its state
     * when the user leaves a property and opens it again.
     */
    private Map<String,View> viewMap = new HashMap<>();

    /**
     * Accumulates the last accepted value for each edited stream path; put replaces an earlier
     * entry for the same path.
     */
    private JSONObject json = new JSONObject();
    /**
     * Top-level editables of the template, read once in initTemplate and walked on every progress
     * update.
     */
    private List<SXEditable> datas;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_realtime_preview);
        // Fullscreen, and the screen is kept on while the preview is open.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        initView();
        initTemplate();
    }

    private void initView(){


        mPlayerView = findViewById(R.id.surface_view);
        seekBar = findViewById(R.id.seek_bar);
        tvCurrent = findViewById(R.id.tv_current);
        tvTotal = findViewById(R.id.tv_total);
        ivPlay = findViewById(R.id.iv_play);
        btnPlay = findViewById(R.id.play_btn);
        mainMenu = findViewById(R.id.main_menu);
        viewRecycler = findViewById(R.id.view_recycler);
        itemRecycler = findViewById(R.id.item_recycler);
        editLayout = findViewById(R.id.edit_layout);
        container = findViewById(R.id.container);


        // Both play controls, the preview area and the back button share the one onClick switch.
        ivPlay.setOnClickListener(this::onClick);

        btnPlay.setOnClickListener(this::onClick);

        findViewById(R.id.play_view).setOnClickListener(this::onClick);
        findViewById(R.id.iv_back).setOnClickListener(this::onClick);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                // Only moves made by the user's finger seek; programmatic setProgress calls from
                // the player callback come in with b false and are ignored here.
                if (b) {
                    if (mPlayer != null){
                        mPlayer.seek(progress);

                        // Progress is in frames, so dividing by the frame rate gives seconds, e.g.
                        // frame 750 at 25 fps gives ts 30.0 and the clock shows 00:30.
                        float ts = progress/(float)mTemplate.frameRate();
                        updateTimestamp((int)ts);


                        // Each top-level editable is cast to a group here; a button is enabled
                        // when ts lies inside its start and end times, ends included, so a window
                        // of 2 to 5 is on at 5.0 and off at 5.04.
                        for (int i = 0; i < datas.size(); i++) {
                            SXEditableGroup group = (SXEditableGroup) datas.get(i);
                            if (editLayouts.containsKey(group.getId())){
                                editLayouts.get(group.getId()).enableButton(ts>=group.getStartTime() && ts<=group.getEndTime());
                            }

                            // Nested groups are checked the same way against their own start and
                            // end times.
                            for (SXEditable e : group.getEditables()) {
                                if (e.isGroup()){
                                    SXEditableGroup editableGroup = (SXEditableGroup) e;
                                    if (editLayouts.containsKey(group.getId())){
                                        editLayouts.get(e.getId()).enableButton(ts>=editableGroup.getStartTime() && ts<=editableGroup.getEndTime());
                                    }

                                }
                            }
                        }
                    }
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

    /**
     * Opens the property editor for one group: pauses playback, swaps the main menu for the title
     * strip and edit panel, and lists the group's direct properties as tabs.
     */
    private void initRecycler(SXEditable editableGroup, int groupIndex){
        mPlayer.pause();
        ivPlay.setSelected(false);
        mainMenu.setVisibility(View.GONE);
        viewRecycler.setVisibility(View.VISIBLE);
        editLayout.setVisibility(View.VISIBLE);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this,LinearLayoutManager.HORIZONTAL,false);
        itemRecycler.setLayoutManager(linearLayoutManager);
        adapter = new TitleItemAdapter(this);
        // Callers pass only groups, so this cast holds for the buttons wired in initTemplate.
        List<SXEditable> editables = ((SXEditableGroup)editableGroup).getEditables();
        List<SXEditablePropertyEx> editableExes = new ArrayList<>();
        // Nested groups are skipped; each property keeps i, its position among all of the group's
        // editables, so positions can have gaps where groups were skipped.
        for (int i = 0; i < editables.size(); i++) {
            if (editables.get(i) instanceof SXEditableProperty) {
                editableExes.add(new SXEditablePropertyEx((SXEditableProperty) editables.get(i),groupIndex,i));
            }
        }
        adapter.setList(editableExes);
        adapter.setListener(new TitleItemAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(SXEditablePropertyEx editableExProxy) {
                judgeViewFromProperty(editableExProxy);
            }
        });
        itemRecycler.setAdapter(adapter);
        // The first property is opened at once; a group with no direct properties leaves the edit
        // panel empty.
        if (editableExes.size()>0){
            judgeViewFromProperty(editableExes.get(0));
        }
    }

    /**
     * True as soon as one direct child is a property; an empty group or one holding only groups
     * gives false, and grandchildren are not looked at.
     */
    private boolean ifGroupContainsProperty(SXEditableGroup editableGroup){
        for (SXEditable e : editableGroup.getEditables()){
            if (!e.isGroup()){
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the row list from the template's editable tree, then commits on a worker thread and
     * only then creates and starts the player.
     */
    private void initTemplate(){
        mSources = getIntent().getStringExtra("resources");
        // The template file is opened for preview use, and the caller's replaceable-resource JSON
        // is applied before commit.
        mTemplate = new SXTemplate(getIntent().getStringExtra("templatePath"), SXTemplate.TemplateUsage.kForPreview);

        mTemplate.setReplaceableJson(mSources);

        // Source preparation and the text cache directory are set before commit, which runs
        // further down.
        mTemplate.enableSourcePrepare();
        mTemplate.setDrawTextCacheDir(getExternalCacheDir().getPath());


        // The editable tree is read right away, so the rows exist before the template is
        // committed.
        datas = mTemplate.getEditableProperties();
        for (int i = 0; i < datas.size(); i++) {
            GroupEditLayout groupEditLayout = new GroupEditLayout(this);
            groupEditLayout.setTitle(datas.get(i).getName());
            // Every row starts disabled; only the time-window checks in the progress and seek
            // handlers turn buttons on.
            groupEditLayout.enableButton(false);
            // Counts the row itself plus each visible child row and sets the row's height in
            // multiples of 30dp.
            int realSize = 1;
            boolean hide = false;
            // A top-level group without direct properties is hidden: it is neither added to the
            // container nor put into editLayouts.
            if (datas.get(i).isGroup()){
                if (!ifGroupContainsProperty((SXEditableGroup) datas.get(i))){
                    hide = true;
                }
            }
            // A final copy of i for the click listener, which cannot capture the changing loop
            // variable.
            int index = i;
            groupEditLayout.setButtonListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    initRecycler(datas.get(index),index);
                }
            });
            if (datas.get(i).isGroup()){

                SXEditableGroup sxEditableGroup = (SXEditableGroup) datas.get(i);
                for (int j = 0; j < sxEditableGroup.getEditables().size(); j++) {
                    // Each child adds one to realSize and a hidden child takes it back, so
                    // realSize ends as 1 plus the visible child groups; e.g. one property, one
                    // empty group and one group with properties give 1+3-1-1 = 2, or 60dp.
                    realSize++;
                    ChildGroupEditLayout childGroupEditLayout = new ChildGroupEditLayout(this);
                    childGroupEditLayout.setTitle(sxEditableGroup.getEditables().get(j).getName());
                    childGroupEditLayout.enableButton(false);

                    boolean hide2 = false;
                    if (sxEditableGroup.getEditables().get(j).isGroup()){
                        if (!ifGroupContainsProperty((SXEditableGroup) sxEditableGroup.getEditables().get(j))){
                            realSize--;
                            hide2 = true;
                        } else {
                            hide2 = false;
                        }
                    } else {
                        realSize--;
                        hide2 = true;
                    }
                    // Only child groups that hold direct properties get a visible row; plain
                    // properties and empty groups are not added.
                    if (!hide2){

                        groupEditLayout.addLayout(childGroupEditLayout);
                    }
                    // Hidden children are registered too, so the time-window checks can still find
                    // them by id.
                    editLayouts.put(sxEditableGroup.getEditables().get(j).getId(),childGroupEditLayout);
                    int index2 = j;
                    childGroupEditLayout.setButtonListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The child's position in its parent is what is passed as groupIndex
                            // here.
                            initRecycler(sxEditableGroup.getEditables().get(index2),index2);
                        }
                    });
                }
            }
            if (!hide){
                // Width -1 is MATCH_PARENT; the height grows with realSize as worked out above.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, ScreenUtil.INSTANCE.dp2px(30*realSize));
                container.addView(groupEditLayout,params);
                editLayouts.put(datas.get(i).getId(),groupEditLayout);
            }
        }

        // commit runs off the UI thread; the player is only made once it returns.
        new Thread(new Runnable() {
            @Override
            public void run() {
                mTemplate.commit();

                // The watermark is added after commit, before the player is created.
                mTemplate.addWatermark(Myapplication.getInstance().getWaterMarkPath(),new Point(50,50),new PointF(1,1),0,0);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A screen closed during the commit gets no player.
                        if (isDestroyed()) {
                            return;
                        }
                        // realDuration is in frames and becomes the seek bar's maximum, so seek
                        // progress and player progress share one unit.
                        int duration = mTemplate.realDuration();
                        seekBar.setMax(duration);
                        // Integer division drops part seconds, e.g. 4510 frames at 25 fps gives
                        // 180 s and shows 03:00.
                        int seconds = duration / mTemplate.frameRate();
                        int minutes = seconds / 60;
                        int sec = seconds % 60;
                        tvTotal.setText(String.format("%02d:%02d", minutes, sec));

                        // setTemplate returns the player bound to the surface; the UI is set to
                        // the playing state before start.
                        mPlayer = mPlayerView.setTemplate(mTemplate);
                        ivPlay.setSelected(true);
                        btnPlay.setVisibility(View.GONE);
                        seekBar.setProgress(0);
                        mPlayer.start();

                    }
                });

            }
        }).start();


        // The callback is set before the player exists; it works from mTemplate and datas, which
        // are already set.
        mPlayerView.setPlayCallback(new SXTemplatePlayer.PlayStateListener() {
            @Override
            public void onProgressChanged(int progress) {
                // Posting to the view runs the widget updates on the UI thread, whichever thread
                // the player reports from.
                mPlayerView.post(new Runnable() {
                    @Override
                    public void run() {
                        seekBar.setProgress(progress);

                        // Same frame-to-seconds step and window checks as in the seek listener, so
                        // buttons follow normal playback too.
                        float ts = progress/(float)mTemplate.frameRate();
                        updateTimestamp((int)ts);


                        for (int i = 0; i < datas.size(); i++) {
                            SXEditableGroup group = (SXEditableGroup) datas.get(i);
                            if (editLayouts.containsKey(group.getId())){
                                editLayouts.get(group.getId()).enableButton(ts>=group.getStartTime() && ts<=group.getEndTime());
                            }

                            for (SXEditable e : group.getEditables()) {
                                if (e.isGroup()){
                                    SXEditableGroup editableGroup = (SXEditableGroup) e;
                                    if (editLayouts.containsKey(group.getId())){
                                        editLayouts.get(e.getId()).enableButton(ts>=editableGroup.getStartTime() && ts<=editableGroup.getEndTime());
                                    }

                                }
                            }
                        }
                    }
                });
            }

            @Override
            public void onFinish() {
                // Only the small play icon is reset at the end; the large play button stays
                // hidden.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ivPlay.setSelected(false);
                    }
                });
            }


        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The player stops when the activity is destroyed.
        if (mPlayer != null) {
            mPlayer.stop();
        }
    }

    /**
     * Takes whole seconds and formats mm:ss, e.g. 75 gives 01:15; minutes are not capped, so 6000
     * s shows 100:00.
     */
    private void updateTimestamp(int progress){
        int seconds = progress;
        int minutes = seconds / 60;
        int sec = seconds % 60;
        tvCurrent.setText(String.format("%02d:%02d", minutes, sec));
    }


    /**
     * The back button closes the editor and brings back the main menu without changing playback.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.iv_back:
                viewRecycler.setVisibility(View.GONE);
                mainMenu.setVisibility(View.VISIBLE);
                editLayout.setVisibility(View.GONE);
                break;
            case R.id.play_view:
            case R.id.play_btn:
            case R.id.iv_play:
                // Taps before the worker-thread commit has finished are ignored.
                if (mPlayer == null){
                    return;
                }
                // Toggles playback; the large play button is shown only while paused.
                if (mPlayer.isPlaying()) {
                    btnPlay.setVisibility(View.VISIBLE);
                    ivPlay.setSelected(false);
                    mPlayer.pause();
                } else {
                    btnPlay.setVisibility(View.GONE);
                    ivPlay.setSelected(true);
                    mPlayer.start();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Clears the edit panel so just one editor is shown, then picks an editor from the property's
     * control type; a cached editor is re-added after removal, and an unlisted type leaves the
     * panel empty.
     */
    public void judgeViewFromProperty(SXEditablePropertyEx property){
        editLayout.removeAllViews();

        switch (property.property.getControlType()){
            case 1: // 位移
                initMoveLayout(property);
                break;
            case 202:  // 尺寸
                initProgressLayout2(property);
                break;
            case 3:  // 位移（无Z轴）
                initMoveLayoutNoZ(property);
                break;
            case 105:  // Spinner
                initSpinner(property);
                break;
            case 302:  // 尺寸（二维或三维）
                if (property.property.is2D()){
                    initProgressLayout2(property);
                } else {
                    initProgressLayout3(property);
                }
                break;
            case 103: // 百分比
                initProgressLayout(property);
                break;
            case 102: // 滑块
                // Min and max are read as the first element of float arrays and cut to int; a
                // slider whose min equals max gets no editor.
                if (property.property.getMaxValue() != null && property.property.getMinValue() != null) {
                    int max = (int)((float[]) property.property.getMaxValue())[0];
                    int min = (int)((float[]) property.property.getMinValue())[0];
                    if (max != min) {
                        initSeekbarLayout(property,max,min);
                    }
                }
                break;
            case 106 : //角度
                initAngleLayout(property);
                break;
            case 6 :  //颜色
                initColorPickerView(property);
                break;

            case 104 :  //开关
                initSwitchButtonLayout(property);
                break;
            case 100 :  // 数值输入
                initEditText(property);
                break;
        }
    }

    /**
     * Numeric text field: one listener, set when the field is first built, cleans up the typed
     * text and writes each non-empty value.
     */
    public void initEditText(SXEditablePropertyEx property){
        EditTextLayout layout = null;
        if (viewMap.containsKey(property.property.getStreamPath())){
            layout = (EditTextLayout) viewMap.get(property.property.getStreamPath());
        } else {
            layout = new EditTextLayout(this);
            layout.getTextView().setText(property.property.getName());
            viewMap.put(property.property.getStreamPath(),layout);
            float[] defaultValue = ((float[])property.property.getDefaultValue());

            final EditTextLayout finalLayout = layout;
            // Digits and one decimal point only, with no sign.
            layout.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            layout.getEditText().setText("" + defaultValue[0]);
            layout.getEditText().addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    // 最多保留一位小数
                    if (s.toString().contains(".")) {
                        // More than one digit after the point is cut back, e.g. "3.14" becomes
                        // "3.1"; setText runs this listener again, but the shortened text needs no
                        // change, so it stops.
                        if (s.length() - 1 - s.toString().indexOf(".") > 1) {
                            s = s.toString().subSequence(0,
                                    s.toString().indexOf(".") + 2);
                            finalLayout.getEditText().setText(s);
                            finalLayout.getEditText().setSelection(s.length());
                        }
                    }
                    // A bare "." becomes "0." with the cursor after the point.
                    if (s.toString().trim().substring(0).equals(".")) {
                        s = "0" + s;
                        finalLayout.getEditText().setText(s);
                        finalLayout.getEditText().setSelection(2);
                    }

                    // A leading zero not followed by a point leaves only that zero, e.g. "05"
                    // becomes "0", while "0.5" is kept.
                    if (s.toString().startsWith("0")
                            && s.toString().trim().length() > 1) {
                        if (!s.toString().substring(1, 2).equals(".")) {
                            finalLayout.getEditText().setText(s.subSequence(0, 1));
                            finalLayout.getEditText().setSelection(1);
                        }
                    }

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Reads the field rather than s, since onTextChanged may have replaced the
                    // text; "0." parses to 0.0.
                    Editable current = finalLayout.getEditText().getText();
                    if (!TextUtils.isEmpty(current)){
                        float value = Float.parseFloat(current.toString());
                        float[] nv = new float[]{
                                value };
                        setValue(property.property.getStreamPath(), nv);
                    }
                }
            });
        }
        editLayout.addView(layout);
    }

    /**
     * Position editor with X and Y only; defaults are cut to int for display, and reset writes
     * back the full default array.
     */
    public void initMoveLayoutNoZ(SXEditablePropertyEx property){
        MoveLayout layout = null;
        if (viewMap.containsKey(property.property.getStreamPath())){
            layout = (MoveLayout) viewMap.get(property.property.getStreamPath());
        } else {
            layout = new MoveLayout(this);
            layout.hideZ();
            float[] defaultValue = ((float[])property.property.getDefaultValue());

            layout.setXX((int)defaultValue[0]);
            layout.setYY((int)defaultValue[1]);



            viewMap.put(property.property.getStreamPath(),layout);

            final MoveLayout finalLayout = layout;
            layout.setResetListener(view -> {
                finalLayout.setXX((int)defaultValue[0]);
                finalLayout.setYY((int)defaultValue[1]);
                setValue(property.property.getStreamPath(),defaultValue);
            });
        }
        // The value listener is set again each time the editor is shown, while the reset listener
        // is set once.
        layout.setListener(new MoveLayout.OnValueChanged() {
            @Override
            public void onChanged(float[] value) {
                setValue(property.property.getStreamPath(),value);
            }
        });
        editLayout.addView(layout);
    }

    /**
     * Position editor that shows Z only for 3D properties; reset restores the defaults shown and
     * writes the full default array.
     */
    public void initMoveLayout(SXEditablePropertyEx property){
        MoveLayout layout = null;
        if (viewMap.containsKey(property.property.getStreamPath())){
            layout = (MoveLayout) viewMap.get(property.property.getStreamPath());
        } else {
            layout = new MoveLayout(this);
            float[] defaultValue = ((float[])property.property.getDefaultValue());

            // Index 2 of the default array is read only when the property is not 2D.
            if (property.property.is2D()){
                layout.hideZ();
            } else {
                layout.setZZ((int)defaultValue[2]);
            }

            layout.setXX((int)defaultValue[0]);
            layout.setYY((int)defaultValue[1]);



            viewMap.put(property.property.getStreamPath(),layout);

            final MoveLayout finalLayout = layout;
            layout.setResetListener(view -> {
                finalLayout.setXX((int)defaultValue[0]);
                finalLayout.setYY((int)defaultValue[1]);
                if (!property.property.is2D()){
                    finalLayout.setZZ((int)defaultValue[2]);
                }
                setValue(property.property.getStreamPath(),defaultValue);
            });
        }
        layout.setListener(new MoveLayout.OnValueChanged() {
            @Override
            public void onChanged(float[] value) {
                // 二维取值补上 Z 分量
                float[] nv;
                // For example, a 2D value [10, 20] is sent as [10, 20, 0]; longer arrays pass
                // through unchanged.
                if (value.length == 2){
                    nv = new float[]{
                            value[0],
                            value[1],
                    0};
                } else {
                    nv = value;
                }
                setValue(property.property.getStreamPath(),nv);
            }
        });
        editLayout.addView(layout);
    }

    /**
     * Size editor for width, height and thickness; defaults are cut to int, so 1.5 shows as 1, and
     * the control's three values are written as they come.
     */
    public void initProgressLayout3(SXEditablePropertyEx property){
        ProgressLayout layout = null;
        if (viewMap.containsKey(property.property.getStreamPath())){
            layout = (ProgressLayout) viewMap.get(property.property.getStreamPath());
        } else {
            layout = new ProgressLayout(this,property.property.getName());
            layout.setTextX("宽度");
            layout.setTextY("高度");
            layout.setTextZ("厚度");
            float[] defaultValue = ((float[])property.property.getDefaultValue());

            layout.setWidthProgress((int)defaultValue[0]);
            layout.setHeightProgress((int)defaultValue[1]);
            layout.setThicknessProgress((int)defaultValue[2]);

            viewMap.put(property.property.getStreamPath(),layout);
        }
        layout.setProgressListener(new ProgressLayout.OnThreeProgressChanged() {
            @Override
            public void onChanged(float[] v) {
                setValue(property.property.getStreamPath(),v);
            }
        });
        editLayout.addView(layout);
    }

    /**
     * On/off editor: a default of 1 turns it on, any other value off, and the change listener is
     * set only when first built.
     */
    public void initSwitchButtonLayout(SXEditablePropertyEx property){
        SwitchButtonLayout layout = null;

        if (viewMap.containsKey(property.property.getStreamPath())){
            layout = (SwitchButtonLayout) viewMap.get(property.property.getStreamPath());
        } else {
            layout = new SwitchButtonLayout(this);
            float[] defaultValue = ((float[])property.property.getDefaultValue());
            boolean on = (int)defaultValue[0] == 1;

            layout.getSwitchButton().setChecked(on);
            layout.getSwitchButton().setmOnCheckedChangeListener(checked -> {
                // Checked writes 1 and unchecked writes 0.
                float[] nv = {checked?1:0};
                setValue(property.property.getStreamPath(),nv);
            });

            viewMap.put(property.property.getStreamPath(),layout);
        }

        editLayout.addView(layout);
    }

    /**
     * Drop-down editor whose items are the menu map's values in its keySet iteration order.
     */
    public void initSpinner(SXEditablePropertyEx property){
        SpinnerLayout layout = null;

        if (viewMap.containsKey(property.property.getStreamPath())){
            layout = (SpinnerLayout) viewMap.get(property.property.getStreamPath());
        } else {
            layout = new SpinnerLayout(this);
            layout.setTitle(property.property.getName());
            List<String> menus = new ArrayList<>();
            Map<String, String> srcMenus = property.property.getMenus();
            for (String k: srcMenus.keySet()){
                menus.add(srcMenus.get(k));
            }
            layout.setData(menus);

            // 选项序号从 1 开始
            layout.getSpinner().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // Position i is written as i+1, e.g. the third item writes 3.
                    setValue(property.property.getStreamPath(),new float[]{i+1});
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            float[] defaultValue = ((float[])property.property.getDefaultValue());
            // The default option number is turned back into a position, e.g. a default of 2
            // selects position 1.
            layout.getSpinner().setSelection((int)(defaultValue[0]-1));

            viewMap.put(property.property.getStreamPath(),layout);
        }

        editLayout.addView(layout);
    }

    /**
     * Two-value size editor for width and height, with thickness and Z hidden, used for type 202
     * and for 2D type 302.
     */
    public void initProgressLayout2(SXEditablePropertyEx property){
        ProgressLayout layout = null;
        if (viewMap.containsKey(property.property.getStreamPath())){
            layout = (ProgressLayout) viewMap.get(property.property.getStreamPath());
        } else {
            layout = new ProgressLayout(this,property.property.getName());
            layout.setTextX("宽度");
            layout.setTextY("高度");
            layout.hideThickness();
            layout.hideZ();
            float[] defaultValue = ((float[])property.property.getDefaultValue());

            layout.setWidthProgress((int)defaultValue[0]);
            layout.setHeightProgress((int)defaultValue[1]);

            viewMap.put(property.property.getStreamPath(),layout);
        }
        layout.setProgressListener(new ProgressLayout.OnThreeProgressChanged() {
            @Override
            public void onChanged(float[] v) {
                setValue(property.property.getStreamPath(),v);
            }
        });
        editLayout.addView(layout);
    }

    /**
     * Single-value percentage editor: only the width slider is shown, and its value is written as
     * a one-element array.
     */
    public void initProgressLayout(SXEditablePropertyEx property){
        ProgressLayout layout = null;
        if (viewMap.containsKey(property.property.getStreamPath())){
            layout = (ProgressLayout) viewMap.get(property.property.getStreamPath());
        } else {
            layout = new ProgressLayout(this,"百分比");
            layout.hideBindButton();
            layout.hideHeight();
            layout.hideThickness();
            float[] defaultValue = ((float[])property.property.getDefaultValue());
            layout.setWidthProgress((int)defaultValue[0]);
            float[] maxValue = (float[])property.property.getMaxValue();
            // The maximum comes from the property when it has one; otherwise the control keeps its
            // own range.
            if (maxValue != null) layout.setProgressViewWidthMax((int)maxValue[0]);
            viewMap.put(property.property.getStreamPath(),layout);
        }
        layout.setWidthProgressListener(new ProgressLayout.OnProgressChanged() {
            @Override
            public void onChanged(int w) {
                setValue(property.property.getStreamPath(),new float[]{w});
            }
        });
        editLayout.addView(layout);
    }

    /**
     * Slider editor: the range maximum comes from the caller's max, the default is cut to int, and
     * each change writes one value.
     */
    public void initSeekbarLayout(SXEditablePropertyEx property, int max, int min){
        SeekBarLayout layout = null;
        if (viewMap.containsKey(property.property.getStreamPath())){
            layout = (SeekBarLayout) viewMap.get(property.property.getStreamPath());
        } else {
            layout = new SeekBarLayout(this);
            layout.getSeekBar().setMax(max);
            float[] defaultValue = ((float[])property.property.getDefaultValue());
            layout.setProgress((int)defaultValue[0]);
            layout.setText(property.property.getName());
            viewMap.put(property.property.getStreamPath(),layout);
        }
        layout.setListener(new SeekBarLayout.OnProgressChanged() {
            @Override
            public void onChanged(int p) {
                setValue(property.property.getStreamPath(),new float[]{p});
            }
        });
        editLayout.addView(layout);
    }

    /**
     * Central write path for every editor: sends the value to the template, redraws the current
     * frame on success, and records the value by path.
     */
    public void setValue(String path, float[] value){
        boolean t = mTemplate.setStreamDefaultValue(path, value);
        if (t) {
            // Redraws the current frame so the change is visible while playback is paused.
            mPlayer.updateCurrentFrame(true);
            try {
                JSONArray array = new JSONArray();
                for (float v: value){
                    array.put(v);
                }
                // Only values the template accepted are recorded, so the returned JSON holds
                // successful edits, each path with its latest array.
                json.put(path, array);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        } else {
            // On a rejected value a failure toast is shown and nothing is recorded.
            ToastUtil.showToast(this, "设置失败");
        }
    }

    /**
     * Colour editor: the default is stored as RGBA floats and handed to Utils.argb in alpha, red,
     * green, blue order.
     */
    public void initColorPickerView(SXEditablePropertyEx property){
        ColorPickerLayout layout = null;
        if (viewMap.containsKey(property.property.getStreamPath())){
            layout = (ColorPickerLayout) viewMap.get(property.property.getStreamPath());
        } else {
            layout = new ColorPickerLayout(this);
            float[] defaultValue = ((float[])property.property.getDefaultValue());
            layout.setColor(Utils.argb(defaultValue[3], defaultValue[0], defaultValue[1], defaultValue[2]));
            viewMap.put(property.property.getStreamPath(),layout);
        }
        layout.setListener(new ColorPickerLayout.OnColorChanged() {
            @Override
            public void onChanged(int color) {
                float[] nv = colorToRGBA(color);
                setValue(property.property.getStreamPath(),nv);
            }
        });
        final ColorPickerLayout temp = layout;
        // Reset reads the default again, shows it and writes the stored default array unchanged.
        layout.setResetListener(view -> {
            float[] defaultValue = ((float[])property.property.getDefaultValue());
            temp.setColor(Utils.argb(defaultValue[3], defaultValue[0], defaultValue[1], defaultValue[2]));
            setValue(property.property.getStreamPath(),defaultValue);
        });
        editLayout.addView(layout);
    }

    /**
     * Angle editor using only the X control: the default's first element is shown, and each change
     * writes the angle alone, leaving the axis name unused.
     */
    public void initAngleLayout(SXEditablePropertyEx property){
        AngleLayout layout = null;
        if (viewMap.containsKey(property.property.getStreamPath())){
            layout = (AngleLayout) viewMap.get(property.property.getStreamPath());
        } else {
            layout = new AngleLayout(this);
            float[] defaultValue = ((float[])property.property.getDefaultValue());

            layout.hideY();
            layout.hideZ();
            layout.setTvXString("角度");
            layout.setAngle(defaultValue[0],"X");

            viewMap.put(property.property.getStreamPath(),layout);
        }
        layout.setListener(new AngleLayout.OnAngleChanged() {
            @Override
            public void onChanged(int angle, String axes) {
                setValue(property.property.getStreamPath(),new float[]{angle});
            }
        });
        final AngleLayout temp = layout;
        layout.setResetListener(view -> {
            float[] defaultValue = ((float[])property.property.getDefaultValue());
            temp.setAngle(defaultValue[0],"X");
            setValue(property.property.getStreamPath(),defaultValue);
        });
        editLayout.addView(layout);
    }

    /**
     * Picked colours always carry alpha 1. For example, a channel of 255 becomes 1.0.
     */
    private float[] colorToRGBA(int color) {
        // Channels are scaled from 0..255 into 0..1, e.g. a green channel of 128 becomes about
        // 0.502; the picked colour's own alpha is not used.
        float[] colorRGBA = new float[4];
        colorRGBA[0] = (float) Color.red(color) / 255f;
        colorRGBA[1] = (float) Color.green(color) / 255f;
        colorRGBA[2] = (float) Color.blue(color) / 255f;
        colorRGBA[3] = 1.0f;
        return colorRGBA;
    }

    /**
     * Returns the recorded edits with RESULT_OK; its public void (View) form is the one layout
     * onClick attributes call.
     */
    public void done(View view){
        Intent data = new Intent();
        data.putExtra("json",json.toString());
        setResult(Activity.RESULT_OK,data);
        finish();
    }

    /**
     * Returns the same edits JSON as done, but with RESULT_CANCELED, so the caller decides whether
     * to use them.
     */
    public void close(View view){
        Intent data = new Intent();
        data.putExtra("json",json.toString());
        setResult(Activity.RESULT_CANCELED,data);
        finish();
    }
}
