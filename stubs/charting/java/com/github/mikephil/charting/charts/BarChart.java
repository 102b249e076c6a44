// Stand-in replacement of MPAndroidChart's BarChart, written for this app: a View that draws one
// bar per data set for each x label, the limit lines and the x labels, and reports taps on bars.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.List;

public class BarChart extends View {
    private static final float PAD_DP = 8f;
    // Share of a label's slot that the bars fill; the rest is the gap between groups.
    private static final float GROUP_FILL = 0.8f;

    private final YAxis mAxisRight = new YAxis();
    private final XAxis mXAxis = new XAxis();
    private final Legend mLegend = new Legend();
    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mLinePath = new Path();
    private final float mDensity;
    private BarData mData;
    private float mYMax = 1f;
    private boolean mTouchEnabled = true;
    private boolean mHighlightPerTap = true;
    private OnChartValueSelectedListener mListener;

    public BarChart(Context context) {
        this(context, null);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = getResources().getDisplayMetrics().density;
        mLinePaint.setStyle(Paint.Style.STROKE);
        mTextPaint.setTextSize(10 * mDensity);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setData(BarData data) {
        mData = data;
        notifyDataSetChanged();
    }

    public BarData getData() {
        return mData;
    }

    /** Rescales y from 0 to the largest bar or limit line. */
    public void notifyDataSetChanged() {
        // mData is read with no null check, so calling this before setData throws. MPAndroidChart
        // returns early when it has no data.
        mYMax = 0f;
        for (BarDataSet set : mData.getDataSets()) {
            for (BarEntry e : set.getYVals())
                mYMax = Math.max(mYMax, e.getVal());
        }
        for (LimitLine l : mAxisRight.getLimitLines())
            mYMax = Math.max(mYMax, l.getLimit());
        if (mYMax <= 0f)
            mYMax = 1f;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        mHighlightPerTap = enabled;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) {
        mListener = l;
    }

    // This chart always scales to its data, draws at once, has no zoom or drag highlight and
    // draws no description, so these settings of the app change nothing here.
    public void setAutoScaleMinMaxEnabled(boolean enabled) {
    }

    public void animateY(int durationMillis) {
        invalidate();
    }

    public void setPinchZoom(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
    }

    public void setHighlightPerDragEnabled(boolean enabled) {
    }

    public void setDescription(String desc) {
    }

    private float plotLeft() {
        return PAD_DP * mDensity;
    }

    private float groupWidth() {
        return (getWidth() - 2 * plotLeft()) / Math.max(1, mData.getXVals().size());
    }

    private float barWidth() {
        return groupWidth() * GROUP_FILL / Math.max(1, mData.getDataSets().size());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With no data this stub draws nothing, whereas MPAndroidChart writes its no-data text
        // across the chart.
        if (mData == null)
            return;
        List<String> xVals = mData.getXVals();
        List<BarDataSet> sets = mData.getDataSets();
        float left = plotLeft();
        float top = mTextPaint.getTextSize() + left;
        float bottom = getHeight() - mTextPaint.getTextSize() - left;
        float scale = (bottom - top) / mYMax;
        float groupW = groupWidth();
        float barW = barWidth();

        for (int i = 0; i < xVals.size(); i++) {
            for (int d = 0; d < sets.size(); d++) {
                BarEntry e = sets.get(d).getEntryForXIndex(i);
                if (e == null)
                    continue;
                float x = left + i * groupW + groupW * (1 - GROUP_FILL) / 2 + d * barW;
                float y = bottom - e.getVal() * scale;
                mBarPaint.setColor(sets.get(d).getColor(i));
                canvas.drawRect(x, y, x + barW, bottom, mBarPaint);
                if (sets.get(d).isDrawValuesEnabled())
                    canvas.drawText(Float.toString(e.getVal()), x + barW / 2, y - mDensity * 2, mTextPaint);
            }
            canvas.drawText(xVals.get(i), left + (i + 0.5f) * groupW, getHeight() - left, mTextPaint);
        }

        for (LimitLine l : mAxisRight.getLimitLines()) {
            float y = bottom - l.getLimit() * scale;
            mLinePaint.setColor(l.getLineColor());
            mLinePaint.setStrokeWidth(l.getLineWidth() * mDensity);
            mLinePaint.setPathEffect(l.getDashPathEffect());
            mLinePath.reset();
            mLinePath.moveTo(left, y);
            mLinePath.lineTo(getWidth() - left, y);
            canvas.drawPath(mLinePath, mLinePaint);
        }
    }

    /** A tap (ACTION_UP) on a bar reports that bar's entry and data set; elsewhere, nothing. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mTouchEnabled || mData == null)
            return false;
        if (event.getAction() == MotionEvent.ACTION_UP && mHighlightPerTap && mListener != null) {
            float groupW = groupWidth();
            int xIndex = (int) Math.floor((event.getX() - plotLeft()) / groupW);
            float inGroup = event.getX() - plotLeft() - xIndex * groupW - groupW * (1 - GROUP_FILL) / 2;
            int d = (int) Math.floor(inGroup / barWidth());
            BarEntry e = null;
            if (xIndex >= 0 && xIndex < mData.getXVals().size() && d >= 0 && d < mData.getDataSets().size())
                e = mData.getDataSets().get(d).getEntryForXIndex(xIndex);
            // The stub only informs the listener and draws no highlight on the tapped bar, unlike
            // MPAndroidChart, which marks the selected bar.
            if (e != null)
                mListener.onValueSelected(e, d, new Highlight(xIndex, d));
            else
                mListener.onNothingSelected();
        }
        return true;
    }
}
