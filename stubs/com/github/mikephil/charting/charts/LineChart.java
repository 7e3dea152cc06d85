/*
 * Stand-in for MPAndroidChart's LineChart (com.github.mikephil.charting), which no registry here
 * serves: only the members the app calls. It keeps what is set on it and draws plainly: each data
 * set as a line over the left axis' range, the limit lines, or the no-data text.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import java.util.List;

public class LineChart extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private LineData data;
    private boolean touchEnabled = true;
    private boolean dragEnabled = true;
    private boolean scaleXEnabled = true;
    private boolean pinchZoom;
    private boolean drawGridBackground = true;
    private String noDataText = "No chart data available.";
    private int noDataTextColor = Color.BLACK;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Description getDescription() { return description; }
    public Legend getLegend() { return legend; }
    public XAxis getXAxis() { return xAxis; }
    public YAxis getAxisLeft() { return axisLeft; }
    public YAxis getAxisRight() { return axisRight; }
    public LineData getData() { return data; }
    public void setData(LineData data) { this.data = data; postInvalidate(); }
    public boolean isTouchEnabled() { return touchEnabled; }
    public void setTouchEnabled(boolean enabled) { touchEnabled = enabled; }
    public boolean isDragEnabled() { return dragEnabled; }
    public void setDragEnabled(boolean enabled) { dragEnabled = enabled; }
    public boolean isScaleXEnabled() { return scaleXEnabled; }
    public void setScaleXEnabled(boolean enabled) { scaleXEnabled = enabled; }
    public boolean isPinchZoom() { return pinchZoom; }
    public void setPinchZoom(boolean enabled) { pinchZoom = enabled; }
    public void setDrawGridBackground(boolean enabled) { drawGridBackground = enabled; }
    public String getNoDataText() { return noDataText; }
    public void setNoDataText(String text) { noDataText = text; postInvalidate(); }
    public void setNoDataTextColor(int color) { noDataTextColor = color; }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setTextSize(32f);
        if (data == null) {
            paint.setColor(noDataTextColor);
            canvas.drawText(noDataText, 16f, getHeight() / 2f, paint);
            return;
        }
        // An unset axis range falls back to 0 to 100 here, while the library fits the range to the
        // data.
        float min = axisLeft.getAxisMinimum() != null ? axisLeft.getAxisMinimum() : 0f;
        float max = axisLeft.getAxisMaximum() != null ? axisLeft.getAxisMaximum() : 100f;
        paint.setStyle(Paint.Style.STROKE);
        for (LimitLine line : axisLeft.getLimitLines()) {
            paint.setColor(line.getLineColor());
            paint.setStrokeWidth(line.getLineWidth());
            float y = toY(line.getLimit(), min, max);
            canvas.drawLine(0, y, getWidth(), y, paint);
        }
        // Every set is drawn against the left axis whatever its axis dependency. No circles,
        // values, axis labels, legend or description are drawn, though the library can draw all of
        // them.
        for (LineDataSet set : data.getDataSets()) {
            List<Entry> values = set.getValues();
            paint.setColor(set.getColor());
            paint.setStrokeWidth(set.getLineWidth());
            // Points are spaced evenly by index, ignoring each entry's x value, which the library
            // plots by.
            float step = values.size() > 1 ? getWidth() / (float) (values.size() - 1) : 0f;
            for (int i = 1; i < values.size(); i++) {
                canvas.drawLine(step * (i - 1), toY(values.get(i - 1).getY(), min, max),
                        step * i, toY(values.get(i).getY(), min, max), paint);
            }
        }
    }

    private float toY(float value, float min, float max) {
        return getHeight() - (value - min) / (max - min) * getHeight();
    }
}
