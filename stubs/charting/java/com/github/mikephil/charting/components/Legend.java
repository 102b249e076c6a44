// Stand-in replacement of MPAndroidChart's Legend, written for this app: this chart draws no
// legend; the flag is kept as the app sets it.
package com.github.mikephil.charting.components;

public class Legend {
    private boolean mEnabled = true;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }
}
