package unnamed;

/** Style of a challenge screen text box. */
public interface TextBoxCustomization extends TextCustomization {
}
