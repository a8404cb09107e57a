// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves.
// A y axis (left or right); the stand-in chart keeps its settings but draws no y axis.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
}
