/* Stand-in for MPAndroidChart's limit line: a labelled value drawn across the chart. */
package com.github.mikephil.charting.components;

import android.graphics.Color;

/**
 * A new line here is 1 wide, while the library's starts 2 wide.
 */
public class LimitLine extends ComponentBase {
    private final float limit;
    private final String label;
    private float lineWidth = 1f;
    private int lineColor = Color.RED;

    public LimitLine(float limit, String label) {
        this.limit = limit;
        this.label = label;
    }

    public float getLimit() { return limit; }
    public String getLabel() { return label; }
    public float getLineWidth() { return lineWidth; }
    public void setLineWidth(float width) { lineWidth = width; }
    public int getLineColor() { return lineColor; }
    public void setLineColor(int color) { lineColor = color; }
}
