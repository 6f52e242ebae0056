package unnamed;

/** Style of a challenge screen button. */
public interface ButtonCustomization extends TextCustomization {
    void setBackgroundColor(String hexColorCode) throws InvalidCustomizationException;

    void setCornerRadius(int cornerRadius) throws InvalidCustomizationException;
}
