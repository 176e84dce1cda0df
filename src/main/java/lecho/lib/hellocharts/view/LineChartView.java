package lecho.lib.hellocharts.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewParent;

import java.util.List;

import lecho.lib.hellocharts.listener.DummyLineChartOnValueSelectListener;
import lecho.lib.hellocharts.listener.LineChartOnAxisLineSelect;
import lecho.lib.hellocharts.listener.LineChartOnValueSelectListener;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.ChartData;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.SelectedValue;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.provider.LineChartDataProvider;
import lecho.lib.hellocharts.renderer.AxesRenderer;
import lecho.lib.hellocharts.renderer.BackgroundRenderer;
import lecho.lib.hellocharts.renderer.LineChartRenderer;
import lecho.lib.hellocharts.util.ChartUtils;

/**
 * Line chart. The fork adds the background bands of the data (drawn beneath axes and lines), the
 * highlighted and widened axis lines of axis values, a tap that selects the nearest line of the top
 * axis, and a container scroll that keeps the first direction of a drag.
 */
public class LineChartView extends AbstractChartView implements LineChartDataProvider {
    private static final String TAG = "LineChartView";
    /**
     * Axis number handed to onAxisLineSelected for the top axis.
     */
    private static final int AXIS_TOP = 0;
    /**
     * Width in dp of a selected axis line whose value sets no wider one, and its colour.
     */
    private static final int SELECTED_LINE_WIDTH_DP = 2;
    private static final int SELECTED_LINE_COLOR = Color.WHITE;
    private static final int DRAG_NONE = 0;
    private static final int DRAG_HORIZONTAL = 1;
    private static final int DRAG_VERTICAL = 2;

    protected LineChartData data;
    protected LineChartOnValueSelectListener onValueTouchListener = new DummyLineChartOnValueSelectListener();
    private LineChartOnAxisLineSelect onAxisLineTouchListener;
    private BackgroundRenderer backgroundRenderer;
    private Paint axisLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float density;
    private int touchSlop;
    private boolean isContainerScrollOneDirect;
    private float downX;
    private float downY;
    private int dragDirection = DRAG_NONE;

    public LineChartView(Context context) {
        this(context, null, 0);
    }

    public LineChartView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LineChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        density = context.getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        axisLinePaint.setStyle(Paint.Style.STROKE);
        backgroundRenderer = new BackgroundRenderer(context, this);
        axesRenderer = new AxesRenderer(context, this) {
            @Override
            public void drawInBackground(Canvas canvas) {
                super.drawInBackground(canvas);
                drawMarkedAxisLines(canvas);
            }
        };
        setChartRenderer(new LineChartRenderer(context, this, this));
        setLineChartData(LineChartData.generateDummyData());
    }

    @Override
    public LineChartData getLineChartData() {
        return data;
    }

    @Override
    public void setLineChartData(LineChartData data) {
        this.data = data == null ? LineChartData.generateDummyData() : data;
        onChartDataChange();
    }

    @Override
    public ChartData getChartData() {
        return data;
    }

    @Override
    public void callTouchListener() {
        SelectedValue selectedValue = chartRenderer.getSelectedValue();
        if (selectedValue.isSet()) {
            PointValue point = data.getLines().get(selectedValue.getFirstIndex()).getValues()
                    .get(selectedValue.getSecondIndex());
            onValueTouchListener.onValueSelected(selectedValue.getFirstIndex(), selectedValue.getSecondIndex(), point);
        } else {
            onValueTouchListener.onValueDeselected();
        }
    }

    public LineChartOnValueSelectListener getOnValueTouchListener() {
        return onValueTouchListener;
    }

    public void setOnValueTouchListener(LineChartOnValueSelectListener touchListener) {
        if (null != touchListener) {
            this.onValueTouchListener = touchListener;
        }
    }

    /**
     * Told of the top-axis line selected by a tap; null for none.
     */
    public void setOnAxisLineTouchListener(LineChartOnAxisLineSelect touchListener) {
        this.onAxisLineTouchListener = touchListener;
    }

    /**
     * With true, a drag that starts vertically goes to the parent (the page scrolls) and one that
     * starts horizontally stays with the chart, until the finger is up.
     */
    public void setContainerScrollOneDirect(boolean isContainerScrollOneDirect) {
        this.isContainerScrollOneDirect = isContainerScrollOneDirect;
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        backgroundRenderer.onChartSizeChanged();
    }

    @Override
    protected void onChartDataChange() {
        super.onChartDataChange();
        backgroundRenderer.onChartDataChanged();
    }

    @Override
    protected void resetRendererAndTouchHandler() {
        super.resetRendererAndTouchHandler();
        backgroundRenderer.resetRenderer();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The bands go first, beneath the axis lines and the chart lines.
        if (isEnabled()) {
            backgroundRenderer.draw(canvas);
        }
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isInteractive()) {
            return super.onTouchEvent(event);
        }
        ViewParent parent = getParent();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                dragDirection = DRAG_NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(event.getX() - downX);
                float dy = Math.abs(event.getY() - downY);
                if (dragDirection == DRAG_NONE && dx * dx + dy * dy > touchSlop * touchSlop) {
                    dragDirection = dy > dx ? DRAG_VERTICAL : DRAG_HORIZONTAL;
                    if (isContainerScrollOneDirect && dragDirection == DRAG_VERTICAL) {
                        // The chart drops this drag and lets the parent take it over.
                        MotionEvent cancel = MotionEvent.obtain(event);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.onTouchEvent(cancel);
                        cancel.recycle();
                        if (null != parent) {
                            parent.requestDisallowInterceptTouchEvent(false);
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragDirection == DRAG_NONE) {
                    selectAxisLineAt(event.getX());
                }
                break;
        }
        if (isContainerScrollOneDirect && dragDirection == DRAG_VERTICAL) {
            return true;
        }
        boolean handled = super.onTouchEvent(event);
        if (isContainerScrollOneDirect && null != parent) {
            // Undecided or horizontal: the parent must not take the drag, whatever the chart's own
            // container scroll allowed.
            parent.requestDisallowInterceptTouchEvent(true);
        }
        return handled;
    }

    /**
     * Selects the visible top-axis line nearest to raw x and tells the listener; with no such line
     * the listener is told of a deselection.
     */
    private void selectAxisLineAt(float x) {
        Axis axis = data.getAxisXTop();
        int nearest = -1;
        if (null != axis && axis.hasLines()) {
            Viewport viewport = chartComputator.getVisibleViewport();
            float nearestDistance = Float.MAX_VALUE;
            List<AxisValue> values = axis.getValues();
            for (int i = 0; i < values.size(); ++i) {
                float value = values.get(i).getValue();
                if (value < viewport.left || value > viewport.right) {
                    continue;
                }
                float distance = Math.abs(chartComputator.computeRawX(value) - x);
                if (distance < nearestDistance) {
                    nearestDistance = distance;
                    nearest = i;
                }
            }
        }
        if (nearest < 0) {
            if (null != onAxisLineTouchListener) {
                onAxisLineTouchListener.onValueDeselected();
            }
            return;
        }
        List<AxisValue> values = axis.getValues();
        for (AxisValue axisValue : values) {
            axisValue.setSelect(false);
        }
        values.get(nearest).setSelect(true);
        if (null != onAxisLineTouchListener) {
            onAxisLineTouchListener.onAxisLineSelected(AXIS_TOP, nearest, values.get(nearest));
        }
        ViewCompat.postInvalidateOnAnimation(this);
    }

    private void drawMarkedAxisLines(Canvas canvas) {
        drawMarkedAxisLines(canvas, data.getAxisXTop(), false);
        drawMarkedAxisLines(canvas, data.getAxisXBottom(), false);
        drawMarkedAxisLines(canvas, data.getAxisYLeft(), true);
        drawMarkedAxisLines(canvas, data.getAxisYRight(), true);
    }

    /**
     * Draws over the axis' own hairlines the lines of its visible values that are selected
     * (highlighted) or have a stroke width (that many dp wide).
     */
    private void drawMarkedAxisLines(Canvas canvas, Axis axis, boolean isVerticalAxis) {
        if (null == axis || !axis.hasLines()) {
            return;
        }
        Rect rect = chartComputator.getContentRectMinusAxesMargins();
        Viewport viewport = chartComputator.getVisibleViewport();
        for (AxisValue axisValue : axis.getValues()) {
            int width = axisValue.getStrokeWidth();
            if (axisValue.isSelect()) {
                width = Math.max(width, SELECTED_LINE_WIDTH_DP);
            } else if (width <= 0) {
                continue;
            }
            axisLinePaint.setStrokeWidth(ChartUtils.dp2px(density, width));
            axisLinePaint.setColor(axisValue.isSelect() ? SELECTED_LINE_COLOR : axis.getLineColor());
            float value = axisValue.getValue();
            if (isVerticalAxis) {
                if (value >= viewport.bottom && value <= viewport.top) {
                    float y = chartComputator.computeRawY(value);
                    canvas.drawLine(rect.left, y, rect.right, y, axisLinePaint);
                }
            } else if (value >= viewport.left && value <= viewport.right) {
                float x = chartComputator.computeRawX(value);
                canvas.drawLine(x, rect.top, x, rect.bottom, axisLinePaint);
            }
        }
    }
}
