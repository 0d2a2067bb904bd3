/*
 * Turns a source string into a local file path for an AsyncResponse: remote sources are fetched on
 * the thread pool into the shared download folder, and local ones are passed through at once. A
 * download's result reaches processFinish on the main thread through onPostExecute.
 */
package tw.net.renneno.hongu.general;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/** Downloads one URL into the app's download folder; delegate gets the local path, or "" on failure. */
public class DownloadTask extends AsyncTask<String, Void, String> {
    public AsyncResponse delegate;

    // Hands delegate the local path of src, downloading it first when remote.
    public static void getLocalFile(String src, AsyncResponse delegate) {
        // Any string starting with "http", https included, counts as remote; anything else is
        // answered synchronously, before this method returns.
        if (src.startsWith("http")) {
            DownloadTask downloadTask = new DownloadTask();
            downloadTask.delegate = delegate;
            // The thread pool lets several downloads run at once instead of waiting in AsyncTask's
            // serial executor.
            downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, src);
        } else {
            delegate.processFinish(src);
        }
    }

    @Override
    protected String doInBackground(String... urls) {
        File dir = Common.getDownloadFolder();
        // The file is named by the URL's last path segment, so two URLs ending in the same name
        // write the same file.
        File file = new File(dir, Uri.parse(urls[0]).getLastPathSegment());
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return "";
            dir.mkdirs();
            Common.copy(connection.getInputStream(), new FileOutputStream(file));
            return file.getPath();
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    @Override
    protected void onPostExecute(String output) {
        delegate.processFinish(output);
    }
}
