/*
 * Base class for the challenge screens. onCreate reads the UI customization and the
 * sdkTransactionId from the intent, looks the transaction up in TransactionRegistry and wraps it
 * in a ChallengeController. After creation it reports whether a customization arrived and applies
 * the toolbar colours. Subclasses assign submitButton and whitelistingCheckBox so the shared
 * enable, progress and cancel paths can reach them. Each styling helper uses a colour's dark
 * variant on a dark theme when one is set, and does nothing when its view or customization is
 * missing.
 */
package unnamed;

import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import ru.lorvimex.tds.sdk.R;
import ru.lorvimex.tds.sdk.model.SerializableBitmap;
import ru.lorvimex.tds.sdk.transaction.Transaction;
import ru.lorvimex.tds.sdk.ui.customization.SdkButtonCustomization;
import ru.lorvimex.tds.sdk.ui.customization.SdkLabelCustomization;
import ru.lorvimex.tds.sdk.ui.customization.SdkTextCustomization;
import ru.lorvimex.tds.sdk.ui.customization.SdkToolbarCustomization;
import ru.lorvimex.tds.sdk.ui.customization.SdkUiCustomization;

/**
 * A challenge screen: finds its transaction by the intent's sdkTransactionId, reads the UI customization, and
 * gives the screens the controller, the toolbar with its cancel action and the customization helpers.
 */
public abstract class BaseChallengeActivity extends AppCompatActivity {
    /**
     * This is null when the intent carried no customization, and every helper below checks for
     * that.
     */
    public SdkUiCustomization uiCustomization;
    public ChallengeController challengeController;
    public Button submitButton;
    public CheckBox whitelistingCheckBox;
    public boolean hasInputError;
    private Transaction transaction;
    /**
     * The dialog is kept so onDestroy can dismiss it, because a dialog still showing when its
     * activity is destroyed leaks its window.
     */
    private ProgressDialog progressView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        uiCustomization = (SdkUiCustomization) getIntent().getSerializableExtra("uiCustomization");
        transaction = TransactionRegistry.get(getIntent().getStringExtra("sdkTransactionId"));
        // A new controller is built on every onCreate, including the one that follows a
        // configuration change.
        challengeController = new ChallengeController(transaction);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // onPostCreate runs after onStart, once the subclass's onCreate has finished, so views set
        // up there exist when the customization is applied. The flag is false when no
        // customization arrived.
        onCustomizationReady(uiCustomization != null);
    }

    /** Called once the screen is built; screens apply their customization here. */
    public void onCustomizationReady(boolean isSuccess) {
        // Subclasses that override this must call super, or the toolbar colours are not applied.
        applyToolbarCustomization();
    }

    /** On submission: the controls are disabled and the transaction's progress view shows until it finishes the screen. */
    public void disableUi() {
        setUiEnabled(false);
        // The dialog comes from the transaction, so its look is set there, and it stays shown
        // until onDestroy dismisses it.
        progressView = transaction.getProgressView(this);
        progressView.show();
    }

    @Override
    protected void onDestroy() {
        // The field is null unless disableUi has run.
        if (progressView != null) {
            progressView.dismiss();
        }
        super.onDestroy();
    }

    public void setUiEnabled(boolean enabled) {
        // Either control may be null on a screen that has none, so each one is checked separately.
        if (submitButton != null) {
            submitButton.setEnabled(enabled);
        }
        if (whitelistingCheckBox != null) {
            whitelistingCheckBox.setEnabled(enabled);
        }
    }

    /** The toolbar's title; its cancel action is the options menu's. */
    public void setupToolbar() {
        ActionBar actionBar = getSupportActionBar();
        // The title falls back to the SDK's own string when there is no toolbar customization or
        // its header text is null.
        SdkToolbarCustomization customization = uiCustomization != null ? uiCustomization.getToolbarCustomization() : null;
        if (actionBar != null) {
            actionBar.setTitle(customization != null && customization.getHeaderText() != null ? customization.getHeaderText()
                    : getString(R.string.sdk_challenge_title));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        SdkToolbarCustomization customization = uiCustomization != null ? uiCustomization.getToolbarCustomization() : null;
        // The cancel item is always shown as an action. Its text is the customization's button
        // text when set, and the SDK string otherwise.
        menu.add(Menu.NONE, R.id.sdkCancel, Menu.NONE, customization != null && customization.getButtonText() != null
                ? customization.getButtonText() : getString(R.string.sdk_cancel))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.sdkCancel) {
            // The controls are disabled before abort so the submit button cannot be tapped while
            // the cancellation runs, and then the screen closes itself.
            setUiEnabled(false);
            challengeController.abort();
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only the night bits of uiMode are compared, and only UI_MODE_NIGHT_YES counts as dark, so an
     * undefined night mode is treated as light.
     */
    public boolean isDarkTheme() {
        return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    /** The text styled by the label customization's text colour, size and style. */
    public CharSequence applyLabelCustomization(CharSequence text, SdkLabelCustomization customization) {
        // Null text or a null customization returns the text unchanged, with no spans.
        if (text == null || customization == null) {
            return text;
        }
        SpannableString styled = new SpannableString(text);
        String color = color(customization.getTextColor(), customization.getTextColorDark());
        if (color != null) {
            // Each span covers the whole text, from 0 to its length. The inclusive flags would
            // stretch the style over text inserted at either end.
            styled.setSpan(new ForegroundColorSpan(Color.parseColor(color)), 0, text.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }
        // A font size of 0 or 1 is treated as unset. The true flag makes the size
        // density-independent, so 16 means 16 dp rather than 16 px.
        if (customization.getTextFontSize() > 1) {
            styled.setSpan(new AbsoluteSizeSpan(customization.getTextFontSize(), true), 0, text.length(),
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }
        // The style span is applied even when no colour or size is set, so the customization's
        // style value always takes effect.
        styled.setSpan(new StyleSpan(customization.getTextStyle()), 0, text.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        return styled;
    }

    public void applyTextCustomization(TextView view, SdkTextCustomization customization) {
        if (view == null || customization == null) {
            return;
        }
        String color = color(customization.getTextColor(), customization.getTextColorDark());
        if (color != null) {
            // Color.parseColor throws IllegalArgumentException for a string it cannot read, and
            // nothing here catches it.
            view.setTextColor(Color.parseColor(color));
        }
        if (customization.getTextFontSize() > 1) {
            // Sizes here are in sp, unlike the dp span in applyLabelCustomization, so they follow
            // the user's font scale.
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, customization.getTextFontSize());
        }
        // Typeface.create with a null family name gives the default family in the requested style.
        view.setTypeface(Typeface.create(customization.getTextFontName(), customization.getTextStyle()));
    }

    public void applyToolbarCustomization() {
        // The layout must contain a Toolbar with the id toolbar, or this method changes nothing.
        Toolbar toolbar = findViewById(R.id.toolbar);
        SdkToolbarCustomization customization = uiCustomization != null ? uiCustomization.getToolbarCustomization() : null;
        if (toolbar == null || customization == null) {
            return;
        }
        String background = color(customization.getBackgroundColor(), customization.getBackgroundColorDark());
        if (background != null) {
            toolbar.setBackgroundColor(Color.parseColor(background));
        }
        String textColor = color(customization.getTextColor(), customization.getTextColorDark());
        if (textColor != null) {
            toolbar.setTitleTextColor(Color.parseColor(textColor));
        }
    }

    public void applyHeaderCustomization() {
        // The header view is looked up by id, so layouts without tvChallengeInfoHeader are simply
        // skipped.
        TextView header = findViewById(R.id.tvChallengeInfoHeader);
        SdkLabelCustomization customization = uiCustomization != null ? uiCustomization.getLabelCustomization() : null;
        if (header == null || customization == null) {
            return;
        }
        String color = color(customization.getHeadingTextColor(), customization.getHeadingTextColorDark());
        if (color != null) {
            header.setTextColor(Color.parseColor(color));
        }
        if (customization.getHeadingTextFontSize() > 1) {
            header.setTextSize(TypedValue.COMPLEX_UNIT_SP, customization.getHeadingTextFontSize());
        }
        if (customization.getHeadingTextFontName() != null) {
            // The heading is always set in bold, because no heading style setting is read.
            header.setTypeface(Typeface.create(customization.getHeadingTextFontName(), Typeface.BOLD));
        }
    }

    public void applyButtonCustomization() {
        SdkButtonCustomization customization = uiCustomization != null ? uiCustomization.getButtonCustomization() : null;
        if (submitButton == null || customization == null) {
            return;
        }
        applyTextCustomization(submitButton, customization);
        if (customization.getHeight() > 0) {
            // The height is used as raw pixels, and a value of 0 or less keeps the layout's own
            // height.
            submitButton.getLayoutParams().height = customization.getHeight();
        }
        boolean dark = isDarkTheme();
        // Backgrounds are chosen in this order: bitmap, then drawable resource, then a colour
        // shape. Each dark variant is used on a dark theme only when it is set, so a dark theme
        // with only a light bitmap still uses that bitmap.
        SerializableBitmap bitmap = dark && customization.getBackgroundDrawableDark() != null
                ? customization.getBackgroundDrawableDark() : customization.getBackgroundDrawable();
        int drawableRes = dark && customization.getBackgroundDrawableDarkRes() != 0
                ? customization.getBackgroundDrawableDarkRes() : customization.getBackgroundDrawableRes();
        String background = color(customization.backgroundColor, customization.getBackgroundColorDark());
        if (bitmap != null) {
            submitButton.setBackground(new BitmapDrawable(getResources(), bitmap.getBitmap()));
        } else if (drawableRes != 0) {
            submitButton.setBackgroundResource(drawableRes);
        } else if (background != null) {
            // Only the colour path applies the corner radius; bitmap and resource backgrounds keep
            // their own shape.
            GradientDrawable shape = new GradientDrawable();
            shape.setColor(Color.parseColor(background));
            shape.setCornerRadius(customization.getCornerRadius());
            submitButton.setBackground(shape);
        }
    }

    /** The dark variant on a dark theme when there is one, else the light one (either may be null). */
    private String color(String light, String dark) {
        // An empty dark string counts as unset, so the light value is returned in that case.
        return isDarkTheme() && dark != null && !dark.isEmpty() ? dark : light;
    }
}
