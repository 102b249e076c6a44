/*
 * Drives an MPAndroidChart bar chart with one bar per training rep, coloring one phase's bars
 * against a target and showing the other phase as plain bars. initDataSet must run after
 * construction to create the data sets; for feedback types 0 to 3 it puts CON power in data set 0
 * and ECC power in data set 1. Each addPoints call adds one rep and builds the target over the
 * first target_reps counted reps. On the last of those reps it draws limit lines and fills the
 * threshold list that the coloring set reads, and draw then refreshes the chart. reset empties the
 * shared lists in place so the data sets keep reading them.
 */
package eu.soltenex.smartcoachmobile.Graph;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import eu.soltenex.smartcoachmobile.R;
import eu.soltenex.smartcoachmobile.Utilities.Utilities;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class MyBarChart {
    /**
     * Largest rounded value among the shown phases; it starts at 10, only grows, and reset leaves
     * it unchanged.
     */
    private double max_y = 10;
    private final Context context;
    private final YAxis axisY;
    /**
     * Reps counted after the skipped ones, as of the last addPoints call.
     */
    private int repsCounter;
    private BarChart barChart;
    private List<String> axisValues;
    private List<BarDataSet> dataSets;
    /**
     * Thresholds shared with the range-limits data set: empty until the target rep, then holding
     * min and max.
     */
    private List<Float> limitColors;
    private int target_reps;
    private double maxTargetReps;
    private double sumTargetReps;
    private int skip_n_reps;
    /**
     * CON power per rep, shared with the overload data set, which reads it by bar index.
     */
    private List<Double> con_list;
    private boolean feedback_on_con;
    private boolean feedback_on_overload;
    private int target_type;
    private int feedback_type;
    private int feedback_tolerance;
    private int overload;
    private int overload_tolerance;
    private boolean show_ecc;
    private boolean show_con;
    private double yCON,yECC,actual_watt;


    public int getRepsCounter() {
        return repsCounter;
    }

    public void setRepsCounter(int repsCounter) {
        this.repsCounter = repsCounter;
    }

    /**
     * Gives the chart the label and data set lists that the add methods fill later, disables zoom
     * and drag highlighting, and keeps tap selection, which passes the tapped data set index and
     * bar value to selectedHandler.
     */
    public MyBarChart(final Context context, BarChart barChart, String description, final SelectedHandler selectedHandler) {
        this.context = context;
        this.barChart = barChart;
        this.dataSets=new LinkedList<>();
        this.axisValues = new LinkedList<>();
        this.barChart.setData(new BarData(axisValues, dataSets));

        this.barChart.setAutoScaleMinMaxEnabled(true);
        this.barChart.animateY(200);
        this.barChart.setSelected(false);
        this.barChart.setPinchZoom(false);
        this.barChart.setScaleEnabled(false);
        this.barChart.setDoubleTapToZoomEnabled(false);
        this.barChart.setHighlightPerDragEnabled(false);
        this.barChart.setHighlightPerTapEnabled(true);
        this.barChart.setTouchEnabled(true);
        this.barChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
                selectedHandler.onSelected(dataSetIndex, e.getVal());
            }

            @Override
            public void onNothingSelected() {
            }
        });

        // axisY must be set before reset(), which removes its limit lines; limit lines go on this
        // right axis, whose display is disabled at the end of the constructor.
        axisY = barChart.getAxisRight();
        XAxis xAxis = barChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        reset();
        this.barChart.setDescription(description);
        this.barChart.getLegend().setEnabled(false);
        this.barChart.getAxisRight().setEnabled(false);
    }
    /**
     * Clears labels, bars, limit lines and target sums; clearing a vocal data set also rewinds its
     * sound index and releases its player. limitColors and con_list are cleared rather than
     * replaced because the data sets hold these same lists. Both are null until initDataSet runs,
     * as when the constructor calls reset. The data sets stay, so a later initDataSet adds to
     * them.
     */
    public void reset() {
        this.axisValues.clear();
        for (BarDataSet dataSet : dataSets) {
            dataSet.clear();
        }
        this.axisY.removeAllLimitLines();

        this.maxTargetReps = 0;
        this.sumTargetReps = 0;
        if(limitColors != null)
            this.limitColors.clear();
		if(con_list != null)
			this.con_list.clear();
    }

    public void addDataSetRangeLimits(String label,int[] colors, List<Float> yLimits, int defaultColor, int limitIndex, Context context, boolean vocalFeedback) {
        BarDataSetRangeLimits dataSet = new BarDataSetRangeLimits(new ArrayList<BarEntry>(), label, context, vocalFeedback);
        dataSet.setColors(colors, yLimits, defaultColor, limitIndex);
        dataSet.setDrawValues(false);
        this.dataSets.add(dataSet);
    }

    public void addDataSetOverload(String label,int[] colors, List<Double> con_list, int overload, int overload_tolerance, Context context, boolean vocalFeedback) {
        BarDataSetOverload dataSet = new BarDataSetOverload(new ArrayList<BarEntry>(), label, con_list, overload, overload_tolerance, context, vocalFeedback);
        dataSet.setColors(colors);
        dataSet.setDrawValues(false);
        this.dataSets.add(dataSet);
    }

    public void addDataSet(String label, int color) {
        BarDataSet dataSet = new BarDataSet(new ArrayList<BarEntry>(), label);
        dataSet.setColor(color);
        dataSet.setDrawValues(false);
        this.dataSets.add(dataSet);
    }

    /**
     * x is the 0-based bar index and its label is x + 1, added once even though both phases add a
     * bar at the same x; x 2 gives label "3".
     */
    private void _addPoint(int x, double y, int dataSetIndex) {
        if (!this.axisValues.contains(Integer.toString(x + 1))) {
            this.axisValues.add(Integer.toString(x + 1));
        }
        BarEntry bar = new BarEntry((float) y, x);
        this.dataSets.get(dataSetIndex).addEntry(bar);
    }

    public void addPoint(int x, double y, int dataSetIndex) {
        _addPoint(x, y, dataSetIndex);
    }


    /**
     * Adds three dashed limit lines: the target line with its label position set, and thicker
     * lines at both band edges. Lines accumulate until reset removes them.
     */
    public void setLimit(float minY,float y, float maxY){
        LimitLine ly = new LimitLine(y);
        ly.enableDashedLine(Utilities.dpToPx(5),Utilities.dpToPx(2), 0);
        ly.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_TOP);
        ly.setLineColor(ContextCompat.getColor(context, R.color.feedback_line));
        ly.setLineWidth(0.7f);
        ly.setTextColor(Color.BLACK);
        ly.setTextSize(8f);
        this.axisY.addLimitLine(ly);

        LimitLine llminY = new LimitLine(minY);
        llminY.enableDashedLine(Utilities.dpToPx(5),Utilities.dpToPx(2), 0);
        llminY.setLineColor(ContextCompat.getColor(context, R.color.feedback_line));
        llminY.setLineWidth(1.4f);
        this.axisY.addLimitLine(llminY);

        LimitLine llmaxY = new LimitLine(maxY);
        llmaxY.enableDashedLine(Utilities.dpToPx(5),Utilities.dpToPx(2), 0);
        llmaxY.setLineColor(ContextCompat.getColor(context, R.color.feedback_line));
        llmaxY.setLineWidth(1.4f);
        this.axisY.addLimitLine(llmaxY);
    }

    /**
     * Tells the chart its data changed before invalidating, so bars added since the last call are
     * recalculated and redrawn.
     */
    public void draw() {
        this.barChart.notifyDataSetChanged();
        this.barChart.invalidate();
    }

    public void initDataSet (int feedback_type, int target_type, int target_reps, Context context,int skip_n_reps,int feedback_tolerance,int overload, int overload_tolerance, boolean vocalFeedback) {
        this.feedback_type=feedback_type;
        this.target_reps=target_reps;
        this.skip_n_reps=skip_n_reps;
        this.target_type=target_type;
        this.feedback_tolerance=feedback_tolerance;
        this.overload = overload;
        this.overload_tolerance = overload_tolerance;
        // Type 0 shows only CON, with feedback on CON. Type 1 shows both phases with feedback on
        // CON, type 2 shows both with feedback on ECC, and type 3 shows both with ECC bars colored
        // against CON plus overload.
        this.show_con = (feedback_type == 0 || feedback_type == 1 || feedback_type == 2 || feedback_type == 3);
        this.show_ecc = (feedback_type == 1 || feedback_type == 2 || feedback_type == 3);
        this.feedback_on_con = (feedback_type == 0 || feedback_type == 1);
        this.feedback_on_overload = (feedback_type == 3);

        // Adding the plain CON set first, when CON is not the colored phase, keeps CON at data set
        // 0 for addPoints.
        if(this.show_con && !this.feedback_on_con) {
            addDataSet("CON", ContextCompat.getColor(context, R.color.secondary_bar));
        }

        if(this.feedback_on_overload) {
            this.con_list = new ArrayList<Double>();
            // The overload set receives con_list itself, so CON values appended in addPoints reach
            // its getColor.
            addDataSetOverload(this.feedback_on_con && this.show_con ? "CON" : "ECC", new int[]{ContextCompat.getColor(context, R.color.primary_bar_low), ContextCompat.getColor(context, R.color.primary_bar_ok), ContextCompat.getColor(context, R.color.primary_bar_high)}, this.con_list, overload, overload_tolerance, context, vocalFeedback);
        } else {
            this.limitColors = new ArrayList<>();
            // limitIndex is target_reps, so bars 0 to target_reps - 1, the reps that set the
            // target, keep the in-band default color.
            addDataSetRangeLimits(this.feedback_on_con && this.show_con ? "CON" : "ECC", new int[]{ContextCompat.getColor(context, R.color.primary_bar_low), ContextCompat.getColor(context, R.color.primary_bar_ok), ContextCompat.getColor(context, R.color.primary_bar_high)}, this.limitColors, ContextCompat.getColor(context, R.color.primary_bar_ok), this.target_reps, context, vocalFeedback);
        }

        if(feedback_on_con && show_ecc) {
            addDataSet("ECC", ContextCompat.getColor(context, R.color.secondary_bar));
        }
    }

    /**
     * Takes feedback_tolerance percent of y and rounds up to the next multiple of 4, always
     * strictly above: with tolerance 10 and y 250, 25 / 4 = 6, and (6 + 1) * 4 = 28.
     */
    private  int roundY(double y){
        return (((int)((feedback_tolerance*1/100.0f)*y)/4)+1)*4;
    }


    public void addPoints(double powerCON, double powerECC, int totrepcounter) {
        this.yCON = Math.abs(powerCON);
        if (this.show_con && this.roundY(this.yCON)> this.max_y  ) {
            this.max_y = this.roundY(this.yCON);
        }
        this.yECC = Math.abs(powerECC);
        if (this.show_ecc && this.roundY(this.yECC) > this.max_y  ) {
            this.max_y = this.roundY(this.yECC);
        }

        // Skipped reps get no bar: with 2 skipped, total rep 5 becomes x 2, labeled "3", and
        // repsCounter becomes 3.
        int x = totrepcounter - 1 - skip_n_reps;
        if(feedback_on_con)
            actual_watt=yCON;
        else
            actual_watt=yECC;
        repsCounter=totrepcounter-skip_n_reps;

        // Over counted reps 1 to target_reps, target type 1 sums the feedback phase and other
        // non-zero types keep its maximum; overload mode uses CON, because its band is built on
        // CON.
        if (target_type != 0 && totrepcounter-skip_n_reps <= target_reps) {
            if (target_type == 1) {
                if (this.feedback_on_con || this.feedback_on_overload)
                    this.sumTargetReps += this.yCON;
                else
                    this.sumTargetReps += this.yECC;
            } else if (this.feedback_on_con || this.feedback_on_overload) {
                if (this.yCON > this.maxTargetReps)
                    this.maxTargetReps = this.yCON;
            } else {
                if (this.yECC > this.maxTargetReps)
                    this.maxTargetReps = this.yECC;
            }
        }

        // On the last target rep, the target becomes the average or the maximum with a band of
        // tolerance percent either side: 3 reps summing 300 with tolerance 10 give 100 and a band
        // of 90 to 110. Outside overload mode these two values enter limitColors, which colors the
        // later bars; overload mode only draws the lines.
        if (target_type != 0 && totrepcounter-skip_n_reps == target_reps) {
            float targetY;
            if (target_type == 1) {
                targetY = (float)( this.sumTargetReps / target_reps);
            } else {
                targetY = (float) this.maxTargetReps;
            }
            float maxTargetY = targetY + ((float) feedback_tolerance * targetY / 100);
            float minTargetY = targetY - ((float) feedback_tolerance * targetY / 100);
            if (!this.feedback_on_overload) {
                this.limitColors.add(minTargetY);
                this.limitColors.add(maxTargetY);
            }
            this.setLimit(minTargetY, targetY, maxTargetY);

        }

		// CON always goes to data set 0, matching the order initDataSet builds.
		this.addPoint(x, yCON, 0);

        if (this.feedback_on_overload) {
            // Adds one value per rep, so con_list index i lines up with bar index i when reps
            // arrive in order from x 0, and it is added before the ECC bar goes to data set 1.
            this.con_list.add(yCON);
        }

        if(this.show_ecc) {
            this.addPoint(x, yECC, 1);
        }
    }


    /**
     * Returns the latest rep's power for the feedback phase: CON when feedback is on CON,
     * otherwise ECC, including in overload mode.
     */
    public double getWatt() {
        return actual_watt;
    }

    /**
     * Receives the data set index and value of a tapped bar.
     */
    public interface SelectedHandler {
        void onSelected(int dataSetIndex, float value);
    }
    }
