/*
 * Brings MainActivity to the Settings screen that opens after connecting, for a chosen licence
 * string and module hardware type. It then checks the exercise-type, group and target spinners,
 * the row of exercise icons, the load stepper and the favourite heart against what
 * ApplicationDataHolder stores. open must run first in every test: it resets state, stores the
 * licence, installs the exercise catalogue, prepares the module, connects, and waits until
 * SettingsFragment is resumed. loadRange finds the load box's limits by setting out-of-range
 * values and then restoring the first one.
 */
package eu.soltenex.smartcoachmobile.Fragments;

import android.app.Application;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import eu.soltenex.smartcoachmobile.MainActivity;
import eu.soltenex.smartcoachmobile.R;
import eu.soltenex.smartcoachmobile.TestSupport;
import eu.soltenex.smartcoachmobile.UI.AddRemValues;
import eu.soltenex.smartcoachmobile.Utilities.ApplicationDataHolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The Settings screen as it opens after connecting to a module (hardware 1 = Encoder, 3 = Keiser). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private MainActivity activity;
    private ApplicationDataHolder holder;

    private void open(String licenceBits, int hardwareType) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestSupport.resetSingletons();
        TestSupport.storeLicence(app, licenceBits, "2099-12-31");
        TestSupport.installCatalogue(app);
        TestSupport.offline(app);
        TestSupport.module(hardwareType);
        activity = TestSupport.startMain(app, null).get();
        TestSupport.connect(activity);
        // Connecting switches screens asynchronously, so the wait makes sure the Settings views
        // exist before any lookup.
        TestSupport.waitFor(() -> SettingsFragment.getIstance().isResumed());
        holder = ApplicationDataHolder.getInstance(app);
    }

    private String items(int spinnerId) {
        Spinner s = (Spinner) activity.findViewById(spinnerId);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.getAdapter().getCount(); i++) {
            b.append(s.getAdapter().getItem(i)).append(';');
        }
        return b.toString();
    }

    private void select(int spinnerId, int position) {
        ((Spinner) activity.findViewById(spinnerId)).setSelection(position);
        TestSupport.idle();
    }

    private ViewGroup icons() {
        return (ViewGroup) activity.findViewById(R.id.exerciseContainer);
    }

    private View tapIcon(int index) {
        // Each container child wraps the clickable icon as its first child.
        View icon = ((ViewGroup) icons().getChildAt(index)).getChildAt(0);
        icon.performClick();
        TestSupport.idle();
        return icon;
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private AddRemValues load() {
        return (AddRemValues) activity.findViewById(R.id.settings_load);
    }

    private float loadShown() {
        return Float.parseFloat(load().getValue());
    }

    /** Value shown, then the minimum and maximum the box clamps to, and the unit label. */
    private String loadRange() {
        float value = loadShown();
        // The box clamps values far outside its range, so reading back after each setValue gives
        // the minimum and maximum. The value first shown is then set again.
        load().setValue(-1000f);
        float min = loadShown();
        load().setValue(100000f);
        float max = loadShown();
        load().setValue(value);
        return value + " " + min + ".." + max + " " + text(load(), R.id.add_rem_label);
    }

    private String label() {
        return text(activity.getWindow().getDecorView(), R.id.settings_exercise_value_label);
    }

    @Test
    public void typeSpinnerOffersFavouritesAndTheTypesTheHardwareAllows() throws Exception {
        open("11111", 1);
        // Hardware 1 offers Weight, Isoinertial and Spring after the Favourites entry; Constant
        // force appears only on the Keiser hardware tested below.
        assertEquals("Favourites \u2665;Weight;Isoinertial;Spring;", items(R.id.settings_exercise_type));
        assertEquals("Legs;Chest;", items(R.id.settings_group));
        assertEquals(1, icons().getChildCount());
        select(R.id.settings_group, 1);
        // Legs and Chest each show one icon.
        assertEquals(1, icons().getChildCount());
        tapIcon(0);
        // The label starts with a space; for a favourite, the heart goes between that space and
        // the name.
        assertEquals(" Bench press", label());
    }

    @Test
    public void typeWhoseLicenceModuleIsMissingShowsNoGroups() throws Exception {
        // With 10011, the type selected at start and Isoinertial at position 2 are both refused
        // with a toast and show no groups. Spring at position 3 is allowed and shows Arms.
        open("10011", 1);
        String notAllowed = activity.getString(R.string.settings_license_not_allowed);
        assertEquals(notAllowed, ShadowToast.getTextOfLatestToast());
        assertEquals("", items(R.id.settings_group));
        ShadowToast.reset();
        select(R.id.settings_exercise_type, 2);
        assertEquals(notAllowed, ShadowToast.getTextOfLatestToast());
        assertEquals("", items(R.id.settings_group));
        assertEquals(0, icons().getChildCount());
        ShadowToast.reset();
        select(R.id.settings_exercise_type, 3);
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals("Arms;", items(R.id.settings_group));
        assertEquals(1, icons().getChildCount());
    }

    @Test
    public void tappingAnIconSelectsAndStoresTheExercise() throws Exception {
        open("11111", 1);
        assertEquals(View.GONE, activity.findViewById(R.id.fab_start_exercise).getVisibility());
        View icon = tapIcon(0);
        // The selected icon gets this background colour.
        assertEquals(Color.parseColor("#dfb2bbdb"), ((ColorDrawable) icon.getBackground()).getColor());
        assertEquals(" Squat", label());
        // Weight on hardware 1 with metric units: the load starts at 20, is clamped to 1..999 and
        // is labelled Kg.
        assertEquals("20.0 1.0..999.0 Kg", loadRange());
        assertEquals("W_SQUAT", holder.getExerciseID());
        assertEquals(20f, holder.getLoad(), 0f);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fab_start_exercise).getVisibility());
    }

    @Test
    public void loadStepperStoresTheLoad() throws Exception {
        open("11111", 1);
        tapIcon(0);
        load().findViewById(R.id.add_rem_button_add).performClick();
        assertEquals(21f, loadShown(), 0f);
        assertEquals(21f, holder.getLoad(), 0f);
    }

    @Test
    public void loadRangeAndUnitFollowTheExerciseType() throws Exception {
        open("11111", 1);
        holder.setUnits(ApplicationDataHolder.UnitsType.IMPERIAL);
        tapIcon(0);
        // With imperial units the same range is labelled Lb, and the stored load stays 20.
        assertEquals("20.0 1.0..999.0 Lb", loadRange());
        assertEquals(20f, holder.getLoad(), 1e-4f);
        select(R.id.settings_exercise_type, 2);
        tapIcon(0);
        // Isoinertial (position 2) starts at 0.05 within 0.01..0.2 under the units label. One add
        // press moves by 0.01, giving 0.06.
        assertEquals("0.05 0.01..0.2 units", loadRange());
        load().findViewById(R.id.add_rem_button_add).performClick();
        assertEquals(0.06f, loadShown(), 1e-6f);
    }

    @Test
    public void constantForceOnKeiserHardware() throws Exception {
        open("11111", 3);
        assertEquals("Favourites \u2665;Constant force;", items(R.id.settings_exercise_type));
        tapIcon(0);
        // Constant force on Keiser hardware starts at 10 within 1..30.
        assertEquals("10.0 1.0..30.0 units", loadRange());
    }

    @Test
    public void noTargetHidesTheTargetRepetitions() throws Exception {
        open("11111", 1);
        View reps = activity.findViewById(R.id.settings_target_reps);
        assertEquals(View.GONE, reps.getVisibility());
        // Target type 1 shows the target-repetitions stepper, and one add press gives 4. Type 0
        // hides the stepper again.
        select(R.id.settings_target_type, 1);
        assertEquals(View.VISIBLE, reps.getVisibility());
        assertEquals(1, holder.getTargetType());
        reps.findViewById(R.id.add_rem_button_add).performClick();
        assertEquals(4, holder.getTargetReps());
        select(R.id.settings_target_type, 0);
        assertEquals(View.GONE, reps.getVisibility());
        assertEquals(0, holder.getTargetType());
    }

    @Test
    public void heartAddsAndRemovesTheFavourite() throws Exception {
        open("11111", 1);
        tapIcon(0);
        View heart = activity.findViewById(R.id.fab_add_favorite);
        heart.performClick();
        assertTrue(holder.isFavoriteExercise("W_SQUAT"));
        assertEquals(" \u2665 Squat", label());
        select(R.id.settings_exercise_type, 0);
        // Once a favourite is stored, the Favourites type lists a single group holding that
        // exercise's icon.
        assertEquals("Favourite exercises;", items(R.id.settings_group));
        assertEquals(1, icons().getChildCount());
        tapIcon(0);
        assertEquals(" \u2665 Squat", label());
        // A second press on the heart removes the favourite, and the label loses its heart.
        heart.performClick();
        assertFalse(holder.isFavoriteExercise("W_SQUAT"));
        assertEquals(" Squat", label());
    }
}
