// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves.
// A plain line chart: it keeps the data it is given, draws each set as a polyline scaled between
// the data's x range and the left axis' min and max, and on touch highlights the entry nearest the
// touched x, hands it to the marker's refreshContent and draws the marker there.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

/**
 * A plain View that draws each set as straight segments and ignores the axis, legend, description
 * and double-tap settings it keeps, all of which MPAndroidChart applies; with no data it draws
 * nothing, where MPAndroidChart shows a no-data message.
 */
public class LineChart extends View {
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Description description = new Description();
    private LineData data;
    private MarkerView marker;
    private Highlight highlight;
    private boolean doubleTapToZoomEnabled = true;

    public LineChart(Context context) { this(context, null); }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeWidth(3f);
    }

    public XAxis getXAxis() { return xAxis; }
    public YAxis getAxisLeft() { return axisLeft; }
    public YAxis getAxisRight() { return axisRight; }
    public Legend getLegend() { return legend; }
    public Description getDescription() { return description; }
    public void setDescription(Description description) { this.description = description; }
    public void setMarker(MarkerView marker) { this.marker = marker; }
    public MarkerView getMarker() { return marker; }
    public void setDoubleTapToZoomEnabled(boolean enabled) { doubleTapToZoomEnabled = enabled; }
    public LineData getData() { return data; }
    public Highlight getHighlighted() { return highlight; }

    public void setData(LineData data) {
        this.data = data;
        this.highlight = null;
        invalidate();
    }

    private float[] xRange() {
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        for (int s = 0; data != null && s < data.getDataSetCount(); s++) {
            ILineDataSet set = data.getDataSetByIndex(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                min = Math.min(min, set.getEntryForIndex(i).getX());
                max = Math.max(max, set.getEntryForIndex(i).getX());
            }
        }
        return min > max ? null : new float[] {min, max};
    }

    private float toPixelX(float x, float[] range) {
        float span = range[1] - range[0];
        return span == 0 ? getWidth() / 2f : (x - range[0]) / span * getWidth();
    }

    private float toPixelY(float y) {
        // Unlike MPAndroidChart, which fits the y axis to the data unless a minimum or maximum is
        // set, this maps the left axis' stored range, 0 to 100 by default.
        float span = axisLeft.getAxisMaximum() - axisLeft.getAxisMinimum();
        return getHeight() - (y - axisLeft.getAxisMinimum()) / span * getHeight();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float[] range = xRange();
        if (range == null || getWidth() == 0) return false;
        int action = event.getActionMasked();
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE) return true;
        // Only the first data set is searched, where MPAndroidChart looks at every set.
        ILineDataSet first = data.getDataSetByIndex(0);
        Entry nearest = null;
        for (int i = 0; i < first.getEntryCount(); i++) {
            Entry e = first.getEntryForIndex(i);
            if (nearest == null || Math.abs(toPixelX(e.getX(), range) - event.getX())
                    < Math.abs(toPixelX(nearest.getX(), range) - event.getX())) nearest = e;
        }
        if (nearest == null) return true;
        highlight = new Highlight(nearest.getX(), nearest.getY(), 0);
        if (marker != null) marker.refreshContent(nearest, highlight);
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float[] range = xRange();
        if (range == null) return;
        for (int s = 0; s < data.getDataSetCount(); s++) {
            ILineDataSet set = data.getDataSetByIndex(s);
            paint.setColor(set.getColor());
            for (int i = 1; i < set.getEntryCount(); i++) {
                Entry a = set.getEntryForIndex(i - 1), b = set.getEntryForIndex(i);
                canvas.drawLine(toPixelX(a.getX(), range), toPixelY(a.getY()),
                        toPixelX(b.getX(), range), toPixelY(b.getY()), paint);
            }
        }
        if (highlight != null) {
            float px = toPixelX(highlight.getX(), range);
            paint.setColor(Color.WHITE);
            canvas.drawLine(px, 0, px, getHeight(), paint);
            if (marker != null) {
                canvas.save();
                // The marker sits at the top edge, not at the point as in MPAndroidChart.
                canvas.translate(Math.min(px, getWidth() - marker.getWidth()), 0);
                marker.draw(canvas);
                canvas.restore();
            }
        }
    }
}
