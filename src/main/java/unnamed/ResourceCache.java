/*
 * Posts to URLs and downloads files over HttpURLConnection with 10-second connect and read
 * timeouts. Any non-2xx status becomes an IOException. Downloads are remembered by URL in a
 * concurrent map, so later fetches get the stored path without a transfer. close empties the map
 * but leaves the files on disk.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The HTTP side a transaction's AcsClient and ImageDownloader share: posts to the ACS, and fetches each
 * resource URL into a file once (a second request for the same URL waits for the first and gets its file).
 */
public final class ResourceCache {
    private static final int TIMEOUT_MILLIS = 10_000;

    private final Map<String, String> files = new ConcurrentHashMap<>();

    public String post(String url, String contentType, String body) throws IOException {
        HttpURLConnection connection = open(url);
        try {
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = connection.getOutputStream()) {
                // The body is sent as UTF-8 whatever charset contentType names, and the reply is
                // decoded as UTF-8 too.
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            return new String(read(connection), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    public String fetch(String url, File target) {
        // A failed download throws out of computeIfAbsent, so nothing is stored and the next fetch
        // of that URL tries again. For a URL already stored, the target given is ignored and the
        // first path returned.
        return files.computeIfAbsent(url, key -> {
            try {
                HttpURLConnection connection = open(key);
                try (OutputStream out = new FileOutputStream(target)) {
                    out.write(read(connection));
                } finally {
                    connection.disconnect();
                }
                return target.getPath();
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        });
    }

    public void close() {
        files.clear();
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        return connection;
    }

    private static byte[] read(HttpURLConnection connection) throws IOException {
        // Integer division keeps the hundreds digit: 204 / 100 = 2 passes, while 301 / 100 = 3
        // throws.
        if (connection.getResponseCode() / 100 != 2) {
            throw new IOException("HTTP " + connection.getResponseCode() + " from " + connection.getURL());
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // The loop ends at end of stream, when read returns -1.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toByteArray();
        }
    }
}
