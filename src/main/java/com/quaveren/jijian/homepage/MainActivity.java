/*
 * Hosts the home screen: three bottom tabs (create, template, draft) swap a fragment into
 * fragment_container, and currentAction remembers which tab is showing so that tapping it again
 * does nothing. Each switch path sets the tab icons and label colours by hand: the selected tab
 * gets its "_a" icon and white text, and the others get "_b" icons and the unselected colour.
 * Public helpers let other code toggle a delete mode in the tab bar, a progress overlay, and an
 * edit menu made of the top and bottom_menu views, which are always shown and hidden together. On
 * a first run, an agreement overlay covers the screen until the user agrees or exits.
 */
package com.quaveren.jijian.homepage;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.quaveren.jijian.R;
import com.quaveren.jijian.homepage.fragment.CreateFragment;
import com.quaveren.jijian.homepage.fragment.DraftFragment;
import com.quaveren.jijian.homepage.fragment.TemplateFragment;
import com.quaveren.jijian.utils.Utils;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    static {
        // Runs once when the class is loaded, before any instance exists; if the native library
        // cannot be found, loading throws UnsatisfiedLinkError and the activity cannot be created.
        System.loadLibrary("sx-edit");
    }
    private static final String TAG = "MainActivity";

    /**
     * Holds the label of the visible tab ("创作", "模板" or "作品"); onClick compares against it so the
     * fragment is not replaced when the current tab is tapped again.
     */
    private String currentAction;
    private ImageView ivCreate;
    private TextView tvCreate;
    private ImageView ivTemplate;
    private TextView tvTemplate;
    private ImageView ivDraft;
    private TextView tvDraft;
    /**
     * Public so that code outside this class can drive the delete mode and the edit menu;
     * showDeleteIcon resets this icon's image whenever delete mode ends.
     */
    public ImageView ivDelete;
    public TextView tvRename;
    public TextView tvCopy;
    public TextView tvDelete;

    /**
     * The create and draft fragments are created once and reused across tab switches, while
     * templateFragment is rebuilt on every goToTemplateFragment call with fresh arguments.
     */
    private CreateFragment createFragment;
    private DraftFragment draftFragment;
    private TemplateFragment templateFragment;

    private ConstraintLayout firstView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ivCreate = (ImageView) findViewById(R.id.btn_create);
        tvCreate = (TextView) findViewById(R.id.tv_create);
        ivTemplate = (ImageView) findViewById(R.id.btn_template);
        tvTemplate = (TextView) findViewById(R.id.tv_template);
        ivDraft = (ImageView) findViewById(R.id.btn_draft);
        tvDraft = (TextView) findViewById(R.id.tv_draft);
        ivDelete = (ImageView) findViewById(R.id.iv_delete);
        tvRename = (TextView) findViewById(R.id.rename);
        tvCopy = (TextView) findViewById(R.id.copy);
        tvDelete = (TextView) findViewById(R.id.delete);

        ivCreate.setOnClickListener(this);
        tvCreate.setOnClickListener(this);
        ivTemplate.setOnClickListener(this);
        tvTemplate.setOnClickListener(this);
        ivDraft.setOnClickListener(this);
        tvDraft.setOnClickListener(this);

        findViewById(R.id.top).setOnClickListener(this);
        findViewById(R.id.bottom_menu).setOnClickListener(this);

        // On a fresh activity the field is still null, so a new CreateFragment is made and shown
        // as the default tab; currentAction is set to match, so a click on the create tab is then
        // ignored.
        if (createFragment == null) {
            createFragment = CreateFragment.newInstance();
        }
        getSupportFragmentManager().
                beginTransaction().
                replace(R.id.fragment_container, createFragment).
                commit();
        currentAction = "创作";

        // The progress overlay gets a listener that onClick does not handle; having a listener
        // makes the view clickable, so while it is visible it swallows taps instead of letting
        // them reach the views beneath.
        findViewById(R.id.progress_view).setOnClickListener(this);


        // The two links open TextActivity with titles that must equal the cases in its switch,
        // "not_use" ends the whole process, and "agree" records the choice through
        // Utils.setFirst() before hiding the overlay.
        if (Utils.ifFirst()) {
            firstView = (ConstraintLayout) findViewById(R.id.first_view);
            firstView.setVisibility(View.VISIBLE);

            findViewById(R.id.privacy).setOnClickListener(view -> {
                Intent intent = new Intent(this, TextActivity.class);
                intent.putExtra("title", "隐私协议");
                startActivity(intent);
            });
            findViewById(R.id.user).setOnClickListener(view -> {
                Intent intent = new Intent(this, TextActivity.class);
                intent.putExtra("title", "用户协议");
                startActivity(intent);
            });
            findViewById(R.id.not_use).setOnClickListener(view -> System.exit(0));
            findViewById(R.id.agree).setOnClickListener(view -> {
                Utils.setFirst();
                firstView.setVisibility(View.GONE);
            });
        }
    }


    /**
     * Delete mode replaces all six tab views with the single delete icon; leaving it restores the
     * tabs and resets the delete icon to icon_shanchu_b, undoing any image change made while it
     * was visible.
     */
    public void showDeleteIcon(boolean show) {
        if (show) {
            ivDelete.setVisibility(View.VISIBLE);
            ivCreate.setVisibility(View.GONE);
            tvCreate.setVisibility(View.GONE);
            ivTemplate.setVisibility(View.GONE);
            tvTemplate.setVisibility(View.GONE);
            ivDraft.setVisibility(View.GONE);
            tvDraft.setVisibility(View.GONE);
        }
        else {
            ivDelete.setImageResource(R.drawable.icon_shanchu_b);
            ivDelete.setVisibility(View.GONE);
            ivCreate.setVisibility(View.VISIBLE);
            tvCreate.setVisibility(View.VISIBLE);
            ivTemplate.setVisibility(View.VISIBLE);
            tvTemplate.setVisibility(View.VISIBLE);
            ivDraft.setVisibility(View.VISIBLE);
            tvDraft.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Marks the template tab as selected and shows a new TemplateFragment built from category and
     * item; unlike the tab click path, it does not check currentAction, so calling it while the
     * template tab is already showing still replaces the fragment.
     */
    public void goToTemplateFragment(String category, ArrayList<String> item) {
        ivCreate.setImageResource(R.drawable.icon_chuangzuo_b);
        tvCreate.setTextColor(getResources().getColor(R.color.text_unselect));
        ivTemplate.setImageResource(R.drawable.icon_muban_a);
        tvTemplate.setTextColor(getResources().getColor(R.color.white));
        ivDraft.setImageResource(R.drawable.icon_zuopin_b);
        tvDraft.setTextColor(getResources().getColor(R.color.text_unselect));
        currentAction = "模板";
        templateFragment = TemplateFragment.newInstance(category, item);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, templateFragment)
                .commit();
    }

    /**
     * Showing also restarts progress_anim on progress_iv with a linear interpolator, so the
     * animation runs at constant speed; hiding only changes visibility.
     */
    public void showProgressBar(boolean show) {
        if (show)
            findViewById(R.id.progress_view).setVisibility(View.VISIBLE);
        else
            findViewById(R.id.progress_view).setVisibility(View.GONE);

        if (show) {
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.progress_anim);
            LinearInterpolator lin = new LinearInterpolator();
            animation.setInterpolator(lin);
            findViewById(R.id.progress_iv).startAnimation(animation);
        }
    }

    public void showBottomMenu(boolean show) {
        findViewById(R.id.bottom_menu).setVisibility(show ? View.VISIBLE : View.GONE);
        findViewById(R.id.top).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /** 按返回键时若编辑菜单显示则关闭编辑菜单 */
    @Override
    public void onBackPressed() {
        // The edit menu takes priority over the back key: if bottom_menu is visible, back hides it
        // together with top and the activity stays open.
        if (findViewById(R.id.bottom_menu).getVisibility() == View.VISIBLE) {
            findViewById(R.id.bottom_menu).setVisibility(View.GONE);
            findViewById(R.id.top).setVisibility(View.GONE);
        }
        else
            super.onBackPressed();
    }

    /**
     * Leaves out the super call, so nothing from the views or fragments is written into outState.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Each tab branch runs only when another tab is current; it updates all three icons
            // and labels, then currentAction, then swaps the fragment.
            case R.id.btn_create:
            case R.id.tv_create:
                if (!"创作".equals(currentAction)) {
                    ivCreate.setImageResource(R.drawable.icon_chuangzuo_a);
                    tvCreate.setTextColor(getResources().getColor(R.color.white));
                    ivTemplate.setImageResource(R.drawable.icon_muban_b);
                    tvTemplate.setTextColor(getResources().getColor(R.color.text_unselect));
                    ivDraft.setImageResource(R.drawable.icon_zuopin_b);
                    tvDraft.setTextColor(getResources().getColor(R.color.text_unselect));
                    currentAction = "创作";

                    if (createFragment == null) {
                        createFragment = CreateFragment.newInstance();
                    }
                    getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.fragment_container, createFragment)
                            .commit();
                }
                break;
            case R.id.btn_draft:
            case R.id.tv_draft:
                if (!"作品".equals(currentAction)) {
                    ivCreate.setImageResource(R.drawable.icon_chuangzuo_b);
                    tvCreate.setTextColor(getResources().getColor(R.color.text_unselect));
                    ivTemplate.setImageResource(R.drawable.icon_muban_b);
                    tvTemplate.setTextColor(getResources().getColor(R.color.text_unselect));
                    ivDraft.setImageResource(R.drawable.icon_zuopin_a);
                    tvDraft.setTextColor(getResources().getColor(R.color.white));
                    currentAction = "作品";
                    if (draftFragment == null) {
                        draftFragment = DraftFragment.newInstance();
                    }
                    getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.fragment_container, draftFragment)
                            .commit();
                }
                break;
            case R.id.btn_template:
            case R.id.tv_template:
                if (!"模板".equals(currentAction)) {
                    // createFragment is always set in onCreate, so this reads the category and
                    // item list held by the create fragment and hands them to the template tab.
                    goToTemplateFragment(createFragment.categoryString, createFragment.itemString);
                }
                break;

            // Tapping either part of the edit menu dismisses both parts.
            case R.id.top:
            case R.id.bottom_menu:
                findViewById(R.id.bottom_menu).setVisibility(View.GONE);
                findViewById(R.id.top).setVisibility(View.GONE);
                break;
        }
    }
}
