/*
 * Holds the measured values of one repetition, copied from a SequencyDetector and saved through
 * Sugar ORM with a reference to its Exercise. The getters expose these values for display, and
 * only the two average power values have setters.
 */
package eu.soltenex.smartcoachmobile.DB;

import com.orm.SugarRecord;

import eu.soltenex.core.SequencyDetector;

public class Reps extends SugarRecord {
    /**
     * Saved as the referenced Exercise's id, which Exercise.getReps and getRepsCount match against
     * the exercise column.
     */
    Exercise exercise;
    double PowerCON;
    double PowerECC;
    double MaxPowerCON;
    double MaxPowerECC;
    private double speedCON;
    private double speedECC;
    private double speedPeakCON;
    private double speedPeakECC;
    private long startCon;
    private long endCon;
    private long startEcc;
    private long endEcc;

    public Reps() {
    }

    public Reps(Exercise exercise) {
        this.exercise = exercise;
    }

    /**
     * Takes a snapshot of the detector at the moment of the call. All copied fields are
     * primitives, so later changes to the detector do not reach this record.
     */
    public Reps(Exercise exercise, SequencyDetector sd) {
        this.exercise = exercise;

        PowerCON = sd.PowerCON;
        PowerECC = sd.PowerECC;
        MaxPowerCON = sd.MaxPowerCON;
        MaxPowerECC = sd.MinPowerECC;

        this.speedCON = sd.ValueCON;
        this.speedECC = sd.ValueECC;
        this.speedPeakCON = sd.MaxValueCON;
        this.speedPeakECC = sd.MinValueECC;

        // The start and end of each phase are copied as long values, in whatever units the
        // detector uses.
        startCon= sd.StartCON;
        endCon=sd.EndCON;
        startEcc= sd.StartECC;
        endEcc=sd.EndECC;
    }

    public double getPowerECC() {
        return PowerECC;
    }

    public void setPowerECC(double powerECC) {
        this.PowerECC = powerECC;
    }

    public double getPowerCON() {
        return PowerCON;
    }

    public void setPowerCON(double powerCON) {
        this.PowerCON = powerCON;
    }

    public double getPowerPeakCON() {
        return MaxPowerCON;
    }

    public double getPowerPeakECC() {
        return MaxPowerECC;
    }

    public double getSpeedCON() {
        return speedCON;
    }

    public double getSpeedECC() {
        return speedECC;
    }

    public double getSpeedPeakCON() {
        return speedPeakCON;
    }

    public double getSpeedPeakECC() {
        return speedPeakECC;
    }

    public long getEndCon() {
        return endCon;
    }

    public long getEndEcc() {
        return endEcc;
    }

    public long getStartCon() {
        return startCon;
    }

    public long getStartEcc() {
        return startEcc;
    }
}
