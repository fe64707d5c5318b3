// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;
import java.util.List;

public interface ILineDataSet {
    List<Entry> getEntriesForXValue(float xValue);
    int getEntryCount();
    Entry getEntryForIndex(int index);
    int getColor();
}
