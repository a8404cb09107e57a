// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves.
// Common switches of a chart part (axis, legend, description): shown or not.
package com.github.mikephil.charting.components;

import android.graphics.Typeface;

public abstract class ComponentBase {
    protected boolean mEnabled = true;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    // The stand-in draws with the default typeface.
    public void setTypeface(Typeface tf) {
    }
}
