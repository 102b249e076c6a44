package eu.soltenex.smartcoachmobile;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import eu.soltenex.smartcoachmobile.BLE.MyBLEService;
import standins.CatalogueServerStandIn;
import standins.LicenceServerStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start, not a test: runs the app in Robolectric as Android would. It resolves the launcher
 * activity from the manifest, runs it and each activity the app then starts, with MyBLEService
 * bound and the stand-ins of stubs/ serving, and writes a screenshot of each screen under
 * target/screens/. Run it with the start command in the README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    /**
     * The qualifiers give a 360 x 640 dp xhdpi screen, so screenshots come out at 720 x 1280 px.
     */
    @Test
    public void start() throws Exception {
        LicenceServerStandIn licenceServer = new LicenceServerStandIn();
        CatalogueServerStandIn catalogueServer = new CatalogueServerStandIn();
        // Both servers start before the app and are stopped in finally, so they stop even when a
        // screen fails.
        licenceServer.start();
        catalogueServer.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            MyBLEService service = Robolectric.setupService(MyBLEService.class);
            // Any bindService call for MyBLEService from an activity then connects to this one
            // instance.
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, MyBLEService.class), service.onBind(new Intent()));

            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            // This is the first activity the manifest offers for the launcher intent.
            ResolveInfo launcher = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
            Intent intent = launch.setClassName(app, launcher.activityInfo.name);
            // The loop ends when an activity waits for the user instead of starting another.
            for (int screen = 1; intent != null; screen++) {
                Activity activity = Robolectric.buildActivity(
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
                // The screenshot is taken after the wait, so it shows the screen as the activity
                // left it.
                Intent next = waitForNextActivity(activity);
                File png = screenshot(activity, screen);
                System.out.println("Screen " + screen + ": " + activity.getClass().getSimpleName() + " -> " + png);
                intent = next;
            }
        } finally {
            licenceServer.stop();
            catalogueServer.stop();
        }
    }

    /** The activity this one starts by itself, or null once it waits for the user. */
    private static Intent waitForNextActivity(Activity activity) throws Exception {
        try {
            // waitFor reports a timeout as an AssertionError; here that only means the activity
            // stays open.
            TestSupport.waitFor(() -> activity.isFinishing());
        } catch (AssertionError waitsForTheUser) {
            return null;
        }
        return shadowOf(activity).getNextStartedActivity();
    }

    private static File screenshot(Activity activity, int screen) throws Exception {
        View root = activity.getWindow().getDecorView();
        // createBitmap rejects a zero size, which a window not yet laid out would give.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the folder is created on the first
        // screen.
        File png = new File("target/screens/" + screen + "-" + activity.getClass().getSimpleName() + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png.getAbsoluteFile();
    }
}
