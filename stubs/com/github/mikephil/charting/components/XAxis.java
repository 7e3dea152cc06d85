/* Stand-in for MPAndroidChart's x axis. */
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
}
