/*
 * Shows a challenge screen where the user types a response and submits it. onCreate takes the info
 * label from the launching intent, formats it when a UI customization exists, and hands it to a
 * ChallengeInfoFragment. onStart and onCustomizationReady style the text field and the info label.
 * A click on submit reads the typed text and the optional whitelisting choice and passes them to
 * challengeController. After an input error, the field refills with the static
 * Transaction.lastDataEntry in the error color. Focusing the field clears that text again and
 * restores the normal color.
 */
package ru.lorvimex.tds.sdk.ui.activity;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ru.lorvimex.tds.sdk.R;
import ru.lorvimex.tds.sdk.model.ResendChallengeIndicator;
import ru.lorvimex.tds.sdk.transaction.Transaction;
import ru.lorvimex.tds.sdk.ui.customization.SdkTextBoxCustomization;
import ru.lorvimex.tds.sdk.ui.customization.SdkTextCustomization;
import ru.lorvimex.tds.sdk.ui.customization.SdkUiCustomization;
import ru.lorvimex.tds.sdk.ui.view.SdkEditText;

import unnamed.ChallengeInfoFragment;
import unnamed.NativeChallengeActivity;

/**
 * Challenge screen where the challenge data is entered through a text field.
 */
public class TextChallengeActivity extends NativeChallengeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        // getStringExtra yields null when the intent carries no such extra, so the label passed on
        // below may be null.
        CharSequence formattedChallengeInfoLabel = intent.getStringExtra("challengeInfoLabel");

        if (uiCustomization != null) {
            // Without a customization the raw extra goes to the fragment unchanged. Otherwise it
            // is replaced by the CharSequence that applyLabelCustomization returns.
            formattedChallengeInfoLabel = applyLabelCustomization(formattedChallengeInfoLabel, uiCustomization.getLabelCustomization());
        }

        Fragment challengeInfoFragment = new ChallengeInfoFragment();
        Bundle bundle = new Bundle();
        // putCharSequence rather than putString, so any styling spans in the formatted label reach
        // the fragment.
        bundle.putCharSequence("challengeInfoLabel", formattedChallengeInfoLabel);
        challengeInfoFragment.setArguments(bundle);

        // replace swaps out whatever fragment already sits in the container. commit schedules the
        // change rather than running it at once.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.challengeFragmentContainer, challengeInfoFragment)
                .commit();

        // Every submit click goes through onSubmitClick, which decides whether a request is sent
        // at all.
        submitButton.setOnClickListener(this::onSubmitClick);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Styling runs again on every start, not only after onCreate. Both methods only set
        // values, so repeating them gives the same result.
        applyTextBoxCustomization();
        applyInfoLabelCustomization();
    }

    /**
     * Submit handler. With no field or null text it only re-enables the screen, so no progress
     * view is shown and no CReq is sent.
     */
    private void onSubmitClick(View v) {
        SdkEditText etChallengeData = findViewById(R.id.etChallengeData);

        //no input field or no text
        if (etChallengeData == null || etChallengeData.getText() == null) {
            setUiEnabled(true);
            return;
        }

        // Reached only when the field and its text exist. The early-return path above calls
        // setUiEnabled(true) instead.
        disableUi();

        //get the challenge entered text that is in the EditText
        String userEntry = etChallengeData.getText().toString();
        // get the user decision (Whitelist indicator: WBC) to send to CReq
        whitelistingCheckBox = findViewById(R.id.whitelistingInfoText);
        // Stays null when the checkbox is hidden. When it is visible, a ticked box sends "Y" and
        // an unticked one sends "N".
        String whitelisting = null;
        if(whitelistingCheckBox.getVisibility() == View.VISIBLE){
            whitelisting = whitelistingCheckBox.isChecked() ? "Y":"N";
        }

        // Sends the entry text, ResendChallengeIndicator.NO and the whitelisting value, which may
        // be null, as computed above.
        challengeController.submit(this, userEntry, ResendChallengeIndicator.NO, false, whitelisting);
    }

    /**
     * Applies all UI customizations of this screen.
     */
    @Override
    public void onCustomizationReady(boolean isSuccess) {
        // isSuccess is not read, so these five steps run the same whether or not loading
        // succeeded. The text box is styled before the info label, as in onStart.
        applyToolbarCustomization();
        applyHeaderCustomization();
        applyButtonCustomization();
        applyTextBoxCustomization();
        applyInfoLabelCustomization();
    }

    /**
     * Applies currently selected UI customization to the infoLabel.
     */
    public final void applyInfoLabelCustomization() {
        // If the current layout has no such view, findViewById returns null and the whole method
        // does nothing.
        TextView infoLabel = findViewById(R.id.tvChallengeInfoLabel);

        if (infoLabel != null && uiCustomization != null && uiCustomization.getChallengeInfoLabelCustomization() != null) {
            SdkTextCustomization textCustomization = uiCustomization.getChallengeInfoLabelCustomization();

            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) infoLabel.getLayoutParams();
            if (params != null) {
                // A width of 0 or less is ignored, so a negative value never replaces the layout
                // width. Margins below are applied whenever they are non-zero, so negative margins
                // pass through and 0 keeps the layout value.
                if (textCustomization.getWidth() > 0) {
                    params.width = textCustomization.getWidth();
                }

                if (textCustomization.getLeftMargin() != 0) {
                    params.leftMargin = textCustomization.getLeftMargin();
                }

                if (textCustomization.getRightMargin() != 0) {
                    params.rightMargin = textCustomization.getRightMargin();
                }

                if (textCustomization.getTopMargin() != 0) {
                    params.topMargin = textCustomization.getTopMargin();
                }

                if (textCustomization.getBottomMargin() != 0) {
                    params.bottomMargin = textCustomization.getBottomMargin();
                }
            }

            // Sets the plain intent extra as the text. The formatting that onCreate applies with
            // applyLabelCustomization is not used for this view.
            infoLabel.setText(getIntent().getStringExtra("challengeInfoLabel"));
            applyTextCustomization(infoLabel, textCustomization);
        }
    }

    /**
     * Applies currently selected UI customization to the EditText field.
     */
    public final void applyTextBoxCustomization() {
        SdkEditText etChallengeData = findViewById(R.id.etChallengeData);

        if (etChallengeData != null) {

            // Without a text box customization, the styling block is skipped. The error-refill and
            // focus-listener steps below still run.
            if (uiCustomization != null && uiCustomization.getTextBoxCustomization() != null) {
                SdkTextBoxCustomization textBoxCustomization = uiCustomization.getTextBoxCustomization();

                // Add lines for dark mode
                if (isDarkTheme() && textBoxCustomization.getBorderColorDark() != null
                        && !TextUtils.isEmpty(textBoxCustomization.getBorderColorDark())) {
                    // In dark theme a non-empty dark border color wins; otherwise the light one is
                    // used. getBorderColor returns "" rather than null, so the isEmpty check is
                    // what skips an unset light color.
                    etChallengeData.setBackgroundTintList(
                            ColorStateList.valueOf(Color.parseColor(textBoxCustomization.getBorderColorDark())));
                } else if (textBoxCustomization.getBorderColor() != null && !TextUtils.isEmpty(textBoxCustomization.getBorderColor())) {
                    etChallengeData.setBackgroundTintList(
                            ColorStateList.valueOf(Color.parseColor(textBoxCustomization.getBorderColor())));
                }

                // Cursor color is only applied on API 29 and above
                if (isDarkTheme() && textBoxCustomization.getCursorColorDark() != null
                        && !TextUtils.isEmpty(textBoxCustomization.getCursorColorDark())) {
                    // On API levels below Q no cursor color is set. When the dark branch is taken
                    // there, the light color is not used as a fallback either.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        etChallengeData.setCursorColor(Color.parseColor(textBoxCustomization.getCursorColorDark()));
                    }
                } else if (textBoxCustomization.getCursorColor() != null && !TextUtils.isEmpty(textBoxCustomization.getCursorColor())) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        etChallengeData.setCursorColor(Color.parseColor(textBoxCustomization.getCursorColor()));
                    }
                }

                //Disable line
                if (textBoxCustomization.getDisableLine()) {
                    // Runs before the background-color step, so a background color set below still
                    // shows even when the line is disabled.
                    etChallengeData.setBackgroundDrawable(null);
                    etChallengeData.setBackground(null);
                }

                //Set no line and background color
                if (isDarkTheme() && textBoxCustomization.getBackgroundColorDark() != null
                        && !TextUtils.isEmpty(textBoxCustomization.getBackgroundColorDark())) {
                    // Clears the tint that the border step may have set, so the fill color is not
                    // tinted over. For example, in dark theme with both borderColorDark and
                    // backgroundColorDark set, the tint is applied and then removed, and only the
                    // fill remains.
                    etChallengeData.setBackgroundTintList(null); //Turn off line
                    if (textBoxCustomization.getCornerRadius() <= 0) { //If corner radius == 0 or less 0 - set only background color
                        etChallengeData.setBackgroundColor(Color.parseColor(textBoxCustomization.getBackgroundColorDark()));
                    } else { //If corner radius more 0 - set background color with corner radius
                        // Both gradient stops use the same color, so the drawable is a solid fill
                        // that can carry rounded corners, which setBackgroundColor cannot.
                        int[] colors = {Color.parseColor(textBoxCustomization.getBackgroundColorDark()),
                                Color.parseColor(textBoxCustomization.getBackgroundColorDark())};
                        GradientDrawable editTextBg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                        // The radius int is passed to setCornerRadius as a float in pixels, with
                        // no dp conversion unlike the height below.
                        editTextBg.setCornerRadius(textBoxCustomization.getCornerRadius());
                        etChallengeData.setBackground(editTextBg);
                    }
                } else if (textBoxCustomization.getBackgroundColor() != null && !TextUtils.isEmpty(textBoxCustomization.getBackgroundColor())) {
                    etChallengeData.setBackgroundTintList(null); //Turn off line
                    if (textBoxCustomization.getCornerRadius() <= 0) {
                        etChallengeData.setBackgroundColor(Color.parseColor(textBoxCustomization.getBackgroundColor()));
                    } else {
                        int[] colors = {Color.parseColor(textBoxCustomization.getBackgroundColor()),
                                Color.parseColor(textBoxCustomization.getBackgroundColor())};
                        GradientDrawable editTextBg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                        editTextBg.setCornerRadius(textBoxCustomization.getCornerRadius());
                        etChallengeData.setBackground(editTextBg);
                    }
                }

                if (textBoxCustomization.getHeight() != 0) {
                    // Height is taken in dp and rounded to pixels. For
                    // example, 48 at density 2.75 gives 48 × 2.75 + 0.5 = 132.5, which becomes 132
                    // px. A height of 0 keeps the layout height.
                    final float scale = getResources().getDisplayMetrics().density;
                    int heightInPx = (int) (textBoxCustomization.getHeight() * scale + 0.5f);
                    etChallengeData.setHeight(heightInPx);
                }

                // Width and margins follow the same rules as the info label: width only when
                // greater than 0, margins when non-zero.
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) etChallengeData.getLayoutParams();
                if (params != null && textBoxCustomization.getWidth() > 0) {
                    params.width = textBoxCustomization.getWidth();
                }
                if (params != null && textBoxCustomization.getLeftMargin() != 0) {
                    params.leftMargin = textBoxCustomization.getLeftMargin();
                }
                if (params != null && textBoxCustomization.getRightMargin() != 0) {
                    params.rightMargin = textBoxCustomization.getRightMargin();
                }
                if (params != null && textBoxCustomization.getTopMargin() != 0) {
                    params.topMargin = textBoxCustomization.getTopMargin();
                }
                if (params != null && textBoxCustomization.getBottomMargin() != 0) {
                    params.bottomMargin = textBoxCustomization.getBottomMargin();
                }
                // Lets the new layout parameter values take effect.
                etChallengeData.requestLayout();
                // Always applied when a customization exists. The default is
                // InputType.TYPE_CLASS_TEXT.
                etChallengeData.setInputType(textBoxCustomization.getInputType());

                applyTextCustomization(etChallengeData, textBoxCustomization);
            }

            // hasInputError comes from the parent class. Together with a stored last entry, it
            // refills the field so the user sees the rejected text.
            if (hasInputError && Transaction.lastDataEntry != null) {
                etChallengeData.setText(Transaction.lastDataEntry);

                //Change text box text color on error
                if (uiCustomization != null && uiCustomization.getTextBoxCustomization() != null && uiCustomization.getTextBoxCustomization().getErrorTextColor() != null) {
                    // The error color stays until the field's focus changes, when
                    // onInputFocusChanged sets the normal text color.
                    etChallengeData.setTextColor(Color.parseColor(uiCustomization.getTextBoxCustomization().getErrorTextColor()));
                }
            }

            // Set on every call, each time replacing the previous listener with one bound to the
            // current field.
            etChallengeData.setOnFocusChangeListener((view, isFocused) -> onInputFocusChanged(etChallengeData, view, isFocused));
        }
    }

    private void onInputFocusChanged(SdkEditText etChallengeData, View view, boolean isFocused) {
        // Clears the field on focus only when its text still equals the stored last entry. Text
        // the user has since changed is kept.
        if (isFocused && etChallengeData.getText() != null && etChallengeData.getText().toString().equals(Transaction.lastDataEntry)) {
            etChallengeData.setText("");
        }

        // Runs on both gaining and losing focus, so the error color applied earlier is replaced
        // whenever a text color is configured.
        if (uiCustomization != null && uiCustomization.getTextBoxCustomization() != null && uiCustomization.getTextBoxCustomization().getTextColor() != null) {
            etChallengeData.setTextColor(Color.parseColor(uiCustomization.getTextBoxCustomization().getTextColor()));
        }
    }
}
