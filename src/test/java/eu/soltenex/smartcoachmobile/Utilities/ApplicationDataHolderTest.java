/*
 * Tests ApplicationDataHolder's favourites list and its conversion of a load from pounds to
 * kilograms. The conversion is applied only when units are imperial and the exercise is a plain
 * weight machine.
 */
package eu.soltenex.smartcoachmobile.Utilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import eu.soltenex.core.SolteNexExercise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ApplicationDataHolderTest {
    /**
     * JUnit makes a new test instance for each test method, so every test starts from its own
     * empty holder.
     */
    private final ApplicationDataHolder holder = new ApplicationDataHolder(RuntimeEnvironment.getApplication());

    @Test
    public void favouritesAreAddedOnceAndRemoved() {
        holder.addFavoriteExercise("A");
        holder.addFavoriteExercise("B");
        // Adding "A" a second time must not duplicate it, and the first-add order is kept.
        holder.addFavoriteExercise("A");
        assertEquals("[A, B]", holder.getFavorites().toString());
        holder.remFavoriteExercise("A");
        assertFalse(holder.isFavoriteExercise("A"));
        assertTrue(holder.isFavoriteExercise("B"));
        assertEquals("[B]", holder.getFavorites().toString());
    }

    @Test
    public void loadIsConvertedFromPoundsOnlyForImperialWeightExercises() throws Exception {
        // Weight is MachineType 1 with no subtype. Spring is type 1 with subtype 4, and flywheel
        // is type 2. Only the first should be converted.
        SolteNexExercise weight = new SolteNexExercise("<Exercise><ID>W</ID><MachineType>1</MachineType></Exercise>");
        SolteNexExercise spring = new SolteNexExercise("<Exercise><ID>S</ID><MachineType>1</MachineType><MachineSubType>4</MachineSubType></Exercise>");
        SolteNexExercise flywheel = new SolteNexExercise("<Exercise><ID>I</ID><MachineType>2</MachineType></Exercise>");
        // 22.0462 lb divided by 2.20462 lb/kg gives 10 kg. The tolerance absorbs float rounding.
        assertEquals(10f, holder.FixLoad(weight, true, 22.0462f), 1e-4f);
        assertEquals(10.0, holder.FixLoadDouble(weight, true, 22.0462), 1e-9);
        assertEquals(22f, holder.FixLoad(weight, false, 22f), 0f);
        // A spring subtype, another machine type or a null exercise all return the load unchanged.
        assertEquals(22f, holder.FixLoad(spring, true, 22f), 0f);
        assertEquals(22.0, holder.FixLoadDouble(flywheel, true, 22.0), 0);
        assertEquals(22f, holder.FixLoad(null, true, 22f), 0f);

        holder.setUnits(ApplicationDataHolder.UnitsType.IMPERIAL);
        // setLoad stores the raw value, and getLoad converts only once a weight exercise is set:
        // 44.0924 / 2.20462 = 20.
        holder.setLoad(44.0924f);
        assertEquals(44.0924f, holder.getLoad(), 0f);
        holder.setExercise(weight);
        assertEquals(20f, holder.getLoad(), 1e-4f);
    }
}
