/*
 * A circular four-way menu draws a disc split into four 90° sectors with a hole in the middle;
 * pressing a sector highlights it and reports its index. Sector indexes follow clockwise screen
 * angles starting at 45°, so 0 is bottom, 1 left, 2 top and 3 right, matching the ITEM constants.
 * Items in the disabled list lose their arrow and ignore touches until they are removed. Drawing
 * and hit testing both place the circle's centre at (radius, radius) from the view's top-left
 * corner.
 */
package com.quaveren.jijian.standardtemplate.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

import com.quaveren.jijian.R;
import com.quaveren.jijian.utils.ScreenUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 菜单选项view
 */
public class RoundMenuView extends AppCompatImageView {
    private int backgroundColor;
    private Paint paint;
    /**
     * Start of sector 0, measured clockwise from the positive x axis, which is how both Canvas
     * arcs and atan2 on screen coordinates (y pointing down) measure angles.
     */
    private final float offsetAngle = 45;// 第一个扇形区域的偏移度数
    /**
     * -1 means nothing is highlighted; the value is set on press and cleared on release.
     */
    private int selectId = -1;// 当前选择的item
    private int radius = 200;// 圆半径
    private int innerRadius = 100;
    private int unselectedArcColor;
    private int selectedArcColor;
    private static final int childMenuSize = 4;
    private static final float childAngle = 360f / childMenuSize;
    private List<Integer> disableItems = new ArrayList<>();

    public static final int ITEM_BOTTOM = 0;
    public static final int ITEM_LEFT = 1;
    public static final int ITEM_TOP = 2;
    public static final int ITEM_RIGHT = 3;

    public void setOnItemClickListener(OnItemClickListener mListener) {
        this.mListener = mListener;
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Duplicates are ignored; the redraw hides the item's arrow.
     */
    public void addDisableMenu(int menu) {
        if (!disableItems.contains(menu)) {
            disableItems.add(menu);
            invalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Touch coordinates are shifted by radius so that the circle centre becomes the
                // origin.
                selectId = whichSector(event.getX() - radius, event.getY() - radius, radius);
                // Only a valid, enabled sector reaches the listener; a press anywhere else still
                // redraws with no wedge highlighted.
                if (selectId >= 0 && mListener != null) {
                    mListener.onItemClick(selectId);
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                selectId = -1;
                invalidate();
                break;
        }
        // Consuming every event keeps ACTION_UP arriving, so the highlight is always cleared on
        // release.
        return true;
    }

    private OnItemClickListener mListener;

    public RoundMenuView(Context context) {
        this(context, null);
    }

    public RoundMenuView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundMenuView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        // Attributes are read by position from the CircleProgressView styleable array, with dp
        // defaults for the outer and inner radii.
        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.CircleProgressView);
        radius = ta.getDimensionPixelOffset(2, ScreenUtil.INSTANCE.dp2px(89));
        innerRadius = ta.getDimensionPixelOffset(1, ScreenUtil.INSTANCE.dp2px(50));
        unselectedArcColor = ta.getColor(4, getResources().getColor(R.color.RoundMenuView_unselectedArcColor));
        selectedArcColor = ta.getColor(3, getResources().getColor(R.color.colorAccent));
        backgroundColor = ta.getColor(0, getResources().getColor(R.color.RoundMenuView_backgroundColor));
        ta.recycle();

        paint = new Paint();
        paint.setColor(backgroundColor);
        paint.setAntiAlias(true);
        // setFlags replaces the whole flag set, so anti-aliasing is listed again together with
        // bitmap filtering.
        paint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    }

    //画扇形
    private void drawArc(Canvas canvas, RectF rectF) {
        // Only the pressed sector is filled, and nothing is drawn when selectId is -1. Sector i
        // spans 45 + 90i to 135 + 90i degrees; for example, sector 2 covers 225–315, the top.
        for (int i = 0; i < childMenuSize; i++) {
            if (i == selectId) {
                paint.setStyle(Paint.Style.FILL);
                canvas.drawArc(rectF, offsetAngle + childAngle * i, childAngle, true, paint);
                break;
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setColor(unselectedArcColor);
        // Layers are painted in order: the full disc in the unselected colour, then the selected
        // wedge over it, then the inner circle in the background colour, which leaves a ring.
        canvas.drawCircle(radius, radius, radius, paint);

        paint.setColor(selectedArcColor);
        paint.setStyle(Paint.Style.STROKE);
        RectF rectF = new RectF(0, 0, radius * 2, radius * 2);
        drawArc(canvas, rectF);

        paint.setColor(backgroundColor);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(radius, radius, innerRadius, paint);

        int arrowLength = ScreenUtil.INSTANCE.dp2px(10);
        int arrowInterval = ScreenUtil.INSTANCE.dp2px(5);

        paint.setColor(Color.WHITE);
        //画箭头
        if (!ifDisableItemsContains(ITEM_TOP)) {
            // 上箭头
            Path path = new Path();// 创建Path对象
            // (radius - innerRadius) / 2 is the middle of the ring's thickness. With radius 200
            // and inner radius 100, the top arrow's base sits at y = 50 and its tip arrowInterval
            // above it, pointing outward.
            path.moveTo(radius, (radius - innerRadius) / 2 - arrowInterval);
            path.lineTo(radius - arrowLength / 2, (radius - innerRadius) / 2);
            path.lineTo(radius + arrowLength / 2, (radius - innerRadius) / 2);
            path.close();
            canvas.drawPath(path, paint);
        }

        if (!ifDisableItemsContains(ITEM_BOTTOM)) {
            // 下箭头
            Path path2 = new Path();// 创建Path对象
            // Mirrors the top arrow through the centre: the base sits at 2·radius minus the ring
            // midpoint, and the tip lies arrowInterval further down.
            path2.moveTo(radius, radius * 2 - (radius - innerRadius) / 2 + arrowInterval);
            path2.lineTo(radius - arrowLength / 2, radius * 2 - (radius - innerRadius) / 2);
            path2.lineTo(radius + arrowLength / 2, radius * 2 - (radius - innerRadius) / 2);
            path2.close();
            canvas.drawPath(path2, paint);
        }

        if (!ifDisableItemsContains(ITEM_LEFT)) {
            // 左箭头
            Path path3 = new Path();// 创建Path对象
            // Same placement as the top arrow, moved onto the horizontal axis, with the tip
            // pointing left.
            path3.moveTo((radius - innerRadius) / 2 - arrowInterval, radius);
            path3.lineTo((radius - innerRadius) / 2, radius - arrowLength / 2);
            path3.lineTo((radius - innerRadius) / 2, radius + arrowLength / 2);
            path3.close();
            canvas.drawPath(path3, paint);
        }
        if (!ifDisableItemsContains(ITEM_RIGHT)) {
            // 右箭头
            Path path4 = new Path();// 创建Path对象
            path4.moveTo(radius * 2 - (radius - innerRadius) / 2 + arrowInterval, radius);
            path4.lineTo(radius * 2 - (radius - innerRadius) / 2, radius - arrowLength / 2);
            path4.lineTo(radius * 2 - (radius - innerRadius) / 2, radius + arrowLength / 2);
            path4.close();
            canvas.drawPath(path4, paint);
        }
    }

    /**
     * Maps a point relative to the centre to a sector. It returns -2 outside the circle and -1 in
     * the hole, on a sector border or in a disabled sector; otherwise it returns 0–3. Example:
     * offset (0, 150) with radius 200 and inner radius 100 gives r = 150 and a = 90°, which lies
     * within 45–135, so the result is sector 0 (bottom).
     */
    private int whichSector(double x, double y, double radius) {
        double r = Math.sqrt(x * x + y * y);// 点到圆心的距离
        // The angle is rounded to whole degrees and then shifted into 0–360. Because isSelect uses
        // strict bounds, exact borders such as 45 or 135 match no sector.
        double a = Math.round(Math.atan2(y, x) / Math.PI * 180);// 弧度转角度
        if (a < 0)
            a = 360 + a;
        if (r > radius) {// 点在圆之外
            return -2;
        }
        if (r < innerRadius) {
            return -1;
        }
        for (int i = 0; i < childMenuSize; i++) {
            // Sector 3 spans 315–405, so angles from 0 to 45 only match after 360 is added.
            if (isSelect(a, i, offsetAngle) || isSelect(360 + a, i, offsetAngle)) {
                if (disableItems != null && ifDisableItemsContains(i)) {
                    return -1;
                }
                return i;
            }
        }
        return -1;// 点在圆内空白区域

    }

    private boolean ifDisableItemsContains(int item) {
        for (Integer disableItem : disableItems) {
            if (disableItem == item) {
                return true;
            }
        }
        return false;
    }

    private boolean isSelect(double a, int i, double offsetDegree) {
        offsetDegree = offsetDegree % 360;
        return (a > offsetDegree + i * childAngle) && (a < offsetDegree + (i + 1) * childAngle);
    }

    public void removeDisableMenu(int menu) {
        // The cast selects List.remove(Object), which deletes the value rather than the element at
        // that index; a value not in the list is ignored.
        disableItems.remove((Integer) menu);
        invalidate();
    }
}
