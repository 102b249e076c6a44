/*
 * Runs one training session screen: when an exercise has been chosen, it sets up the labels, the
 * bar chart and two stop timers, and starts a set at once. Starting a set creates an Exercise
 * record and registers a Bluetooth message listener. If the device is connected, it also creates a
 * SolteNexEngine and tells the device to start. Each incoming message is parsed as hex velocity
 * samples and fed to the engine, which calls newBarCallback for each detected repetition; counted
 * reps are stored in repsDb and drawn. Stopping a set (button or inactivity) stops the device,
 * optionally writes a CSV log, and saves the set to the database.
 */
package eu.soltenex.smartcoachmobile.Fragments;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.orm.query.Condition;
import com.orm.query.Select;

import eu.soltenex.core.SequencyDetector;
import eu.soltenex.core.SolteNexEngine;
import eu.soltenex.core.SolteNexExercise;
import eu.soltenex.smartcoachmobile.BLE.MyBLEService;
import eu.soltenex.smartcoachmobile.DB.Exercise;
import eu.soltenex.smartcoachmobile.DB.Reps;
import eu.soltenex.smartcoachmobile.Graph.MyBarChart;
import eu.soltenex.smartcoachmobile.MainActivity;
import eu.soltenex.smartcoachmobile.R;
import eu.soltenex.smartcoachmobile.Utilities.ApplicationDataHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class TrainingFragment extends Fragment {
    /**
     * Created when the class loads; getIstance hands out this same object, while onCreateView
     * still rebuilds all view state each time it runs.
     */
    static TrainingFragment singleton = new TrainingFragment();
    private ApplicationDataHolder mHolder;
    public TrainingFragment() {
        // Required empty public constructor
    }

    public static TrainingFragment getIstance() {
        return singleton;
    }

    private TextView train_load_label;
    private TextView train_exercise_label;
    private ImageView train_exercise_image;
    private TextView train_set_label;
    private Button train_start_stop_button;
    private TextView train_watt_label;
    private TextView train_reps_label;
    private TextView txt_timer;
    private Button delete_button;
    /**
     * True only between a successful device start in startTrain and stopExerciseBluetooth; the
     * start/stop button reads it to choose between startTrain and stopTrain.
     */
    private boolean exercise_started = false;
    /**
     * Shown set number: reset to 0 in onCreateView, raised by each startTrain and lowered again
     * when the last saved set is deleted before restarting it.
     */
    private int setCounter;
    private SolteNexExercise currentExercise;
    private MyBarChart myBarChart;
    /**
     * Captured at each startTrain; the two debug lists below are only allocated when it is true,
     * so they are touched only in debug mode.
     */
    private boolean in_debug;
    private List<Double> debug_velocities;
    private List<Double> debug_filtered_velocities;

    /**
     * Inactivity stop: rearmed on every counted rep so the set ends getTimeForStop seconds after
     * the last one.
     */
    private Handler handlerStopSetAfter;
    private Runnable runnableStopTrain;
    /**
     * Leaves the screen if no counted rep arrives within getTimeForFirstStop seconds of starting;
     * the flag below makes the first counted rep cancel it just once per set.
     */
    private Handler handlerForFirstStop;
    private Runnable runnableCloseTrain;
    private boolean runnableForFirstStopCancel;

    private Exercise exerciseDb;
    /**
     * Reps of the current set, newest first because entries are added with push; replaced by an
     * empty list after each save.
     */
    private LinkedList<Reps> repsDb;

    /**
     * In debug mode keeps both the raw sample and the value addSample returns, so the two lists
     * stay index-aligned for the CSV.
     */
    private void add_velocity(double v){
        if (in_debug) {
            debug_velocities.add(v);
            debug_filtered_velocities.add(mHolder.getEngine().addSample(v));
        } else {
            mHolder.getEngine().addSample(v);
        }
    }

    /**
     * Reused buffer, cleared at the start of every parsed message.
     */
    private List<Short> velocities_pack = new ArrayList<Short>();

    /**
     * Divides each sample by 1000 before it reaches the engine, e.g. 1500 becomes 1.5.
     */
    private void manage_encoder_velocities(List<Short> velocities_pack){
        int i_vel = 0;
        while (i_vel < velocities_pack.size()){
            add_velocity( (float)velocities_pack.get(i_vel) / 1000);
            i_vel++;
        }
    }

    /**
     * Registered in startTrain and removed in stopExerciseBluetooth and onDestroyView.
     */
    private MyBLEService.MessageListener onMessageListener = new MyBLEService.MessageListener() {
        @Override
        public void onMessageReceiver(String message) {
            split_periods(message);
        }
    };

    /**
     * Reads the message as 4-hex-digit samples, e.g. "05DC03E8" gives 1500 and 1000; a shorter
     * tail is parsed as it is. Values above 7FFF wrap negative in the short cast, e.g. "FC18"
     * gives -1000. Nothing is done before an engine exists. A parse error drops the whole message,
     * because the buffer is only handed on after the loop finishes.
     */
    private void split_periods(String message){


        if (mHolder.hasEngine()) {
            try {
                velocities_pack.clear();
                int index = 0;
                int maxIndex = 0;
                // each velocity sample is up to 4 hex digits
                while (index < message.length()) {
                    // Clamps the chunk end so the last, possibly short, chunk stays inside the
                    // string.
                    maxIndex = Math.min(index + 4, message.length());
                    short currentVel = (short) Integer.parseInt(message.substring(index, maxIndex), 16);
                    if (currentExercise.isLinear()){
                        // Scaled for linear exercises and truncated toward zero by the cast, e.g.
                        // 1001 becomes 1065.
                        currentVel = (short) (currentVel * 1.064f);
                    }
                    velocities_pack.add(currentVel);
                    index = maxIndex;
                }
                manage_encoder_velocities(velocities_pack);

            } catch (Exception e) {
                Log.d("Error", "Message not int");
            }
        }
    }

    private long startExerciseTimer;
    private Timer exerciseTimer;

    final SolteNexEngine.CallbackAddBar newBarCallback = new SolteNexEngine.CallbackAddBar() {
        @Override
        public void NewBar(SequencyDetector sd, int totrepcounter, boolean partial) {
                // Partial bars and the first getSkipNReps reps are ignored; with a skip of 2, the
                // third full rep is the first one counted.
                if (!partial && totrepcounter > mHolder.getSkipNReps()) {

                    if (!runnableForFirstStopCancel) {
                        runnableForFirstStopCancel = true;
                        handlerForFirstStop.removeCallbacks(runnableCloseTrain);
                    }

                    handlerStopSetAfter.removeCallbacks(runnableStopTrain);
                    // Seconds converted to milliseconds, e.g. 5 becomes 5000.
                    handlerStopSetAfter.postDelayed(runnableStopTrain, mHolder.getTimeForStop() * 1000);
                    repsDb.push(new Reps(exerciseDb, sd));

                    myBarChart.addPoints(sd.PowerCON, sd.PowerECC, totrepcounter);
                    setWatt(myBarChart.getWatt());
                    myBarChart.draw();
                    updateRepsCounter();
                }
        }
    };

    /**
     * Builds the set record from the current holder settings and resets the chart and labels, even
     * when no device is connected. In that case no engine is created, exercise_started stays false
     * and the first-stop timer armed here will later call goBack. The listener is registered and
     * the engine set before the device is told to start, so the first samples have somewhere to
     * go.
     */
    private void startTrain() {

        exerciseDb = new Exercise(
                mHolder.getExercise(),
                mHolder.getLoad(),
                mHolder.getTargetType(),
                mHolder.getTargetReps(),
                mHolder.getFeedbackType(),
                mHolder.getSkipNReps(),
                mHolder.getFeedbackTolerance(),
                mHolder.getOverload(),
                mHolder.getOverloadTolerance(),
                mHolder.getResultOfAverage(),
                false
                );

        // goBack and stopTrain read repsDb.size(), so a set must be started before either runs.
        repsDb = new LinkedList();


        resetGraphs();
        ++setCounter;
        updateSetCounter();
        myBarChart.setRepsCounter(0);
        updateRepsCounter();
        setWatt(0);

        in_debug = mHolder.getDebug();
        if (in_debug){
            debug_velocities = new ArrayList<Double>();
            debug_filtered_velocities = new ArrayList<Double>();
        }

        runnableForFirstStopCancel = false;
        handlerForFirstStop.removeCallbacks(runnableCloseTrain);
        // Any earlier first-stop timer is cleared first so only one is pending.
        handlerForFirstStop.postDelayed(runnableCloseTrain, mHolder.getTimeForFirstStop() * 1000);

        // Hides the elapsed-time label and delete button left over from the previous finished set.
        stopTimer();
        if (mHolder.getService(this) != null && mHolder.getService(this).isConnectedToDevice()) {
            mHolder.getService(this).registerOnMessageListener(onMessageListener);
            train_start_stop_button.setText(getResources().getText(R.string.train_stop));
            mHolder.setEngine(new SolteNexEngine(currentExercise, mHolder.getLoad(), newBarCallback, null));
            // Sends the machine type minus one as a decimal string before the start command.
            mHolder.getService(this).sendMessage(Integer.toString(currentExercise.MachineType - 1));
            mHolder.getService(this).startTrain();
            exercise_started = true;
        }
    }

    /**
     * Saves only if the set has reps, then stops the timer and the device before returning to the
     * previous screen.
     */
    private void goBack() {
        if (repsDb.size() > 0 ) {
            saveExercise();
        }
        stopTimer();
        stopExerciseBluetooth();
        ((MainActivity)getActivity()).goBack();
    }

    /**
     * The Timer ticks on a background thread every 1000 ms with no initial delay, so the label is
     * set through runOnUiThread. For example, 125 seconds are shown as "02:05".
     */
    private void startTimer(){
        startExerciseTimer = SystemClock.elapsedRealtime();
        exerciseTimer = new Timer();
        exerciseTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                long realElapsed = SystemClock.elapsedRealtime();
                long realElapsedInSec = (realElapsed - startExerciseTimer)/1000;
                NumberFormat f = new DecimalFormat("00");
                final String asText = f.format(realElapsedInSec / 60) + ":" + f.format(realElapsedInSec % 60);
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        txt_timer.setText(asText);
                    }
                });

            }
        }, 0 , 1000);

        txt_timer.setVisibility(View.VISIBLE);
        delete_button.setVisibility(View.VISIBLE);
    }

    /**
     * Cancelling an already cancelled Timer has no effect, so this can be called repeatedly.
     */
    private void stopTimer(){
        txt_timer.setVisibility(View.GONE);
        delete_button.setVisibility(View.GONE);
        if (exerciseTimer != null) {
            exerciseTimer.cancel();
            exerciseTimer.purge();
        }
    }

    /**
     * Stops timers and the device without saving the current set.
     */
    @Override
    public void onPause() {
        super.onPause();
        stopTimer();
        // Without a chosen exercise onCreateView made no handlers, so there is nothing to cancel.
        if (handlerForFirstStop != null) {
            handlerForFirstStop.removeCallbacks(runnableCloseTrain);
            handlerStopSetAfter.removeCallbacks(runnableStopTrain);
        }
        stopExerciseBluetooth();
    }

    private long lastExerciseID;
    /**
     * First removes every exercise flagged demo, deleting its reps before it. Then it saves the
     * current exercise and its reps in newest-first order, and keeps the new id for the delete
     * button. Emptying repsDb afterwards makes a later goBack find no reps and skip a second save.
     */
    private void saveExercise() {
        if (exerciseDb != null ) {
            List<Exercise> exercisesDB = Select.from(Exercise.class).where(Condition.prop("demo").eq(true)).list();
            if (exercisesDB.size() > 0) {

                for (Exercise to_delete : exercisesDB) {
                    List<Reps> reps_to_delete = to_delete.getReps();
                    for (Reps rep: reps_to_delete) {
                        rep.delete();
                    }
                    to_delete.delete();
                }
            }
            Exercise.listAll(Exercise.class, "execution DESC");
            lastExerciseID = exerciseDb.save();

            for (Reps rep_tmp: repsDb) {
                rep_tmp.save();
            }

            repsDb = new LinkedList();
        }

    }

    /**
     * With no counted reps the screen is left. Otherwise the device is stopped and the elapsed
     * timer shown. logDebug must run before saveExercise, because the save empties repsDb, which
     * the CSV reads. stopExerciseBluetooth clears exercise_started, so the next button press
     * starts a new set.
     */
    private void stopTrain() {
      if (repsDb.size() == 0)
          goBack();
      else {
          if (mHolder.getService(this) != null) {
              mHolder.getService(this).stopTrain();
          }

          handlerStopSetAfter.removeCallbacks(runnableStopTrain);

          startTimer();

          if (in_debug) {
              logDebug();
          }

          saveExercise();

          train_start_stop_button.setText(getResources().getText(R.string.train_next));
          stopExerciseBluetooth();
      }
    }

    /**
     * Converts a span of samples to seconds using FSample (Hz), e.g. 250 samples at FSample 100
     * gives 2.5.
     */
    private String fixTime(long time)
    {
        return Double.toString(time / currentExercise.FSample);
    }

    /**
     * Writes a ';'-separated CSV named by the current date and time. It goes to the external
     * storage root when mounted, otherwise to the app files directory. Empty fields act as spacer
     * columns between groups. Rep rows come first, numbered from 1, oldest first; then raw and
     * filtered sample pairs follow.
     */
    private void logDebug(){

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        Date date = new Date();
        String fileName = formatter.format(date) + ".csv";

        String path;
        if(isExternalStorageWritable()) {
            path = Environment.getExternalStorageDirectory().getAbsolutePath();
        } else {
            path = getActivity().getApplicationContext().getFilesDir().getAbsolutePath();
        }

        File f = new File(path, fileName);

        // The writer is closed whether or not the write succeeds.
        try (OutputStreamWriter out =
                    new OutputStreamWriter(new FileOutputStream(f))) {

            int i = 1;
            StringBuilder strbul = new StringBuilder();

            strbul.append("Rep;");
            strbul.append(";");

            strbul.append("Avg Power CON;");
            strbul.append("Avg Power ECC;");
            strbul.append("Pk Power CON;");
            strbul.append("Pk Power ECC;");


            strbul.append(";");
            strbul.append(";");

            strbul.append("Time CON;");
            strbul.append("Time ECC;");
            strbul.append("Time CON + ECC;");

            strbul.append(";");
            strbul.append(";");
            strbul.append(";");

            strbul.append("Avg speed CON;");
            strbul.append("Avg speed ECC;");
            strbul.append("Pk speed CON;");
            strbul.append("Pk speed ECC;");

            strbul.append("\n");

            // repsDb is filled with push(), so iterate from the oldest rep
            for (int r = repsDb.size() - 1; r >= 0; --r) {
                Reps rep_tmp = repsDb.get(r);
                strbul.append(i++);
                strbul.append(";");

                strbul.append(";");
                strbul.append(rep_tmp.getPowerCON());
                strbul.append(";");
                strbul.append(rep_tmp.getPowerECC());
                strbul.append(";");
                strbul.append(rep_tmp.getPowerPeakCON());
                strbul.append(";");
                strbul.append(rep_tmp.getPowerPeakECC());

                strbul.append(";");
                strbul.append(";");
                strbul.append(";");

                // Phase lengths are in samples and fixTime turns them into seconds; the third
                // column sums both phases before converting.
                strbul.append(fixTime(rep_tmp.getEndCon() - rep_tmp.getStartCon()));
                strbul.append(";");
                strbul.append(fixTime(rep_tmp.getEndEcc() - rep_tmp.getStartEcc()));
                strbul.append(";");
                strbul.append(fixTime((rep_tmp.getEndCon() - rep_tmp.getStartCon()) + (rep_tmp.getEndEcc() - rep_tmp.getStartEcc())));

                strbul.append(";");
                strbul.append(";");
                strbul.append(";");
                strbul.append(";");

                strbul.append(rep_tmp.getSpeedCON());
                strbul.append(";");
                strbul.append(rep_tmp.getSpeedECC());
                strbul.append(";");
                strbul.append(rep_tmp.getSpeedPeakCON());
                strbul.append(";");
                strbul.append(rep_tmp.getSpeedPeakECC());
                strbul.append(";");
                strbul.append("\n");
            }

            strbul.append("\n\n\n\n");

            strbul.append("Raw speed;");
            strbul.append("Filtered speed;\n");
            Iterator<Double> iter = debug_velocities.iterator();
            Iterator<Double> iterF = debug_filtered_velocities.iterator();

            // Stops at the end of the shorter list; the newline is written only between rows, so
            // the last pair has none.
            while (iter.hasNext() && iterF.hasNext()) {
                strbul.append(iter.next());
                strbul.append(";");
                strbul.append(iterF.next());
                strbul.append(";");
                if (iter.hasNext() && iterF.hasNext()) {
                    strbul.append("\n");
                }
            }

            out.write(strbul.toString());
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

    /**
     * True only when the storage state equals MEDIA_MOUNTED.
     */
    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }


    /**
     * Acts only while a set is running: removes the listener, sends "s" if still connected, then
     * clears the flag. Repeated calls from goBack, stopTrain and onPause therefore do nothing.
     */
    private void stopExerciseBluetooth() {
        if (exercise_started) {
            if (mHolder.getService(this) != null) {
                mHolder.getService(this).unregisterOnMessageListener(onMessageListener);
                if (mHolder.getService(this).isConnectedToDevice()) {
                    mHolder.getService(this).sendMessage("s");
                }
            }
            exercise_started = false;
        }
    }
    
    private void resetGraphs()
    {
        myBarChart.reset();
        myBarChart.draw();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Selecting a bar on the chart shows that bar's value in the watt label.
        View view = inflater.inflate(R.layout.fragment_training, container, false);
        train_exercise_image = (ImageView) view.findViewById(R.id.train_exercise_image);
        train_load_label = (TextView) view.findViewById(R.id.train_load_label);
        train_exercise_label = (TextView) view.findViewById(R.id.train_exercise_label);
        train_start_stop_button = (Button) view.findViewById(R.id.train_start_stop_button);
        train_watt_label = (TextView) view.findViewById(R.id.train_watt_label);
        train_set_label = (TextView) view.findViewById(R.id.train_set_label);
        train_reps_label = (TextView) view.findViewById(R.id.train_reps_label);
        txt_timer = (TextView) view.findViewById(R.id.txt_timer);
        delete_button = (Button) view.findViewById(R.id.train_delete_button);
        txt_timer.setVisibility(View.GONE);
        delete_button.setVisibility(View.GONE);

        myBarChart = new MyBarChart(getActivity(), (BarChart) view.findViewById(R.id.bars_chart), "", new MyBarChart.SelectedHandler() {
            @Override
            public void onSelected(int dataSetIndex, float val) {
                setWatt(val);
            }

        });

        mHolder = ApplicationDataHolder.getInstance(getContext());
        // A recreated view starts with no running set and set number zero.
        exercise_started = false;
        setCounter = 0;


        // Without a chosen exercise no listeners, runnables or handlers are set up and no set
        // starts; onPause relies on the handler staying null in that case.
        if (mHolder.hasExercise()) {

            myBarChart.initDataSet(
                    mHolder.getFeedbackType(),
                    mHolder.getTargetType(),
                    mHolder.getTargetReps(),
                    getContext(),
                    mHolder.getSkipNReps(),
                    mHolder.getFeedbackTolerance(),
                    mHolder.getOverload(),
                    mHolder.getOverloadTolerance(),
                    true);
            updateRepsCounter();

            currentExercise = mHolder.getExercise();
            // The icon is loaded from the Images folder in the app files directory.
            Bitmap myBitmap = BitmapFactory.decodeFile(getActivity().getFilesDir() + "/Images/" + currentExercise.Icon);
            train_exercise_image.setImageBitmap(myBitmap);

            train_load_label.setText(currentExercise.getWeightUnitValue(getContext(), mHolder.getLoad(), mHolder.getUnits() == ApplicationDataHolder.UnitsType.IMPERIAL));
            train_exercise_label.setText(currentExercise.getName());

            train_start_stop_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!exercise_started) {
                        startTrain();
                    } else {
                        stopTrain();
                    }
                }
            });

            delete_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // After confirmation, deletes the exercise saved last, found by
                    // lastExerciseID, together with its reps. It then starts a new set that reuses
                    // the same set number.
                    new AlertDialog.Builder(getContext())
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(R.string.delete_set)
                            .setMessage(R.string.ask_to_delete)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    Exercise exercise_to_delete = Exercise.findById(Exercise.class, lastExerciseID);
                                    List<Reps> reps_to_delete = exercise_to_delete.getReps();

                                    Exercise.deleteInTx(reps_to_delete);
                                    exercise_to_delete.delete();
                                    delete_button.setVisibility(View.GONE);

                                    // deleted set no longer counts, then restart it
                                    --setCounter;
                                    startTrain();
                                }

                            })
                            .setNegativeButton(R.string.no, null)
                            .show();

                }
            });

            // Both stop runnables hop to the UI thread because goBack and stopTrain change views.
            runnableCloseTrain = new Runnable() {
                @Override
                public void run() {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            goBack();
                        }
                    });
                }
            };

            runnableStopTrain = new Runnable() {
                @Override
                public void run() {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            stopTrain();
                        }
                    });
                }
            };

            handlerForFirstStop = new Handler();
            handlerStopSetAfter = new Handler();

            // The first set begins as soon as the view is built.
            startTrain();
        }

        return view;
    }

    private void updateRepsCounter() {
        // Shows the chart's own rep count, which the chart keeps itself.
        train_reps_label.setText(getResources().getString(R.string.train_reps, myBarChart.getRepsCounter()));
    }

    private void updateSetCounter() {
        train_set_label.setText(getResources().getString(R.string.train_set, setCounter));
    }

    private void setWatt(double watt) {
        train_watt_label.setText(getResources().getString(R.string.train_watt, watt));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the listener whether or not a set is running, so a destroyed view gets no more
        // messages.
        if (mHolder.getService(this) != null) {
            mHolder.getService(this).unregisterOnMessageListener(onMessageListener);
        }
    }

    public enum SoundType {
        HIGH, LOW, OK, NONE
    }
}
