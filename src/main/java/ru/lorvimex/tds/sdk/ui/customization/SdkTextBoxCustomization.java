/*
 * Holds the style settings for the challenge text field. These cover border, background and cursor
 * colors with dark variants, border width, height, corner radius, a flag to remove the underline,
 * input type and error text color. Font, width and margin settings come from SdkTextCustomization.
 * TextChallengeActivity.applyTextBoxCustomization reads these values and prefers the dark variants
 * in dark theme. Color setters validate before storing, so a bad string throws and the old value
 * stays.
 */
package ru.lorvimex.tds.sdk.ui.customization;

import android.text.InputType;

import java.io.Serializable;

import unnamed.InvalidCustomizationException;
import unnamed.TextBoxCustomization;

public class SdkTextBoxCustomization extends SdkTextCustomization implements TextBoxCustomization, Serializable {
    public String borderColor;
    public String borderColorDark;
    public int borderWidth;
    public String backgroundColor;
    public String backgroundColorDark;
    /**
     * In dp. The activity converts it to pixels, and 0 keeps the layout height.
     */
    public int height = 0;
    /**
     * When true, the activity removes the field background before any background color is applied.
     */
    public boolean disableLine = false;
    /**
     * Defaults to plain text, and the activity applies it whenever a customization exists.
     */
    public int inputType = InputType.TYPE_CLASS_TEXT;
    public String cursorColor;
    public String cursorColorDark;
    /**
     * A value of 0 or less gives a plain color background; a larger value gives a rounded
     * GradientDrawable.
     */
    public int cornerRadius;
    public String errorTextColor;

    /**
     * Get the border color to be utilized.
     *
     * @return the border color to be utilized.
     */
    public String getBorderColor() {
        // Falls back to "" when unset, like getCursorColor. The other color getters return null,
        // so callers check both null and empty.
        return borderColor != null ? borderColor : "";
    }

    public void setBorderColor(String borderColor) throws InvalidCustomizationException {
        validateHexColorCode(borderColor);
        this.borderColor = borderColor;
    }

    public String getBorderColorDark() {
        return borderColorDark;
    }

    public void setBorderColorDark(String borderColorDark) throws InvalidCustomizationException {
        validateHexColorCode(borderColorDark);
        this.borderColorDark = borderColorDark;
    }

    public int getBorderWidth() {
        return borderWidth;
    }

    public void setBorderWidth(int borderWidth) throws InvalidCustomizationException {
        this.borderWidth = borderWidth;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) throws InvalidCustomizationException {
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

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) throws InvalidCustomizationException {
        this.height = height;
    }

    public boolean getDisableLine() {
        return disableLine;
    }

    public void setDisableLine(boolean disableLine) {
        this.disableLine = disableLine;
    }

    public int getInputType() {
        return inputType;
    }

    public void setInputType(int inputType) throws InvalidCustomizationException {
        this.inputType = inputType;
    }

    public String getCursorColor() {
        return cursorColor != null ? cursorColor : "";
    }

    public void setCursorColor(String cursorColor) throws InvalidCustomizationException {
        validateHexColorCode(cursorColor);
        this.cursorColor = cursorColor;
    }

    public String getCursorColorDark() {
        return cursorColorDark;
    }

    public void setCursorColorDark(String cursorColorDark) throws InvalidCustomizationException {
        validateHexColorCode(cursorColorDark);
        this.cursorColorDark = cursorColorDark;
    }

    public int getCornerRadius() {
        return cornerRadius;
    }

    public void setCornerRadius(int cornerRadius) throws InvalidCustomizationException {
        // Not validated, so any int is kept.
        this.cornerRadius = cornerRadius;
    }

    public String getErrorTextColor() {
        return errorTextColor;
    }

    public void setErrorTextColor(String errorTextColor) {
        // No throws clause, yet validateHexColorCode is called, so InvalidCustomizationException
        // must be unchecked and a bad or null color still throws here. errorTextColor can
        // therefore be null only when never set.
        validateHexColorCode(errorTextColor);
        this.errorTextColor = errorTextColor;
    }
}
