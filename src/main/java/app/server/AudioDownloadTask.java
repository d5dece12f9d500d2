/*
 * Splits the work between threads: execute() reports onStart on the caller's thread and runs
 * download() on a new thread. The result is then posted through a main-looper Handler to
 * onFinished. Each execute() call starts its own thread and its own request.
 */
package app.server;

import android.os.Handler;
import android.os.Looper;

import com.quanenor.terminal.app.MyApplication;
import com.quanenor.terminal.util.AppPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Downloads a dispatcher's audio message (label = its file name on the communication server,
 * count = the base number that recorded it) into the app's cache. The listener hears onFinished
 * with the local path, or "" when the download failed, on the main thread.
 */
public class AudioDownloadTask {

    public interface DownloadListener {
        void onStart();

        void onFinished(String filePath);
    }

    private final String label;
    private final int count;
    private final DownloadListener listener;
    /**
     * Bound to the main looper whatever thread builds the task, so onFinished never runs on the
     * download thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public AudioDownloadTask(String label, int count, DownloadListener listener) {
        this.label = label;
        this.count = count;
        this.listener = listener;
    }

    public void execute() {
        listener.onStart();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String result = download();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFinished(result);
                    }
                });
            }
        }).start();
    }

    private String download() {
        HttpURLConnection connection = null;
        // The name is the base number, an underscore and the label's last path segment: count 12
        // and label "a/msg.3gp" give "12_msg.3gp". Downloading the same pair again overwrites that
        // file.
        File file = new File(MyApplication.getInstance().getCacheDir(), count + "_" + new File(label).getName());
        try {
            // The whole label, encoded, goes into the query; only the local file name is
            // shortened.
            URL url = new URL("http://" + AppPreferences.getCommunicationServer() + "/download-audio?fileName="
                    + URLEncoder.encode(label, "UTF-8"));
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // A non-200 status returns before the file is opened, so no empty file is left behind.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "";
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                // Copies until read() returns -1 at the end of the body; the buffer is never
                // empty, so read() does not return 0.
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            // Removes a partly written file; when the failure came before the file was created,
            // this does nothing.
            file.delete();
            return "";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
