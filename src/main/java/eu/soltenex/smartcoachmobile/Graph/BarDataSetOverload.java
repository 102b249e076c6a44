/*
 * Colors each bar by comparing it with a band set a percentage above a matching reference value,
 * and voices the result through the inherited playSound. The caller fills the reference list one
 * value per bar, so con_list.get(index) must exist before bar index is colored, and mColors needs
 * three colors: low, in band and high.
 */
package eu.soltenex.smartcoachmobile.Graph;

import android.content.Context;

import com.github.mikephil.charting.data.BarEntry;

import eu.soltenex.smartcoachmobile.Fragments.TrainingFragment;

import java.util.List;

public class BarDataSetOverload extends BarDataSetVocalFeedback {
    private int overload;

    private int overload_tolerance;
    private List<Double> con_list;

    public BarDataSetOverload(List<BarEntry> yVals, String label, List<Double> con_list, int overload, int overload_tolerance, Context context, boolean vocalFeedback) {
        super(yVals, label, context, vocalFeedback);
        this.con_list = con_list;
        this.overload = overload;
        this.overload_tolerance = overload_tolerance;
    }

    @Override
    public int getColor(int index) {
        // With reference 200, overload 10 and tolerance 5, overload_value is 20 and the tolerance
        // value is 10, so the band runs from 210 up to, but not including, 230; a bar of 205 is
        // LOW, 220 is OK and 230 is HIGH.
        float overload_value = con_list.get(index).floatValue() / 100.0F * overload;
        float overload_tolerance_value = con_list.get(index).floatValue() / 100.0F * overload_tolerance;
        float minTargetY = con_list.get(index).floatValue() + overload_value - overload_tolerance_value;
        float maxTargetY = con_list.get(index).floatValue() + overload_value + overload_tolerance_value;

        if (getYValForXIndex(index) < minTargetY) {
            playSound(index, TrainingFragment.SoundType.LOW);
            return mColors.get(0);
        } else if (getYValForXIndex(index) < maxTargetY) {
            playSound(index, TrainingFragment.SoundType.OK);
            return mColors.get(1);
        } else {
            playSound(index, TrainingFragment.SoundType.HIGH);
            return mColors.get(2);
        }
    }
}
