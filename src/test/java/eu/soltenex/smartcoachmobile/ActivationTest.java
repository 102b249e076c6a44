/*
 * Drives the Activate screen and the licence checks of MainActivity under Robolectric, with a
 * licence server started before and stopped after each test. Each test stores or builds a licence
 * through TestSupport and ApplicationDataHolder, starts MainActivity, then reads which activation
 * panel is visible, the texts shown, and any snackbar or toast. The helpers fetch
 * ActivateFragment's view again on every call, so a screen reopened through the drawer is read
 * afresh. open idles the main looper after selecting a drawer item so the fragment change is done
 * before asserting.
 */
package eu.soltenex.smartcoachmobile;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.time.Duration;

import eu.soltenex.smartcoachmobile.Fragments.ActivateFragment;
import eu.soltenex.smartcoachmobile.Fragments.ConnectFragment;
import eu.soltenex.smartcoachmobile.Utilities.ApplicationDataHolder;
import eu.soltenex.smartcoachmobile.Utilities.License;
import standins.LicenceServerStandIn;

import static eu.soltenex.smartcoachmobile.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Activate screen, the licence server's answers and the licensed modules. */
@RunWith(RobolectricTestRunner.class)
public class ActivationTest {

    /**
     * Started in setUp and stopped in tearDown, so it is listening in every test whether or not
     * that test goes on to contact it.
     */
    private final LicenceServerStandIn server = new LicenceServerStandIn();
    private Application app;
    private ApplicationDataHolder holder;

    @Before
    public void setUp() throws Exception {
        resetSingletons();
        app = RuntimeEnvironment.getApplication();
        holder = ApplicationDataHolder.getInstance(app);
        server.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private View activateView() {
        return ActivateFragment.getIstance().getView();
    }

    /**
     * Counts only VISIBLE, so a GONE or INVISIBLE panel is hidden. The lookup goes through
     * activateView, so it fails if the Activate screen has no view yet.
     */
    private boolean shown(int panel) {
        return activateView().findViewById(panel).getVisibility() == View.VISIBLE;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void open(MainActivity activity, int item) {
        activity.onNavigationItemSelected(((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(item));
        idle();
    }

    @Test
    public void unlicensedStartSendsTheCodeAndShowsTheRefusal() throws Exception {
        MainActivity activity = startMain(app, null).get();
        assertTrue(shown(R.id.activation_layout_active));
        Button button = (Button) activateView().findViewById(R.id.activation_button);
        EditText code = (EditText) activateView().findViewById(R.id.activation_text);
        code.requestFocus(); // the user taps the field; Robolectric's getCurrentFocus needs telling
        shadowOf(activity).setCurrentFocus(code);

        code.setText("AB12345");
        button.performClick();
        // The button stays disabled while the code is being sent. Waiting for it to turn back on
        // means the server's answer has been handled.
        assertFalse(button.isEnabled());
        waitFor(button::isEnabled);
        // The typed code is kept in the holder even though the server refuses it.
        assertEquals("AB12345", holder.getActivationCode());
        assertEquals(app.getString(R.string.activation_inexistent), snackbar(activity));

        // An empty code sent through the keyboard's send action takes the same request path and
        // ends in the same refusal.
        code.setText("");
        code.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertFalse(button.isEnabled());
        waitFor(button::isEnabled);
        assertEquals(app.getString(R.string.activation_inexistent), snackbar(activity));
    }

    private static String snackbar(MainActivity activity) {
        // Idles the main looper for one second so the snackbar exists in the decor view before its
        // text is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return text(activity.getWindow().getDecorView(), R.id.snackbar_text);
    }

    @Test
    public void expiredOrDeactivatedLicenceShowsItsPanelAndTheCode() throws Exception {
        // A licence dated 2000-01-01 is past, so the Activate screen opens on the expired panel
        // with the stored code filled into the field.
        storeLicence(app, "11111", "2000-01-01");
        holder.setActivationCode("AB12345");
        offline(app);
        MainActivity activity = startMain(app, null).get();
        assertTrue(shown(R.id.activation_layout_expired));
        assertFalse(shown(R.id.activation_layout_active));
        assertEquals("AB12345", text(activateView(), R.id.activation_text));

        License locked = new License();
        // A licence loaded with licensestatus 3 shows the de-activated panel, in place of the
        // expired one, once the screen is reopened.
        locked.Load(new JSONObject().put("licensestatus", 3));
        holder.setLicense(locked);
        open(activity, R.id.nav_activate);
        assertTrue(shown(R.id.activation_layout_de_activated));
        assertFalse(shown(R.id.activation_layout_expired));
    }

    @Test
    public void validLicenceShowsTheActivatedScreen() throws Exception {
        BluetoothAdapter.getDefaultAdapter().enable(); // Connect is left, which needs its scan started
        // A 2099-12-31 expiry is shown as the never-expire text. The 2090-06-30 licence below is
        // shown as a date formatted by the default DateFormat.
        storeLicence(app, "00011", "2099-12-31");
        holder.setActivationCode("AB12345CD");
        offline(app);
        MainActivity activity = startMain(app, null).get();
        open(activity, R.id.nav_activate);
        // AB12345CD is displayed split after the second and fifth characters.
        assertEquals("AB-123-45CD", text(activateView(), R.id.activation_code));
        assertEquals(app.getString(R.string.activation_never_expire), text(activateView(), R.id.activation_data_valid));
        // Each 1 in the licence string adds one module line. Here the last two characters give M1
        // and M2; below, the first and third give D1 and D3.
        assertEquals("M1 Feedback & recording\nM2 Analysis", text(activateView(), R.id.activation_modules));

        // storeLicence returns the License it stored, whose expiryDate builds the expected date
        // text.
        License dated = storeLicence(app, "10100", "2090-06-30");
        open(activity, R.id.nav_activate);
        assertEquals(DateFormat.getDateInstance().format(dated.expiryDate), text(activateView(), R.id.activation_data_valid));
        assertEquals("D1 Weight devices\nD3 Other devices", text(activateView(), R.id.activation_modules));
    }

    @Test
    public void startupRecheckOfAStoredLicenceIsRefused() throws Exception {
        // offline is not called here, so startup re-checks the stored licence with the server. The
        // refusal leaves the licence inactive even though its date has not passed.
        storeLicence(app, "11111", "2099-12-31");
        holder.setActivationCode("AB12345");
        startMain(app, null);
        // The controller is not used. Waiting until ActivateFragment has a view shows that the app
        // moved to the Activate screen after the refusal.
        waitFor(() -> activateView() != null);
        assertTrue(shown(R.id.activation_layout_de_activated));
        assertEquals("AB12345", text(activateView(), R.id.activation_text));
        assertFalse(holder.getLicense().isActive());
    }

    @Test
    public void trainingAndAnalyseNeedTheirModules() throws Exception {
        // With the last two characters 0 (no M1 or M2 line, as in the activated-screen test),
        // Training and Analyse each answer with a toast and the Connect screen stays in place.
        storeLicence(app, "01100", "2099-12-31");
        offline(app);
        MainActivity activity = startMain(app, null).get();
        open(activity, R.id.nav_training);
        assertEquals(app.getString(R.string.train_license_not_allowed), ShadowToast.getTextOfLatestToast());
        open(activity, R.id.nav_analyze);
        assertEquals(app.getString(R.string.analyze_license_not_allowed), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_destination) instanceof ConnectFragment);
    }
}
