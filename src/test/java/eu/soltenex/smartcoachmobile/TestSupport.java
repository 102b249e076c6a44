package eu.soltenex.smartcoachmobile;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import eu.soltenex.smartcoachmobile.BLE.MyBLEService;
import standins.SensorModuleStandIn;
import eu.soltenex.smartcoachmobile.Utilities.ApplicationDataHolder;
import eu.soltenex.smartcoachmobile.Utilities.License;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared set-up for the tests: the app keeps process-wide singletons, which Robolectric keeps
 * between tests, so each test starts from fresh ones; MainActivity is started as the system
 * would, with MyBLEService bound.
 */
public final class TestSupport {
    private TestSupport() {
    }

    /** Fresh ApplicationDataHolder and fragment singletons, as in a new process. */
    public static void resetSingletons() throws Exception {
        // The field is found by its name, holder, so renaming it in ApplicationDataHolder fails
        // here at run time with NoSuchFieldException.
        setStatic(ApplicationDataHolder.class, "holder", null);
        // The path is relative to the working directory, so the tests must run from the module
        // folder; if it is missing, list() gives null and the loop throws.
        File dir = new File("src/main/java/eu/soltenex/smartcoachmobile/Fragments");
        for (String name : dir.list()) {
            // Each file name is taken as a top-level class name; any file in Fragments that is not
            // one makes Class.forName throw.
            Class<?> c = Class.forName("eu.soltenex.smartcoachmobile.Fragments." + name.replace(".java", ""));
            for (Field f : c.getDeclaredFields()) {
                // Only static fields whose type is exactly the class itself, that is, its own
                // singleton, are replaced.
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
                    f.setAccessible(true);
                    // Class.newInstance needs a no-argument constructor this class may call; a
                    // new, unattached fragment is stored.
                    f.set(null, c.newInstance());
                }
            }
        }
    }

    /**
     * For static fields only; a value of the wrong type makes Field.set throw
     * IllegalArgumentException.
     */
    static void setStatic(Class<?> c, String field, Object value) throws Exception {
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Stores, as the Activate screen would, a licence loaded from the server's JSON form. */
    public static License storeLicence(Application app, String modulesBits, String expiry) throws Exception {
        License license = new License();
        // Status 5 is VALID, as LicenseTest shows; modulesBits is a string of 0 and 1 digits and
        // expiry is yyyy-MM-dd.
        license.Load(new JSONObject().put("licensestatus", 5).put("CustomerName", "Test")
                .put("CustomerMail", "test@localhost").put("AvailableActivations", 1)
                .put("ExpiryDate", expiry).put("ActiveModules", modulesBits));
        ApplicationDataHolder.getInstance(app).setLicense(license);
        return license;
    }

    /** Copies the catalogue stand-in's data into the files directory, as the launcher downloads it. */
    public static void installCatalogue(Application app) throws Exception {
        Path from = Paths.get("stubs/catalogue");
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                if (Files.isRegularFile(p)) {
                    Path to = app.getFilesDir().toPath().resolve(from.relativize(p).toString());
                    Files.createDirectories(to.getParent());
                    // Files.copy throws if the file already exists, so this runs once per fresh
                    // files directory.
                    Files.copy(p, to);
                }
            }
        }
    }

    /** Starts MainActivity with MyBLEService bound, as the system does. */
    public static ActivityController<MainActivity> startMain(Application app, Intent intent) {
        // The binder is registered before setup, because bindService during start-up must be
        // answered with this service instance.
        MyBLEService service = Robolectric.setupService(MyBLEService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MyBLEService.class), service.onBind(new Intent()));
        ActivityController<MainActivity> controller = intent == null
                ? Robolectric.buildActivity(MainActivity.class)
                : Robolectric.buildActivity(MainActivity.class, intent);
        controller.setup();
        // Runs what start-up posted to the main looper before the caller inspects the activity.
        idle();
        return controller;
    }

    /** Makes the app see no network, so a stored licence is not re-checked at start. */
    public static void offline(Application app) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /** Switches Bluetooth on and puts a sensor-module stand-in of that hardware type in range. */
    public static SensorModuleStandIn module(int hardwareType) {
        BluetoothAdapter.getDefaultAdapter().enable();
        return new SensorModuleStandIn("Module", MODULE_ADDRESS, hardwareType, 1, 2);
    }

    /** Connects the running app to the module, as choosing it on the Connect screen does. */
    public static void connect(MainActivity activity) throws Exception {
        activity.service.connect(MODULE_ADDRESS);
        // Both must hold; the service being available is not enough until the module info is
        // loaded.
        waitFor(() -> activity.service.isServiceAvailable()
                && ApplicationDataHolder.getInstance(activity).getModuleInfo().loaded);
    }

    public static final String MODULE_ADDRESS = "C0:FF:EE:00:22:20";

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets real and looper time pass until the condition holds (background threads, delayed posts). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // A 10 s wall-clock budget; the condition is tested first, so if it already holds, no time
        // passes.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Each round sleeps 10 ms for background threads and moves looper time 50 ms for
            // delayed posts, so 10 s real can be up to about 50 s of looper time.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }
}
