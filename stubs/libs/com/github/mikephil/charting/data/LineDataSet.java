// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves.
// A series of entries drawn as one line in one colour.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps entries as given; getEntriesForXValue scans them all for an exact x, where MPAndroidChart
 * binary-searches entries sorted by x.
 */
public class LineDataSet implements ILineDataSet {
    private final List<Entry> entries;
    private final String label;
    private int color = 0xFF8CEAFF;

    public LineDataSet(List<Entry> entries, String label) {
        this.entries = entries == null ? new ArrayList<Entry>() : entries;
        this.label = label;
    }

    public String getLabel() { return label; }
    public void setColor(int color) { this.color = color; }
    @Override public int getColor() { return color; }
    @Override public int getEntryCount() { return entries.size(); }
    @Override public Entry getEntryForIndex(int index) { return entries.get(index); }

    @Override
    public List<Entry> getEntriesForXValue(float xValue) {
        List<Entry> found = new ArrayList<>();
        for (Entry e : entries) if (e.getX() == xValue) found.add(e);
        return found;
    }
}
