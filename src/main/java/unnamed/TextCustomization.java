package unnamed;

/** Text style of a challenge screen element. */
public interface TextCustomization {
    void setTextFontName(String fontName) throws InvalidCustomizationException;

    void setTextColor(String hexColorCode) throws InvalidCustomizationException;

    void setTextFontSize(int fontSize) throws InvalidCustomizationException;
}
