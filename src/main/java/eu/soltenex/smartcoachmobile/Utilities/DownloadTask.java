package eu.soltenex.smartcoachmobile.Utilities;

import android.os.AsyncTask;

import java.io.InputStream;
import java.net.URL;

/**
 * Reads the body of an address in chunks on a background thread, handing each chunk to onData
 * there; onDownloadComplete or onFail then follows on the main thread. A cancelled task stops
 * reading and reports neither.
 */
public class DownloadTask extends AsyncTask<String, Void, Exception> {

    private final IDownloadResponse response;

    public DownloadTask(IDownloadResponse response)
    {
        this.response = response;
    }

    @Override
    protected Exception doInBackground(String... addresses) {
        try (InputStream stream = new URL(addresses[0]).openStream()) {
            // One buffer is reused for every read, so onData must use data[0..size) before
            // returning.
            byte [] buffer = new byte[4096];
            int size;
            // Cancellation is checked between chunks, so a running read finishes first.
            while (!isCancelled() && (size = stream.read(buffer)) != -1)
                response.onData(buffer, size);
            return null;
        }
        catch (Exception e) {
            // Returned, not thrown, so onPostExecute can report it on the main thread.
            return e;
        }
    }

    @Override
    protected void onPostExecute(Exception e) {
        // AsyncTask skips onPostExecute for a cancelled task, so neither callback runs then.
        if (e == null)
            response.onDownloadComplete();
        else
            response.onFail(e);
    }

    public interface IDownloadResponse {
        void onData(byte [] data, int size);
        void onDownloadComplete();
        void onFail(Exception e);
    }

    public interface IDownloadCancellable {
        void Cancel();
    }

}
