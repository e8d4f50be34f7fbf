/*
 * Sends form-encoded POST requests on a shared background pool and delivers the outcome on the
 * main thread. post hands the work to the pool; send encodes the fields, makes the HTTP call and
 * turns a non-2xx status into an IOException. That exception is caught in post and routed to
 * onError. readText is also used elsewhere to read whole streams.
 */
package D3;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Posts form fields to the app's server off the main thread and answers on the main thread:
 * onSuccess with the body of a 2xx answer, onError with a message otherwise.
 */
public class ApiRequest {
    /**
     * Static, so every ApiRequest shares one pool; a cached pool creates threads as needed and
     * reuses idle ones.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    /**
     * Bound to the main looper, so both callbacks run on the UI thread whichever pool thread
     * finished the request.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public interface ApiResponseCallback {
        void onError(String message);

        void onSuccess(String response);
    }

    /**
     * The context is neither kept nor used.
     */
    public ApiRequest(Context context) {
    }

    public void post(String url, Map<String, String> params, ApiResponseCallback callback) {
        EXECUTOR.execute(() -> {
            try {
                String body = send(url, params);
                handler.post(() -> callback.onSuccess(body));
            } catch (IOException e) {
                // Some IOExceptions carry no message; the exception's own string is used instead,
                // so onError never gets null.
                String message = e.getMessage() != null ? e.getMessage() : e.toString();
                handler.post(() -> callback.onError(message));
            }
        });
    }

    private static String send(String url, Map<String, String> params) throws IOException {
        StringBuilder form = new StringBuilder();
        // Keys and values are URL-encoded and joined with '&'. For example, {a: "x y", b: null}
        // becomes "a=x+y&b=", since a null value is sent as empty. The order follows the map's
        // iteration.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Waits up to 15 seconds to connect and 30 seconds for data; a timeout surfaces as an
            // IOException and so reaches onError.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }

            int code = connection.getResponseCode();
            // Only 200..299 counts as success; for example, a 404 becomes "HTTP 404" plus the
            // server's status text, delivered to onError.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }

            try (InputStream in = connection.getInputStream()) {
                return readText(in);
            }
        } finally {
            // Runs on both success and failure paths, releasing the connection after the body has
            // been read or the error thrown.
            connection.disconnect();
        }
    }

    /** The whole stream as UTF-8 text. */
    public static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        // Reads in 8 KB chunks until read returns -1 at end of stream; only the bytes actually
        // read are copied each time.
        for (int read; (read = in.read(chunk)) != -1; ) {
            buffer.write(chunk, 0, read);
        }
        return buffer.toString("UTF-8");
    }
}
