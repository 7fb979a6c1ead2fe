/*
 * Draws a round dial whose knob stays on a ring inside the circle, and turns finger rotation into
 * a running angle that is reported and printed in the middle. onSizeChanged sets the centre, the
 * radii and the knob's start at the rightmost point. onTouchEvent projects each touch onto the
 * ring, adds the signed turn since the previous event and reports the total; onDraw renders it.
 * setAngle moves the knob from code, but it needs onSizeChanged to have run, since the centre and
 * radii are 0 before layout.
 */
package com.quaveren.jijian.standardtemplate.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.quaveren.jijian.R;
import com.quaveren.jijian.utils.ScreenUtil;

public class JoystickView extends View {
    public static final int LEFT = 1;
    public static final int LEFT_FRONT = 2;
    public static final int FRONT = 3;
    public static final int FRONT_RIGHT = 4;
    public static final int RIGHT = 5;
    public static final int RIGHT_BOTTOM = 6;
    public static final int BOTTOM = 7;
    public static final int BOTTOM_LEFT = 8;
    private final double RAD = 57.2957795;
    public static final long DEFAULT_LOOP_INTERVAL = 100;
    private Paint mainCircle;

    private Paint button;
    private double lastX, lastY;
    private int joystickRadius, buttonRadius;

    public interface OnJoystickMoveListener {
        void onValueChanged(int value);
    }

    private OnJoystickMoveListener onJoystickMoveListener = new OnJoystickMoveListener() {
        @Override
        public void onValueChanged(int value) {

        }
    };
    private double xPosition = 0, yPosition = 0, centerX = 0, centerY = 0;
    /**
     * Running total in degrees that is never wrapped: two clockwise turns plus 5 degrees gives
     * 725, and turning the other way makes it negative.
     */
    private double angle = 0;


    public JoystickView(Context context) {
        super(context);

        initJoystickView();
    }

    public JoystickView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initJoystickView();
    }

    public JoystickView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initJoystickView();
    }

    protected void initJoystickView() {
        mainCircle = new Paint(Paint.ANTI_ALIAS_FLAG);
        mainCircle.setColor(getResources().getColor(R.color.RoundMenuView_unselectedArcColor));
        mainCircle.setStyle(Paint.Style.FILL_AND_STROKE);

        button = new Paint(Paint.ANTI_ALIAS_FLAG);
        button.setColor(Color.WHITE);
        button.setStyle(Paint.Style.FILL);
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The knob moves on a ring of radius joystickRadius - buttonRadius, so it stays inside the
        // base circle; width - buttonRadius is that ring's point at angle 0.
        buttonRadius = ScreenUtil.INSTANCE.dp2px(8f);
        joystickRadius = (getWidth() / 2);
        xPosition = getWidth() - buttonRadius;
        yPosition = getHeight() / 2;
        centerX = getWidth() / 2f;
        centerY = getHeight() / 2f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawCircle((int) centerX, (int) centerY, joystickRadius, mainCircle);
        // Reset on every draw because the same Paint is left in the accent colour at the end of
        // the previous one.
        button.setColor(Color.WHITE);
        canvas.drawCircle((float) xPosition, (float) yPosition, buttonRadius, button);

        button.setTextSize(ScreenUtil.INSTANCE.dp2px(14f));
        // The int cast binds before the division, so floor counts whole turns and the remainder
        // keeps the sign of angle: 725 gives "2×5°" with number "2", and -400 gives "-1×-40°".
        int floor = (int) angle / 360;
        String baseText = "" + (int) angle % 360 + "°";
        String text = baseText;
        String number = "";
        if (floor != 0) {
            text = floor + "×" + baseText;
            number = floor + "";
        }
        Rect bounds = new Rect();
        button.getTextBounds(text, 0, text.length(), bounds);
        canvas.drawText(text, (int) centerX - bounds.width() / 2f, (int) centerY + bounds.height() / 2f, button);
        // A smaller accent knob over the white one leaves a 2dp white rim, and number starts at
        // the same x as text, so the turn count is painted over in the accent colour.
        button.setColor(getResources().getColor(R.color.colorAccent));
        canvas.drawCircle((float) xPosition, (float) yPosition, buttonRadius - ScreenUtil.INSTANCE.dp2px(2f), button);
        canvas.drawText(number, (int) centerX - bounds.width() / 2f, (int) centerY + bounds.height() / 2f, button);
    }

    /**
     * Screen y grows downward, so positive angles move the knob clockwise, the same sign that
     * onTouchEvent adds up; the listener is not called from here.
     */
    public void setAngle(int angle) {
        this.angle = angle;
        yPosition = centerY + Math.sin(Math.toRadians(this.angle)) * (joystickRadius - buttonRadius);
        xPosition = centerX + Math.cos(Math.toRadians(this.angle)) * (joystickRadius - buttonRadius);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        xPosition = event.getX();
        yPosition = event.getY();
        // Scaling the touch vector to the ring radius makes the knob follow the finger's direction
        // at any distance from the centre.
        double abs = Math.sqrt((xPosition - centerX) * (xPosition - centerX) + (yPosition - centerY) * (yPosition - centerY));
        xPosition = (centerX + (xPosition - centerX) * (joystickRadius - buttonRadius) / abs);
        yPosition = (centerY + (yPosition - centerY) * (joystickRadius - buttonRadius) / abs);

        // DOWN adds nothing but still stores lastX/lastY below, so the first MOVE measures from
        // where the finger landed and a new touch never makes the angle jump.
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_MOVE) {
            double pullBackAngle = calculateAngleBetweenLines(centerX, centerY, lastX, lastY, centerX, centerY, xPosition, yPosition);
            angle += pullBackAngle;
        }
        if (onJoystickMoveListener != null) {
            onJoystickMoveListener.onValueChanged((int) angle);
        }

        // At any whole number of turns, including 0, the knob snaps back to its start at the
        // right, and lastX/lastY take that point for the next delta.
        if (event.getAction() != MotionEvent.ACTION_DOWN && (int) angle % 360 == 0) {
            xPosition = getWidth() - buttonRadius;
            yPosition = centerY;
        }
        lastX = xPosition;
        lastY = yPosition;

        invalidate();

        return true;

    }

    /**
     * Both directions point from the knob toward the centre, which shifts each by 180 degrees and
     * leaves their difference the same. Example: last knob at the right gives atan2(0, -r) = 180,
     * current knob at the bottom gives atan2(-r, 0) = -90, and -270 wraps to +90, a clockwise
     * quarter turn.
     */
    private double calculateAngleBetweenLines(double centerX, double centerY, double lastX, double lastY, double FixedpointX, double FixedpointY, double endPointX, double endPointY) {
        double angle1 = Math.toDegrees(Math.atan2((FixedpointY - endPointY),
                (FixedpointX - endPointX)));
        double angle2 = Math.toDegrees(Math.atan2((centerY - lastY),
                (centerX - lastX)));
        return calculateAngleDelta(angle1, angle2);
    }

    public void setOnJoystickMoveListener(OnJoystickMoveListener onJoystickMoveListener) {
        this.onJoystickMoveListener = onJoystickMoveListener;
    }

    /**
     * atan2 already yields [-180, 180], so the % 360 changes nothing here; the raw delta lies in
     * [-360, 360] and is wrapped to the shorter way round.
     */
    private double calculateAngleDelta(double angleFrom, double angleTo) {
        double angleOne = angleFrom % 360;
        double angleTwo = angleTo % 360;

        double delta = angleOne - angleTwo;
        if (delta < -180) {
            delta += 360;
        } else if (delta > 180) {
            delta -= 360;
        }

        return delta;
    }
}
