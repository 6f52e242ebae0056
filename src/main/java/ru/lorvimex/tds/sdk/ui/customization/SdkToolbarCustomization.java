package ru.lorvimex.tds.sdk.ui.customization;

import java.io.Serializable;

import unnamed.InvalidCustomizationException;
import unnamed.ToolbarCustomization;

/**
 * Toolbar style: header and button texts and a background color with a dark variant, on top of the
 * inherited text style.
 */
public class SdkToolbarCustomization extends SdkTextCustomization implements ToolbarCustomization, Serializable {
    public String headerText;
    public String buttonText;
    public String backgroundColor;
    public String backgroundColorDark;


    /**
     * Get the heading text to be utilized
     *
     * @return The heading text to be utilized.
     */
    public String getHeaderText() {
        return headerText;
    }

    public void setHeaderText(String headerText) throws InvalidCustomizationException {
        // Header and button texts are stored unchecked, and null is accepted.
        this.headerText = headerText;
    }

    /**
     * Get the button text to be utilized.
     *
     * @return The button text to be utilized.
     */
    public String getButtonText() {
        return buttonText;
    }

    public void setButtonText(String buttonText) throws InvalidCustomizationException {
        this.buttonText = buttonText;
    }

    /**
     * Get the background color to be utilized.
     *
     * @return the background color to be utilized.
     */
    public String getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) throws InvalidCustomizationException {
        // Validated, so null is rejected and a set color cannot be cleared through this setter.
        validateHexColorCode(backgroundColor);
        this.backgroundColor = backgroundColor;
    }

    public String getBackgroundColorDark() {
        return backgroundColorDark;
    }

    public void setBackgroundColorDark(String backgroundColorDark) throws InvalidCustomizationException {
        validateHexColorCode(backgroundColorDark);
        this.backgroundColorDark = backgroundColorDark;
    }
}
