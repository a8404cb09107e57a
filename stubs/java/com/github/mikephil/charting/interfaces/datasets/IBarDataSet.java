// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves.
// Read access to one set of bars, as the chart and its readers use it.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.BarEntry;

public interface IBarDataSet {
    int getEntryCount();

    BarEntry getEntryForIndex(int index);

    int getColor();
}
