package eu.soltenex.smartcoachmobile.Utilities;

import android.os.AsyncTask;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * Runs an HTTP GET off the main thread and hands the parsed JSON object to the callback on the
 * main thread; any failure (no network, an HTTP error, a body that is not JSON) hands null.
 */
public class AsyncJsonRequest extends AsyncTask<String, Void, JSONObject> {

    private final JsonCallback callback;

    public AsyncJsonRequest(JsonCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected JSONObject doInBackground(String... urls) {
        // Only the first URL is used; the stream is closed on every path.
        try (InputStream stream = new URL(urls[0]).openStream()) {
            // The "\\A" delimiter makes next() return the whole body as one token; an empty body
            // throws and yields null.
            return new JSONObject(new Scanner(stream, "UTF-8").useDelimiter("\\A").next());
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        // Runs on the main thread; the callback must handle null.
        callback.postResult(result);
    }

    public interface JsonCallback {
        void postResult(JSONObject data);
    }

}
