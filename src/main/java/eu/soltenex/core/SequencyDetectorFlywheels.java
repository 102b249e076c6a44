/*
 * Detects flywheel repetitions by finding local peaks and troughs of X in a short odd-length
 * window and driving a state machine START → ECC → PAUSEECC → CON → ECC. Each call stores X, power
 * and acceleration in three parallel circular buffers and then judges the oldest buffered sample,
 * so decisions lag by one window. In CON and ECC it accumulates sums and extremes of that sample.
 * On leaving a phase it publishes averages and extremes to inherited fields, and it returns true
 * when an ECC that followed a CON ends.
 */
package eu.soltenex.core;

	class SequencyDetectorFlywheels  extends SequencyDetector{
	
		//Values
	    private int mSamplesMinMaxDetection;
	    /**
	     * Threshold a peak must exceed to leave START or CON; each accepted peak replaces it with
	     * half that peak, so a peak of 8 sets it to 4, which the ECC trough must then fall below.
	     */
	    private double mHalfLevel;
	
	    /**
	     * Parallel circular buffers indexed by the shared counter k modulo the window size, so
	     * slot i of each buffer holds the same sample.
	     */
	    private double[] bufferX,bufferP,bufferAcc;
	    /**
	     * Holds the state left at the last transition; it decides whether an ending ECC completes
	     * a repetition.
	     */
	    private long PrevState;
	
	    /**
	     * The window size is rounded up to odd, so 4 becomes 5; the buffers start zeroed and are
	     * not judged until k reaches the window size.
	     */
	    public SequencyDetectorFlywheels(double FSample, int SamplesMinMaxDetection, double halfLevel)
	    {
	        super(0,0,FSample,0,0,0,0,false,Integer.MAX_VALUE);
	        
	        //window size is forced to be odd
	        mSamplesMinMaxDetection = (SamplesMinMaxDetection % 2 == 0 ? SamplesMinMaxDetection + 1 : SamplesMinMaxDetection);
	        mHalfLevel = halfLevel;
	        bufferX = new double[mSamplesMinMaxDetection];
	        bufferP = new double[mSamplesMinMaxDetection];
	        bufferAcc = new double[mSamplesMinMaxDetection];
	        PrevState = 0;
	    }

	    /**
	     * Returns false, without touching the state or sdr, for the first window-size minus one
	     * calls. After k is incremented, k modulo the window points at the slot about to be
	     * overwritten, which holds the oldest sample: with window 5 and k now 7, slot 2 holds the
	     * sample written when k was 2. That tick is k minus the window, so a phase ending on it
	     * records that tick as EndTick, and the next phase starts one tick later.
	     */
	    @Override
	    public boolean AddSample(double X, double acc,double P, SequencyDetectorResult sdr)
	    {
	        bufferX[k % mSamplesMinMaxDetection] = X;
	        bufferP[k % mSamplesMinMaxDetection] = P;
	        bufferAcc[k % mSamplesMinMaxDetection]= acc ;

	        k++;

	        if (k < mSamplesMinMaxDetection)
	            return false;

	        // minimumleft allows ties only with slots of higher array index, minimumright needs
	        // strictly less than every other slot, and maximum needs strictly more; left and right
	        // refer to slot index, not time.
	        boolean minimumleft = true;
	        boolean minimumright = true;
	        boolean maximum = true;

	        //Check if bufferX[k % mSamplesMinMaxDetection] is minimum/maximum of buffer
	        for (int i = 0; i < mSamplesMinMaxDetection; i++)
	        {
	            if (i != (k % mSamplesMinMaxDetection))
	            {
	                if (i < (k % mSamplesMinMaxDetection))
	                {
	                    //Left side. Can't tie value, otherwise center value will never be min.
	                    minimumleft = (minimumleft && bufferX[(k % mSamplesMinMaxDetection)] < bufferX[i]);
	                }
	                else
	                {
	                    //Right side. We can tie values
	                    minimumleft = (minimumleft && bufferX[(k % mSamplesMinMaxDetection)] <= bufferX[i]);
	                }

	                minimumright = (minimumright && bufferX[(k % mSamplesMinMaxDetection)] < bufferX[i]);
	                maximum = (maximum && bufferX[(k % mSamplesMinMaxDetection)] > bufferX[i]);
	            }
	        }
	        // Both flags are cleared for every judged sample, so each stays true for one call
	        // only.
	        SequenceDetected = false;
	        sdr.StateJustChanged = false;
	        switch (CurState)
	        {	
	        	case START: //State 0 -> 3
	                if (maximum && bufferX[(k % mSamplesMinMaxDetection)] > mHalfLevel)
	                {
	                    //Maximum greater than threshold, switch to ECC state
	                    mHalfLevel = 0.5 * bufferX[(k % mSamplesMinMaxDetection)];
	                    CurState = ECC;
	                    State[CurState].StartTick = k - mSamplesMinMaxDetection + 1;
	                }
	                break;
	            case CON: //State 1 -> 3
	                // Accumulation happens before the transition check, so the sample that ends
	                // CON is counted in CON, which matches EndTick being that sample's tick.
	                State[CurState].TotValue += bufferX[(k % mSamplesMinMaxDetection)];
	                State[CurState].TotPower += bufferP[(k % mSamplesMinMaxDetection)];
	                //propulsive ticks are counted only with positive acceleration
	                if(bufferAcc[(k % mSamplesMinMaxDetection)]>0){
	                	State[CurState].TotPowerPropulsive += bufferP[(k % mSamplesMinMaxDetection)];
	                	State[CurState].TicksPropulsive++;
	                }
	                if (bufferP[(k % mSamplesMinMaxDetection)] > State[CurState].MaxPower)
	                    State[CurState].MaxPower = bufferP[(k % mSamplesMinMaxDetection)];
	                if (bufferP[(k % mSamplesMinMaxDetection)] < State[CurState].MinPower)
	                    State[CurState].MinPower = bufferP[(k % mSamplesMinMaxDetection)];
	                if (bufferX[(k % mSamplesMinMaxDetection)] > State[CurState].MaxValue)
	                    State[CurState].MaxValue = bufferX[(k % mSamplesMinMaxDetection)];
	                if (bufferX[(k % mSamplesMinMaxDetection)] < State[CurState].MinValue)
	                    State[CurState].MinValue = bufferX[(k % mSamplesMinMaxDetection)];
	                // CON ends at a peak above the threshold, the same test that leaves START.
	                if (maximum && bufferX[(k % mSamplesMinMaxDetection)] > mHalfLevel)
	                {
	                    //Maximum greater than threshold, switch to ECC state
	                    mHalfLevel = 0.5 * bufferX[(k % mSamplesMinMaxDetection)];
	                    State[CurState].EndTick = k - mSamplesMinMaxDetection;
	                    PrevState = CurState;
	                    CurState = ECC;
	                    sdr.StateJustChanged = true;
	
	                    //Save results
	                    ValueCON = State[(int) PrevState].TotValue / (-State[(int) PrevState].StartTick + (State[(int) PrevState].EndTick) + 1);
	                    PowerCON = State[(int) PrevState].TotPower / (-State[(int) PrevState].StartTick + (State[(int) PrevState].EndTick) + 1);
	                    //calculation of average propulsive value
	                    if(State[(int) PrevState].TicksPropulsive==0){
	                    	PowerCONPropulsive=0;
	                    }else{
	                    	// Mean power over ticks with positive acceleration only,
	                    	// guarded above against zero ticks.
	                    	PowerCONPropulsive=State[(int) PrevState].TotPowerPropulsive/State[(int) PrevState].TicksPropulsive;
	                    }
	                    // Share of CON ticks with positive acceleration: 30 of 40 ticks gives
	                    // 0.75; the cast makes the division floating point.
	                    PercCONPropulsive= ((double)State[(int) PrevState].TicksPropulsive)/(-State[(int) PrevState].StartTick + (State[(int) PrevState].EndTick) + 1);
	                    MaxPowerCON = State[(int) PrevState].MaxPower;
	                    MinPowerCON = State[(int) PrevState].MinPower;
	                    MaxValueCON = State[(int) PrevState].MaxValue;
	                    MinValueCON = State[(int) PrevState].MinValue;
	                    StartCON = State[(int) PrevState].StartTick;
	                    EndCON = State[(int) PrevState].EndTick;
	
	                    //Prepare for next state
	                    State[CurState].Reset();
	                    State[CurState].StartTick = k - mSamplesMinMaxDetection + 1;
	                    
	                }
	                break;
	            case ECC: //State 3 -> 4
	                // ECC keeps the same sums and extremes as CON, but no propulsive counts.
	                State[CurState].TotValue += bufferX[(k % mSamplesMinMaxDetection)];
	                State[CurState].TotPower += bufferP[(k % mSamplesMinMaxDetection)];
	                if (bufferP[(k % mSamplesMinMaxDetection)] > State[CurState].MaxPower)
	                    State[CurState].MaxPower = bufferP[(k % mSamplesMinMaxDetection)];
	                if (bufferP[(k % mSamplesMinMaxDetection)] < State[CurState].MinPower)
	                    State[CurState].MinPower = bufferP[(k % mSamplesMinMaxDetection)];
	                if (bufferX[(k % mSamplesMinMaxDetection)] > State[CurState].MaxValue)
	                    State[CurState].MaxValue = bufferX[(k % mSamplesMinMaxDetection)];
	                if (bufferX[(k % mSamplesMinMaxDetection)] < State[CurState].MinValue)
	                    State[CurState].MinValue = bufferX[(k % mSamplesMinMaxDetection)];
	                //Switch state when repetition is MIN and below threshold
	                if (minimumleft && bufferX[(k % mSamplesMinMaxDetection)] < mHalfLevel)
	                {
	                    // ECC ends at a trough below the current threshold, tested with
	                    // minimumleft, which tolerates ties on higher slots, so a flat bottom can
	                    // still end it.
	                    State[CurState].EndTick = k - mSamplesMinMaxDetection;
	                    // True only if the phase recorded in PrevState before this ECC was CON.
	                    SequenceDetected = (PrevState == CON); //Only when CON -> ECC sequence
	                    PrevState = CurState;
	                    CurState = PAUSEECC;
	                    sdr.StateJustChanged = true;
	
	                    //Save results
	                    ValueECC = State[(int) PrevState].TotValue / (-State[(int) PrevState].StartTick + (State[(int) PrevState].EndTick) + 1);
	                    PowerECC = State[(int) PrevState].TotPower / (-State[(int) PrevState].StartTick + (State[(int) PrevState].EndTick) + 1);
	                    MaxPowerECC = State[(int) PrevState].MaxPower;
	                    MinPowerECC = State[(int) PrevState].MinPower;
	                    MaxValueECC = State[(int) PrevState].MaxValue;
	                    MinValueECC = State[(int) PrevState].MinValue;
	                    StartECC = State[(int) PrevState].StartTick;
	                    EndECC = State[(int) PrevState].EndTick;
	
	                    //Prepare for next state
	                    State[CurState].Reset();
	                    State[CurState].StartTick = k - mSamplesMinMaxDetection + 1;
	                }
	                break;
	            case PAUSEECC: //State 4 -> 1
	            	//Change to con only when minimum
	                if (minimumright)
	                {
	                    // The pause accumulates nothing and ends at the first strict minimum of
	                    // the window whatever its level; CON then starts on the next tick.
	                    State[CurState].EndTick = k - mSamplesMinMaxDetection;
	                    PrevState = CurState;
	                    CurState = CON;
	                    sdr.StateJustChanged = true;
	
	                    //Prepare for next state
	                    State[CurState].Reset();
	                    State[CurState].StartTick = k - mSamplesMinMaxDetection + 1;
	                }
	                break;
	        }
	        //Update common information
	        UpdateSequencyDetectorResult(sdr);
	        // The update above runs for every sample past warm-up, so sdr is refreshed even when
	        // no state changed.
	        return SequenceDetected;
	    }
	
	   
	}
