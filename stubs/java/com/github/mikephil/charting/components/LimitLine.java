// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves.
// A horizontal marker line at a value with a label; the stand-in never draws it.
package com.github.mikephil.charting.components;

public class LimitLine {

    public LimitLine(float limit, String label) {
    }

    public void setTextSize(float size) {
    }

    public void setLineWidth(float width) {
    }
}
