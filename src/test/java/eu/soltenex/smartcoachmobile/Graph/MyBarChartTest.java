/*
 * Drives MyBarChart on a real, measured BarChart the way the training screen uses it: initDataSet
 * sets the feedback mode, the target reps, the tolerance and the overload, then addPoints and draw
 * run once per rep. A Canvas subclass records every rectangle with its colour and every path
 * colour, so the tests can compare the bar colours with the target band worked out by hand. Taps
 * dispatched at a recorded bar's centre check which data set and value the SelectedHandler
 * reports.
 */
package eu.soltenex.smartcoachmobile.Graph;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.charts.BarChart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import eu.soltenex.smartcoachmobile.R;

import static org.junit.Assert.assertEquals;

/** The training chart, joined as TrainingFragment joins it: initDataSet, then addPoints and draw per rep. */
@RunWith(RobolectricTestRunner.class)
public class MyBarChartTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final int low = ContextCompat.getColor(context, R.color.primary_bar_low);
    private final int ok = ContextCompat.getColor(context, R.color.primary_bar_ok);
    private final int high = ContextCompat.getColor(context, R.color.primary_bar_high);
    private final int grey = ContextCompat.getColor(context, R.color.secondary_bar);
    /**
     * Colours, rectangles, path colours and tap reports, filled in the order the chart draws or
     * reports them.
     */
    private final List<Integer> colours = new ArrayList<>();
    private final List<RectF> bars = new ArrayList<>();
    private final List<Integer> lines = new ArrayList<>();
    private final List<Object> selected = new ArrayList<>();
    private BarChart barChart;
    private MyBarChart chart;

    @Before
    public void setUp() {
        // The bars' colouring plays the feedback sounds, which MediaPlayer.create needs to know.
        for (int sound : new int[]{R.raw.high, R.raw.low, R.raw.ok, R.raw.none}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + context.getPackageName() + "/" + sound),
                    new ShadowMediaPlayer.MediaInfo(100, 0));
        }
        barChart = new BarChart(context);
        // A fixed 1000 by 400 size, so the bars have a real area to draw in and touch positions
        // map onto them.
        barChart.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        barChart.layout(0, 0, 1000, 400);
        chart = new MyBarChart(context, barChart, "", new MyBarChart.SelectedHandler() {
            @Override
            public void onSelected(int dataSetIndex, float value) {
                // Stores each tap as a pair of data set index and value.
                selected.addAll(Arrays.asList(dataSetIndex, value));
            }
        });
    }

    /** Adds the counted reps from firstRep on as the training screen does, then paints the chart, recording bars and lines. */
    private void train(int firstRep, double[][] reps) {
        for (int i = 0; i < reps.length; i++) {
            // The rep number goes up from firstRep, and the chart is drawn after each rep as the
            // screen does, so colours and sounds are settled one rep at a time.
            chart.addPoints(reps[i][0], reps[i][1], firstRep + i);
            chart.draw();
        }
        // Only the final paint is recorded; each rep draws a CON bar and then its ECC bar, so the
        // recorded colours alternate.
        barChart.draw(new Canvas() {
            @Override
            public void drawRect(float left, float top, float right, float bottom, Paint paint) {
                colours.add(paint.getColor());
                bars.add(new RectF(left, top, right, bottom));
            }

            @Override
            public void drawPath(Path path, Paint paint) {
                lines.add(paint.getColor());
            }
        });
    }

    private void tap(RectF bar) {
        barChart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, bar.centerX(), bar.centerY(), 0));
        barChart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, bar.centerX(), bar.centerY(), 0));
    }

    @Test
    public void barsTakeTheColourOfTheTargetBandAndTapsReportTheirValue() {
        // CON feedback with ECC shown, target the mean of the first 2 reps (110 W), tolerance 10 %: 99 to 121 W.
        chart.initDataSet(1, 1, 2, context, 0, 10, 0, 0, true);
        // 100 and 120 set the target and are ok, 98 is below 99 so low, 110 is ok and 122 is above
        // 121 so high, while every ECC bar stays grey.
        train(1, new double[][]{{100, -80}, {120, -60}, {98, -50}, {110, -50}, {122, -50}});

        assertEquals(Arrays.asList(ok, grey, ok, grey, low, grey, ok, grey, high, grey), colours);
        int line = ContextCompat.getColor(context, R.color.feedback_line);
        assertEquals(Arrays.asList(line, line, line), lines);

        // The second recorded bar is the first rep's ECC bar, reported as data set 1 with the
        // value 80.
        tap(bars.get(1));
        assertEquals(Arrays.<Object>asList(1, 80f), selected);
        selected.clear();
        tap(bars.get(8));
        assertEquals(Arrays.<Object>asList(0, 122f), selected);
    }

    @Test
    public void overloadColoursEccAgainstConPlusOverload() {
        // CON 200 W, overload 10 %, tolerance 5 %: ECC is ok from 210 W up to 230 W.
        chart.initDataSet(3, 0, 0, context, 0, 10, 10, 5, true);
        // ECC 209 is under 210 so low and 220 is ok; 230 counts as high, so the top of the band is
        // left out, and 320 against a CON of 300 is ok.
        train(1, new double[][]{{200, -209}, {200, -220}, {200, -230}, {300, -320}});

        assertEquals(Arrays.asList(grey, low, grey, ok, grey, high, grey, ok), colours);
        // Overload mode draws no feedback lines.
        assertEquals(0, lines.size());
    }

    @Test
    public void eccFeedbackTakesTheMaximumAfterTheSkippedReps() {
        // ECC feedback, target the best ECC of the 2 reps after 1 skipped (200 W), tolerance 20 %: 160 to 240 W.
        chart.initDataSet(2, 2, 2, context, 1, 20, 0, 0, true);
        // The reps are numbered from 2 here; ECC 150 and 200 set the target, 159 is low, 239 is ok
        // and 240 is high, while the CON bars are grey.
        train(2, new double[][]{{100, -150}, {100, -200}, {100, -159}, {100, -239}, {100, -240}});

        assertEquals(Arrays.asList(grey, ok, grey, ok, grey, low, grey, ok, grey, high), colours);
        assertEquals(3, lines.size());
    }
}
