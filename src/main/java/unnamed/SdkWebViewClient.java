package unnamed;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.function.Consumer;

/**
 * Catches the HTML challenge form's submission (to the reserved https://emv3ds/challenge address) and hands its
 * data to the callback instead of loading anything; other navigations are refused.
 */
public final class SdkWebViewClient extends WebViewClient {
    private static final String CHALLENGE_URL = "https://emv3ds/challenge";

    private final Consumer<String> onSubmit;

    public SdkWebViewClient(Consumer<String> onSubmit) {
        this.onSubmit = onSubmit;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri url = request.getUrl();
        if (url.toString().toLowerCase().startsWith(CHALLENGE_URL)) {
            onSubmit.accept(url.getEncodedQuery() != null ? url.getEncodedQuery() : "");
        }
        return true;
    }
}
