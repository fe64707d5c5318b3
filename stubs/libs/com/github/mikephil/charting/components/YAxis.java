// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves.
// The value axis; the chart maps axisMinimum..axisMaximum onto its height.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    private float axisMinimum = 0f;
    private float axisMaximum = 100f;

    public float getAxisMinimum() { return axisMinimum; }
    public void setAxisMinimum(float min) { axisMinimum = min; }
    public float getAxisMaximum() { return axisMaximum; }
    public void setAxisMaximum(float max) { axisMaximum = max; }
}
