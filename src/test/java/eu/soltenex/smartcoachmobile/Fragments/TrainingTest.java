/*
 * Runs the training screen of MainActivity in Robolectric against a connected sensor module that
 * streams a chosen number of repetitions per set. Each test resets the shared singletons, stores a
 * licence, installs the exercise catalogue and goes offline, then picks an exercise and load in
 * ApplicationDataHolder and starts a set from the start button or the drawer. Timers are driven by
 * idling the main looper for set durations. The checks read the bytes last written to the module
 * over GATT, the screen labels, the bar chart, the sounds played and the rows saved in the
 * Exercise and Reps tables.
 */
package eu.soltenex.smartcoachmobile.Fragments;

import static eu.soltenex.smartcoachmobile.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarDataSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import eu.soltenex.core.SolteNexExercise;
import eu.soltenex.smartcoachmobile.DB.Exercise;
import eu.soltenex.smartcoachmobile.DB.Reps;
import eu.soltenex.smartcoachmobile.BLE.MyBLEService;
import eu.soltenex.smartcoachmobile.MainActivity;
import eu.soltenex.smartcoachmobile.R;
import eu.soltenex.smartcoachmobile.Utilities.ApplicationDataHolder;

/** Training: a set runs against the sensor-module stand-in, stops by itself, is saved, deleted or followed by the next. */
@RunWith(RobolectricTestRunner.class)
public class TrainingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Fetched in setUp only after resetSingletons, so each test gets a fresh instance and not one
     * left over from an earlier test.
     */
    private ApplicationDataHolder holder;
    /**
     * Set by choose or by the test itself; every helper that reads views needs it set first.
     */
    private MainActivity a;

    @Before
    public void setUp() throws Exception {
        resetSingletons();
        storeLicence(app, "11111", "2099-12-31");
        installCatalogue(app);
        offline(app);
        holder = ApplicationDataHolder.getInstance(app);
    }

    /** Connects to a module streaming that many repetitions a set and chooses the exercise as Settings stores it. */
    private void choose(String exerciseId, float load, int repetitions) throws Exception {
        module(1).setRepetitions(repetitions, 1500);
        a = startMain(app, null).get();
        // The exercise and load are set only after the connection, on the holder the screen reads,
        // instead of through the settings views.
        connect(a);
        holder.setExercise(holder.getExerciseByID(exerciseId));
        holder.setLoad(load);
    }

    private void start(String exerciseId, float load, int repetitions) throws Exception {
        choose(exerciseId, load, repetitions);
        // The click alone does not settle the screen; idle runs the queued main-thread work so the
        // labels and the write to the module are in place before any assertion.
        a.findViewById(R.id.fab_start_exercise).performClick();
        idle();
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private String written() {
        // Takes the last GATT opened to the module address, since a later connection replaces the
        // earlier one; the tests expect "0" when a linear set starts, "1" for the rotary one and
        // "s" once a set stops.
        List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MODULE_ADDRESS)).getBluetoothGatts();
        return new String(shadowOf(gatts.get(gatts.size() - 1)).getLatestWrittenBytes());
    }

    private void waitNext() throws Exception {
        // The button reads Next only after the set has stopped, which is also when the set has
        // been saved, so callers can then read savedSet.
        waitFor(() -> text(R.id.train_start_stop_button).equals(a.getString(R.string.train_next)));
    }

    private BarDataSet bars() {
        return ((BarChart) a.findViewById(R.id.bars_chart)).getData().getDataSets().get(0);
    }

    /**
     * Fails unless exactly one set is stored, so a duplicate save or a missing one is caught here.
     */
    private Exercise savedSet() {
        List<Exercise> sets = Exercise.listAll(Exercise.class);
        assertEquals(1, sets.size());
        return sets.get(0);
    }

    @Test
    public void startFabRunsSetThatStopsAfterLastRepIsSavedAndNextStartsAnother() throws Exception {
        List<ShadowMediaPlayer> sounds = new ArrayList<>();
        // Every MediaPlayer reports a 150 ms clip, and the create listener keeps each one in
        // order, so the sounds the bar colouring plays can be checked one by one.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(150, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
        holder.setTargetType(1, 1);
        // With a stop time of 4, the button still reads Stop 3.5 s after the second rep is shown
        // and reads Next once another 1 s has passed.
        holder.setTimeForStop(4);
        start("W_SQUAT", 20, 2);
        assertEquals("0", written());
        assertEquals("Squat", text(R.id.train_exercise_label));
        assertEquals(a.getString(R.string.train_set, 1), text(R.id.train_set_label));
        assertEquals(a.getString(R.string.train_stop), text(R.id.train_start_stop_button));

        waitFor(() -> text(R.id.train_reps_label).equals(a.getString(R.string.train_reps, 2)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals(a.getString(R.string.train_stop), text(R.id.train_start_stop_button));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(a.getString(R.string.train_next), text(R.id.train_start_stop_button));
        assertEquals("s", written());

        Exercise set = savedSet();
        assertEquals("W_SQUAT", set.id_name);
        assertEquals(20, set.load, 0);
        List<Reps> reps = set.getReps(); // newest first
        assertEquals(2, reps.size());
        assertEquals(2, bars().getYVals().size());
        // The chart lists bars oldest first while getReps lists newest first, so bar 0 matches
        // reps.get(1); bars hold the absolute power.
        assertEquals(Math.abs(reps.get(1).getPowerCON()), bars().getYVals().get(0).getVal(), 0.01);
        assertEquals(Math.abs(reps.get(0).getPowerCON()), bars().getYVals().get(1).getVal(), 0.01);
        assertTrue(reps.get(0).getPowerCON() > 100);
        // The watt label shows the newest rep, reps.get(0).
        assertEquals(a.getString(R.string.train_watt, Math.abs(reps.get(0).getPowerCON())), text(R.id.train_watt_label));

        // Drawn (as on the next frame), the bar setting the target sounds 'none'; the second, as strong, is inside the band: 'ok'.
        a.findViewById(R.id.bars_chart).draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
        assertEquals(ContextCompat.getColor(a, R.color.primary_bar_ok), bars().getColor(1));
        assertEquals(2, sounds.size());
        assertEquals(R.raw.none, sounds.get(0).getSourceResId());
        assertEquals(R.raw.ok, sounds.get(1).getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, sounds.get(1).getState());

        assertEquals(View.VISIBLE, a.findViewById(R.id.train_delete_button).getVisibility());
        // After the stop, a rest timer counts up; this waits until it reads from 00:01 to 00:09.
        waitFor(() -> text(R.id.txt_timer).matches("00:0[1-9]"));

        // Next starts set 2: the module gets "0" again, the rep count and the chart are cleared
        // and the timer is hidden.
        a.findViewById(R.id.train_start_stop_button).performClick();
        idle();
        assertEquals("0", written());
        assertEquals(a.getString(R.string.train_set, 2), text(R.id.train_set_label));
        assertEquals(a.getString(R.string.train_reps, 0), text(R.id.train_reps_label));
        assertEquals(0, bars().getYVals().size());
        assertEquals(View.GONE, a.findViewById(R.id.txt_timer).getVisibility());
    }

    @Test
    public void deleteAfterItsDialogRemovesTheSetAndStartsItAgain() throws Exception {
        start("W_SQUAT", 20, 1);
        waitNext();
        assertEquals(1, savedSet().getReps().size());
        a.findViewById(R.id.train_delete_button).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, Exercise.count(Exercise.class));
        assertEquals(0, Reps.count(Reps.class));
        assertEquals("0", written());
        assertEquals(a.getString(R.string.train_set, 1), text(R.id.train_set_label));
        assertEquals(a.getString(R.string.train_stop), text(R.id.train_start_stop_button));
        assertEquals(View.GONE, a.findViewById(R.id.train_delete_button).getVisibility());
    }

    @Test
    public void drawerTrainingWithoutRepetitionClosesAfterEndIfNotStarted() throws Exception {
        // Zero repetitions means the set never gets a rep, so only the first-stop time of 3
        // applies: the screen is still shown after 2 s and gone by 3.5 s.
        choose("W_SQUAT", 20, 0);
        holder.setTimeForFirstStop(3);
        MenuItem item = ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_training);
        assertTrue(item.isEnabled());
        // Choosing the drawer entry starts the set just as the start button does.
        a.onNavigationItemSelected(item);
        idle();
        assertEquals("0", written());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertNotNull(a.findViewById(R.id.train_start_stop_button));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertNull(a.findViewById(R.id.train_start_stop_button));
        assertNotNull(a.findViewById(R.id.settings_exercise_type));
        // Going back to the settings screen still stops the module, and nothing is saved because
        // no rep was counted.
        assertEquals("s", written());
        assertEquals(0, Exercise.count(Exercise.class));
    }

    @Test
    public void screenShownWithoutExerciseCanBePaused() throws Exception {
        // The adapter is on, but there is no connection and no chosen exercise; the screen must
        // still open and pausing must not throw.
        BluetoothAdapter.getDefaultAdapter().enable();
        ActivityController<MainActivity> controller = startMain(app, null);
        a = controller.get();
        a.openFragment(TrainingFragment.getIstance());
        idle();
        assertNotNull(a.findViewById(R.id.train_start_stop_button));
        controller.pause();
    }

    @Test
    public void setStoppedAfterTheServiceIsLostLeavesTheScreen() throws Exception {
        start("W_SQUAT", 20, 0);
        // Tells each bound connection that MyBLEService is gone; stopping afterwards must still
        // leave for the settings screen.
        for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
            connection.onServiceDisconnected(new ComponentName(app, MyBLEService.class));
        }
        a.findViewById(R.id.train_start_stop_button).performClick();
        idle();
        assertNull(a.findViewById(R.id.train_start_stop_button));
        assertNotNull(a.findViewById(R.id.settings_exercise_type));
    }

    @Test
    public void skipNRepsLeavesTheFirstOut() throws Exception {
        // With 1 rep skipped out of 2, only the second is counted, drawn and saved.
        holder.setSkipNReps(1);
        start("W_SQUAT", 20, 2);
        waitNext();
        assertEquals(a.getString(R.string.train_reps, 1), text(R.id.train_reps_label));
        assertEquals(1, bars().getYVals().size());
        assertEquals(1, savedSet().getReps().size());
    }

    @Test
    public void rotarySetCountsRepetitions() throws Exception {
        // The flywheel exercise makes the module get "1" instead of "0", and the set is stored
        // with the Isoinertial ordinal as its type.
        start("I_FLYWHEEL_SQUAT", 0.05f, 2);
        assertEquals("1", written());
        waitNext();
        assertEquals(a.getString(R.string.train_reps, 2), text(R.id.train_reps_label));
        Exercise set = savedSet();
        assertEquals(SolteNexExercise.ExerciseType.Isoinertial.ordinal(), set.type);
        assertEquals(2, set.getReps().size());
    }

    /**
     * The module's messages are groups of 4 hex digits (a shorter last group as it stands), negatives in two's
     * complement, scaled by 1.064 on linear machines; a message with a bad group is dropped whole.
     */
    @Test
    public void debugWritesCsvOfTheSetWithTheDecodedSamples() throws Exception {
        holder.setDebug(true);
        start("W_SQUAT", 20, 1);
        // Each message is broadcast as raw bytes to the app's own package; the middle one holds a
        // group with a non-hex digit, so it is dropped whole and the samples of the first and
        // third messages end up side by side.
        for (String message : new String[] {"03E8FC18", "00640G12", "3E8"}) {
            app.sendBroadcast(new Intent("com.rfduino.ACTION_DATA_AVAILABLE").setPackage(app.getPackageName())
                    .putExtra("com.rfduino.EXTRA_DATA", message.getBytes()));
        }
        // Idling delivers the broadcasts before the set ends; the CSV is written only in debug
        // mode.
        idle();
        waitNext();
        File[] csv = app.getFilesDir().listFiles((dir, name) -> name.endsWith(".csv"));
        assertEquals(1, csv.length);
        // The CSV has a rep table, then a header ending in "Raw speed;Filtered speed;", then one
        // row per sample; splitting on that header separates the two parts.
        String[] parts = new String(Files.readAllBytes(csv[0].toPath())).split("Raw speed;Filtered speed;\n");
        String[] rows = parts[0].trim().split("\n");
        assertEquals(2, rows.length);
        assertTrue(rows[0].startsWith("Rep;") && rows[1].startsWith("1;"));
        Reps rep = savedSet().getReps().get(0);
        int timeCon = Arrays.asList(rows[0].split(";")).indexOf("Time CON");
        // Time CON is the rep's sample count from start to end of CON divided by the sample rate
        // FSample.
        assertEquals((rep.getEndCon() - rep.getStartCon()) / holder.getExercise().FSample,
                Double.parseDouble(rows[1].split(";")[timeCon]), 1e-9);
        List<Double> raw = new ArrayList<>();
        for (String sample : parts[1].split("\n")) {
            raw.add(Double.valueOf(sample.split(";")[0]));
        }
        // Floats widened to double, since each parsed value must match exactly; the three must
        // appear next to each other in the raw column.
        assertTrue(Collections.indexOfSubList(raw, Arrays.asList((double) 1.064f, (double) -1.064f, (double) 1.064f)) >= 0);
    }
}
