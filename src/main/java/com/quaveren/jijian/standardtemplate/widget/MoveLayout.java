/*
 * Holds three integers x, y and z, all starting at 100, shows them in three text views and changes
 * them in steps of 5 when a direction of the round menu is tapped. Tapping a value view toggles
 * its selected state. OnClick keeps x and y apart from z, and edit recolours each view and enables
 * or disables the matching menu directions. The selection decides which values a menu tap changes,
 * and each tap then reports the current values to the listener, leaving z out once its view is
 * hidden.
 */
package com.quaveren.jijian.standardtemplate.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quaveren.jijian.R;

public class MoveLayout extends FrameLayout {

    private OnValueChanged mListener;
    private int x = 100;
    private int y = 100;
    private int z = 100;

    private TextView tv_value_x, tv_value_y, tv_value_z;
    private RoundMenuView roundMenuView;


    public MoveLayout(Context context) {
        this(context, null);
    }

    public MoveLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MoveLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.layout_move, this, true);
        tv_value_x = findViewById(R.id.tv_value_x);
        tv_value_y = findViewById(R.id.tv_value_y);
        tv_value_z = findViewById(R.id.tv_value_z);
        roundMenuView = findViewById(R.id.roundMenuView);


        // x and y start selected and z unselected, so menu taps first move x and y; edit is not
        // called here, so label colours and disabled directions are not set to this state until a
        // value view is tapped.
        tv_value_x.setSelected(true);
        tv_value_y.setSelected(true);
        tv_value_x.setOnClickListener(this::OnClick);
        tv_value_y.setOnClickListener(this::OnClick);
        tv_value_z.setOnClickListener(this::OnClick);

        roundMenuView.setOnItemClickListener(new RoundMenuView.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Only z's selection is checked. When it is set, top raises z and bottom lowers
                // it. Otherwise top lowers y and bottom raises it (down the screen), left and
                // right move x, and both x and y labels are refreshed.
                if (tv_value_z.isSelected()) {
                    if (position == RoundMenuView.ITEM_BOTTOM) {
                        z -= 5;
                    } else if (position == RoundMenuView.ITEM_TOP) {
                        z += 5;
                    }
                    tv_value_z.setText(z + "");
                } else {
                    if (position == RoundMenuView.ITEM_BOTTOM) {
                        y += 5;
                    } else if (position == RoundMenuView.ITEM_TOP) {
                        y -= 5;
                    } else if (position == RoundMenuView.ITEM_LEFT) {
                        x -= 5;
                    } else if (position == RoundMenuView.ITEM_RIGHT) {
                        x += 5;
                    }
                    tv_value_x.setText(x + "");
                    tv_value_y.setText(y + "");
                }
                if (mListener != null) {

                    // The array length follows z's visibility: [x, y, z] normally, [x, y] after
                    // hideZ.
                    if (tv_value_z.getVisibility() == VISIBLE) {
                        mListener.onChanged(new float[]{x, y, z});
                    } else {
                        mListener.onChanged(new float[]{x, y});
                    }
                }
            }
        });
    }

    private final int X_MAX = 100;
    private final int X_MIN = 0;
    private final int Y_MAX = 100;
    private final int Y_MIN = 0;
    private final int Z_MAX = 100;
    private final int Z_MIN = 0;
    private final int STEP = 5;


    public void setListener(OnValueChanged listener) {
        mListener = listener;
    }

    public int getXX() {
        return x;
    }

    /**
     * Setting a value only updates its label; the listener is not called.
     */
    public void setXX(int x) {
        this.x = x;
        tv_value_x.setText(x + "");
    }

    public int getYY() {
        return y;
    }

    public void setYY(int y) {
        this.y = y;
        tv_value_y.setText(y + "");
    }

    public int getZZ() {
        return z;
    }

    public void setZZ(int z) {
        this.z = z;
        tv_value_z.setText(z + "");
    }

    /**
     * The caller supplies what reset does; nothing in this class puts x, y or z back to 100.
     */
    public void setResetListener(OnClickListener listener) {
        findViewById(R.id.tv_reset).setOnClickListener(listener);
    }


    // 隐藏Z
    public void hideZ() {
        // Only the views are hidden: z keeps its value, and if z was selected, menu taps still
        // change z.
        tv_value_z.setVisibility(GONE);
        findViewById(R.id.tv_z).setVisibility(GONE);
    }

    /**
     * Keeps the selection to either z alone or one or both of x and y. Example: with x and y
     * selected, tapping x leaves only y; tapping y then deselects y and reselects x, so one of
     * them is always on. Selecting x or y clears z, and tapping a selected z falls back to x and
     * y.
     */
    public void OnClick(View v) {
        switch (v.getId()) {
            case R.id.tv_value_x:
                tv_value_x.setSelected(!tv_value_x.isSelected());

                if (tv_value_x.isSelected()) {
                    tv_value_z.setSelected(false);
                    // edit for z runs before the x and y calls because y and z share the top and
                    // bottom directions: z disables them, and the later edit("y", true) enables
                    // them again when y is selected.
                    edit("z", false);
                } else if (!tv_value_y.isSelected()) {
                    tv_value_y.setSelected(true);
                }

                edit("x", tv_value_x.isSelected());
                edit("y", tv_value_y.isSelected());
                break;

            case R.id.tv_value_y:
                tv_value_y.setSelected(!tv_value_y.isSelected());

                if (tv_value_y.isSelected()) {
                    tv_value_z.setSelected(false);
                    edit("z", false);
                } else if (!tv_value_x.isSelected()) {
                    tv_value_x.setSelected(true);
                }

                edit("x", tv_value_x.isSelected());
                edit("y", tv_value_y.isSelected());
                break;

            case R.id.tv_value_z:
                tv_value_z.setSelected(!tv_value_z.isSelected());

                if (tv_value_z.isSelected()) {
                    // x and y are disabled before z is enabled, so top and bottom, which edit("y",
                    // false) has just disabled, end up enabled for z.
                    tv_value_x.setSelected(false);
                    tv_value_y.setSelected(false);
                    edit("x", false);
                    edit("y", false);
                    edit("z", true);
                } else {
                    tv_value_x.setSelected(true);
                    tv_value_y.setSelected(true);
                    edit("z", false);
                    edit("x", true);
                    edit("y", true);
                }
                break;
        }
    }

    /**
     * x owns left and right, while y and z both drive top and bottom, so whichever of those two is
     * edited last decides whether top and bottom are enabled.
     */
    private void edit(String axis, boolean select) {
        switch (axis) {
            case "x":
                if (select) {
                    tv_value_x.setTextColor(getResources().getColor(R.color.white));
                    roundMenuView.removeDisableMenu(RoundMenuView.ITEM_LEFT);
                    roundMenuView.removeDisableMenu(RoundMenuView.ITEM_RIGHT);
                } else {
                    tv_value_x.setTextColor(getResources().getColor(R.color.text_unselect));
                    roundMenuView.addDisableMenu(RoundMenuView.ITEM_LEFT);
                    roundMenuView.addDisableMenu(RoundMenuView.ITEM_RIGHT);
                }
                break;
            case "y":
                if (select) {
                    tv_value_y.setTextColor(getResources().getColor(R.color.white));
                    roundMenuView.removeDisableMenu(RoundMenuView.ITEM_TOP);
                    roundMenuView.removeDisableMenu(RoundMenuView.ITEM_BOTTOM);
                } else {
                    tv_value_y.setTextColor(getResources().getColor(R.color.text_unselect));
                    roundMenuView.addDisableMenu(RoundMenuView.ITEM_TOP);
                    roundMenuView.addDisableMenu(RoundMenuView.ITEM_BOTTOM);
                }
                break;
            case "z":
                if (select) {
                    tv_value_z.setTextColor(getResources().getColor(R.color.white));
                    roundMenuView.removeDisableMenu(RoundMenuView.ITEM_TOP);
                    roundMenuView.removeDisableMenu(RoundMenuView.ITEM_BOTTOM);
                } else {
                    tv_value_z.setTextColor(getResources().getColor(R.color.text_unselect));
                    roundMenuView.addDisableMenu(RoundMenuView.ITEM_TOP);
                    roundMenuView.addDisableMenu(RoundMenuView.ITEM_BOTTOM);
                }

                break;
        }
    }

    /**
     * Gets two or three floats, depending on whether hideZ was called.
     */
    public interface OnValueChanged {
        void onChanged(float[] value);
    }
}
