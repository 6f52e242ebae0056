package unnamed;

import android.os.AsyncTask;
import android.util.DisplayMetrics;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.lorvimex.tds.sdk.model.ImageUrls;

/** Fetches the logos a CRes names into the cache folder, for the screen to show from the file. */
public final class ImageDownloader {
    public enum ImageType { ISSUER_LOGO, PS_LOGO }

    public final ExecutorService executor = Executors.newFixedThreadPool(2);
    public final ResourceCache client;
    private final String cacheDir;
    private final int densityDpi;

    public ImageDownloader(String cacheDir, int densityDpi, ResourceCache client) {
        this.cacheDir = cacheDir;
        this.densityDpi = densityDpi;
        this.client = client;
    }

    /** The URL for this screen's density, or the nearest one the ACS sent. */
    public String selectUrl(ImageUrls urls) {
        String first = densityDpi <= DisplayMetrics.DENSITY_MEDIUM ? urls.medium
                : densityDpi <= DisplayMetrics.DENSITY_XHIGH ? urls.high : urls.extraHigh;
        if (first != null) {
            return first;
        }
        return urls.high != null ? urls.high : urls.extraHigh != null ? urls.extraHigh : urls.medium;
    }

    /** Starts the download; the task's result is the file's path. */
    public AsyncTask<Void, Void, String> download(String url, String sdkTransactionId, ImageType type) {
        File target = new File(cacheDir, sdkTransactionId + "_" + type.name().toLowerCase() + ".img");
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                return client.fetch(url, target);
            }
        };
        return task.executeOnExecutor(executor);
    }
}
