package eu.soltenex.smartcoachmobile.Utilities;

/**
 * Collects a download into a string in memory.
 */
public class DownloadString implements DownloadTask.IDownloadCancellable {

    private final DownloadTask downloadTask;
    @Override
    public void Cancel() {
        downloadTask.cancel(true);
    }

    public DownloadString(String address, IDownloadStringResponse callback)
    {
        StringBuilder builder = new StringBuilder();
        downloadTask = new DownloadTask(new DownloadTask.IDownloadResponse() {
            @Override
            public void onData(byte [] data, int size) {
                // Each byte is cast to a char, which only decodes single-byte text correctly.
                // Negative bytes become chars in the U+FF80–U+FFFF range, so non-ASCII input is
                // garbled.
                for(int i=0; i<size; i++)
                    builder.append((char)data[i]);
            }

            @Override
            public void onDownloadComplete() {
                callback.onComplete(builder.toString());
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
