/*
 * Exercises the Connect screen and the module connection in MainActivity: scanning, picking a
 * device, the battery display, the battery poll timer, disconnecting, the device-info screen, and
 * connecting from an NFC tag. setUp stores a full licence, calls offline and prepares a module
 * with TestSupport.module(3), which the tests later see reported as Keiser hardware; start then
 * launches MainActivity. Scans are advanced by idling the main looper for 11 seconds. Private
 * fields of the activity and the holder are read by reflection to check that the timer and the
 * callbacks are cleaned up.
 */
package eu.soltenex.smartcoachmobile.BLE;

import static eu.soltenex.smartcoachmobile.TestSupport.idle;
import static eu.soltenex.smartcoachmobile.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import eu.soltenex.smartcoachmobile.MainActivity;
import eu.soltenex.smartcoachmobile.R;
import eu.soltenex.smartcoachmobile.TestSupport;
import eu.soltenex.smartcoachmobile.Fragments.SettingsFragment;
import eu.soltenex.smartcoachmobile.Utilities.ApplicationDataHolder;
import standins.SensorModuleStandIn;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    private Application app;
    private SensorModuleStandIn module;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        TestSupport.storeLicence(app, "11111", "2099-12-31");
        TestSupport.offline(app);
        // Kept so the battery level and charging state can be changed while the app stays
        // connected.
        module = TestSupport.module(3);
    }

    private void start() {
        activity = TestSupport.startMain(app, null).get();
    }

    private void navigate(int id) {
        NavigationView nav = (NavigationView) activity.findViewById(R.id.nav_view);
        activity.onNavigationItemSelected(nav.getMenu().findItem(id));
        idle();
    }

    private <T> T view(int id) {
        return (T) activity.findViewById(id);
    }

    private MenuItem battery() {
        return ((Toolbar) view(R.id.toolbar)).getMenu().findItem(R.id.menu_item_battery);
    }

    private void endScan() {
        // Eleven seconds of looper time lets a running scan finish. Afterwards the search button
        // is enabled again and shows its start text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
    }

    @Test
    public void searchChooseAndConnectLoadsModuleAndOpensSettings() throws Exception {
        start();
        // The scan that the Connect screen starts on opening is ended first, so the Search click
        // starts a new one.
        endScan();
        Button search = view(R.id.search);
        Button connect = view(R.id.connect);
        ListView list = view(R.id.list_devices);
        TextView status = view(R.id.connect_status);
        search.performClick();
        idle();
        assertEquals(app.getString(R.string.on_searching), search.getText().toString());
        assertFalse(search.isEnabled());
        // Each list row is the device name and its address on two lines.
        assertEquals("Module\n" + TestSupport.MODULE_ADDRESS, list.getAdapter().getItem(0));
        endScan();
        assertEquals(app.getString(R.string.start_search), search.getText().toString());
        assertTrue(search.isEnabled());
        assertFalse(connect.isEnabled());

        // Picking a row is what enables Connect; until then it stays disabled.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(connect.isEnabled());
        connect.performClick();
        // Connecting completes asynchronously, so the test polls until the holder reports the
        // module info loaded. It then idles so the status text and the switch to Settings have
        // happened.
        waitFor(() -> ApplicationDataHolder.getInstance(app).getModuleInfo().loaded);
        idle();
        assertEquals("Module", status.getText().toString());
        ApplicationDataHolder.ModuleInfo info = ApplicationDataHolder.getInstance(app).getModuleInfo();
        assertEquals(ApplicationDataHolder.ModuleInfo.HardwareType.Keiser, info.type);
        assertEquals("1.2", info.getVersion());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_destination) instanceof SettingsFragment);
    }

    @Test
    public void batteryItemShowsPercentageAndBandIcon() throws Exception {
        start();
        TestSupport.connect(activity);
        // Each boundary value is checked once: 66 maps to menu_item_battery100, 33 to battery066,
        // 5 to battery033 and 4 to battery000. 101, sent with charging on, maps to battery_charge.
        int[][] bands = {{66, R.drawable.menu_item_battery100}, {33, R.drawable.menu_item_battery066},
                {5, R.drawable.menu_item_battery033}, {4, R.drawable.menu_item_battery000},
                {101, R.drawable.menu_item_battery_charge}};
        for (int[] band : bands) {
            module.setBattery(band[0]);
            // Charging is switched on only for 101, the value the holder reports while charging,
            // as the device-info test shows.
            module.setCharging(band[0] == 101);
            activity.UpdateBattery();
            String title = app.getString(R.string.battery_percentage, band[0]);
            // title is a fresh local in each pass so the lambda can capture it. The wait covers
            // the asynchronous battery read.
            waitFor(() -> title.equals(battery().getTitle().toString()));
            assertTrue(battery().isVisible());
            assertEquals(band[1], shadowOf(battery().getIcon()).getCreatedFromResId());
        }
    }

    /**
     * Looks only at fields declared on the owner's runtime class itself; an inherited field is not
     * found and NoSuchFieldException is thrown.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /**
     * A cancelled java.util.Timer rejects any new schedule with IllegalStateException. If
     * scheduling succeeds, the timer is still alive and the test fails.
     */
    private static void assertCancelled(Timer timer) {
        try {
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                }
            }, 60000);
            fail("battery poll still running");
        } catch (IllegalStateException cancelled) {
        }
    }

    @Test
    public void batteryPollAndExerciseCallbackEndWithTheActivity() throws Exception {
        ActivityController<MainActivity> controller = TestSupport.startMain(app, null);
        activity = controller.get();
        TestSupport.connect(activity);
        Timer first = (Timer) field(activity, "timer");
        // The service-available broadcast makes the activity install a new timer. Waiting for the
        // field to change and then finding the old timer cancelled shows that the earlier poll
        // does not keep running alongside the new one.
        app.sendBroadcast(new Intent("com.rfduino.ACTION_SERVICE_AVAILABLE").setPackage(app.getPackageName()));
        waitFor(() -> field(activity, "timer") != first);
        assertCancelled(first);
        Timer second = (Timer) field(activity, "timer");
        // Destroying through the controller runs the activity's teardown. That teardown must
        // cancel the current timer and leave no exercise-set callbacks in the holder.
        controller.destroy();
        assertCancelled(second);
        assertEquals(0, ((List<?>) field(ApplicationDataHolder.getInstance(app), "exerciseSetCallbacks")).size());
    }

    @Test
    public void leavingConnectWhileBluetoothSwitchesOnLetsTheNextSearchRun() throws Exception {
        // Bluetooth starts off. After leaving Connect for the guide and coming back, the search is
        // running and lists the module, so the first visit does not block the next search.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        start();
        navigate(R.id.nav_guide);
        navigate(R.id.nav_connect);
        assertEquals(app.getString(R.string.on_searching), ((Button) view(R.id.search)).getText().toString());
        ListView list = view(R.id.list_devices);
        assertEquals("Module\n" + TestSupport.MODULE_ADDRESS, list.getAdapter().getItem(0));
    }

    @Test
    public void disconnectShowsNotConnectedAndHidesBattery() throws Exception {
        start();
        TestSupport.connect(activity);
        // The battery item is shown only once the module is connected and a battery value has
        // arrived.
        waitFor(() -> battery().isVisible());
        navigate(R.id.nav_connect);
        ((Button) view(R.id.disconnect)).performClick();
        // Disconnecting is asynchronous. Polling until the service reports no device keeps the
        // following checks from running too early.
        waitFor(() -> !activity.service.isConnectedToDevice());
        assertEquals(app.getString(R.string.connect_status_not_connected),
                ((TextView) view(R.id.connect_status)).getText().toString());
        assertFalse(battery().isVisible());
    }

    @Test
    public void deviceInfoShowsTypeVersionAndBattery() throws Exception {
        // The battery is set before connecting, so the first read after connecting gives 42, shown
        // as 42%.
        module.setBattery(42);
        start();
        TestSupport.connect(activity);
        waitFor(() -> ApplicationDataHolder.getInstance(app).getModuleInfo().getBatteryPercentage() == 42);
        navigate(R.id.nav_device_info);
        assertEquals(ApplicationDataHolder.ModuleInfo.HardwareType.Keiser.getDescription(), ((TextView) view(R.id.di_type)).getText().toString());
        assertEquals("1.2", ((TextView) view(R.id.di_version)).getText().toString());
        assertEquals("42%", ((TextView) view(R.id.di_battery)).getText().toString());

        module.setCharging(true);
        activity.UpdateBattery();
        // Charging makes the holder report 101, which the device-info screen shows as the charging
        // text instead of a percentage.
        waitFor(() -> ApplicationDataHolder.getInstance(app).getModuleInfo().getBatteryPercentage() == 101);
        navigate(R.id.nav_device_info);
        assertEquals(app.getString(R.string.battery_charging), ((TextView) view(R.id.di_battery)).getText().toString());
    }

    @Test
    public void nfcTagWithModuleAddressConnects() throws Exception {
        start();
        // The tag's MIME record carries the module address as its payload. The intent goes to
        // onNewIntent just as a discovered NDEF message would.
        NdefRecord record = NdefRecord.createMime("text/plain", TestSupport.MODULE_ADDRESS.getBytes());
        activity.onNewIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {new NdefMessage(record)}));
        waitFor(() -> ApplicationDataHolder.getInstance(app).getModuleInfo().loaded);
        assertEquals("Module", activity.service.getDeviceName());
    }
}
