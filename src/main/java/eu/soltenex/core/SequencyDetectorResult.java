/*
 * Mutable holder passed into every AddSample call and reused across samples; the engine reads
 * StateJustChanged and logs ActualState against codes 0 to 4.
 */
package eu.soltenex.core;

public class SequencyDetectorResult {
	  public long NextPossibleState, ActualState, EndCON, EndECC;
	  
	    public double  ValueCON, PowerCON,PowerCONPropulsive, PercCONPropulsive, ValueECC, PowerECC,MaxPowerCON, MinPowerCON, MaxPowerECC, MinPowerECC,MaxValueCON, MinValueCON,MaxValueECC, MinValueECC;
	    public boolean StateJustChanged, SequenceJustDetected;
	    public long StartCON, StartECC;

	
}
