// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves.
// A horizontal marker line at a value with a label; kept only, the stand-in never draws it.
package com.github.mikephil.charting.components;

public class LimitLine extends ComponentBase {
    private final float mLimit;
    private final String mLabel;
    private float mTextSize = 10f;
    private float mLineWidth = 2f;

    public LimitLine(float limit, String label) {
        mLimit = limit;
        mLabel = label;
    }

    public void setTextSize(float size) {
        mTextSize = size;
    }

    public void setLineWidth(float width) {
        mLineWidth = width;
    }
}
