/*
 * Edits the selected text track. Each keystroke in the EditText writes the content into the track
 * and refreshes the current frame. Four title tabs switch the lower area between the soft
 * keyboard, a child style fragment, a bubble grid and a child AnimaTextFragment. The "type"
 * argument picks the starting tab, and 0 means the keyboard. Track selection events either reload
 * the text from a newly selected track or close the panel.
 */
package com.quaveren.jijian.edit.fragment.text;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quaveren.jijian.R;
import com.quaveren.jijian.base.BaseFragment;
import com.quaveren.jijian.edit.EditActivity;
import com.quaveren.jijian.edit.adapter.BubbleAdapter;
import com.quaveren.jijian.edit.adapter.TitleAdapter;
import com.quaveren.jijian.edit.data.ActionItem;
import com.quaveren.jijian.edit.listener.OnActionClickListener;
import com.quaveren.jijian.edit.listener.OnFragmentActionListener;
import com.quaveren.jijian.edit.manager.ActionManager;
import com.quaveren.jijian.edit.manager.TrackActionManager;
import com.quaveren.jijian.edit.utils.Constants;
import com.quaveren.sxedit.SXEditManager;
import com.quaveren.sxedit.SXTextTrack;
import com.quaveren.sxedit.SXTrack;

import java.util.ArrayList;

/**
 * Des 文字
 */
public class TextFragment extends BaseFragment<OnActionClickListener> implements OnActionClickListener , OnFragmentActionListener {
    private RecyclerView mTitle_recycler, rv_item;
    private ArrayList<String> titleList;
    /**
     * Folder name of the bubble resources. showItem builds its paths with the same name written
     * inline.
     */
    private final String folderName = "文字气泡";
    private ArrayList<ActionItem> itemArrayList;
    private SXTextTrack textTrack;
    private FrameLayout fl_content;
    private EditText et_input;
    private ImageView iv_submit;

    @Override
    protected void initView() {
        mTitle_recycler = mRootView.findViewById(R.id.title_recycler);
        rv_item = mRootView.findViewById(R.id.rv_item);
        iv_submit = mRootView.findViewById(R.id.iv_submit);
        fl_content = mRootView.findViewById(R.id.fl_content);
        et_input = mRootView.findViewById(R.id.et_input);


        titleList = new ArrayList<>();
        titleList.add("键盘");
        titleList.add("样式");
        titleList.add("气泡");
        titleList.add("动画");


        TitleAdapter titleAdapter = new TitleAdapter(mActivity);
        titleAdapter.updateData(titleList);
        titleAdapter.setActionClickListener(this);
        mTitle_recycler.setAdapter(titleAdapter);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mActivity, LinearLayoutManager.HORIZONTAL, false);
        mTitle_recycler.setLayoutManager(linearLayoutManager);


        textTrack = (SXTextTrack) TrackActionManager.getInstance().getCurrentSelectTrack();
        et_input.setText(textTrack.getContent());


        // Puts the cursor at the end of the text. Using the smaller of the two lengths keeps the
        // index in range if the field holds less than the track content.
        if (textTrack.getContent().length() > et_input.getText().length()) {
            Selection.setSelection(et_input.getText(), et_input.getText().length());
        } else {
            Selection.setSelection(et_input.getText(), textTrack.getContent().length());
        }

        // Requires arguments to be set. The "type" value indexes titleList, so it must be 0 to 3.
        int arg = getArguments().getInt("type", 0);
        if (arg == 0) {
            // The delay gives the view time to be laid out before the keyboard is requested.
            et_input.postDelayed(()-> showKeyboard(), 500);
        } else {
            titleAdapter.setSelectedPosition(arg);
            // Replays a tab tap so the same path runs as when the user taps the tab.
            onActionClick(new ActionItem(titleList.get(arg)));

        }


    }

    @Override
    protected void initArguments(Bundle bundle) {

    }

    @Override
    protected int initRootView() {
        return R.layout.fragment_text;
    }

    @Override
    protected void initListener() {
        iv_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 hideSoftInput();
                 // Posting with no delay runs the close after the current pass, once the keyboard
                 // hide request has been issued.
                 et_input.postDelayed(()-> TrackActionManager.getInstance().hideDetailFragment(), 0);
            }
        });

        mRootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        et_input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An emptied field writes a fixed placeholder into the track, so the track never
                // holds empty content. The activity's onTextChanged runs only after the frame
                // update finishes.
                String c = s.length() == 0 ? "输入文字" : s.toString();
                textTrack.setContent(c);
                TrackActionManager.getInstance().onTrackTextChanged(textTrack.getTrackId(), c);
                ActionManager.getInstance().getListener().updateCurrentFrame(new SXEditManager.UpdateListener() {
                    @Override
                    public void onUpdateFinish() {
                        ((EditActivity) mActivity).onTextChanged();
                    }
                });
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    private void hideSoftInput(){
        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(et_input.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    public void onActionClick(ActionItem item) {
        // An actionType of "text" is a tab tap. Any other value comes from the bubble grid and is
        // applied as a bubble.
        switch (item.actionType) {
            case "text":
                switch (item.actionName) {
                    case "键盘":
                        rv_item.setVisibility(View.GONE);
                        showKeyboard();
                        break;
                    case "样式":
                        hideSoftInput();
                        showTextStyleFragment();
                        break;
                    case "气泡":
                        hideSoftInput();
                        showItem();
                        break;
                    case "动画":
                        hideSoftInput();
                        showTextAnimFragment();
                        break;
                }
                break;
            default:
                applyBubble(item);
                break;
        }

    }

    private void showKeyboard(){
        fl_content.setVisibility(View.GONE);
        et_input.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(et_input, InputMethodManager.SHOW_IMPLICIT);
    }

    private void applyBubble(ActionItem item) {
        // The first grid item has empty paths, so picking it removes the bubble. Any other item's
        // actionType is the bubble's resource path.
        if (TextUtils.isEmpty(item.srcPath)) {
            textTrack.removeBubble();
        } else {
            String bubbleName = item.actionType;
            textTrack.setBubble(bubbleName);
        }
        ActionManager.getInstance().getListener().updateCurrentFrame(()-> ((EditActivity)mActivity).onTextChanged());

    }

    private void showItem() {
        rv_item.setVisibility(View.VISIBLE);
        fl_content.setVisibility(View.GONE);
        // Builds 19 items: "none" at index 0, then bubbles 1 to 18. Each bubble's position equals
        // its number.
        itemArrayList = new ArrayList<>();
        itemArrayList.add(new ActionItem("无", "", ""));
        for (int i = 1; i <= 18; i++) {
            itemArrayList.add(new ActionItem("气泡", "file:///android_asset/assets/文字气泡/qipao" + i + ".png",  Constants.resourcePath + "/文字气泡/qipao" + i));
        }

        BubbleAdapter adapter = new BubbleAdapter(mActivity);
        adapter.updateData(itemArrayList);
        adapter.setActionClickListener(this);
        rv_item.setAdapter(adapter);

        GridLayoutManager gridLayoutManager = new GridLayoutManager(mActivity,  4);
        rv_item.setLayoutManager(gridLayoutManager);

        // Highlights the current bubble by matching its resource path against each item's
        // actionType. For example, a path ending in qipao3 selects position 3. If nothing matches,
        // no position is set here.
        if (textTrack != null && textTrack.getBubbleResource() != null) {
            String bubble = textTrack.getBubbleResource().getResourcePath();
            for (int i = 0; i < itemArrayList.size(); i++) {
                if (itemArrayList.get(i).actionType.equals(bubble)) {
                    adapter.setSelectedPosition(i);
                    break;
                }
            }
        }
    }

    private void showTextStyleFragment() {
        rv_item.setVisibility(View.GONE);
        fl_content.setVisibility(View.VISIBLE);
        TextStyleFragment TextStyleFragment = new TextStyleFragment();
        // Each tap replaces the child fragment in fl_content with a new one.
        getChildFragmentManager().beginTransaction().replace(R.id.fl_content, TextStyleFragment).commit();
        getChildFragmentManager().beginTransaction().show(TextStyleFragment);
    }

    private void showTextAnimFragment(){
        rv_item.setVisibility(View.GONE);
        fl_content.setVisibility(View.VISIBLE);
        // A new child is created on each tap, and its initView rereads the currently selected
        // track.
        AnimaTextFragment fragment = new AnimaTextFragment();
        getChildFragmentManager().beginTransaction().replace(R.id.fl_content, fragment).commit();
        getChildFragmentManager().beginTransaction().show(fragment);
    }

    @Override
    public void onTrackSelect(SXTrack track, boolean onlyForCurrentFrame) {
        // Only tracks whose getType() is 2 are taken as text tracks. Setting the text fires the
        // TextWatcher, which writes the content back to the new track and refreshes the frame.
        if (onlyForCurrentFrame) {
            if (track.getType() == 2) {
                textTrack = (SXTextTrack) track;
                et_input.setText(textTrack.getContent());
            }
        } else {
            // Any selection that is not limited to the current frame closes the text panel.
            TrackActionManager.getInstance().hideDetailFragment();
        }
    }

    @Override
    public void onTrackRemove(SXTrack track) {

    }
}
