/*
 * Moving average over the last dim inputs: each input is stored already divided by the window
 * size, and a running sum drops the value it overwrites, so each call costs constant time. Output
 * stays 0 until the circular buffer has wrapped once.
 */
package eu.soltenex.core;

public class FilterSample {
    //per filtro a stadio singolo
    private boolean Filled;
    private int DimBuffer;
    private double[] SampleBuffer;
    private int Index;
    private double LastFiltered;
	
    public FilterSample(int dim)
    {
	    if (dim <= 0) throw new IllegalArgumentException("Buffer size must be > 0");
	    Filled = false;
	    DimBuffer = dim;
	    SampleBuffer = new double[DimBuffer];
	    Index = 0;
	    LastFiltered = 0;
    }
	
    public double Filter(double X)
    {
	    double OldValue = SampleBuffer[Index];
	    SampleBuffer[Index] = X / DimBuffer;
	    // With dim 4, inputs 4,8,8,8 give stored 1,2,2,2 and a sum of 7 on the fourth call.
	    LastFiltered = LastFiltered - OldValue + SampleBuffer[Index];
	    Index++;
	    if (Index == DimBuffer)
	    {
		    Index = 0;
		    Filled = true;
	    }
	    return Filled ? LastFiltered : 0;
    }
	
    public double GetLastFiltered()
    {
	    return Filled ? LastFiltered : 0;
    }
}
