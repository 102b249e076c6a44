/*
 * Splits a stream of samples of X (the caller passes vertical speed), vertical acceleration and
 * power into CON phases above a positive threshold, ECC phases below a negative one, and the
 * pauses between them. It reports averages and extremes of each phase once a CON phase is followed
 * by an ECC phase. Each AddSample call first updates the thresholds, then runs the branch for the
 * current state: the sample either extends that state or feeds a candidate state (CrystalBall),
 * whose running sums sit in that candidate's State entry. A candidate becomes the new state only
 * after it lasts more than mTickFuse samples and, for CON and ECC, covers more than mMinDeltaL of
 * summed X divided by the sample rate. The old phase's totals are then closed, published through
 * the public fields and copied into the SequencyDetectorResult passed in, so samples must arrive
 * in order, one call per sample period.
 */
package eu.soltenex.core;

public class SequencyDetector {
    //Stati possibili:  
    public static final int CON = 1;
    /**
     * State codes double as indices into State: START 0, CON 1, PAUSECON 2, ECC 3 and PAUSEECC 4
     * fill the five entries, while NONE (6) lies outside the array and only marks that no
     * candidate is pending, never used as an index.
     */
    public final int START = 0;

    public final int PAUSECON = 2;
    public final int ECC = 3;
    public final int PAUSEECC = 4;
    public final int NONE = 6;
    /**
     * Counts samples in a row that, while in CON or ECC, failed to extend the state. Once it
     * reaches mThrNeverExit, a sample back in the state's own range no longer extends it and is
     * fed to the pause candidate instead, so a departure can't be undone. It returns to 0 whenever
     * the state is extended or changes.
     */
    public int NeverExit = 0;
    /**
     * The default of 3 is replaced by the constructor's ThrNeverExit argument.
     */
    public int mThrNeverExit = 3;
    /**
     * A sample counts as propulsive when its acceleration is above this negated Utilities.Gravity
     * value; only such samples feed the propulsive power, speed and tick totals of a phase.
     */
    private double ThrPropulsiveAcc = -Utilities.Gravity;
    /**
     * Kept as a field, not a local: every call ends with CurState = NextState, so a branch that
     * leaves it untouched, such as a candidate still pending, keeps the current state.
     */
    int NextState;
    /**
     * Set in START by the first sample lying between the two thresholds and never cleared in this
     * class, so no CON can begin before such a sample has been seen.
     */
    private boolean letsgo = false;
    private double mTFuse;
    /**
     * Minimum distance a CON or ECC candidate must cover, compared with the absolute sum of its X
     * divided by mFSample.
     */
    double mMinDeltaL;
    private double mFSample;
    /**
     * Floors and scale factors for the CON and ECC thresholds; UpdateThr moves the live PthrCon
     * and PthrEcc away from these floors as new extremes of X arrive.
     */
    private double mPthrConMin;
    private double mPthrConPercent;
    private double mPthrEccMin;
    private double mPthrEccPercent;
    double mDT;
    /**
     * Number of samples a candidate must exceed before it is committed: mTFuse divided by the
     * sample period, truncated to a whole number.
     */
    long mTickFuse;

    /**
     * One StateData per state code, holding both the committed totals of that phase and the
     * BufferStart sums of a candidate phase that is not yet confirmed.
     */
    public StateData[] State;
    public int CurState;
    /**
     * Candidate next state whose BufferStart sums are being filled, or NONE when the last sample
     * did not feed a candidate.
     */
    int CrystalBall;
    /**
     * Index of the sample being processed; it is incremented only at the end of AddSample, so
     * every tick stored during a call refers to that call's sample.
     */
    protected int k;
    /**
     * Live thresholds: X above PthrCon is a CON sample, X below PthrEcc an ECC sample, and
     * anything between them, both ends included, a pause sample.
     */
    double PthrCon;
    double PthrEcc;

    /**
     * Running largest and smallest X seen, both starting at 0, which UpdateThr uses to spot new
     * extremes.
     */
    private double MAXCON;
    private double MINECC;

    /**
     * When false, UpdateThr is never called and the thresholds stay at their floors for the whole
     * run.
     */
    private boolean mUsePerc;
    /**
     * Published figures of the last closed phases; they keep their values until a later commit
     * overwrites them, and their tick bounds are sample indices from k, not times.
     */
    public long StartCON;
    public long EndECC;
    public long StartECC;
    public long EndCON;
    public double ValueCON;
    public double ValueECC;
    public double PowerCON;
    public double PowerCONPropulsive;
    public double PercCONPropulsive;
    public double PowerECC;
    public double MaxValueCON;
    public double MaxValueECC;
    public double MaxPowerCON;
    public double MaxPowerECC;
    public double MinValueCON;
    public double MinValueECC;
    public double MinPowerCON;
    public double MinPowerECC;
    public double VCONPropulsive;
    /**
     * True only during the call that closes a CON followed by an ECC; cleared at the start of
     * every AddSample.
     */
    protected boolean SequenceDetected;

    /**
     * Returns the number of samples already processed, which is also the index the next sample
     * will get.
     */
    public long CurrentTick() {
        return k;
    }

    /**
     * The fuse in samples is TFuse times FSample, truncated. For example, TFuse 0.5 and FSample 8
     * give mDT 0.125 and mTickFuse 4. Both thresholds start at their floors, and ThrNeverExit sets
     * how many off-range samples CON or ECC tolerate before a return can no longer extend them.
     */
    public SequencyDetector(double TFuse, double MinDeltaL, double FSample, double PthrConMin, double PthrConPercent, double PthrEccMin, double PthrEccPercent, boolean UsePerc, int ThrNeverExit) {
        mThrNeverExit = ThrNeverExit;
        mTFuse = TFuse;
        mMinDeltaL = MinDeltaL;
        mFSample = FSample;
        mPthrConMin = PthrConMin;
        mPthrConPercent = PthrConPercent;
        mPthrEccMin = PthrEccMin;
        // The ECC floor is forced to be zero or negative: 0.1 becomes -0.1, while a value already
        // negative or zero is kept as given.
        if (mPthrEccMin > 0) {
            mPthrEccMin = mPthrEccMin * (-1.0);
        }
        mPthrEccPercent = PthrEccPercent;
        mDT = 1.0 / mFSample;
        mTickFuse = (long) (mTFuse / mDT);
        // Five entries, one for each state code from START through PAUSEECC.
        State = new StateData[5];
        for (int j = 0; j < 5; j++) {
            State[j] = new StateData();
        }
        // NextState is left at its default 0, which equals START, so the first call stays in START
        // unless a branch moves it.
        CurState = START;
        CrystalBall = NONE;

        k = 0;
        PthrCon = mPthrConMin;
        PthrEcc = mPthrEccMin;

        MAXCON = 0;
        MINECC = 0;

        mUsePerc = UsePerc;
        StartCON = 0;
        EndECC = 0;
        StartECC = 0;
        EndCON = 0;
        PowerCON = 0;
        PowerCONPropulsive = 0;
        PercCONPropulsive = 0;
        PowerECC = 0;
        MaxValueCON = 0;
        MaxValueECC = 0;
        MaxPowerCON = 0;
        MaxPowerECC = 0;
        MinValueCON = 0;
        MinValueECC = 0;
        MinPowerCON = 0;
        MinPowerECC = 0;
        SequenceDetected = false;
    }

    /**
     * Moves a threshold only when X sets a new running maximum or minimum, and PthrCon never
     * decreases while PthrEcc never increases. Since both extremes start at 0, only positive X can
     * reach the first test and only negative X the second. Example: floor 0.1, percent 0.3 and a
     * new maximum of 1.0 give PthrCon max(0.1, 0.3) = 0.3.
     */
    private void UpdateThr(double X) {
        if (X > MAXCON) {
            MAXCON = X;
            PthrCon = Math.max(PthrCon, mPthrConPercent * X);
        } else if (X < MINECC) {
            // Example: floor -0.1, percent 0.3 and a new minimum of -0.8 give PthrEcc min(-0.1,
            // -0.24) = -0.24.
            MINECC = X;
            PthrEcc = Math.min(PthrEcc, mPthrEccPercent * X);
        }

    }

    //vertical speed, vertical acceleration, power
    public boolean AddSample(double X, double acc, double P, SequencyDetectorResult sdr) {
        // Thresholds are updated before classification, so the current sample is judged against
        // limits that already include it: a first X of 1.0 lifts PthrCon to 0.3 in the example
        // above and is still a CON sample.
        if (mUsePerc) {
            UpdateThr(X);
        }

        SequenceDetected = false;
        // The CON branch: the sample extends CON, starts or feeds an ECC candidate, or starts or
        // feeds a PAUSECON candidate.
        if (CurState == CON) {
            // With mThrNeverExit 3, three pause-range samples raise NeverExit to 3, so a fourth
            // sample above PthrCon fails this test and goes to the PAUSECON candidate instead of
            // resuming CON.
            if (X > PthrCon && NeverExit < mThrNeverExit) {
                NeverExit = 0;
                NextState = CON;
                // Dropping the candidate leaves the off-range samples it held only in its
                // BufferStart sums, which the next candidate start overwrites.
                CrystalBall = NONE;
                // Pending BufferEnd amounts and this sample are folded into the running totals,
                // then the buffers are zeroed so nothing is counted twice.
                State[NextState].TotValue = State[NextState].TotValue + State[NextState].BufferEndTotValue + X;
                State[NextState].BufferEndTotValue = 0;
                State[NextState].TotPower = State[NextState].TotPower + State[NextState].BufferEndTotPower + P;
                State[NextState].TotPowerPropulsive = State[NextState].TotPowerPropulsive + State[NextState].BufferEndTotPowerPropulsive + ((acc > ThrPropulsiveAcc) ? P : 0);
                State[NextState].TotVPropulsive = State[NextState].TotVPropulsive + State[NextState].BufferEndTotVPropulsive + ((acc > ThrPropulsiveAcc) ? X : 0);
                // Pending propulsive ticks are added here, including those an aborted ECC
                // candidate also logged against CON.
                State[NextState].TicksPropulsive = State[NextState].TicksPropulsive + State[NextState].BufferTicksPowerPropulsive + (acc > ThrPropulsiveAcc ? 1 : 0);
                State[NextState].BufferTicksPowerPropulsive = 0;
                // Extremes merge the old value, the pending buffer and this sample.
                State[NextState].MaxPower = Math.max(Math.max(State[NextState].MaxPower, State[NextState].BufferEndMaxPower), P);
                State[NextState].MinPower = Math.min(Math.min(State[NextState].MinPower, State[NextState].BufferEndMinPower), P);
                State[NextState].MaxValue = Math.max(Math.max(State[NextState].MaxValue, State[NextState].BufferEndMaxValue), X);
                State[NextState].MinValue = Math.min(Math.min(State[NextState].MinValue, State[NextState].BufferEndMinValue), X);
                State[NextState].BufferEndTotPower = 0;
                State[NextState].BufferEndTotPowerPropulsive = 0;
                State[NextState].BufferEndTotVPropulsive = 0;
                State[NextState].BufferEndMaxPower = 0;
                State[NextState].BufferEndMinPower = 0;
                State[NextState].BufferEndMaxValue = 0;
                State[NextState].BufferEndMinValue = 0;
            } else if (X < PthrEcc) {
                NeverExit++;
                // Switching candidates restarts the buffer at this tick, but CON's end is recorded
                // only when leaving NONE. After a PAUSECON candidate turns into an ECC one, CON
                // still ends just before the first off-range sample.
                if (CrystalBall != ECC) {
                    if (CrystalBall == NONE) {
                        // k - 1 is the last sample that extended CON.
                        State[CurState].BufferEndStartTick = k - 1;
                    }
                    CrystalBall = ECC;
                    // Candidate extremes start at 0, so a candidate whose X are all negative keeps
                    // MaxValue 0 rather than its largest sample.
                    State[CrystalBall].BufferStartTotValue = 0;
                    State[CrystalBall].BufferStartTotPower = 0;
                    State[CrystalBall].BufferStartTotPowerPropulsive = 0;
                    State[CrystalBall].BufferStartTotVPropulsive = 0;
                    State[CrystalBall].BufferStartStartTick = k;
                    State[CrystalBall].BufferTicksPowerPropulsive = 0;
                    State[CrystalBall].BufferStartMaxPower = 0;
                    State[CrystalBall].BufferStartMinPower = 0;
                    State[CrystalBall].BufferStartMaxValue = 0;
                    State[CrystalBall].BufferStartMinValue = 0;
                }
                State[CrystalBall].BufferStartTotValue = State[CrystalBall].BufferStartTotValue + X;
                State[CrystalBall].BufferStartTotPower = State[CrystalBall].BufferStartTotPower + P;
                if (acc > ThrPropulsiveAcc) {
                    State[CrystalBall].BufferStartTotPowerPropulsive = State[CrystalBall].BufferStartTotPowerPropulsive + P;
                    State[CrystalBall].BufferStartTotVPropulsive = State[CrystalBall].BufferStartTotVPropulsive + X;
                    State[CrystalBall].BufferTicksPowerPropulsive++;
                    // The same tick is also logged against CON, so if CON resumes, it reaches
                    // CON's TicksPropulsive through the extend branch.
                    State[CurState].BufferTicksPowerPropulsive++;
                }
                State[CrystalBall].BufferStartMaxPower = Math.max(State[CrystalBall].BufferStartMaxPower, P);
                State[CrystalBall].BufferStartMinPower = Math.min(State[CrystalBall].BufferStartMinPower, P);
                State[CrystalBall].BufferStartMaxValue = Math.max(State[CrystalBall].BufferStartMaxValue, X);
                State[CrystalBall].BufferStartMinValue = Math.min(State[CrystalBall].BufferStartMinValue, X);
                // Commits only after the candidate has lasted more than mTickFuse samples and its
                // summed X over the sample rate exceeds mMinDeltaL in size. Example: mTickFuse 4
                // and a start at k 10 make k 15 the first passing tick, after six samples; six
                // samples of -0.5 at 8 Hz give abs(-3.0 / 8) = 0.375, which passes a mMinDeltaL of
                // 0.3.
                if ((k - State[CrystalBall].BufferStartStartTick) > mTickFuse && (Math.abs(State[CrystalBall].BufferStartTotValue / mFSample) > mMinDeltaL)) { // Se la fermata ha superato il TFuse 
                    // ECC may follow CON directly only while no ECC is marked valid; otherwise
                    // both phases are reset and detection restarts from START.
                    if (State[CON].Valid && !State[ECC].Valid) { // CON valida e nessuna ECC ancora: passo in ECC
                        NextState = CrystalBall;
                        State[CrystalBall].BufferEndTotValue = 0;
                        State[CrystalBall].BufferEndTotPower = 0;
                        State[CrystalBall].BufferEndTotPowerPropulsive = 0;
                        State[CrystalBall].BufferEndTotVPropulsive = 0;
                        State[CrystalBall].BufferEndMaxPower = 0;
                        State[CrystalBall].BufferEndMinPower = 0;
                        State[CrystalBall].BufferEndMaxValue = 0;
                        State[CrystalBall].BufferEndMinValue = 0;
                        // The buffered candidate sums become ECC's committed totals, starting at
                        // the candidate's first tick.
                        State[CrystalBall].StartTick = State[CrystalBall].BufferStartStartTick;
                        State[CrystalBall].TicksPropulsive = State[CrystalBall].BufferTicksPowerPropulsive;
                        State[CrystalBall].BufferTicksPowerPropulsive = 0;
                        State[CrystalBall].TotValue = State[CrystalBall].BufferStartTotValue;
                        State[CrystalBall].TotPower = State[CrystalBall].BufferStartTotPower;
                        State[CrystalBall].TotPowerPropulsive = State[CrystalBall].BufferStartTotPowerPropulsive;
                        State[CrystalBall].TotVPropulsive = State[CrystalBall].BufferStartTotVPropulsive;
                        State[CrystalBall].MaxPower = State[CrystalBall].BufferStartMaxPower;
                        State[CrystalBall].MinPower = State[CrystalBall].BufferStartMinPower;
                        State[CrystalBall].MaxValue = State[CrystalBall].BufferStartMaxValue;
                        State[CrystalBall].MinValue = State[CrystalBall].BufferStartMinValue;
                        CrystalBall = NONE;
                        // CON closes at the tick recorded when the first off-range sample arrived,
                        // and is marked valid so the coming ECC can pair with it.
                        State[CurState].EndTick = State[CurState].BufferEndStartTick;
                        State[CurState].Valid = true;
                        // Averages divide by the inclusive tick span: StartTick 10 and EndTick 29
                        // give 20 samples, so a TotValue of 10.0 yields ValueCON 0.5.
                        ValueCON = State[CON].TotValue / (-State[CON].StartTick + State[CON].EndTick + 1);
                        PowerCON = State[CON].TotPower / (-State[CON].StartTick + State[CON].EndTick + 1);
                        // Propulsive averages divide by the propulsive tick count only, and 0 is
                        // published when there were none, so the division never runs with a zero
                        // divisor.
                        if (State[CON].TicksPropulsive == 0) {
                            PowerCONPropulsive = 0;
                            VCONPropulsive = 0;
                        } else {
                            PowerCONPropulsive = State[CON].TotPowerPropulsive / State[CON].TicksPropulsive;
                            VCONPropulsive = State[CON].TotVPropulsive / State[CON].TicksPropulsive;
                        }
                        // Fraction of CON samples that were propulsive, for example 15 of 20 gives
                        // 0.75; the cast makes the division floating point.
                        PercCONPropulsive = (double) (State[CON].TicksPropulsive) / (-State[CON].StartTick + State[CON].EndTick + 1);
                        MaxPowerCON = State[CON].MaxPower;
                        MinPowerCON = State[CON].MinPower;
                        MaxValueCON = State[CON].MaxValue;
                        MinValueCON = State[CON].MinValue;
                        StartCON = State[CON].StartTick;
                        EndCON = State[CON].EndTick;
                    } else {
                        // Not a valid CON-to-ECC step; both phases are reset, and NeverExit
                        // returns to 0 because the state changes.
                        NextState = START; // sequenza non valida: torno a START
                        State[CON].Reset();
                        State[ECC].Reset();
                    }
                }
            } else {
                // Reached by samples between the thresholds, or by samples above PthrCon once
                // NeverExit is exhausted; both feed a PAUSECON candidate.
                NeverExit++;
                if (CrystalBall != PAUSECON) {
                    if (CrystalBall == NONE) {
                        State[CurState].BufferEndStartTick = k - 1;
                    }
                    CrystalBall = PAUSECON;
                    State[CrystalBall].BufferStartTotValue = 0;
                    State[CrystalBall].BufferStartTotPower = 0;
                    State[CrystalBall].BufferStartTotPowerPropulsive = 0;
                    State[CrystalBall].BufferStartTotVPropulsive = 0;
                    State[CrystalBall].BufferStartStartTick = k;
                    State[CrystalBall].BufferTicksPowerPropulsive = 0;
                    State[CrystalBall].BufferStartMaxPower = 0;
                    State[CrystalBall].BufferStartMinPower = 0;
                    State[CrystalBall].BufferStartMaxValue = 0;
                    State[CrystalBall].BufferStartMinValue = 0;
                }

                State[CrystalBall].BufferStartTotValue = State[CrystalBall].BufferStartTotValue + X;
                State[CrystalBall].BufferStartTotPower = State[CrystalBall].BufferStartTotPower + P;
                if (acc > ThrPropulsiveAcc) {
                    State[CrystalBall].BufferStartTotPowerPropulsive = State[CrystalBall].BufferStartTotPowerPropulsive + P;
                    State[CrystalBall].BufferStartTotVPropulsive = State[CrystalBall].BufferStartTotVPropulsive + X;
                    State[CrystalBall].BufferTicksPowerPropulsive++;
                }

                State[CrystalBall].BufferStartMaxPower = Math.max(State[CrystalBall].BufferStartMaxPower, P);
                State[CrystalBall].BufferStartMinPower = Math.min(State[CrystalBall].BufferStartMinPower, P);
                State[CrystalBall].BufferStartMaxValue = Math.max(State[CrystalBall].BufferStartMaxValue, X);
                State[CrystalBall].BufferStartMinValue = Math.min(State[CrystalBall].BufferStartMinValue, X);
                // A pause candidate is committed on duration alone; the mMinDeltaL distance test
                // applies only to CON and ECC candidates.
                if ((k - State[CrystalBall].BufferStartStartTick) > mTickFuse) { // Se la fermata ha superato il TFuse
                    NextState = CrystalBall;
                    // State[PAUSECON] is the same entry as State[CrystalBall] here.
                    State[CrystalBall].StartTick = State[PAUSECON].BufferStartStartTick;
                    State[CrystalBall].TotValue = State[PAUSECON].BufferStartTotValue;
                    State[CrystalBall].TotPower = State[PAUSECON].BufferStartTotPower;
                    State[CrystalBall].TotPowerPropulsive = State[PAUSECON].BufferStartTotPowerPropulsive;
                    State[CrystalBall].TotVPropulsive = State[PAUSECON].BufferStartTotVPropulsive;
                    State[CrystalBall].MaxPower = State[PAUSECON].BufferStartMaxPower;
                    State[CrystalBall].MinPower = State[PAUSECON].BufferStartMinPower;
                    State[CrystalBall].MaxValue = State[PAUSECON].BufferStartMaxValue;
                    State[CrystalBall].MinValue = State[PAUSECON].BufferStartMinValue;
                    State[CurState].EndTick = State[CurState].BufferEndStartTick;
                    State[CurState].Valid = true;

                    // CON's figures are published as it closes into a pause, while
                    // SequenceDetected stays false because no ECC phase has closed yet.
                    ValueCON = State[CON].TotValue / (-State[CON].StartTick + State[CON].EndTick + 1);
                    PowerCON = State[CON].TotPower / (-State[CON].StartTick + State[CON].EndTick + 1);

                    if (State[CON].TicksPropulsive == 0) {
                        PowerCONPropulsive = 0;
                        VCONPropulsive = 0;
                    } else {
                        PowerCONPropulsive = State[CON].TotPowerPropulsive / State[CON].TicksPropulsive;
                        VCONPropulsive = State[CON].TotVPropulsive / State[CON].TicksPropulsive;
                    }
                    PercCONPropulsive = (double) (State[CON].TicksPropulsive) / (-State[CON].StartTick + State[CON].EndTick + 1);

                    MaxPowerCON = State[CON].MaxPower;
                    MinPowerCON = State[CON].MinPower;
                    MaxValueCON = State[CON].MaxValue;
                    MinValueCON = State[CON].MinValue;
                    StartCON = State[CON].StartTick;
                    EndCON = State[CON].EndTick;
                    CrystalBall = NONE;
                }
            }
        } else if (CurState == ECC) {
            if (X < PthrEcc && NeverExit < mThrNeverExit) {
                NeverExit = 0;
                NextState = ECC;
                CrystalBall = NONE;
                State[NextState].TotValue = State[NextState].TotValue + State[NextState].BufferEndTotValue + X;
                State[NextState].BufferEndTotValue = 0;
                State[NextState].TotPower = State[NextState].TotPower + State[NextState].BufferEndTotPower + P;
                State[NextState].TotPowerPropulsive = State[NextState].TotPowerPropulsive + State[NextState].BufferEndTotPowerPropulsive + ((acc > ThrPropulsiveAcc) ? P : 0);
                State[NextState].TotVPropulsive = State[NextState].TotVPropulsive + State[NextState].BufferEndTotVPropulsive + ((acc > ThrPropulsiveAcc) ? X : 0);
                State[NextState].TicksPropulsive = State[NextState].TicksPropulsive + State[NextState].BufferTicksPowerPropulsive + (acc > ThrPropulsiveAcc ? 1 : 0);
                State[NextState].BufferTicksPowerPropulsive = 0;
                State[NextState].MaxPower = Math.max(Math.max(State[NextState].MaxPower, State[NextState].BufferEndMaxPower), P);
                State[NextState].MinPower = Math.min(Math.min(State[NextState].MinPower, State[NextState].BufferEndMinPower), P);
                State[NextState].MaxValue = Math.max(Math.max(State[NextState].MaxValue, State[NextState].BufferEndMaxValue), X);
                State[NextState].MinValue = Math.min(Math.min(State[NextState].MinValue, State[NextState].BufferEndMinValue), X);
                State[NextState].BufferEndTotPower = 0;
                State[NextState].BufferEndTotPowerPropulsive = 0;
                State[NextState].BufferEndTotVPropulsive = 0;
                State[NextState].BufferEndMaxPower = 0;
                State[NextState].BufferEndMinPower = 0;
                State[NextState].BufferEndMaxValue = 0;
                State[NextState].BufferEndMinValue = 0;
            } else if (X > PthrCon) {
                NeverExit++;
                if (CrystalBall != CON) {
                    if (CrystalBall == NONE) {
                        State[CurState].BufferEndStartTick = k - 1;
                    }
                    CrystalBall = CON;
                    State[CrystalBall].BufferStartTotValue = 0;
                    State[CrystalBall].BufferStartTotPower = 0;
                    State[CrystalBall].BufferStartTotPowerPropulsive = 0;
                    State[CrystalBall].BufferStartTotVPropulsive = 0;
                    State[CrystalBall].BufferStartStartTick = k;
                    State[CrystalBall].BufferTicksPowerPropulsive = 0;
                    State[CrystalBall].BufferStartMaxPower = 0;
                    State[CrystalBall].BufferStartMinPower = 0;
                    State[CrystalBall].BufferStartMaxValue = 0;
                    State[CrystalBall].BufferStartMinValue = 0;
                }
                State[CrystalBall].BufferStartTotValue = State[CrystalBall].BufferStartTotValue + X;
                State[CrystalBall].BufferStartTotPower = State[CrystalBall].BufferStartTotPower + P;
                if (acc > ThrPropulsiveAcc) {
                    State[CrystalBall].BufferStartTotPowerPropulsive = State[CrystalBall].BufferStartTotPowerPropulsive + P;
                    State[CrystalBall].BufferStartTotVPropulsive = State[CrystalBall].BufferStartTotVPropulsive + X;
                    State[CrystalBall].BufferTicksPowerPropulsive++;
                }

                State[CrystalBall].BufferStartMaxPower = Math.max(State[CrystalBall].BufferStartMaxPower, P);
                State[CrystalBall].BufferStartMinPower = Math.min(State[CrystalBall].BufferStartMinPower, P);
                State[CrystalBall].BufferStartMaxValue = Math.max(State[CrystalBall].BufferStartMaxValue, X);
                State[CrystalBall].BufferStartMinValue = Math.min(State[CrystalBall].BufferStartMinValue, X);
                // Same duration and distance test as for the other CON and ECC candidates.
                if ((k - State[CrystalBall].BufferStartStartTick) > mTickFuse && (Math.abs(State[CrystalBall].BufferStartTotValue / mFSample) > mMinDeltaL)) { // Se la fermata ha superato il TFuse 
                    NextState = CrystalBall;
                    // ECC ends at the tick recorded when its first off-range sample arrived.
                    State[CurState].EndTick = State[CurState].BufferEndStartTick;
                    // The pair is reported only if a CON was validated before this ECC; then both
                    // phases' figures are published and ECC is reset.
                    if (State[CON].Valid) {
                        ValueCON = State[CON].TotValue / (-State[CON].StartTick + State[CON].EndTick + 1);
                        ValueECC = State[ECC].TotValue / (-State[ECC].StartTick + State[ECC].EndTick + 1);
                        PowerCON = State[CON].TotPower / (-State[CON].StartTick + State[CON].EndTick + 1);
                        PowerECC = State[ECC].TotPower / (-State[ECC].StartTick + State[ECC].EndTick + 1);
                        if (State[CON].TicksPropulsive == 0) {
                            PowerCONPropulsive = 0;
                            VCONPropulsive = 0;
                        } else {
                            PowerCONPropulsive = State[CON].TotPowerPropulsive / State[CON].TicksPropulsive;
                            VCONPropulsive = State[CON].TotVPropulsive / State[CON].TicksPropulsive;
                        }
                        PercCONPropulsive = (double) (State[CON].TicksPropulsive) / (-State[CON].StartTick + State[CON].EndTick + 1);
                        MaxPowerCON = State[CON].MaxPower;
                        MinPowerCON = State[CON].MinPower;
                        MaxPowerECC = State[ECC].MaxPower;
                        MinPowerECC = State[ECC].MinPower;
                        MaxValueCON = State[CON].MaxValue;
                        MinValueCON = State[CON].MinValue;
                        MaxValueECC = State[ECC].MaxValue;
                        MinValueECC = State[ECC].MinValue;
                        StartCON = State[CON].StartTick;
                        EndCON = State[CON].EndTick;
                        EndECC = State[ECC].EndTick;
                        StartECC = State[ECC].StartTick;
                        // This is the sample that completes a CON-then-ECC pair, so AddSample
                        // returns true for it.
                        SequenceDetected = true;
                        State[ECC].Reset();
                    }
                    // The new CON's committed totals come from the candidate buffer, and it is
                    // marked valid so a following ECC can pair with it.
                    State[CrystalBall].BufferEndTotValue = 0;
                    State[CrystalBall].BufferEndTotPower = 0;
                    State[CrystalBall].BufferEndTotPowerPropulsive = 0;
                    State[CrystalBall].BufferEndTotVPropulsive = 0;
                    State[CrystalBall].BufferEndMaxPower = 0;
                    State[CrystalBall].BufferEndMinPower = 0;
                    State[CrystalBall].BufferEndMaxValue = 0;
                    State[CrystalBall].BufferEndMinValue = 0;
                    State[CrystalBall].StartTick = State[CrystalBall].BufferStartStartTick;
                    State[CrystalBall].TicksPropulsive = State[CrystalBall].BufferTicksPowerPropulsive;
                    State[CrystalBall].BufferTicksPowerPropulsive = 0;
                    State[CrystalBall].TotValue = State[CrystalBall].BufferStartTotValue;
                    State[CrystalBall].TotPower = State[CrystalBall].BufferStartTotPower;
                    State[CrystalBall].TotPowerPropulsive = State[CrystalBall].BufferStartTotPowerPropulsive;
                    State[CrystalBall].TotVPropulsive = State[CrystalBall].BufferStartTotVPropulsive;
                    State[CrystalBall].MaxPower = State[CrystalBall].BufferStartMaxPower;
                    State[CrystalBall].MinPower = State[CrystalBall].BufferStartMinPower;
                    State[CrystalBall].MaxValue = State[CrystalBall].BufferStartMaxValue;
                    State[CrystalBall].MinValue = State[CrystalBall].BufferStartMinValue;
                    State[CrystalBall].Valid = true;

                    CrystalBall = NONE;
                    // State[CurState] is ECC here; its flag is cleared so the new CON can be
                    // followed by a fresh ECC.
                    State[CurState].Valid = false;
                }
            } else {
                // Samples between the thresholds, or below PthrEcc once NeverExit is exhausted,
                // feed a PAUSEECC candidate.
                NeverExit++;
                if (CrystalBall != PAUSEECC) {
                    if (CrystalBall == NONE) {
                        State[CurState].BufferEndStartTick = k - 1;
                    }
                    CrystalBall = PAUSEECC;
                    State[CrystalBall].BufferStartTotValue = 0;
                    State[CrystalBall].BufferStartTotPower = 0;
                    State[CrystalBall].BufferStartTotPowerPropulsive = 0;
                    State[CrystalBall].BufferStartTotVPropulsive = 0;
                    State[CrystalBall].BufferStartStartTick = k;
                    State[CrystalBall].BufferTicksPowerPropulsive = 0;
                    State[CrystalBall].BufferStartMaxPower = 0;
                    State[CrystalBall].BufferStartMinPower = 0;
                    State[CrystalBall].BufferStartMaxValue = 0;
                    State[CrystalBall].BufferStartMinValue = 0;
                }
                State[CrystalBall].BufferStartTotValue = State[CrystalBall].BufferStartTotValue + X;
                State[CrystalBall].BufferStartTotPower = State[CrystalBall].BufferStartTotPower + P;
                if (acc > ThrPropulsiveAcc) {
                    State[CrystalBall].BufferStartTotPowerPropulsive = State[CrystalBall].BufferStartTotPowerPropulsive + P;
                    State[CrystalBall].BufferStartTotVPropulsive = State[CrystalBall].BufferStartTotVPropulsive + X;
                    State[CrystalBall].BufferTicksPowerPropulsive++;
                }

                State[CrystalBall].BufferStartMaxPower = Math.max(State[CrystalBall].BufferStartMaxPower, P);
                State[CrystalBall].BufferStartMinPower = Math.min(State[CrystalBall].BufferStartMinPower, P);
                State[CrystalBall].BufferStartMaxValue = Math.max(State[CrystalBall].BufferStartMaxValue, X);
                State[CrystalBall].BufferStartMinValue = Math.min(State[CrystalBall].BufferStartMinValue, X);
                // Duration only, as for PAUSECON.
                if ((k - State[CrystalBall].BufferStartStartTick) > mTickFuse) { // Se la fermata ha superato il TFuse
                    NextState = CrystalBall;
                    State[CrystalBall].BufferEndTotValue = 0;
                    State[CrystalBall].BufferEndTotPower = 0;
                    State[CrystalBall].BufferEndTotPowerPropulsive = 0;
                    State[CrystalBall].BufferEndTotVPropulsive = 0;
                    State[CrystalBall].BufferEndMaxPower = 0;
                    State[CrystalBall].BufferEndMinPower = 0;
                    State[CrystalBall].BufferEndMaxValue = 0;
                    State[CrystalBall].BufferEndMinValue = 0;
                    State[CrystalBall].StartTick = State[CrystalBall].BufferStartStartTick;
                    State[CrystalBall].TicksPropulsive = State[CrystalBall].BufferTicksPowerPropulsive;
                    State[CrystalBall].BufferTicksPowerPropulsive = 0;
                    State[CrystalBall].TotValue = State[CrystalBall].BufferStartTotValue;
                    State[CrystalBall].TotPower = State[CrystalBall].BufferStartTotPower;
                    State[CrystalBall].TotPowerPropulsive = State[CrystalBall].BufferStartTotPowerPropulsive;
                    State[CrystalBall].TotVPropulsive = State[CrystalBall].BufferStartTotVPropulsive;
                    State[CrystalBall].MaxPower = State[CrystalBall].BufferStartMaxPower;
                    State[CrystalBall].MinPower = State[CrystalBall].BufferStartMinPower;
                    State[CrystalBall].MaxValue = State[CrystalBall].BufferStartMaxValue;
                    State[CrystalBall].MinValue = State[CrystalBall].BufferStartMinValue;
                    State[CurState].EndTick = State[CurState].BufferEndStartTick;
                    // ECC is marked valid as it closes into the pause.
                    State[CurState].Valid = true;
                    CrystalBall = NONE;
                    // When both phases are valid, their figures are published, the pair is
                    // reported on this sample, and both phases are reset.
                    if (State[CON].Valid && State[ECC].Valid) {
                        ValueCON = State[CON].TotValue / (-State[CON].StartTick + State[CON].EndTick + 1);
                        ValueECC = State[ECC].TotValue / (-State[ECC].StartTick + State[ECC].EndTick + 1);
                        PowerCON = State[CON].TotPower / (-State[CON].StartTick + State[CON].EndTick + 1);
                        PowerECC = State[ECC].TotPower / (-State[ECC].StartTick + State[ECC].EndTick + 1);
                        if (State[CON].TicksPropulsive == 0) {
                            PowerCONPropulsive = 0;
                            VCONPropulsive = 0;
                        } else {
                            PowerCONPropulsive = State[CON].TotPowerPropulsive / State[CON].TicksPropulsive;
                            VCONPropulsive = State[CON].TotVPropulsive / State[CON].TicksPropulsive;
                        }
                        PercCONPropulsive = (double) (State[CON].TicksPropulsive) / (-State[CON].StartTick + State[CON].EndTick + 1);
                        MaxPowerCON = State[CON].MaxPower;
                        MinPowerCON = State[CON].MinPower;
                        MaxPowerECC = State[ECC].MaxPower;
                        MinPowerECC = State[ECC].MinPower;
                        MaxValueCON = State[CON].MaxValue;
                        MinValueCON = State[CON].MinValue;
                        MaxValueECC = State[ECC].MaxValue;
                        MinValueECC = State[ECC].MinValue;
                        StartCON = State[CON].StartTick;
                        EndCON = State[CON].EndTick;
                        StartECC = State[ECC].StartTick;
                        EndECC = State[ECC].EndTick;
                        SequenceDetected = true;
                        State[CON].Reset();
                        State[ECC].Reset();
                    }
                }

            }
        } else if (CurState == PAUSECON || CurState == PAUSEECC) {
            // Inclusive band: a sample equal to either threshold counts as pause.
            if (X >= PthrEcc && X <= PthrCon) {
                // The pause kind is kept, so PAUSECON stays PAUSECON and PAUSEECC stays PAUSEECC.
                if (CurState == PAUSECON || CurState == CON) {
                    NextState = PAUSECON;
                } else {
                    NextState = PAUSEECC;
                }
                // One in-band sample drops any pending candidate, so a CON or ECC candidate
                // leaving a pause must run unbroken until committed.
                CrystalBall = NONE;
                State[NextState].TotValue = State[NextState].TotValue + State[NextState].BufferEndTotValue + X;
                State[NextState].BufferEndTotValue = 0;
                State[NextState].TotPower = State[NextState].TotPower + State[NextState].BufferEndTotPower + P;
                State[NextState].TotPowerPropulsive = State[NextState].TotPowerPropulsive + State[NextState].BufferEndTotPowerPropulsive + ((acc > ThrPropulsiveAcc) ? P : 0);
                State[NextState].TotVPropulsive = State[NextState].TotVPropulsive + State[NextState].BufferEndTotVPropulsive + ((acc > ThrPropulsiveAcc) ? X : 0);
                State[NextState].TicksPropulsive = State[NextState].TicksPropulsive + State[NextState].BufferTicksPowerPropulsive + (acc > ThrPropulsiveAcc ? 1 : 0);
                State[NextState].BufferTicksPowerPropulsive = 0;
                State[NextState].MaxPower = Math.max(Math.max(State[NextState].MaxPower, State[NextState].BufferEndMaxPower), P);
                State[NextState].MinPower = Math.min(Math.min(State[NextState].MinPower, State[NextState].BufferEndMinPower), P);
                State[NextState].MaxValue = Math.max(Math.max(State[NextState].MaxValue, State[NextState].BufferEndMaxValue), X);
                State[NextState].MinValue = Math.min(Math.min(State[NextState].MinValue, State[NextState].BufferEndMinValue), X);
                State[NextState].BufferEndTotPower = 0;
                State[NextState].BufferEndTotPowerPropulsive = 0;
                State[NextState].BufferEndTotVPropulsive = 0;
                State[NextState].BufferEndMaxPower = 0;
                State[NextState].BufferEndMinPower = 0;
                State[NextState].BufferEndMaxValue = 0;
                State[NextState].BufferEndMinValue = 0;
            } else {
                // A sample above PthrCon starts or feeds a CON candidate.
                if (X > PthrCon) {
                    if (CrystalBall != CON) {
                        if (CrystalBall == NONE) {
                            State[CurState].BufferEndStartTick = k - 1;
                        }
                        CrystalBall = CON;
                        State[CrystalBall].BufferStartTotValue = 0;
                        State[CrystalBall].BufferStartTotPower = 0;
                        State[CrystalBall].BufferStartTotPowerPropulsive = 0;
                        State[CrystalBall].BufferStartTotVPropulsive = 0;
                        State[CrystalBall].BufferStartStartTick = k;
                        State[CrystalBall].BufferTicksPowerPropulsive = 0;
                        State[CrystalBall].BufferStartMaxPower = 0;
                        State[CrystalBall].BufferStartMinPower = 0;
                        State[CrystalBall].BufferStartMaxValue = 0;
                        State[CrystalBall].BufferStartMinValue = 0;
                    }
                    State[CrystalBall].BufferStartTotValue = State[CrystalBall].BufferStartTotValue + X;
                    State[CrystalBall].BufferStartTotPower = State[CrystalBall].BufferStartTotPower + P;
                    if (acc > ThrPropulsiveAcc) {
                        State[CrystalBall].BufferStartTotPowerPropulsive = State[CrystalBall].BufferStartTotPowerPropulsive + P;
                        State[CrystalBall].BufferStartTotVPropulsive = State[CrystalBall].BufferStartTotVPropulsive + X;
                        State[CrystalBall].BufferTicksPowerPropulsive++;
                    }

                    State[CrystalBall].BufferStartMaxPower = Math.max(State[CrystalBall].BufferStartMaxPower, P);
                    State[CrystalBall].BufferStartMinPower = Math.min(State[CrystalBall].BufferStartMinPower, P);
                    State[CrystalBall].BufferStartMaxValue = Math.max(State[CrystalBall].BufferStartMaxValue, X);
                    State[CrystalBall].BufferStartMinValue = Math.min(State[CrystalBall].BufferStartMinValue, X);
                    // Same duration and distance test as for the other CON and ECC candidates.
                    if ((k - State[CrystalBall].BufferStartStartTick) > mTickFuse && (Math.abs(State[CrystalBall].BufferStartTotValue / mFSample) > mMinDeltaL)) { // Se la fermata ha superato il TFuse
                        NextState = CrystalBall;
                        State[CrystalBall].BufferEndTotValue = 0;
                        State[CrystalBall].BufferEndTotPower = 0;
                        State[CrystalBall].BufferEndTotPowerPropulsive = 0;
                        State[CrystalBall].BufferEndTotVPropulsive = 0;
                        State[CrystalBall].BufferEndMaxPower = 0;
                        State[CrystalBall].BufferEndMinPower = 0;
                        State[CrystalBall].BufferEndMaxValue = 0;
                        State[CrystalBall].BufferEndMinValue = 0;
                        State[CrystalBall].StartTick = State[CrystalBall].BufferStartStartTick;
                        State[CrystalBall].TicksPropulsive = State[CrystalBall].BufferTicksPowerPropulsive;
                        State[CrystalBall].BufferTicksPowerPropulsive = 0;
                        State[CrystalBall].TotValue = State[CrystalBall].BufferStartTotValue;
                        State[CrystalBall].TotPower = State[CrystalBall].BufferStartTotPower;
                        State[CrystalBall].TotPowerPropulsive = State[CrystalBall].BufferStartTotPowerPropulsive;
                        State[CrystalBall].TotVPropulsive = State[CrystalBall].BufferStartTotVPropulsive;
                        State[CrystalBall].MaxPower = State[CrystalBall].BufferStartMaxPower;
                        State[CrystalBall].MinPower = State[CrystalBall].BufferStartMinPower;
                        State[CrystalBall].MaxValue = State[CrystalBall].BufferStartMaxValue;
                        State[CrystalBall].MinValue = State[CrystalBall].BufferStartMinValue;
                        // Entering CON from either pause marks it valid and clears ECC's flag, so
                        // the next ECC can pair with this CON.
                        State[CrystalBall].Valid = true;
                        CrystalBall = NONE;
                        // The pause ends at the tick recorded when its first off-band sample
                        // arrived.
                        State[CurState].EndTick = State[CurState].BufferEndStartTick;
                        State[ECC].Valid = false;
                    }

                } else {
                    // A sample below PthrEcc starts or feeds an ECC candidate.
                    if (CrystalBall != ECC) {
                        if (CrystalBall == NONE) {
                            State[CurState].BufferEndStartTick = k - 1;
                        }
                        CrystalBall = ECC;
                        State[CrystalBall].BufferStartTotValue = 0;
                        State[CrystalBall].BufferStartTotPower = 0;
                        State[CrystalBall].BufferStartTotPowerPropulsive = 0;
                        State[CrystalBall].BufferStartTotVPropulsive = 0;
                        State[CrystalBall].BufferStartStartTick = k;
                        State[CrystalBall].BufferTicksPowerPropulsive = 0;
                        State[CrystalBall].BufferStartMaxPower = 0;
                        State[CrystalBall].BufferStartMinPower = 0;
                        State[CrystalBall].BufferStartMaxValue = 0;
                        State[CrystalBall].BufferStartMinValue = 0;
                    }
                    State[CrystalBall].BufferStartTotValue = State[CrystalBall].BufferStartTotValue + X;
                    State[CrystalBall].BufferStartTotPower = State[CrystalBall].BufferStartTotPower + P;
                    if (acc > ThrPropulsiveAcc) {
                        State[CrystalBall].BufferStartTotPowerPropulsive = State[CrystalBall].BufferStartTotPowerPropulsive + P;
                        State[CrystalBall].BufferStartTotVPropulsive = State[CrystalBall].BufferStartTotVPropulsive + X;
                        State[CrystalBall].BufferTicksPowerPropulsive++;
                    }

                    State[CrystalBall].BufferStartMaxPower = Math.max(State[CrystalBall].BufferStartMaxPower, P);
                    State[CrystalBall].BufferStartMinPower = Math.min(State[CrystalBall].BufferStartMinPower, P);
                    State[CrystalBall].BufferStartMaxValue = Math.max(State[CrystalBall].BufferStartMaxValue, X);
                    State[CrystalBall].BufferStartMinValue = Math.min(State[CrystalBall].BufferStartMinValue, X);
                    if ((k - State[CrystalBall].BufferStartStartTick) > mTickFuse && (Math.abs(State[CrystalBall].BufferStartTotValue / mFSample) > mMinDeltaL)) { // Se la fermata ha superato il TFuse
                        // From a pause, ECC is accepted only when a CON is validated and no ECC
                        // yet; otherwise both phases are reset and the detector returns to START.
                        if (!State[ECC].Valid && State[CON].Valid) {
                            NextState = CrystalBall;
                            State[CrystalBall].BufferEndTotValue = 0;
                            State[CrystalBall].BufferEndTotPower = 0;
                            State[CrystalBall].BufferEndTotPowerPropulsive = 0;
                            State[CrystalBall].BufferEndTotVPropulsive = 0;
                            State[CrystalBall].BufferEndMaxPower = 0;
                            State[CrystalBall].BufferEndMinPower = 0;
                            State[CrystalBall].BufferEndMaxValue = 0;
                            State[CrystalBall].BufferEndMinValue = 0;
                            State[CrystalBall].StartTick = State[CrystalBall].BufferStartStartTick;
                            State[CrystalBall].TicksPropulsive = State[CrystalBall].BufferTicksPowerPropulsive;
                            State[CrystalBall].BufferTicksPowerPropulsive = 0;
                            State[CrystalBall].TotValue = State[CrystalBall].BufferStartTotValue;
                            State[CrystalBall].TotPower = State[CrystalBall].BufferStartTotPower;
                            State[CrystalBall].TotPowerPropulsive = State[CrystalBall].BufferStartTotPowerPropulsive;
                            State[CrystalBall].TotVPropulsive = State[CrystalBall].BufferStartTotVPropulsive;
                            State[CrystalBall].MaxPower = State[CrystalBall].BufferStartMaxPower;
                            State[CrystalBall].MinPower = State[CrystalBall].BufferStartMinPower;
                            State[CrystalBall].MaxValue = State[CrystalBall].BufferStartMaxValue;
                            State[CrystalBall].MinValue = State[CrystalBall].BufferStartMinValue;
                            CrystalBall = NONE;
                            State[CurState].EndTick = State[CurState].BufferEndStartTick;
                            // The pause is marked valid as it closes.
                            State[CurState].Valid = true;
                        } else // sequenza non valida: torno a START
                        {
                            NextState = START;
                            State[CON].Reset();
                            State[ECC].Reset();
                        }
                    }
                }
            }
        } else if (CurState == START) {
            // attendo un campione tra le due soglie prima di accettare una CON
            if (letsgo == false && X >= PthrEcc && X <= PthrCon) {
                // The latch is never cleared, so later returns to START do not wait for another
                // in-band sample.
                letsgo = true;
            }
            // Only consecutive samples above PthrCon build the candidate; any other sample takes
            // the else branch and drops it.
            if (X > PthrCon && letsgo == true) { //Entro in una nuova CON
                if (CrystalBall != CON) {
                    CrystalBall = CON;
                    // Starting a CON candidate from START also resets ECC's data.
                    State[ECC].Reset();
                    State[CrystalBall].BufferStartTotPowerPropulsive = 0;
                    State[CrystalBall].BufferStartTotVPropulsive = 0;
                    State[CrystalBall].BufferTicksPowerPropulsive = 0;
                    State[CrystalBall].BufferStartTotValue = 0;
                    State[CrystalBall].BufferStartTotPower = 0;
                    State[CrystalBall].BufferStartStartTick = k;
                    State[CrystalBall].BufferStartMaxPower = 0;
                    State[CrystalBall].BufferStartMinPower = 0;
                    State[CrystalBall].BufferStartMaxValue = 0;
                    State[CrystalBall].BufferStartMinValue = 0;
                }
                State[CrystalBall].BufferStartTotValue = State[CrystalBall].BufferStartTotValue + X;
                if (acc > ThrPropulsiveAcc) {
                    State[CrystalBall].BufferStartTotPowerPropulsive = State[CrystalBall].BufferStartTotPowerPropulsive + P;
                    State[CrystalBall].BufferStartTotVPropulsive = State[CrystalBall].BufferStartTotVPropulsive + X;
                    State[CrystalBall].BufferTicksPowerPropulsive++;
                }
                State[CrystalBall].BufferStartTotPower = State[CrystalBall].BufferStartTotPower + P;
                State[CrystalBall].BufferStartMaxPower = Math.max(State[CrystalBall].BufferStartMaxPower, P);
                State[CrystalBall].BufferStartMinPower = Math.min(State[CrystalBall].BufferStartMinPower, P);
                State[CrystalBall].BufferStartMaxValue = Math.max(State[CrystalBall].BufferStartMaxValue, X);
                State[CrystalBall].BufferStartMinValue = Math.min(State[CrystalBall].BufferStartMinValue, X);
                // Same duration and distance test as for the other CON and ECC candidates.
                if ((k - State[CrystalBall].BufferStartStartTick) > mTickFuse && (Math.abs(State[CrystalBall].BufferStartTotValue / mFSample) > mMinDeltaL)) { //Finalmente ho superato il TFuse
                    NextState = CrystalBall;
                    State[CrystalBall].BufferEndTotValue = 0;
                    State[CrystalBall].BufferEndTotPower = 0;
                    State[CrystalBall].BufferEndMaxPower = 0;
                    State[CrystalBall].BufferEndMinPower = 0;
                    State[CrystalBall].BufferEndMaxValue = 0;
                    State[CrystalBall].BufferEndMinValue = 0;
                    State[CrystalBall].StartTick = State[CrystalBall].BufferStartStartTick;
                    State[CrystalBall].TicksPropulsive = State[CrystalBall].BufferTicksPowerPropulsive;
                    State[CrystalBall].BufferTicksPowerPropulsive = 0;
                    State[CrystalBall].TotValue = State[CrystalBall].BufferStartTotValue;
                    State[CrystalBall].TotPower = State[CrystalBall].BufferStartTotPower;
                    State[CrystalBall].TotPowerPropulsive = State[CrystalBall].BufferStartTotPowerPropulsive;
                    State[CrystalBall].TotVPropulsive = State[CrystalBall].BufferStartTotVPropulsive;
                    State[CrystalBall].MaxPower = State[CrystalBall].BufferStartMaxPower;
                    State[CrystalBall].MinPower = State[CrystalBall].BufferStartMinPower;
                    State[CrystalBall].MaxValue = State[CrystalBall].BufferStartMaxValue;
                    State[CrystalBall].MinValue = State[CrystalBall].BufferStartMinValue;
                    // CON is marked valid so a later ECC can pair with it.
                    State[CrystalBall].Valid = true;
                    CrystalBall = NONE;
                }
            } else {
                // Any other sample keeps START and discards the pending CON candidate.
                NextState = START;
                CrystalBall = NONE;
            }
        }
        // A change of state resets NeverExit and raises sdr.StateJustChanged for this sample only.
        if (CurState != NextState) {
            NeverExit = 0;
            sdr.StateJustChanged = true;
        } else {
            sdr.StateJustChanged = false;
        }

        // Committing NextState here keeps the invariant that both fields are equal between calls.
        CurState = NextState;
        // Advanced after all tick bookkeeping, so ticks recorded in this call use the index of
        // this sample.
        k++;
        // Copies the results after CurState is updated, so sdr reports the state the sample left
        // the detector in.
        UpdateSequencyDetectorResult(sdr);

        return (SequenceDetected);
    }

    /**
     * Copies the current state, the pending candidate (NONE if none) and the published phase
     * figures into sdr. The figures change only on samples that commit a phase and keep their last
     * values otherwise.
     */
    protected void UpdateSequencyDetectorResult(SequencyDetectorResult sdr) {
        sdr.ActualState = CurState;
        sdr.NextPossibleState = CrystalBall;
        sdr.SequenceJustDetected = SequenceDetected;
        sdr.ValueCON = ValueCON;
        sdr.ValueECC = ValueECC;
        sdr.PowerCON = PowerCON;
        sdr.PowerCONPropulsive = PowerCONPropulsive;
        sdr.PercCONPropulsive = PercCONPropulsive;
        sdr.PowerECC = PowerECC;
        sdr.MaxPowerCON = MaxPowerCON;
        sdr.MaxPowerECC = MaxPowerECC;
        sdr.MinPowerCON = MinPowerCON;
        sdr.MinPowerECC = MinPowerECC;
        sdr.MaxValueCON = MaxValueCON;
        sdr.MaxValueECC = MaxValueECC;
        sdr.MinValueCON = MinValueCON;
        sdr.MinValueECC = MinValueECC;
        sdr.StartCON = StartCON;
        sdr.EndCON = EndCON;
        sdr.StartECC = StartECC;
        sdr.EndECC = EndECC;
    }

}
