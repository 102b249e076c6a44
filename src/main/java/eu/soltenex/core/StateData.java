/*
 * Holds the running sums, extremes and tick bounds gathered for one state, plus two parallel sets
 * of BufferStart and BufferEnd copies of the same quantities and a Valid flag. Every field is
 * public, so callers update them directly, and Reset returns the object to its empty values so one
 * instance can be reused.
 */
package eu.soltenex.core;

public class StateData {
    public long StartTick;
    public long EndTick;
    public double TotValue;
    /**
     * Minimum and maximum start at 0, not at the extreme double values.
     */
    public double MaxValue;
    public double MinValue;
    public double TotPower;
    public double TotPowerPropulsive;
    public double TotVPropulsive;
    public double MaxPower;
    public double MinPower;
    public long TicksPropulsive;
    public double BufferStartTotValue;
    public double BufferStartMaxValue;
    public double BufferStartMinValue;
    public double BufferStartTotPower;
    public double BufferStartTotPowerPropulsive;
    public double BufferStartTotVPropulsive;
    public double BufferStartMaxPower;
    public double BufferStartMinPower;
    public long BufferStartStartTick;
    public double BufferEndTotValue;
    public double BufferEndMaxValue;
    public double BufferEndMinValue;
    public double BufferEndTotPower;
    public double BufferEndTotPowerPropulsive;
    public double BufferEndTotVPropulsive;
    public double BufferEndMaxPower;
    public double BufferEndMinPower;
    public long BufferEndStartTick;
    public long BufferTicksPowerPropulsive;
    /**
     * False after construction and after every Reset.
     */
    public boolean Valid;

    /**
     * Assigns every field and then calls Reset, which writes the same values again, so a new
     * object is in exactly the state Reset produces.
     */
    public StateData()
    {
        // StartTick starts at 1 while EndTick starts at 0, so an untouched state has its end
        // before its start; for example, EndTick minus StartTick plus one gives 0.
        StartTick = 1L;
        EndTick = 0L;
        TotValue = 0;
        MaxValue = 0;
        MinValue = 0;
        TotPower = 0;
        TotPowerPropulsive = 0;
        TotVPropulsive = 0;
        MaxPower = 0;
        MinPower = 0;
        TicksPropulsive = 0L;
        BufferStartTotValue = 0;
        BufferStartMaxValue = 0;
        BufferStartMinValue = 0;
        BufferStartTotPower = 0;
        BufferStartTotPowerPropulsive = 0;
        BufferStartTotVPropulsive = 0;
        BufferStartMaxPower = 0;
        BufferStartMinPower = 0;
        BufferStartStartTick = 0L;
        BufferEndTotValue = 0;
        BufferEndMaxValue = 0;
        BufferEndMinValue = 0;
        BufferEndTotPower = 0;
        BufferEndTotPowerPropulsive = 0;
        BufferEndTotVPropulsive = 0;
        BufferEndMaxPower = 0;
        BufferEndMinPower = 0;
        BufferEndStartTick = 0L;
        BufferTicksPowerPropulsive = 0L;
        Valid = false;
        Reset();
    }

    /**
     * Clears every field the constructor sets, TicksPropulsive included, so a state entered again
     * counts only its own propulsive ticks.
     */
    public void Reset()
    {
        // Same values as the constructor, field for field; a field added to the class has to be
        // set in both places to keep them alike.
        StartTick = 1L;
        EndTick = 0L;
        TotValue = 0;
        MaxValue = 0;
        MinValue = 0;
        TotPower = 0;
        TotPowerPropulsive = 0;
        TotVPropulsive = 0;
        MaxPower = 0;
        MinPower = 0;
        TicksPropulsive = 0L;
        BufferStartTotValue = 0;
        BufferStartMaxValue = 0;
        BufferStartMinValue = 0;
        BufferStartTotPower = 0;
        BufferStartTotPowerPropulsive = 0;
        BufferStartTotVPropulsive = 0;
        BufferStartMaxPower = 0;
        BufferStartMinPower = 0;
        BufferStartStartTick = 0L;
        BufferEndTotValue = 0;
        BufferEndMaxValue = 0;
        BufferEndMinValue = 0;
        BufferEndTotPower = 0;
        BufferEndTotPowerPropulsive = 0;
        BufferEndTotVPropulsive = 0;
        BufferEndMaxPower = 0;
        BufferEndMinPower = 0;
        BufferEndStartTick = 0L;
        BufferTicksPowerPropulsive = 0L;
        Valid = false;
    }
}
