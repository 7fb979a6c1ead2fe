/*
 * A three-axis angle editor made of X, Y and Z value labels and a single joystick. The selected
 * flag of each value TextView records which axis the joystick currently drives. setAngle, or a tap
 * on a label through OnClick, stores that axis's value, selects it, recolors the labels and moves
 * the joystick to the stored angle. Joystick moves write the new whole-degree angle to the
 * selected axis and report it to the listener with the axis letter. hideY and hideZ turn the
 * editor into a one- or two-axis control.
 */
package com.quaveren.jijian.standardtemplate.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quaveren.jijian.R;

public class AngleLayout extends FrameLayout {
    private TextView tv_value_x;
    private TextView tv_value_y;
    private TextView tv_value_z;
    /**
     * The last whole-degree value per axis, kept so switching between axes restores each axis's
     * own reading.
     */
    private int angleX;
    private int angleY;
    private int angleZ;
    private JoystickView joystickView;
    private AngleLayout.OnAngleChanged mListener;


    public AngleLayout(Context context) {
        this(context, null);
    }

    public AngleLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Hides both the value label and its caption; angleY is still stored and can be selected
     * through setAngle.
     */
    public void hideY() {
        tv_value_y.setVisibility(GONE);
        findViewById(R.id.tv_y).setVisibility(GONE);
    }

    public void hideZ() {
        tv_value_z.setVisibility(GONE);
        findViewById(R.id.tv_z).setVisibility(GONE);
    }

    /**
     * Renames the caption of the X axis, for example when only one axis remains after hideY and
     * hideZ.
     */
    public void setTvXString(String text) {
        ((TextView) findViewById(R.id.tv_x)).setText(text);
    }

    /**
     * The float is truncated toward zero, for example 45.9 gives 45 and -10.7 gives -10. A type
     * other than "X", "Y" or "Z" matches no case and changes nothing. This method does not call
     * mListener directly.
     */
    public void setAngle(float value, String type) {
        switch (type) {
            case "X":
                angleX = (int) value;
                tv_value_x.setSelected(true);
                tv_value_x.setText(angleX + "°");
                tv_value_y.setSelected(false);
                tv_value_z.setSelected(false);
                tv_value_x.setTextColor(getResources().getColor(R.color.white));
                tv_value_y.setTextColor(getResources().getColor(R.color.text_unselect));
                tv_value_z.setTextColor(getResources().getColor(R.color.text_unselect));
                joystickView.setAngle(angleX);
                break;
            case "Y":
                angleY = (int) value;
                tv_value_y.setText(angleY + "°");
                tv_value_x.setSelected(false);
                tv_value_y.setSelected(true);
                tv_value_z.setSelected(false);
                tv_value_x.setTextColor(getResources().getColor(R.color.text_unselect));
                tv_value_y.setTextColor(getResources().getColor(R.color.white));
                tv_value_z.setTextColor(getResources().getColor(R.color.text_unselect));
                joystickView.setAngle(angleY);
                break;
            case "Z":
                angleZ = (int) value;
                tv_value_z.setText(angleZ + "°");
                tv_value_x.setSelected(false);
                tv_value_y.setSelected(false);
                tv_value_z.setSelected(true);
                tv_value_x.setTextColor(getResources().getColor(R.color.text_unselect));
                tv_value_y.setTextColor(getResources().getColor(R.color.text_unselect));
                tv_value_z.setTextColor(getResources().getColor(R.color.white));
                joystickView.setAngle(angleZ);
                break;
        }
    }

    /**
     * This only attaches the click handler; putting the angles back is left to the caller, for
     * example through setAngle.
     */
    public void setResetListener(View.OnClickListener listener) {
        findViewById(R.id.tv_reset).setOnClickListener(listener);
    }

    /**
     * The value TextViews must be looked up before the click handlers and the joystick callback
     * use them, so these lookups come right after inflating.
     */
    public AngleLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.layout_angle, this, true);
        tv_value_x = findViewById(R.id.tv_value_x);
        tv_value_y = findViewById(R.id.tv_value_y);
        tv_value_z = findViewById(R.id.tv_value_z);
        tv_value_x.setOnClickListener(this::OnClick);
        tv_value_y.setOnClickListener(this::OnClick);
        tv_value_z.setOnClickListener(this::OnClick);
        joystickView = findViewById(R.id.angle_view);
        // X starts selected, so joystick moves go to X until another axis is chosen.
        tv_value_x.setSelected(true);
        // The joystick drives whichever axis is currently selected
        joystickView.setOnJoystickMoveListener(angle -> {
            // The checks run in X, Y, Z order and only the first selected axis is updated; if none
            // is selected, the move is ignored.
            if (tv_value_x.isSelected()) {
                tv_value_x.setText(angle + "°");
                angleX = angle;
                if (mListener != null) mListener.onChanged(angle, "X");
            } else if (tv_value_y.isSelected()) {
                tv_value_y.setText(angle + "°");
                angleY = angle;
                if (mListener != null) mListener.onChanged(angle, "Y");
            } else if (tv_value_z.isSelected()) {
                tv_value_z.setText(angle + "°");
                angleZ = angle;
                if (mListener != null) mListener.onChanged(angle, "Z");
            }
        });
    }

    public void setListener(AngleLayout.OnAngleChanged listener) {
        mListener = listener;
    }

    /**
     * Tapping a label reselects that axis with its stored angle, so the joystick jumps to that
     * axis's value without changing it.
     */
    public void OnClick(View view) {
        switch (view.getId()) {
            case R.id.tv_value_x:
                setAngle(angleX, "X");
                break;
            case R.id.tv_value_y:
                setAngle(angleY, "Y");
                break;
            case R.id.tv_value_z:
                setAngle(angleZ, "Z");
                break;
            default:
        }
    }

    /**
     * degree is a whole number of degrees and type is one of "X", "Y" or "Z".
     */
    public interface OnAngleChanged {
        void onChanged(int degree, String type);
    }

}
