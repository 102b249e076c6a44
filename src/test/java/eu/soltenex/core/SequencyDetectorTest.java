package eu.soltenex.core;

import static org.junit.Assert.*;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** Repetition counting on synthetic velocity profiles, and the engine's moving-mean filter. */
public class SequencyDetectorTest {

    /** Adds a still phase of n samples and then a half sine of n2 samples up to the peak (down for a negative one). */
    private static void phase(List<Double> v, int still, int n, double peak) {
        for (int i = 0; i < still; i++) {
            v.add(0.0);
        }
        for (int i = 0; i < n; i++) {
            // Rises from 0 to peak at i = n/2 and back; n = 0 adds only the still samples.
            v.add(peak * Math.sin(Math.PI * i / n));
        }
    }

    private static int count(SequencyDetector sd, List<Double> v) {
        SequencyDetectorResult sdr = new SequencyDetectorResult();
        int reps = 0;
        for (double x : v) {
            // Only the first input varies here; the other two stay 0.
            reps += sd.AddSample(x, 0, 0, sdr) ? 1 : 0;
        }
        return reps;
    }

    @Test
    public void linearCountsEachConThenEccButNotAHalfRepetition() {
        List<Double> v = new ArrayList<>();
        for (int r = 0; r < 2; r++) { // at 100 Hz: up 1 s at 1.5 m/s, rest, down 1.5 s at 1 m/s
            phase(v, 50, 100, 1.5);
            phase(v, 30, 150, -1.0);
        }
        phase(v, 50, 100, 1.5); // up only
        // A trailing still phase with no motion.
        phase(v, 100, 0, 0);
        SequencyDetector sd = new SequencyDetector(0.1, 0.05, 100, 0.1, 0.2, 0.1, 0.2, false, 5);
        // Two full repetitions count; the third, concentric only, does not.
        assertEquals(2, count(sd, v));
        // A half sine's mean is peak·2/π: 1.5·2/π ≈ 0.955 up, −2/π ≈ −0.637 down.
        assertEquals(1.5 * 2 / Math.PI, sd.ValueCON, 0.05);
        assertEquals(-2 / Math.PI, sd.ValueECC, 0.05);
    }

    @Test
    public void flywheelsCountEachPullAfterTheOneSettingItGoing() {
        List<Double> v = new ArrayList<>();
        phase(v, 12, 50, 1.5); // at 25 Hz: speeds up and slows down in 2 s
        // A single pull only sets the flywheel going and is not counted.
        assertEquals(0, count(new SequencyDetectorFlywheels(25, 5, 1), v));
        phase(v, 20, 50, 1.5);
        phase(v, 20, 50, 1.5);
        phase(v, 20, 0, 0);
        // Three pulls give two repetitions. A fresh detector each time, as it keeps state between
        // samples.
        assertEquals(2, count(new SequencyDetectorFlywheels(25, 5, 1), v));

        // The propulsive power is the mean power over the pull's ticks of positive acceleration.
        SequencyDetector sd = new SequencyDetectorFlywheels(25, 5, 1);
        SequencyDetectorResult sdr = new SequencyDetectorResult();
        for (int i = 1; i < v.size(); i++) {
            // Starts at 1 to take the difference with the previous sample; times 25 Hz gives
            // acceleration. Power stays 300, so any mean of it is 300.
            sd.AddSample(v.get(i), (v.get(i) - v.get(i - 1)) * 25, 300, sdr);
        }
        assertEquals(300, sd.PowerCONPropulsive, 1e-9);
    }

    @Test
    public void filterSampleGivesTheMeanOfTheLastSamplesOnceFilled() {
        FilterSample fs = new FilterSample(4);
        // Outputs 0 until 4 samples are in: (4+8+4+8)/4 = 6, then (8+4+8+12)/4 = 8.
        assertEquals(0, fs.Filter(4), 0);
        assertEquals(0, fs.Filter(8), 0);
        assertEquals(0, fs.Filter(4), 0);
        assertEquals(6, fs.Filter(8), 1e-9);
        assertEquals(8, fs.Filter(12), 1e-9);
        assertEquals(8, fs.GetLastFiltered(), 1e-9);
    }
}
