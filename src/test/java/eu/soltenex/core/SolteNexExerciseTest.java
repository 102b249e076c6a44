/*
 * Checks how Utilities.getExercisesFromFile turns an Exercises XML document into SolteNexExercise
 * objects. The exercise helper builds each element, the whole string is fed in as UTF-8 bytes, and
 * the test reads back each result's ID, exercise type and FSample.
 */
package eu.soltenex.core;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;

import eu.soltenex.smartcoachmobile.Utilities.Utilities;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SolteNexExerciseTest {
    /**
     * A null subType leaves the MachineSubType element out entirely, which is a different input
     * from passing subtype "0".
     */
    private static String exercise(String id, int machineType, String subType) {
        return "<Exercise><ID>" + id + "</ID><MachineType>" + machineType + "</MachineType>"
                + (subType == null ? "" : "<MachineSubType>" + subType + "</MachineSubType>") + "</Exercise>";
    }

    @Test
    public void typesComeFromMachineTypeAndSubTypeAndUnsupportedSubTypesAreSkipped() throws Exception {
        String xml = "<Exercises>" + exercise("W", 1, null) + exercise("S1", 1, "1") + exercise("K", 1, "2")
                + exercise("S3", 1, "3") + exercise("S", 1, "4") + exercise("W0", 1, "0") + exercise("I", 2, null)
                + "</Exercises>";
        StringBuilder b = new StringBuilder();
        for (SolteNexExercise e : Utilities.getExercisesFromFile(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))) {
            b.append(e.getID()).append(':').append(e.exerciseType).append(':').append(e.FSample).append(' ');
        }
        // S1 and S3 (subtypes 1 and 3) are missing from the result. No subtype or 0 gives Weight,
        // 2 gives ConstantForce and 4 gives Spring, each with FSample 100. Machine type 2 gives
        // Isoinertial with FSample 25.
        assertEquals("W:Weight:100.0 K:ConstantForce:100.0 S:Spring:100.0 W0:Weight:100.0 I:Isoinertial:25.0 ", b.toString());
    }

    @Test
    public void exercisesWithTheSameIdAreOneInAHashSet() throws Exception {
        // Both elements share the ID W and differ only in whether a subtype is present, so a set
        // size of 1 shows they count as equal.
        String xml = "<Exercises>" + exercise("W", 1, null) + exercise("W", 1, "0") + "</Exercises>";
        List<SolteNexExercise> parsed = Utilities.getExercisesFromFile(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        assertEquals(1, new HashSet<>(parsed).size());
    }
}
