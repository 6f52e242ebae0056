/*
 * Shows the ACS challenge page in a WebView and sends the page's form data to the challenge
 * controller at most once. The page and an optional refresh page arrive as URL-safe Base64 intent
 * extras, are decoded in onCreate and reloaded on each resume. refreshUi and dataSubmitted survive
 * recreation through the saved instance state, so a recreated activity keeps its choice of page
 * and does not submit twice.
 */
package ru.lorvimex.tds.sdk.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import androidx.appcompat.widget.Toolbar;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.lorvimex.tds.sdk.R;
import ru.lorvimex.tds.sdk.model.ResendChallengeIndicator;
import ru.lorvimex.tds.sdk.ui.view.SdkWebView;

import unnamed.BaseChallengeActivity;
import unnamed.SdkLogger;
import unnamed.SdkUtils;
import unnamed.SdkWebViewClient;

public class HtmlChallengeActivity extends BaseChallengeActivity {

	/**
	 * True when the last pause was not a configuration change, which makes onResume show the
	 * refresh page instead of the original one.
	 */
	public boolean refreshUi = false;

	public final AtomicBoolean dataSubmitted = new AtomicBoolean(false);

	public SdkWebView webView;
	public String acsHtmlRefreshData;
	public String acsHtmlData;



	private void submitHtmlData(String data) {
		
		// Only the first call flips the flag. Later calls, including ones from a recreated
		// activity whose flag was restored as true, are logged and dropped.
		if (dataSubmitted.compareAndSet(false, true)) {
			
			disableUi();
			
			challengeController.submit(this, data, ResendChallengeIndicator.NO, false, null);
		}
		else {
			
			SdkUtils.log(SdkLogger.Level.WARNING,
					"Attempt to submit multiple challenge html data detected. " +
					"Data ignored because another data already submitted.",
					"HtmlChallengeActivity", "onCreate", 67, null);
		}
	}

	@Override
	public void setUiEnabled(boolean enabled) {
		// does nothing
	}

	private void submitHtmlDataOnUiThread(String data) {
		// Posts the submit to the UI thread, so disableUi and the controller call run there
		// whatever thread the web view client calls from.
		runOnUiThread(() -> submitHtmlData(data));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.challenge_html_activity);

		if (savedInstanceState != null) {
			refreshUi = savedInstanceState.getBoolean("refreshUi");
			dataSubmitted.set(savedInstanceState.getBoolean("dataSubmitted"));
		}

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		setupToolbar();

		webView = findViewById(R.id.webView);

		SdkWebViewClient webViewClient = new SdkWebViewClient(this::submitHtmlDataOnUiThread);
		webView.setSdkWebViewClient(webViewClient);

		Intent intent = getIntent();

		String acsHtml = intent.getStringExtra("acsHtml");
		String acsHtmlRefresh = intent.getStringExtra("acsHTMLRefresh");

		if (acsHtml != null) {
			try {
				// Decodes without padding and with the URL-safe alphabet, then reads the bytes as
				// UTF-8.
				acsHtmlData = new String(Base64.decode(acsHtml.getBytes(StandardCharsets.UTF_8.name()), Base64.NO_PADDING | Base64.URL_SAFE),
								StandardCharsets.UTF_8.name());

			} catch(UnsupportedEncodingException e){
				SdkUtils.log(SdkLogger.Level.ERROR, null, "HtmlChallengeActivity", "onCreate", 89, e);
			}
			webView.loadDataWithBaseURL(null, acsHtmlData, "text/html", StandardCharsets.UTF_8.name(), null);
		} else {
			SdkUtils.log(SdkLogger.Level.ERROR, "No HTML data to display. Finishing activity...", "HtmlChallengeActivity", "onCreate", 95, null);
			// With no page to show, the activity closes itself.
			finish();
		}
		
		if (acsHtmlRefresh != null) {
			acsHtmlRefreshData = null;
			try {
				acsHtmlRefreshData = new String(Base64.decode(acsHtmlRefresh.getBytes(StandardCharsets.UTF_8.name()), Base64.NO_PADDING | Base64.URL_SAFE),
						StandardCharsets.UTF_8.name());

			} catch(UnsupportedEncodingException e){
				SdkUtils.log(SdkLogger.Level.ERROR, null, "HtmlChallengeActivity", "onCreate", 108, e);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Rotation and other configuration changes keep the original page. Any other pause, such
		// as leaving the app, marks the next resume for refresh.
		refreshUi = !isChangingConfigurations();
	}

	@Override
	public void onResume() {
		super.onResume();

		// The first resume after onCreate loads the original page again, because refreshUi starts
		// false. The refresh page is used only when its extra was present.
		if (refreshUi && acsHtmlRefreshData != null) {
			webView.loadDataWithBaseURL(null, acsHtmlRefreshData, "text/html", StandardCharsets.UTF_8.name(), null);
		} else {
			webView.loadDataWithBaseURL(null, acsHtmlData, "text/html", StandardCharsets.UTF_8.name(), null);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("refreshUi", refreshUi);
		outState.putBoolean("dataSubmitted", dataSubmitted.get());
	}
}
