// Stand-in replacement of MPAndroidChart's BarDataSet, written for this app: a labelled list of
// bar entries and the colours its bars are drawn with.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public class BarDataSet {
    private final List<BarEntry> mYVals;
    private boolean mDrawValues = true;
    protected List<Integer> mColors = new ArrayList<>();

    public BarDataSet(List<BarEntry> yVals, String label) {
        mYVals = yVals;
        mColors.add(Color.rgb(140, 234, 255));
    }

    public void clear() {
        mYVals.clear();
    }

    public void addEntry(BarEntry e) {
        mYVals.add(e);
    }

    public List<BarEntry> getYVals() {
        return mYVals;
    }

    public void setColor(int color) {
        mColors = new ArrayList<>();
        mColors.add(color);
    }

    public void setColors(int[] colors) {
        mColors = new ArrayList<>();
        for (int color : colors) {
            mColors.add(color);
        }
    }

    /** The colour of the bar at this x index; the colours repeat when there are fewer of them. */
    public int getColor(int index) {
        return mColors.get(index % mColors.size());
    }

    public void setDrawValues(boolean enabled) {
        mDrawValues = enabled;
    }

    public boolean isDrawValuesEnabled() {
        return mDrawValues;
    }

    /** The entry at exactly this x index, or null when the set has none there. */
    public BarEntry getEntryForXIndex(int xIndex) {
        // Only an exact x index matches, found by scanning; MPAndroidChart searches the sorted
        // entries and can return the closest one.
        for (BarEntry e : mYVals) {
            if (e.getXIndex() == xIndex)
                return e;
        }
        return null;
    }

    /** The value at exactly this x index, or NaN when the set has none there. */
    public float getYValForXIndex(int xIndex) {
        BarEntry e = getEntryForXIndex(xIndex);
        return e != null ? e.getVal() : Float.NaN;
    }
}
