/* Stand-in for MPAndroidChart's axis: labels, grid lines, limit lines and a fixed range. */
package com.github.mikephil.charting.components;

import java.util.ArrayList;
import java.util.List;

/**
 * Range getters give null until set here, unlike the library, whose getters return a float fitted
 * to the data.
 */
public abstract class AxisBase extends ComponentBase {
    private boolean drawLabels = true;
    private boolean drawGridLines = true;
    private final List<LimitLine> limitLines = new ArrayList<>();
    private Float axisMaximum;
    private Float axisMinimum;

    public boolean isDrawLabelsEnabled() { return drawLabels; }
    public void setDrawLabels(boolean enabled) { drawLabels = enabled; }
    public boolean isDrawGridLinesEnabled() { return drawGridLines; }
    public void setDrawGridLines(boolean enabled) { drawGridLines = enabled; }
    public void addLimitLine(LimitLine line) { limitLines.add(line); }
    public List<LimitLine> getLimitLines() { return limitLines; }
    public Float getAxisMaximum() { return axisMaximum; }
    public void setAxisMaximum(float max) { axisMaximum = max; }
    public Float getAxisMinimum() { return axisMinimum; }
    public void setAxisMinimum(float min) { axisMinimum = min; }
}
