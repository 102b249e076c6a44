/*
 * Bar data set that plays a short clip as bars are colored, with subclasses calling playSound from
 * getColor. The chart asks for colors on every redraw, so lastIndex records the first bar not yet
 * handled, and each bar index sounds only on its first query after a clear. At most one
 * MediaPlayer is held; it is released before each new clip and on clear.
 */
package eu.soltenex.smartcoachmobile.Graph;

import android.content.Context;
import android.media.MediaPlayer;

import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import eu.soltenex.smartcoachmobile.Fragments.TrainingFragment;
import eu.soltenex.smartcoachmobile.R;

import java.util.List;

public class BarDataSetVocalFeedback extends BarDataSet {
    private  final boolean vocalFeedback;
    private int lastIndex;
    private final Context context;
    private MediaPlayer mp;

    public BarDataSetVocalFeedback(List<BarEntry> yVals, String label, Context context, boolean vocalFeedback) {
        super(yVals, label);
        this.vocalFeedback=vocalFeedback;
        this.context=context;
        lastIndex = 0;
    }

    /**
     * Emptying the data restarts bar indices at 0, so lastIndex must return to 0 or the new bars
     * would stay silent.
     */
    @Override
    public void clear() {
        super.clear();
        lastIndex = 0;
        // The last clip's player is released with the bars it voiced.
        releasePlayer();
    }

    private void releasePlayer() {
        if (mp != null) {
            mp.release();
            mp = null;
        }
    }

    public void playSound(int index, TrainingFragment.SoundType type){
        // For example, after bars 0 to 3 are handled lastIndex is 4, so a redraw querying 0 to 4
        // plays only for bar 4.
        if (index < lastIndex)
            return;

        if(vocalFeedback){
            releasePlayer();
            switch (type) {
                case HIGH:
                    mp = MediaPlayer.create(context, R.raw.high);
                    break;
                case LOW:
                    mp = MediaPlayer.create(context, R.raw.low);
                    break;
                case OK:
                    mp = MediaPlayer.create(context, R.raw.ok);
                    break;
                case NONE:
                    mp = MediaPlayer.create(context, R.raw.none);
                    break;
                default:
                    return;
            }
            mp.start();
        }

        lastIndex = index + 1;
    }
}
