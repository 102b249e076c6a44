/*
 * Turns raw velocity samples into filtered velocity, acceleration, position and power for one
 * exercise, then feeds them to a repetition detector and reports through two callbacks. The
 * constructor picks filter length, scale factor, inertia and detector kind from the exercise type.
 * addSample must then be called once per sample at exercise.FSample, because acceleration and
 * position are derived from that rate. Each call passes power to CallbackVal, and CallbackAddBar
 * receives the detector itself when a full or partial repetition ends.
 */
package eu.soltenex.core;

import android.util.Log;

public class SolteNexEngine {
    /**
     * The filter lengths below are used when the exercise gives 0 for its own filter length.
     */
    private final int FilterSamplesLinearDefault = 10;
    private final int FilterSamplesOpticalDefault = 4;

    private FilterSample fs, post_fs, post_fs_accel;
    private boolean firstsample;
    private double prevvelocity, position, power, force, UserLoad;
    /**
     * Last state reported by the detector on a transition; it is used to spot when CON has just
     * been left.
     */
    private long oldState;
    public SolteNexExercise exercise;
    private double velocity;
    public int samplecounter, countbars;
    private double acceleration, velocity_for_power;
    private double ScaleFactorIsoinertialMachineSensor;
    private double inertia_total;
    private CallbackAddBar callback;
    private CallbackVal callbackPot;
	private SequencyDetector sd;
	private SequencyDetectorResult sdr;
	private int totrepcounter;
	/**
	 * Repetitions numbered at or below this count are not reported as full bars; it is set to 0 in
	 * the constructor.
	 */
	private int DiscardedReps;
    
	public interface CallbackAddBar {
        public abstract void NewBar(SequencyDetector sd, int repnum, boolean isp);
    }
    public interface CallbackVal {
        public abstract void NewVal(double pot);
    }

    
/*
 * costruttore
 * (SolteNexExercise,user load,callbackBar,callbackVal)
 */
    public SolteNexEngine(SolteNexExercise _exercise,double _UserLoad, CallbackAddBar _callback, CallbackVal _callbackpot) {
        exercise = _exercise;
        UserLoad=_UserLoad;
        callback=_callback;
        callbackPot=_callbackpot;
        
        firstsample = true;
        switch (exercise.exerciseType) {
            case Isoinertial:
                // Later multiplies the isoinertial acceleration to convert encoder units.
                ScaleFactorIsoinertialMachineSensor = Utilities.risoluzione_encoder_rotatorio_default / exercise.EncoderPulses;
                // Inertia grows linearly with load: base 0.01, step 0.005 and load 2 give 0.02.
                inertia_total = exercise.BaseInertia + exercise.StepInertia * _UserLoad;
                if (exercise.FilterSamplesOptical != 0) {
                    fs = new FilterSample(exercise.FilterSamplesOptical);
                } else {
                    fs = new FilterSample(FilterSamplesOpticalDefault);
                }
                break;

            default:
                if (exercise.FilterSamplesLinear != 0) {
                    fs = new FilterSample(exercise.FilterSamplesLinear);
                } else {
                    fs = new FilterSample(FilterSamplesLinearDefault);
                }
                break;
        }
        DiscardedReps=0;
        velocity=0;
        acceleration=0;
        //create sequence detector based on type
        if (exercise.exerciseType == SolteNexExercise.ExerciseType.Isoinertial) {
            // Flywheel detector with a 5-sample window and an initial peak threshold of 1.
            sd = new SequencyDetectorFlywheels(exercise.FSample, 5, 1);
            
        } else {
        	sd = new SequencyDetector(exercise.Rep_TFuse, exercise.Rep_MinDeltaL, exercise.FSample, exercise.Rep_PthrConMin, exercise.Rep_PthrConPercent, exercise.Rep_PthrEccMin,exercise.Rep_PthrEccPercent, exercise.Rep_UsePerc,5); 
        }
        sdr=new SequencyDetectorResult();
        samplecounter = 0;
        countbars=0;
        totrepcounter=0;
    }

    
    /*
     * filters velocity, computes position and power
     */
    public double addSample(double _velocity) {
        // The raw input is stored in the field and then scaled in place, so the field ends up
        // holding the filtered value.
        this.velocity = _velocity;

        //moltiplicazione
        velocity = velocity * exercise.MultiplicationFactorSpeed;

        // SpeedScaleFactor applies to every type except isoinertial.
        if (exercise.exerciseType != SolteNexExercise.ExerciseType.Isoinertial) {
            velocity = velocity * exercise.SpeedScaleFactor;
        }

        if (exercise.exerciseType == SolteNexExercise.ExerciseType.ConstantForce) {
            this.velocity = velocity;
        }

        // The filter returns 0 until its window has filled, so the first few velocities are 0.
        if (fs != null) {
            velocity = fs.Filter(velocity);
        }
       
        //potenza
        if(firstsample){
        	// The first call has no previous sample, so acceleration is 0. Later acceleration is
        	// the velocity difference times the rate, e.g. 0.4 to 0.5 at 100 Hz gives 10. The
        	// trapezoid mean also drives position, where a mean of 0.5 at 100 Hz adds 0.005.
        	velocity_for_power = velocity;
        	acceleration=0;
            firstsample = false;
        }else{
        	//average velocity between consecutive samples
            velocity_for_power = 0.5 * (velocity + prevvelocity);
            acceleration = (velocity - prevvelocity) * exercise.FSample;
        }
        
        // Filtro post formula power calculation
        if (post_fs != null) {
        	velocity_for_power = post_fs.Filter(velocity_for_power);
        	this.acceleration = post_fs_accel.Filter(this.acceleration);
        }
        //integrate velocity to get position
        position += velocity_for_power/exercise.FSample;
        //calculate power, if impossible is zero
        power = 0;
        // Power stays 0 for any type that no branch matches. The isoinertial branch uses
        // 4π²·inertia·scaled acceleration·mean velocity.
        if (exercise.exerciseType == SolteNexExercise.ExerciseType.Isoinertial) {
        	//handle isoinertial accelleration
            acceleration = acceleration * ScaleFactorIsoinertialMachineSensor;
            //4*pi^2 * inertia * acceleration * velocity
            power = (39.47841760435743 * inertia_total * acceleration * velocity_for_power);
        } else {
            if (exercise.exerciseType == SolteNexExercise.ExerciseType.Weight) {
                // Load times gravity plus acceleration, so with zero acceleration a load of 50
                // gives 50·Gravity.
                force = UserLoad * (Utilities.Gravity+acceleration);
                power = force * velocity_for_power;
            } else if (exercise.exerciseType == SolteNexExercise.ExerciseType.ConstantForce) {
            	//F = Offset + Peso user * PEndenza Decadimento (NON CALCOLATA VIENE GIA SALVATA)
                force = exercise.ForceOffset + UserLoad * exercise.ForceScale;
                power = force * velocity_for_power;
            } else if (exercise.exerciseType == SolteNexExercise.ExerciseType.Spring) {
            	//forza nulla per posizione non positiva
                force = UserLoad * (position > 0 ? position : 0);
                // Force grows linearly with position, with UserLoad as the factor.
                power = force * velocity_for_power;
            }
        }

        //report actual power
        if (callbackPot != null) {
            // Called on every sample, including the zero power produced during filter warm-up.
            callbackPot.NewVal(power);
        }

        //manage repetitions and get actual state
        boolean newbar=false,newpartialbar=false;
        // The detector receives the filtered velocity, not the averaged one, together with
        // acceleration and power.
        newbar = sd.AddSample(velocity,acceleration,power,sdr);
        // A partial bar means the state changed while the last recorded state was CON; this has to
        // run before oldState is updated below, or it would compare against the new state.
        if(sdr.StateJustChanged && oldState==SequencyDetector.CON){newpartialbar=true;}
        if(newbar){totrepcounter++;Log.d("ACTUAL_STATE","NEW BAR");}
        if(newpartialbar){Log.d("ACTUAL_STATE","PARTIAL BAR");}
        if(sdr.StateJustChanged){
        	//aggiorna lo stato vecchio prima di rendere partial
            oldState=sdr.ActualState;
        	switch((int)sdr.ActualState){
        		case 0: Log.d("ACTUAL_STATE","START");break;
        		case 1: Log.d("ACTUAL_STATE","CON");break;
        		case 2: Log.d("ACTUAL_STATE","PAUSECON");break;
        		case 3: Log.d("ACTUAL_STATE","ECC");break;
        		case 4: Log.d("ACTUAL_STATE","PAUSEECC");break;
        	}
        }
        // Kept filtered so that the next call's difference and average use the same scale.
        prevvelocity = velocity;
        if(totrepcounter>=DiscardedReps){
        	// CON ended without completing a repetition: the ECC values on the detector are zeroed
        	// before the callback reads them, and they stay zero until the detector next ends an
        	// ECC.
        	if (newpartialbar && !newbar) {
        		//Annulla i valori ECC
        		sd.ValueECC = 0;
            	sd.PowerECC=0;
            	sd.MinPowerECC=0;
            	sd.MaxPowerECC=0;
            	callback.NewBar(sd, totrepcounter, true);
            	Log.d("ACTUAL_STATE","PARTIAL BAR PRINT");
        	}
            // Full bars are reported only past DiscardedReps; with 0, every repetition from 1 on
            // is reported and counted in countbars.
            if (newbar && totrepcounter > DiscardedReps) {
            	callback.NewBar(sd, totrepcounter, false);
                countbars++;
                Log.d("ACTUAL_STATE","NEW BAR PRINT");
            }
        }

        
        samplecounter++;
        // Returns the scaled, filtered velocity, not the raw input.
        return velocity;
    }

}
