/*
 * Runs an upload off the main thread: execute() calls onStart on the caller's thread, a new thread
 * runs upload(), and a main-looper Handler delivers its result to onFinished. The public
 * constructor fixes the picture endpoint and JPEG type. The protected one lets a subclass such as
 * SoundUploadTask choose another endpoint and content type; upload() builds the request from those
 * fields and the path.
 */
package app.server;

import android.os.Handler;
import android.os.Looper;

import com.quanenor.terminal.util.AppPreferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Uploads a JPEG to the communication server (AppPreferences.getCommunicationServer()). The
 * result is the file name the server stored it under, which /download-picture?fileName= serves,
 * or "" when the upload failed. The listener hears onFinished on the main thread.
 */
public class PictureUploadTask {

    public interface PictureUploadListener {
        void onStart();

        void onFinished(String result);
    }

    private final String path;
    private final String endpoint;
    private final String contentType;
    private final PictureUploadListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public PictureUploadTask(String path, PictureUploadListener listener) {
        this(path, "upload-picture", "image/jpeg", listener);
    }

    protected PictureUploadTask(String path, String endpoint, String contentType, PictureUploadListener listener) {
        this.path = path;
        this.endpoint = endpoint;
        this.contentType = contentType;
        this.listener = listener;
    }

    public void execute() {
        listener.onStart();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String result = upload();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFinished(result);
                    }
                });
            }
        }).start();
    }

    private String upload() {
        HttpURLConnection connection = null;
        try {
            File file = new File(path);
            // Only the file's own name is sent, encoded: path "/cache/picture_5.jpg" yields
            // "?fileName=picture_5.jpg".
            URL url = new URL("http://" + AppPreferences.getCommunicationServer() + "/" + endpoint + "?fileName="
                    + URLEncoder.encode(file.getName(), "UTF-8"));
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            // Streams the body with a fixed Content-Length instead of buffering it in memory. The
            // bytes copied below must add up to exactly file.length(), or the connection throws an
            // IOException and the result is "".
            connection.setFixedLengthStreamingMode(file.length());
            // A missing or unreadable file fails here with an IOException. The body is written and
            // closed before getResponseCode(), which then reads the server's answer.
            try (InputStream in = new FileInputStream(file); OutputStream out = connection.getOutputStream()) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "";
            }
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                // The stored name is the answer's first line, trimmed; an empty body gives "", the
                // same as a failure.
                String line = reader.readLine();
                return line != null ? line.trim() : "";
            }
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
