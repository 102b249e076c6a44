/*
 * Downloads an address and hands the whole response to the caller as one UTF-8 string, using a
 * DownloadTask started in the constructor. Chunks collect in an in-memory buffer until completion,
 * failures are passed on unchanged, and Cancel forwards to the task.
 */
package eu.soltenex.smartcoachmobile.Utilities;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class DownloadString implements DownloadTask.IDownloadCancellable {

    /**
     * Assigned before execute, so Cancel always has a task to forward to.
     */
    private final DownloadTask downloadTask;
    @Override
    public void Cancel() {
        downloadTask.cancel(true);
    }

    public DownloadString(String address, IDownloadStringResponse callback)
    {
        // Holds the entire body in memory until completion, growing with the response size.
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        downloadTask = new DownloadTask(new DownloadTask.IDownloadResponse() {
            @Override
            public void onData(byte [] data, int size) {
                // The bytes are kept as they come and decoded as UTF-8 once complete, so a
                // character split between two chunks still decodes.
                received.write(data, 0, size);
            }

            @Override
            public void onDownloadComplete() {
                callback.onComplete(new String(received.toByteArray(), StandardCharsets.UTF_8));
            }

            @Override
            public void onFail(Exception e) {
                callback.onFail(e);
            }
        });
        downloadTask.execute(address);
    }

    public interface IDownloadStringResponse {
        void onComplete(String string);
        void onFail(Exception e);
    }

}
