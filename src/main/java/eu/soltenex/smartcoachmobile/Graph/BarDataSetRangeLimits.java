/*
 * Colors each bar by the first limit in the limit list that its value falls below, playing LOW for
 * the first interval and OK for the second, and HIGH with the last color above every limit. The
 * list is held by reference, so bars keep the default color and the NONE sound until the caller
 * fills it, and bars before limitIndex always do.
 */
package eu.soltenex.smartcoachmobile.Graph;

import android.content.Context;

import com.github.mikephil.charting.data.BarEntry;

import eu.soltenex.smartcoachmobile.Fragments.TrainingFragment;

import java.util.List;

public class BarDataSetRangeLimits extends BarDataSetVocalFeedback {
    private List<Float> yLimits;
    private int defaultColor;
    private int[] colors;
    private int limitIndex = 0;
    private final boolean vocalFeedback;
    private final Context context;

    public BarDataSetRangeLimits(List<BarEntry> yVals, String label, Context context, boolean vocalFeedback) {
        super(yVals, label, context, vocalFeedback);
        this.vocalFeedback=vocalFeedback;
        this.context=context;
    }

    /**
     * Keeps the caller's list itself, so limits added to it later apply on the next getColor;
     * setColors(colors) loads mColors, which getColor indexes.
     */
    public void setColors(int[] colors, List<Float> yLimits, int defaultColor, int limitIndex) {
        this.colors = colors;
        this.limitIndex = limitIndex;
        this.setColors(colors);
        this.yLimits = yLimits;
        this.defaultColor = defaultColor;
    }

    @Override
    public int getColor(int index) {
        if (yLimits.size() == 0 || index < limitIndex) {
            playSound(index, TrainingFragment.SoundType.NONE);
            return defaultColor;
        }
        // With limits [90, 110], 80 takes color 0 and 100 takes color 1, while 110 or more falls
        // through to the last color; a third limit would return color 2 with no sound.
        for (int i = 0; i < yLimits.size(); i++) {
            if (getEntryForXIndex(index).getVal() < yLimits.get(i))
            {
                if(i==0){
                    playSound(index, TrainingFragment.SoundType.LOW);
                }
                else if(i==1){
                    playSound(index, TrainingFragment.SoundType.OK);
                }
                return mColors.get(i);
            }
        }
        playSound(index, TrainingFragment.SoundType.HIGH);
        return mColors.get(mColors.size()-1);
    }
}
