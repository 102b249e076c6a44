/*
 * Opens the advanced settings page from the toolbar menu of MainActivity. It checks that the seven
 * steppers, the group and units spinners and the debug checkbox write to ApplicationDataHolder,
 * and that they show the stored values when the page is reopened. Each test starts from reset
 * singletons, a full licence and module type 1. shown flattens the page into one string, so one
 * comparison covers every control.
 */
package eu.soltenex.smartcoachmobile.Fragments;

import android.app.Application;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import eu.soltenex.smartcoachmobile.MainActivity;
import eu.soltenex.smartcoachmobile.R;
import eu.soltenex.smartcoachmobile.TestSupport;
import eu.soltenex.smartcoachmobile.Utilities.ApplicationDataHolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Advanced settings, opened from the toolbar menu. */
@RunWith(RobolectricTestRunner.class)
public class AdvancedSettingsTest {
    /**
     * The order matters: shown and the holder check below both list the stepper values in this
     * order.
     */
    private static final int[] STEPPERS = {R.id.advanced_settings_skip_n_reps,
            R.id.advanced_settings_end_if_not_started_within, R.id.advanced_settings_end_set_after,
            R.id.advanced_settings_results_of_average, R.id.advanced_settings_feedback_tolerance,
            R.id.advanced_settings_overload, R.id.advanced_settings_overload_tolerance};
    /**
     * The label and control rows for overload and overload tolerance, which the page shows and
     * hides together.
     */
    private static final int[] OVERLOAD_ROWS = {R.id.advanced_settings_overload_label,
            R.id.advanced_settings_overload, R.id.advanced_settings_overload_tolerance_label,
            R.id.advanced_settings_overload_tolerance};

    private MainActivity activity;

    @Before
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestSupport.resetSingletons();
        TestSupport.storeLicence(app, "11111", "2099-12-31");
        TestSupport.offline(app);
        TestSupport.module(1);
        activity = TestSupport.startMain(app, null).get();
    }

    private View openAdvancedSettings() {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_advanced_settings));
        TestSupport.idle();
        return AdvancesSettingsFragment.getIstance().getView();
    }

    private void select(View page, int spinnerId, int position) {
        ((Spinner) page.findViewById(spinnerId)).setSelection(position);
        TestSupport.idle();
    }

    private String shown(View page) {
        StringBuilder b = new StringBuilder();
        for (int id : STEPPERS) {
            // Each stepper is a compound view, and its number sits in the child add_rem_value.
            b.append(((EditText) page.findViewById(id).findViewById(R.id.add_rem_value)).getText()).append(' ');
        }
        // The two spinner positions and the checkbox state are appended with no separators, so the
        // defaults end in "00false".
        return b.toString() + ((Spinner) page.findViewById(R.id.settings_group)).getSelectedItemPosition()
                + ((Spinner) page.findViewById(R.id.settings_units)).getSelectedItemPosition()
                + ((CheckBox) page.findViewById(R.id.settings_debug)).isChecked();
    }

    @Test
    public void everyControlStoresItsValueAndShowsItWhenReopened() throws Exception {
        View page = openAdvancedSettings();
        // Defaults: the seven steppers read 0, 15, 5, 3, 5, 5 and 5; group and units are at
        // position 0 and debug is off.
        assertEquals("0 15 5 3 5 5 5 00false", shown(page));
        select(page, R.id.settings_group, 3);
        // One press on each add button raises every stepper by 1, giving 1 16 6 4 6 6 6.
        for (int id : STEPPERS) {
            page.findViewById(id).findViewById(R.id.add_rem_button_add).performClick();
        }
        select(page, R.id.settings_units, 1);
        page.findViewById(R.id.settings_debug).performClick();

        ApplicationDataHolder holder = ApplicationDataHolder.getInstance(activity);
        // Group position 3 is stored as feedback type 3. The other seven numbers are the stepper
        // values after one step each.
        assertEquals("3 1 16 6 4 6 6 6", holder.getFeedbackType() + " " + holder.getSkipNReps() + " "
                + holder.getTimeForFirstStop() + " " + holder.getTimeForStop() + " " + holder.getResultOfAverage()
                + " " + holder.getFeedbackTolerance() + " " + holder.getOverload() + " " + holder.getOverloadTolerance());
        assertEquals(ApplicationDataHolder.UnitsType.IMPERIAL, holder.getUnits());
        assertTrue(holder.getDebug());

        // Leaving for the guide and opening the page again shows the values survive leaving the
        // page, with group 3, units 1 and debug on at the end.
        activity.onNavigationItemSelected(new RoboMenuItem(R.id.nav_guide));
        TestSupport.idle();
        assertEquals("1 16 6 4 6 6 6 31true", shown(openAdvancedSettings()));
    }

    @Test
    public void overloadRowsShowOnlyForTheFourthFeedbackType() throws Exception {
        View page = openAdvancedSettings();
        // Showing position 3 and then 2 checks that the rows are hidden again after being shown,
        // not merely hidden from the start.
        for (int position : new int[] {0, 3, 2}) {
            select(page, R.id.settings_group, position);
            for (int id : OVERLOAD_ROWS) {
                assertEquals(position == 3 ? View.VISIBLE : View.GONE, page.findViewById(id).getVisibility());
            }
        }
    }
}
