package ru.lorvimex.tds.sdk.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import unnamed.SdkWebViewClient;

/** The HTML challenge's web view: no JavaScript, and its form submission goes to the SDK's client. */
public class SdkWebView extends WebView {
    public SdkWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSdkWebViewClient(SdkWebViewClient client) {
        setWebViewClient(client);
    }
}
