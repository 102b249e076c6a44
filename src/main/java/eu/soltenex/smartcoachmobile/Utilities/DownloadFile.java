/*
 * Downloads an address into a file under the app's private files folder, handing the transfer to a
 * DownloadTask started by the constructor. The file and any missing parent folders are created
 * first. If the file cannot be opened, the caller's onFail runs at once and no task is started.
 * Each chunk is written straight to the file, and the stream is closed before the caller hears of
 * completion or failure.
 */
package eu.soltenex.smartcoachmobile.Utilities;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class DownloadFile implements DownloadTask.IDownloadCancellable {

    private DownloadTask downloadTask;
    @Override
    public void Cancel() {
        // No task exists when the output file could not be opened.
        if (downloadTask != null)
            downloadTask.cancel(true);
    }

    public DownloadFile(Context context, String address, String filename, IDownloadFileResponse callback)
    {
        FileOutputStream outputFileStream;
        File outputFile;

        // create the output file
        try {
            outputFile = new File(context.getFilesDir() + "/" + filename);
            // A filename with folders in it, such as "a/b.xml", gets those folders created.
            outputFile.getParentFile().mkdirs();
            outputFileStream = new FileOutputStream(outputFile);
        }
        catch(FileNotFoundException e)
        {
            // This runs inside the constructor, before the caller holds a reference to this
            // object.
            callback.onFail(e);
            return;
        }

        downloadTask = new DownloadTask(new DownloadTask.IDownloadResponse() {
            @Override
            public void onData(byte [] data, int size) {
                try {
                    // A write failure ends the download: the task reports it once through onFail,
                    // which closes the file, and never reports it complete.
                    outputFileStream.write(data, 0, size);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    throw new RuntimeException(e);
                }
            }

            @Override
            public void onDownloadComplete() {
                try {
                    outputFileStream.close();
                    // onComplete is called only after the close succeeds; a close error is
                    // reported through onFail instead.
                    callback.onComplete();
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onFail(e);
                }
            }

            @Override
            public void onFail(Exception e) {
                try {
                    // A close error is only logged, so the caller still receives the original
                    // exception.
                    outputFileStream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                callback.onFail(e);
            }
        });
        downloadTask.execute(address);
    }

    public interface IDownloadFileResponse {
        void onComplete();
        void onFail(Exception e);
    }

}
