// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves.
// One set of bars with its colour; setValues swaps in new entries.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

public class BarDataSet implements IBarDataSet {
    private List<BarEntry> mValues;
    private int mColor = 0xFF8CEAFF;

    public BarDataSet(List<BarEntry> yVals, String label) {
        mValues = yVals;
    }

    public void setValues(List<BarEntry> values) {
        mValues = values;
    }

    // The stand-in draws no icons and no label.
    public void setDrawIcons(boolean enabled) {
    }

    public void setColor(int color) {
        mColor = color;
    }

    @Override
    public int getColor() {
        return mColor;
    }

    @Override
    public int getEntryCount() {
        return mValues.size();
    }

    @Override
    public BarEntry getEntryForIndex(int index) {
        return mValues.get(index);
    }
}
