/*
 * Starts the launcher, SplashActivity, and checks that it downloads the exercise catalogue from a
 * local server into the app's files, then opens either IntroActivity or MainActivity, depending on
 * the stored intro_complete flag. The intro slides and their skip, next and done buttons are
 * tested, and so is reopening the intro from the drawer. The catalogue under stubs/catalogue is
 * the reference each download is compared against byte for byte. Tests that need the server start
 * it through serveCatalogue, and tearDown stops it only if it was started.
 */
package eu.soltenex.smartcoachmobile;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import eu.soltenex.smartcoachmobile.Utilities.ApplicationDataHolder;
import eu.soltenex.smartcoachmobile.Utilities.DownloadString;
import standins.CatalogueServerStandIn;

import static eu.soltenex.smartcoachmobile.TestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher's catalogue download, the intro slides and what opens next. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * The files the server serves; each must turn up at the same relative path under the app's
     * files directory.
     */
    private static final Path CATALOGUE = Paths.get("stubs/catalogue");
    private CatalogueServerStandIn server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Clears the singletons that earlier tests filled before any activity is started.
        resetSingletons();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // Some tests never start the server, so it is null there.
        if (server != null)
            server.stop();
    }

    private void serveCatalogue() throws Exception {
        server = new CatalogueServerStandIn();
        server.start();
    }

    private void introComplete() {
        // commit writes the flag at once, so the launcher started right after reads it.
        app.getSharedPreferences("scsettings", Context.MODE_PRIVATE).edit().putBoolean("intro_complete", true).commit();
    }

    private static boolean storedIntroComplete(Activity activity) {
        return activity.getSharedPreferences("scsettings", Context.MODE_PRIVATE).getBoolean("intro_complete", false);
    }

    /** Starts the launcher and returns what it opens once it finishes. */
    private static Intent launch() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The launcher finishes on its own once its work is done; the intent it started is the
        // screen it picked.
        waitFor(splash::isFinishing);
        return shadowOf(splash).getNextStartedActivity();
    }

    private static void assertOpens(Class<?> expected, Intent intent) {
        assertEquals(expected.getName(), intent.getComponent().getClassName());
    }

    private static List<Path> catalogueFiles() throws Exception {
        // Closing the walk stream releases its directory handles; only regular files are compared.
        try (Stream<Path> files = Files.walk(CATALOGUE)) {
            return files.filter(Files::isRegularFile).collect(Collectors.toList());
        }
    }

    private void assertCatalogueInFilesDir() throws Exception {
        for (Path file : catalogueFiles())
            assertArrayEquals(file.toString(), Files.readAllBytes(file),
                    Files.readAllBytes(app.getFilesDir().toPath().resolve(CATALOGUE.relativize(file).toString())));
    }

    @Test
    public void firstStartDownloadsTheCatalogueAndShowsTheSlides() throws Exception {
        serveCatalogue();
        Intent next = launch();
        assertCatalogueInFilesDir();
        assertOpens(IntroActivity.class, next);

        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, next).setup().get();
        // Each slide is made current and idled before its view is read, so the view of that page
        // exists; title, description and image are looked up by the names slide1 to slide6.
        assertEquals(6, intro.getSlides().size());
        for (int i = 0; i < 6; i++) {
            intro.getPager().setCurrentItem(i);
            idle();
            View slide = intro.getSlides().get(i).getView();
            String n = "slide" + (i + 1);
            assertEquals(app.getString(resource(n + "_title", "string")), ((TextView) slide.findViewById(R.id.slide_title)).getText().toString());
            assertEquals(app.getString(resource(n + "_description", "string")), ((TextView) slide.findViewById(R.id.slide_description)).getText().toString());
            assertEquals(resource(n, "drawable"), shadowOf(((ImageView) slide.findViewById(R.id.slide_image)).getDrawable()).getCreatedFromResId());
            assertEquals(0xff2255a5, ((ColorDrawable) slide.getBackground()).getColor());
        }
    }

    private int resource(String name, String type) {
        return app.getResources().getIdentifier(name, type, app.getPackageName());
    }

    @Test
    public void downloadedTextKeepsItsNonAsciiCharacters() throws Exception {
        serveCatalogue();
        String[] text = new String[1];
        // onFail also fills the slot with the error text, so a failed download ends the wait and
        // shows up in the assertion instead of as a timeout.
        new DownloadString(app.getString(R.string.catalogue_server_url) + "Exercises/exercises.xml", new DownloadString.IDownloadStringResponse() {
            @Override
            public void onComplete(String string) {
                text[0] = string;
            }

            @Override
            public void onFail(Exception e) {
                text[0] = e.toString();
            }
        });
        waitFor(() -> text[0] != null);
        // The whole file is decoded as UTF-8 and must equal the downloaded string.
        assertEquals(new String(Files.readAllBytes(CATALOGUE.resolve("Exercises/exercises.xml")), "UTF-8"), text[0]);
    }

    @Test
    public void skipOrDoneOpensTheMainScreenAndStoresIntroComplete() throws Exception {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // Skip opens MainActivity, finishes the intro and stores the flag.
        intro.findViewById(R.id.skip).performClick();
        assertOpens(MainActivity.class, shadowOf(intro).getNextStartedActivity());
        assertTrue(intro.isFinishing());
        assertTrue(storedIntroComplete(intro));

        // Clears the stored flag so the Done path is checked on its own.
        app.getSharedPreferences("scsettings", Context.MODE_PRIVATE).edit().clear().commit();
        intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // Five Next clicks move from the first slide to the sixth, where Done is visible.
        for (int i = 0; i < 5; i++) {
            intro.findViewById(R.id.next).performClick();
            idle();
        }
        assertEquals(View.VISIBLE, intro.findViewById(R.id.done).getVisibility());
        intro.findViewById(R.id.done).performClick();
        assertOpens(MainActivity.class, shadowOf(intro).getNextStartedActivity());
        assertTrue(intro.isFinishing());
        assertTrue(storedIntroComplete(intro));
    }

    @Test
    public void nextStartGoesStraightToTheMainScreen() throws Exception {
        serveCatalogue();
        introComplete();
        assertOpens(MainActivity.class, launch());
    }

    @Test
    public void drawerTutorialReopensTheSlides() throws Exception {
        MainActivity activity = startMain(app, null).get();
        activity.onNavigationItemSelected(((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_tutorial));
        assertOpens(IntroActivity.class, shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void catalogueServerDownStillStartsWithTheExercisesThere() throws Exception {
        // No server is started, so the download fails and the catalogue already installed must be
        // what ends up in the files directory.
        installCatalogue(app);
        introComplete();
        Intent next = launch();
        assertOpens(MainActivity.class, next);
        assertCatalogueInFilesDir();

        startMain(app, next);
        String exercises = new String(Files.readAllBytes(CATALOGUE.resolve("Exercises/exercises.xml")), "UTF-8");
        // Counts entries by splitting on the opening tag: a text holding 3 of them splits into 4
        // parts, so length minus 1 gives 3.
        assertEquals(exercises.split("<Exercise>").length - 1, ApplicationDataHolder.getInstance(app).getExercises(app).size());
    }
}
