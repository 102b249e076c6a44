/*
 * Saves sets and reps straight into the database in the order the training screen uses, then
 * drives the Analyse screen through the drawer. It goes down from the exercise list to one
 * exercise's summary, its training days, the sets of a day and the reps of a set by clicking rows,
 * and back up with goBack. It also covers the share action, the licence check and the guide. shown
 * reads the header and every list row of whatever fragment sits in fragment_destination, so each
 * level can be compared as a list of strings.
 */
package eu.soltenex.smartcoachmobile.Fragments;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

import eu.soltenex.core.SequencyDetector;
import eu.soltenex.smartcoachmobile.DB.Exercise;
import eu.soltenex.smartcoachmobile.DB.Reps;
import eu.soltenex.smartcoachmobile.MainActivity;
import eu.soltenex.smartcoachmobile.R;
import eu.soltenex.smartcoachmobile.TestSupport;
import eu.soltenex.smartcoachmobile.Utilities.ApplicationDataHolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Analyse (drill-down, share) and the guide, opened from the drawer of MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class AnalyzeTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        TestSupport.installCatalogue(app);
        TestSupport.offline(app);
        // Bluetooth on, as on the user's phone: the Connect screen the app opens first then scans, and stops
        // its scan when the drawer opens another screen.
        BluetoothAdapter.getDefaultAdapter().enable();
    }

    private MainActivity start(String modules) throws Exception {
        TestSupport.storeLicence(app, modules, "2099-12-31");
        return TestSupport.startMain(app, null).get();
    }

    /** Saves a set of 20 kg on that day of March 2024 as the training screen does: the set, then its reps newest first. */
    private void saveSet(String exerciseID, int day, int hour, double... powersCON) {
        // The set looks up its catalogue exercise by ID, which needs installCatalogue from setUp.
        // The 20 is the load later shown as 20.00 Kg and 20.0 in the CSV.
        Exercise set = new Exercise(ApplicationDataHolder.getInstance(app).getExerciseByID(exerciseID), 20, 1, 3, 1, 0, 10, 0, 0, 0, false);
        Calendar when = Calendar.getInstance();
        when.set(2024, Calendar.MARCH, day, hour, 0, 0);
        // Seconds are zeroed, but the milliseconds keep whatever Calendar.getInstance held, which
        // does not change the day.
        set.execution = when.getTimeInMillis();
        LinkedList<Reps> reps = new LinkedList<>();
        for (double power : powersCON) {
            // Every figure of a rep comes from one number. For 100 W that is CON 100 W with peak
            // 200 W and speed 0.10, and ECC 50 W with peak 100 W and speed 0.05.
            SequencyDetector sd = new SequencyDetector(0.1, 0.05, 100, 0.1, 0.2, 0.1, 0.2, false, 3);
            sd.PowerCON = power;
            sd.PowerECC = power / 2;
            sd.MaxPowerCON = power * 2;
            sd.MinPowerECC = power;
            sd.ValueCON = power / 1000;
            sd.ValueECC = power / 2000;
            // push adds at the front, so the list ends newest first; the screens still show the
            // first power given as rep 1.
            reps.push(new Reps(set, sd));
        }
        set.save();
        for (Reps rep : reps) {
            rep.save();
        }
    }

    /**
     * Five squat reps in three sets over two days: 100 and 300, then 500, on March 1, and 400 and
     * 600 on March 2. The averages checked below follow from these.
     */
    private void saveSquatSets() {
        saveSet("W_SQUAT", 1, 10, 100, 300);
        saveSet("W_SQUAT", 1, 11, 500);
        saveSet("W_SQUAT", 2, 10, 400, 600);
    }

    private static void open(MainActivity activity, int navItem) {
        activity.onNavigationItemSelected(((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(navItem));
        TestSupport.idle();
    }

    private static View screen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_destination).getView();
    }

    /** The header and rows the analyse screen shows. */
    private static List<String> shown(MainActivity activity) {
        List<String> shown = new ArrayList<>();
        shown.add(((TextView) screen(activity).findViewById(R.id.analyze_header)).getText().toString());
        ListView list = (ListView) screen(activity).findViewById(R.id.analyze_list);
        for (int i = 0; i < list.getCount(); i++) {
            shown.add((String) list.getItemAtPosition(i));
        }
        return shown;
    }

    private static void click(MainActivity activity, int row) {
        ListView list = (ListView) screen(activity).findViewById(R.id.analyze_list);
        // The row view is taken from the adapter rather than from the list's children, and the row
        // index is also passed as the id.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        TestSupport.idle();
    }

    private static void back(MainActivity activity) {
        activity.goBack();
        TestSupport.idle();
    }

    private static MenuItem share(MainActivity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_item_share);
    }

    @Test
    public void analyseWalksDownTheLevelsAndBackUp() throws Exception {
        MainActivity activity = start("11111");
        saveSquatSets();
        saveSet("W_BENCH_PRESS", 3, 10, 50, 70);

        open(activity, R.id.nav_analyze);
        List<String> exercises = Arrays.asList("Saved exercises", "Bench press: 1 sets", "Squat: 3 sets");
        assertEquals(exercises, shown(activity));
        // Click positions count list rows without the header that shown puts first, so 1 is Squat
        // here and 3 below is Training days.
        click(activity, 1);
        // 380.0 is the mean of the five reps (1900 / 5). 192.4 is their sample standard deviation:
        // the squared deviations sum to 148000, divided by 4 that is 37000, whose root is about
        // 192.35.
        List<String> squat = Arrays.asList("Squat", "Sets: 3", "Repetitions: 5", "Concentric power: 380.0 ± 192.4 W", "Training days");
        assertEquals(squat, shown(activity));
        click(activity, 3);
        // Per day, 100, 300 and 500 give 300.0 ± 200.0, and 400 and 600 give 500.0 ± 141.4 (the
        // root of 20000). This is the same sample formula.
        List<String> days = Arrays.asList("Squat", "Mar 1, 2024: 2 sets, 300.0 ± 200.0 W", "Mar 2, 2024: 1 sets, 500.0 ± 141.4 W");
        assertEquals(days, shown(activity));
        click(activity, 0);
        List<String> sets = shown(activity);
        assertEquals(3, sets.size());
        assertEquals("Squat, Mar 1, 2024", sets.get(0));
        // Only the end of each set row is compared. The mean CON power of 100 and 300 gives 200.0
        // W.
        assertTrue(sets.get(1), sets.get(1).endsWith(", 20.00 Kg, 2 reps, 200.0 W"));
        assertTrue(sets.get(2), sets.get(2).endsWith(", 20.00 Kg, 1 reps, 500.0 W"));
        click(activity, 0);
        List<String> reps = shown(activity);
        assertTrue(reps.get(0), reps.get(0).startsWith("Squat, Mar 1, 2024"));
        // For 300 W the rep row shows peak 600 W and 0.30 m/s on CON, and ECC 150 W with peak 300
        // W and 0.15 m/s, as built in saveSet.
        assertEquals(Arrays.asList("1. CON 100.0 W (peak 200.0 W), 0.10 m/s; ECC 50.0 W (peak 100.0 W), 0.05 m/s",
                "2. CON 300.0 W (peak 600.0 W), 0.30 m/s; ECC 150.0 W (peak 300.0 W), 0.15 m/s"), reps.subList(1, 3));

        // Each goBack returns one level, and that level shows exactly the rows it showed before.
        back(activity);
        assertEquals(sets, shown(activity));
        back(activity);
        assertEquals(days, shown(activity));
        back(activity);
        assertEquals(squat, shown(activity));
        back(activity);
        assertEquals(exercises, shown(activity));
    }

    @Test
    public void shareShowsOnlyOnTheExerciseAndSendsItsReps() throws Exception {
        MainActivity activity = start("11111");
        saveSquatSets();

        open(activity, R.id.nav_analyze);
        // Share is hidden on the exercise list and shown once one exercise is open.
        assertFalse(share(activity).isVisible());
        click(activity, 0);
        assertTrue(share(activity).isVisible());
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_item_share, 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The CSV numbers sets within each day and reps within each set from 1. March 1 has set 1
        // with two reps and set 2 with one; March 2 has a single set of two.
        assertEquals("Date;Load;Set;Rep;Power CON;Power ECC;Speed CON;Speed ECC\n"
                + "Mar 1, 2024;20.0;1;1;100.0;50.0;0.1;0.05\n"
                + "Mar 1, 2024;20.0;1;2;300.0;150.0;0.3;0.15\n"
                + "Mar 1, 2024;20.0;2;1;500.0;250.0;0.5;0.25\n"
                + "Mar 2, 2024;20.0;1;1;400.0;200.0;0.4;0.2\n"
                + "Mar 2, 2024;20.0;1;2;600.0;300.0;0.6;0.3\n", send.getStringExtra(Intent.EXTRA_TEXT));

        // Opening Training days hides share again, and going back to the exercise shows it once
        // more.
        click(activity, 3);
        assertFalse(share(activity).isVisible());
        back(activity);
        assertTrue(share(activity).isVisible());
    }

    @Test
    public void analyseWithoutSetsListsNothing() throws Exception {
        MainActivity activity = start("11111");
        open(activity, R.id.nav_analyze);
        // With nothing saved, only the header remains.
        assertEquals(Arrays.asList("Saved exercises"), shown(activity));
    }

    @Test
    public void analyseWithoutModuleM2ShowsTheToast() throws Exception {
        // 11101 has a 0 in fourth place. Opening Analyse then gives the toast, and the screen
        // shown has no analyse list.
        MainActivity activity = start("11101");
        open(activity, R.id.nav_analyze);
        assertEquals(app.getString(R.string.analyze_license_not_allowed), ShadowToast.getTextOfLatestToast());
        assertNull(screen(activity).findViewById(R.id.analyze_list));
    }

    @Test
    public void guideOpensFromTheDrawerWithItsText() throws Exception {
        MainActivity activity = start("11111");
        open(activity, R.id.nav_guide);
        assertEquals(app.getString(R.string.guide_text), ((TextView) screen(activity).findViewById(R.id.guide_text)).getText().toString());
    }
}
