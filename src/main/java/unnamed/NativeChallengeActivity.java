/*
 * Builds a native challenge screen from the intent's extras. Each logo, section and control shows
 * only when its extra is present, and labels are styled through the UI customization when one is
 * set. Header and button styles follow later, in onCustomizationReady. Resend presses go to
 * challengeController. The fields hasInputError, submitButton, whitelistingCheckBox,
 * uiCustomization and challengeController are inherited.
 */
package unnamed;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import ru.lorvimex.tds.sdk.R;
import ru.lorvimex.tds.sdk.model.ResendChallengeIndicator;

/**
 * A native (non-HTML) challenge screen: toolbar, logos, header, info text with its indicator, the screen's fragment,
 * resend control, whitelisting box, submit button and the why-info and expand-info sections.
 */
public abstract class NativeChallengeActivity extends BaseChallengeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.challenge_native_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setupToolbar();

        Intent intent = getIntent();
        // The ACS marks the info text (a wrong entry, a new code sent) with the indicator.
        hasInputError = "Y".equalsIgnoreCase(intent.getStringExtra("challengeInfoTextIndicator"));
        // A null path hides the logo with GONE, so it takes no space.
        showLogo(R.id.ivIssuerLogo, intent.getStringExtra("issuerLogoPath"));
        showLogo(R.id.ivPsLogo, intent.getStringExtra("psLogoPath"));
        ((TextView) findViewById(R.id.tvChallengeInfoHeader)).setText(intent.getStringExtra("challengeInfoHeader"));
        TextView infoText = findViewById(R.id.tvChallengeInfoText);
        infoText.setText(label(intent.getStringExtra("challengeInfoText")));
        // Resource id 0 means no drawable, so the indicator shows only when hasInputError is set;
        // an extra of "y" counts too, since the test ignores case.
        infoText.setCompoundDrawablesRelativeWithIntrinsicBounds(hasInputError ? R.drawable.sdk_info_indicator : 0, 0, 0, 0);
        showExpandable(R.id.tvWhyInfoLabel, R.id.tvWhyInfoText, intent.getStringExtra("whyInfoLabel"), intent.getStringExtra("whyInfoText"));
        showExpandable(R.id.tvExpandInfoLabel, R.id.tvExpandInfoText, intent.getStringExtra("expandInfoLabel"), intent.getStringExtra("expandInfoText"));
        submitButton = findViewById(R.id.btnSubmit);
        submitButton.setText(intent.getStringExtra("submitAuthenticationLabel"));
        whitelistingCheckBox = findViewById(R.id.whitelistingInfoText);
        String whitelistingInfoText = intent.getStringExtra("whitelistingInfoText");
        whitelistingCheckBox.setText(label(whitelistingInfoText));
        // GONE rather than INVISIBLE drops the box from the layout when no whitelisting text was
        // sent.
        whitelistingCheckBox.setVisibility(whitelistingInfoText != null ? View.VISIBLE : View.GONE);
        String resendLabel = intent.getStringExtra("resendInformationLabel");
        TextView resend = findViewById(R.id.btnResend);
        resend.setText(label(resendLabel));
        resend.setVisibility(resendLabel != null ? View.VISIBLE : View.GONE);
        // The UI is disabled before submitting, then the call sends no challenge data, resend
        // indicator YES and oobContinue false.
        resend.setOnClickListener(v -> {
            disableUi();
            challengeController.submit(this, null, ResendChallengeIndicator.YES, false, null);
        });
    }

    @Override
    public void onCustomizationReady(boolean isSuccess) {
        super.onCustomizationReady(isSuccess);
        applyHeaderCustomization();
        applyButtonCustomization();
    }

    @Override
    public void setUiEnabled(boolean enabled) {
        super.setUiEnabled(enabled);
        // Adds the resend control, found by id, to what the base class enables or disables.
        findViewById(R.id.btnResend).setEnabled(enabled);
    }

    /** The text styled by the label customization, when there is one. */
    private CharSequence label(String text) {
        // With no customization the text passes through unchanged, null included.
        return uiCustomization != null ? applyLabelCustomization(text, uiCustomization.getLabelCustomization()) : text;
    }

    private void showLogo(int viewId, String path) {
        ImageView logo = findViewById(viewId);
        // decodeFile returns null for a file it cannot decode, which leaves the view empty but
        // still visible.
        logo.setImageBitmap(path != null ? BitmapFactory.decodeFile(path) : null);
        logo.setVisibility(path != null ? View.VISIBLE : View.GONE);
    }

    /** The label shows when the ACS sent one; pressing it shows or hides its text. */
    private void showExpandable(int labelId, int textId, String label, String text) {
        TextView labelView = findViewById(labelId);
        TextView textView = findViewById(textId);
        labelView.setText(label(label));
        labelView.setVisibility(label != null ? View.VISIBLE : View.GONE);
        textView.setText(label(text));
        // The text starts in whatever visibility the layout gives it; each press flips it between
        // VISIBLE and GONE. When the label is hidden, nothing can reveal the text.
        labelView.setOnClickListener(v -> textView.setVisibility(
                textView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
    }
}
