// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves.
// Turns a bar value or an x-axis value into the text drawn for it.
package com.github.mikephil.charting.formatter;

public abstract class ValueFormatter {
    public String getFormattedValue(float value) {
        return String.valueOf(value);
    }
}
