package ru.lorvimex.tds.sdk.ui.customization;

import java.io.Serializable;

import unnamed.InvalidCustomizationException;
import unnamed.LabelCustomization;

/**
 * Adds heading font, size and color, with a dark heading color, to the inherited text style.
 */
public class SdkLabelCustomization extends SdkTextCustomization implements LabelCustomization, Serializable {
    public String headingTextFontName;
    public int headingTextFontSize;
    public String headingTextColor;
    public String headingTextColorDark;

    /**
     * @return the font of the label
     */
    public String getHeadingTextFontName() {
        return headingTextFontName;
    }

    public void setHeadingTextFontName(String headingTextFontName) throws InvalidCustomizationException {
        // Font name and size are stored unchecked; only the colors go through
        // validateHexColorCode.
        this.headingTextFontName = headingTextFontName;
    }

    /**
     * @return the size of the label
     */
    public int getHeadingTextFontSize() {
        return headingTextFontSize;
    }

    public void setHeadingTextFontSize(int headingTextFontSize) throws InvalidCustomizationException {
        this.headingTextFontSize = headingTextFontSize;
    }

    /**
     * @return the color of the label text
     */
    public String getHeadingTextColor() {
        return headingTextColor;
    }

    public void setHeadingTextColor(String headingTextColor) throws InvalidCustomizationException {
        validateHexColorCode(headingTextColor);
        this.headingTextColor = headingTextColor;
    }

    /**
     * For Dark theme
     * @return the color of the label text
     */
    public String getHeadingTextColorDark() {
        return headingTextColorDark;
    }

    /**
     * For Dark theme
     */
    public void setHeadingTextColorDark(String headingTextColorDark) throws InvalidCustomizationException {
        validateHexColorCode(headingTextColorDark);
        this.headingTextColorDark = headingTextColorDark;
    }

    /**
     * Indicates if the heading font name, color and size are unspecified
     *
     * @return true if the font name and color are unspecified and the font size is at most 1, false otherwise
     */
    public boolean isHeadingTextCustomizationEmpty() {
        // A blank font name counts as unset, and a size of 0 or 1 is indistinguishable from unset.
        // The dark heading color is not considered.
        return (headingTextFontName == null || headingTextFontName.trim().isEmpty()) &&
                headingTextColor == null && headingTextFontSize <= 1;
    }
}
