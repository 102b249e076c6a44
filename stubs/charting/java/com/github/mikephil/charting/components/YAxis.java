// Stand-in replacement of MPAndroidChart's YAxis, written for this app: holds the axis' limit
// lines, which the chart draws even when the axis is disabled.
package com.github.mikephil.charting.components;

import java.util.ArrayList;
import java.util.List;

public class YAxis {
    private final List<LimitLine> mLimitLines = new ArrayList<>();
    // This chart draws no axis labels; the flag is kept as the app sets it.
    private boolean mEnabled = true;

    public void addLimitLine(LimitLine l) {
        mLimitLines.add(l);
    }

    public void removeAllLimitLines() {
        mLimitLines.clear();
    }

    public List<LimitLine> getLimitLines() {
        return mLimitLines;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }
}
