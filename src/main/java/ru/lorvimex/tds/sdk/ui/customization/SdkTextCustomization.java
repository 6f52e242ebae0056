package ru.lorvimex.tds.sdk.ui.customization;

import android.graphics.Color;
import android.graphics.Typeface;

import java.io.Serializable;

import unnamed.InvalidCustomizationException;
import unnamed.TextCustomization;

/**
 * Base text style for all customizations: font, size, color, italic, dark color, width and
 * margins. Color setters validate through validateHexColorCode; the public fields can be assigned
 * without it.
 */
public class SdkTextCustomization implements TextCustomization, Serializable {

    public String textFontName;
    public int textFontSize;
    public String textColor;
    public boolean italic = false;

    public String textColorDark;

    /**
     * TextChallengeActivity treats 0 as keep the layout's value; width is applied only when
     * positive. Values are pixels.
     */
    public int width = 0;
    public int leftMargin = 0;
    public int topMargin = 0;
    public int rightMargin = 0;
    public int bottomMargin = 0;

    /**
     * Get the font name to be utilized.
     *
     * @return the font name to be utilized.
     */
    public String getTextFontName() {
        return textFontName;
    }

    @Override
    public void setTextFontName(String textFontName) throws InvalidCustomizationException {
        // Font name and size are stored unchecked.
        this.textFontName = textFontName;
    }

    /**
     * Get the font size to be utilized.
     *
     * @return the font size to be utilized.
     */
    public int getTextFontSize() {
        return textFontSize;
    }

    @Override
    public void setTextFontSize(int textFontSize) throws InvalidCustomizationException {
        this.textFontSize = textFontSize;
    }

    /**
     * Get the text color to be utilized.
     *
     * @return the text color to be utilized.
     */
    public String getTextColor() {
        return textColor;
    }

    @Override
    public void setTextColor(String textColor) throws InvalidCustomizationException {
        validateHexColorCode(textColor);
        this.textColor = textColor;
    }

    /**
     * For Dark theme
     * @return the text color to be utilized.
     */
    public String getTextColorDark() {
        return textColorDark;
    }

    /**
     * For Dark theme
     */
    public void setTextColorDark(String textColorDark) throws InvalidCustomizationException {
        validateHexColorCode(textColorDark);
        this.textColorDark = textColorDark;
    }

    public boolean isItalic() {
        return italic;
    }

    /**
     * The boolean sets italic only.
     */
    public void setTextStyle(boolean italic) throws InvalidCustomizationException {
        this.italic = italic;
    }

    /**
     * @return int representation of the text style to be utilized.
     */
    public int getTextStyle() {
        // Yields only Typeface.NORMAL or Typeface.ITALIC.
        int type = Typeface.NORMAL;

        if(isItalic()){
            type = Typeface.ITALIC;
        }

        return type;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) throws InvalidCustomizationException {
        this.width = width;
    }

    public int getLeftMargin() {
        return leftMargin;
    }

    public void setLeftMargin(int leftMargin) throws InvalidCustomizationException {
        this.leftMargin = leftMargin;
    }

    public int getTopMargin() {
        return topMargin;
    }

    public void setTopMargin(int topMargin) throws InvalidCustomizationException {
        this.topMargin = topMargin;
    }

    public int getRightMargin() {
        return rightMargin;
    }

    public void setRightMargin(int rightMargin) throws InvalidCustomizationException {
        this.rightMargin = rightMargin;
    }

    public int getBottomMargin() {
        return bottomMargin;
    }

    public void setBottomMargin(int bottomMargin) throws InvalidCustomizationException {
        this.bottomMargin = bottomMargin;
    }

    /**
     *
     * @param color the hex representation of the color
     * @throws InvalidCustomizationException if the color cannot be parsed
     */
    public void validateHexColorCode(String color) throws InvalidCustomizationException {
        //use the built in Android Color.parseColor to check for legitness and throw exception if not
        try {
            // A null string also fails here and is rethrown as InvalidCustomizationException, so a
            // color setter can never clear a color back to null.
            Color.parseColor(color);
        } catch (Exception e) {
            throw new InvalidCustomizationException("Invalid color format: " + color);
        }
    }

    /**
     * Indicates if the font name, color and size are unspecified
     *
     * @return true if the font name and color are unspecified and the font size is at most 1, false otherwise
     */
    public boolean isTextCustomizationEmpty() {
        // A blank font name counts as unset, and a size of 0 or 1 counts as unset. Dark color,
        // italic, width and margins are ignored.
        return (textFontName == null || textFontName.trim().isEmpty())
                && (textColor == null)
                && (textFontSize <= 1);
    }
}
