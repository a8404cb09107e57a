// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves.
// The chart's legend; the stand-in never draws one, it only keeps the switch.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
