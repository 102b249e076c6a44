package eu.soltenex.smartcoachmobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import eu.soltenex.smartcoachmobile.Utilities.DownloadFile;
import eu.soltenex.smartcoachmobile.Utilities.DownloadString;

/**
 * Launcher: downloads the exercise catalogue (an index of relative paths, one a line, then each
 * path into the files directory), then opens the intro slides on the first start, else the main
 * screen. A failure opens the next screen at once with the files already there.
 */
public class SplashActivity extends Activity {

    /**
     * Number of catalogue files still downloading; reaching 0 opens the next screen.
     */
    private int pending;
    private boolean opened;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final String catalogue = getString(R.string.catalogue_server_url);
        new DownloadString(catalogue + "index", new DownloadString.IDownloadStringResponse() {
            @Override
            public void onComplete(String index) {
                // An empty index means nothing to download.
                if (index.trim().isEmpty()) {
                    openNext();
                    return;
                }
                // Whitespace around line breaks and blank lines is dropped, so "a.json \r\n\n
                // b.png" gives a.json and b.png.
                String[] paths = index.trim().split("\\s*\n\\s*");
                // Set before any download starts so an early completion cannot reach 0 too soon.
                pending = paths.length;
                for (String path : paths) {
                    new DownloadFile(SplashActivity.this, catalogue + path, path, new DownloadFile.IDownloadFileResponse() {
                        @Override
                        public void onComplete() {
                            // Only the last successful file opens the next screen.
                            if (--pending == 0)
                                openNext();
                        }

                        @Override
                        public void onFail(Exception e) {
                            // The first failure opens the next screen; later downloads still
                            // finish but openNext returns at once.
                            openNext();
                        }
                    });
                }
            }

            @Override
            public void onFail(Exception e) {
                openNext();
            }
        });
    }

    private void openNext() {
        // Several callbacks can arrive; this makes the next screen open only once.
        if (opened)
            return;
        opened = true;

        // False by default, so the first start shows the intro.
        boolean introComplete = getSharedPreferences("scsettings", Context.MODE_PRIVATE).getBoolean("intro_complete", false);
        startActivity(new Intent(this, introComplete ? MainActivity.class : IntroActivity.class));
        // Finished so Back does not return to the splash screen.
        finish();
    }
}
