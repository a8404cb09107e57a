// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves.
// The x axis; the stand-in chart always draws its labels under the bars, whatever the position.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
    public enum XAxisPosition {
        TOP, BOTTOM
    }

    public void setPosition(XAxisPosition pos) {
    }
}
