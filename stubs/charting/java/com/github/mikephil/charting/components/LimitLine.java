// Stand-in replacement of MPAndroidChart's LimitLine, written for this app: a horizontal line at
// one value, with its colour, width (dp) and optional dash.
package com.github.mikephil.charting.components;

import android.graphics.Color;
import android.graphics.DashPathEffect;

public class LimitLine {
    public enum LimitLabelPosition { LEFT_TOP }

    private final float mLimit;
    private int mLineColor = Color.rgb(237, 91, 91);
    private float mLineWidth = 2f;
    private DashPathEffect mDashPathEffect;
    // The app's lines have no label text, so these label settings are kept but write nothing.
    private LimitLabelPosition mLabelPosition = LimitLabelPosition.LEFT_TOP;
    private int mTextColor = Color.BLACK;
    private float mTextSize = 13f;

    public LimitLine(float limit) {
        mLimit = limit;
    }

    public float getLimit() {
        return mLimit;
    }

    public void enableDashedLine(float lineLength, float spaceLength, float phase) {
        mDashPathEffect = new DashPathEffect(new float[]{lineLength, spaceLength}, phase);
    }

    public DashPathEffect getDashPathEffect() {
        return mDashPathEffect;
    }

    public void setLineColor(int color) {
        mLineColor = color;
    }

    public int getLineColor() {
        return mLineColor;
    }

    public void setLineWidth(float width) {
        // The width is not clamped here; MPAndroidChart keeps it between 0.2 and 12.
        mLineWidth = width;
    }

    public float getLineWidth() {
        return mLineWidth;
    }

    public void setLabelPosition(LimitLabelPosition pos) {
        mLabelPosition = pos;
    }

    public void setTextColor(int color) {
        mTextColor = color;
    }

    public void setTextSize(float size) {
        mTextSize = size;
    }
}
