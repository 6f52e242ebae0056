/*
 * Stores the progress bar colour string only after Color.parseColor accepts it. A rejected string,
 * null included, raises InvalidCustomizationException and leaves the previous colour in place.
 */
package ru.lorvimex.tds.sdk.ui.customization;

import android.graphics.Color;

import java.io.Serializable;

import unnamed.InvalidCustomizationException;

/** Colour of the progress view's bar. */
public class SdkProgressBarCustomization implements Serializable {
    public String color;

    public String getColor() {
        return color;
    }

    public void setColor(String color) throws InvalidCustomizationException {
        try {
            Color.parseColor(color);
        } catch (Exception e) {
            throw new InvalidCustomizationException("Invalid color format: " + color);
        }
        this.color = color;
    }
}
