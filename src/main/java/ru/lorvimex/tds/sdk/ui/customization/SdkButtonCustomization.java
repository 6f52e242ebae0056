/*
 * Holds button style values: a background color with a dark variant, a corner radius, a height,
 * and a background bitmap or resource ID for each theme. Color setters check the string with the
 * inherited validateHexColorCode before storing it, so a value that fails to parse throws and
 * leaves the field unchanged. Bitmaps are stored wrapped in SerializableBitmap rather than as
 * Bitmap, and font, color and margin settings come from SdkTextCustomization.
 */
package ru.lorvimex.tds.sdk.ui.customization;

import android.graphics.Bitmap;

import java.io.Serializable;

import ru.lorvimex.tds.sdk.model.SerializableBitmap;

import unnamed.ButtonCustomization;
import unnamed.InvalidCustomizationException;

public class SdkButtonCustomization extends SdkTextCustomization implements ButtonCustomization,
        Serializable {

    /**
     * These fields are public, so they can be assigned directly without going through the
     * validating setters.
     */
    public String backgroundColor;
    public int cornerRadius;
    public int height = 0;
    public SerializableBitmap backgroundDrawable;
    /**
     * Resource IDs stay 0 until a setter is called.
     */
    public int backgroundDrawableRes;
    public String backgroundColorDark;
    public SerializableBitmap backgroundDrawableDark;
    public int backgroundDrawableDarkRes;


    /**
     * @return the button background color
     */
    public String getBackgroundColor() {
        // Returns "" when unset, while getBackgroundColorDark returns null.
        return backgroundColor != null ? backgroundColor : "";
    }

    @Override
    public void setBackgroundColor(String backgroundColor) throws InvalidCustomizationException {
        // A null color also fails here, since Color.parseColor throws on null and the catch turns
        // that into InvalidCustomizationException.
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

    /**
     * @return true if neither the background color nor a positive corner radius is set,
     * false otherwise
     */
    public boolean isEmpty() {
        // Looks only at the light background color and the corner radius. For example, no color
        // and radius 0 gives true; radius 8 gives false. Height, the dark color and the drawables
        // are not checked.
        return backgroundColor == null && cornerRadius <= 0;
    }

    public int getCornerRadius() {
        return cornerRadius;
    }

    @Override
    public void setCornerRadius(int cornerRadius) throws InvalidCustomizationException {
        // Not validated, so zero or negative radii are stored as given.
        this.cornerRadius = cornerRadius;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) throws InvalidCustomizationException {
        this.height = height;
    }

    public SerializableBitmap getBackgroundDrawable() {
        return backgroundDrawable;
    }

    public SerializableBitmap getBackgroundDrawableDark() {
        return backgroundDrawableDark;
    }

    public void setBackgroundDrawable(Bitmap backgroundDrawable) throws InvalidCustomizationException {
        // Each call stores a new wrapper around the given bitmap.
        this.backgroundDrawable = new SerializableBitmap(backgroundDrawable);
    }

    public void setBackgroundDrawableRes(int backgroundDrawableRes) throws InvalidCustomizationException {
        this.backgroundDrawableRes = backgroundDrawableRes;
    }

    public void setBackgroundDrawableDarkRes(int backgroundDrawableDarkRes) throws InvalidCustomizationException {
        this.backgroundDrawableDarkRes = backgroundDrawableDarkRes;
    }

    public void setBackgroundDrawableDark(Bitmap backgroundDrawableDark) throws InvalidCustomizationException {
        this.backgroundDrawableDark = new SerializableBitmap(backgroundDrawableDark);
    }

    public int getBackgroundDrawableRes() {
        return backgroundDrawableRes;
    }

    public int getBackgroundDrawableDarkRes() {
        return backgroundDrawableDarkRes;
    }
}
