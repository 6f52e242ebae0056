/*
 * Holds one customization object for each part of the challenge screen. The class is Serializable
 * so it can travel as an intent extra, which also requires every non-null field to be
 * serializable. The four setters from UiCustomizationApi take interface types but cast them to the
 * Sdk implementations, so any other implementation fails with ClassCastException rather than
 * InvalidCustomizationException. Any part may stay null, and BaseChallengeActivity checks each
 * getter for null before styling.
 */
package ru.lorvimex.tds.sdk.ui.customization;

import java.io.Serializable;

import unnamed.ButtonCustomization;
import unnamed.InvalidCustomizationException;
import unnamed.LabelCustomization;
import unnamed.TextBoxCustomization;
import unnamed.ToolbarCustomization;
import unnamed.UiCustomizationApi;

/** The look of the challenge screens; travels to each screen in its intent. */
public class SdkUiCustomization implements UiCustomizationApi, Serializable {
    public SdkToolbarCustomization toolbarCustomization;
    public SdkLabelCustomization labelCustomization;
    public SdkTextBoxCustomization textBoxCustomization;
    public SdkButtonCustomization buttonCustomization;
    public SdkTextCustomization challengeInfoLabelCustomization;
    public SdkProgressBarCustomization progressBarCustomization;

    @Override
    public void setToolbarCustomization(ToolbarCustomization toolbarCustomization) throws InvalidCustomizationException {
        // The cast is the only check made here, so null passes through and clears this part.
        this.toolbarCustomization = (SdkToolbarCustomization) toolbarCustomization;
    }

    @Override
    public void setLabelCustomization(LabelCustomization labelCustomization) throws InvalidCustomizationException {
        this.labelCustomization = (SdkLabelCustomization) labelCustomization;
    }

    @Override
    public void setTextBoxCustomization(TextBoxCustomization textBoxCustomization) throws InvalidCustomizationException {
        this.textBoxCustomization = (SdkTextBoxCustomization) textBoxCustomization;
    }

    @Override
    public void setButtonCustomization(ButtonCustomization buttonCustomization) throws InvalidCustomizationException {
        this.buttonCustomization = (SdkButtonCustomization) buttonCustomization;
    }

    /**
     * This setter is not declared by UiCustomizationApi, so a caller holding only the interface
     * cannot set this part or the progress bar.
     */
    public void setChallengeInfoLabelCustomization(SdkTextCustomization challengeInfoLabelCustomization) {
        this.challengeInfoLabelCustomization = challengeInfoLabelCustomization;
    }

    public void setProgressBarCustomization(SdkProgressBarCustomization progressBarCustomization) {
        this.progressBarCustomization = progressBarCustomization;
    }

    /**
     * The getters return the stored objects themselves, so a change made to one afterwards also
     * changes this customization.
     */
    public SdkToolbarCustomization getToolbarCustomization() {
        return toolbarCustomization;
    }

    public SdkLabelCustomization getLabelCustomization() {
        return labelCustomization;
    }

    public SdkTextBoxCustomization getTextBoxCustomization() {
        return textBoxCustomization;
    }

    public SdkButtonCustomization getButtonCustomization() {
        return buttonCustomization;
    }

    public SdkTextCustomization getChallengeInfoLabelCustomization() {
        return challengeInfoLabelCustomization;
    }

    public SdkProgressBarCustomization getProgressBarCustomization() {
        return progressBarCustomization;
    }
}
