/*
 * Tests the AddRemValues view on its own under Robolectric. Values set out of range are clamped to
 * the minimum and maximum, and a maximum of 0 sets no upper limit. The change callback hears steps
 * but not direct sets. A float stepper shows its sum as written.
 */
package eu.soltenex.smartcoachmobile.UI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Application;

import eu.soltenex.smartcoachmobile.R;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AddRemValuesTest {
    @Test
    public void valuesAreClampedToTheRange() {
        AddRemValues values = new AddRemValues(RuntimeEnvironment.getApplication());
        List<String> changes = new ArrayList<>();
        values.addOnChange(changes::add);
        values.setMinVal(1);
        values.setMaxVal(10);
        values.setStepIncrement(4);
        // With max 10, setting 50 is clamped down to 10, and -5 is clamped up to the minimum 1.
        values.setValue(50);
        assertEquals("10", values.getValue());
        values.setValue(-5);
        assertEquals("1", values.getValue());
        // Only decrement and increment reach the callback. The decrement at 1 still reports "1".
        // From 8, one step of 4 reaches 12 and reports the clamped 10, and the next step reports
        // 10 again. The three setValue calls add nothing.
        values.decrement();
        values.setValue(8);
        values.increment();
        values.increment();
        assertEquals("[1, 10, 10]", changes.toString());
        // A maximum of 0 is taken as no upper bound, so 5000 is kept.
        values.setMaxVal(0);
        values.setValue(5000);
        assertEquals("5000", values.getValue());
    }

    @Test
    public void builtFromCodeItHasOneSetOfViewsAndFloatStepsShowAsWritten() {
        Application app = RuntimeEnvironment.getApplication();
        // Built from code, the view must hold exactly four children.
        assertEquals(4, new AddRemValues(app).getChildCount());
        AddRemValues values = new AddRemValues(app, Robolectric.buildAttributeSet().addAttribute(R.attr.is_float, "true").build());
        values.setStepIncrement(0.1f);
        // One step of 0.1 must read "0.1", without extra float digits.
        values.increment();
        assertEquals("0.1", values.getValue());
    }
}
