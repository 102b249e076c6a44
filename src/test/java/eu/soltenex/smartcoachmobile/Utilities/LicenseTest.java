/*
 * Tests License.Load on JSON built in code, as plain JUnit with no Robolectric runner. The status
 * code picks a LicenseStatus, the ActiveModules string picks modules, and ExpiryDate decides
 * whether a valid licence is active or expired.
 */
package eu.soltenex.smartcoachmobile.Utilities;

import org.json.JSONObject;
import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Arrays;

import eu.soltenex.smartcoachmobile.Utilities.License.LicenseStatus;
import eu.soltenex.smartcoachmobile.Utilities.License.Modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The licence rules License.Load applies to the licence server's JSON. */
public class LicenseTest {

    /**
     * Fixes the other fields, so each test varies only the status code, expiry text and module
     * bits.
     */
    private static License load(int status, String expiry, String modules) throws Exception {
        License license = new License();
        license.Load(new JSONObject().put("licensestatus", status).put("CustomerName", "Test").put("CustomerMail", "")
                .put("AvailableActivations", 1).put("ExpiryDate", expiry).put("ActiveModules", modules));
        return license;
    }

    @Test
    public void statusesAreReadFromTheCodeAndOnlyValidIsActive() throws Exception {
        // The array is indexed by status code 0 to 6. Code 6, past the known codes, falls back to
        // INEXISTENT, as 0 does.
        LicenseStatus[] expected = {LicenseStatus.INEXISTENT, LicenseStatus.USED_UP, LicenseStatus.EXPIRED,
                LicenseStatus.LOCKED, LicenseStatus.DELETED, LicenseStatus.VALID, LicenseStatus.INEXISTENT};
        for (int code = 0; code < expected.length; code++) {
            License license = load(code, "2099-12-31", "11111");
            assertTrue(license.isLoaded());
            assertEquals(expected[code], license.status);
            // Only code 5 (VALID) is active, and only it grants modules, even with every module
            // bit set.
            assertEquals(code == 5, license.isActive());
            assertEquals(code == 5, license.hasModule(Modules.M1));
        }
        License noStatus = new License();
        // With no keys, Load returns false but the licence stays usable as an inactive INEXISTENT
        // one.
        assertFalse(noStatus.Load(new JSONObject()));
        assertFalse(noStatus.isActive());
        assertEquals(LicenseStatus.INEXISTENT, noStatus.status);
    }

    @Test
    public void moduleBitsGiveTheModules() throws Exception {
        // "10010" is read as binary 18, with the rightmost character as the first module. Bits 1
        // and 4 give the second and fifth values, M2 and D5.
        License license = load(5, "2099-12-31", "10010");
        assertEquals(18, license.getActiveModules());
        assertEquals(Arrays.asList(Modules.M2, Modules.D5), license.activeModules);
        assertTrue(license.hasModule(Modules.M2));
        assertFalse(license.hasModule(Modules.M1));
        // "11111" must give every value, so Modules must have exactly five values.
        assertEquals(Arrays.asList(Modules.values()), load(5, "2099-12-31", "11111").activeModules);
    }

    @Test
    public void expiryDateDecidesActiveAndExpired() throws Exception {
        // The date 2099-12-31 is treated as no expiry. It leaves expiryDate null, and the licence
        // stays active and unexpired.
        License never = load(5, "2099-12-31", "1");
        assertNull(never.expiryDate);
        assertTrue(never.isActive());
        assertFalse(never.isExpired());

        License future = load(5, "2090-06-30", "1");
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2090-06-30"), future.expiryDate);
        assertTrue(future.isActive());
        assertFalse(future.isExpired());

        // A past date makes the licence expired and inactive, and it removes modules even when
        // their bits are set.
        License past = load(5, "2000-01-01", "1");
        assertTrue(past.isExpired());
        assertFalse(past.isActive());
        assertFalse(past.hasModule(Modules.M1));

        // An unparseable date leaves expiryDate null and yields no active modules.
        License badDate = load(5, "soon", "1");
        assertNull(badDate.expiryDate);
        assertEquals(0, badDate.getActiveModules());
    }
}
