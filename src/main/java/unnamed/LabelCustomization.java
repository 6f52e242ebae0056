package unnamed;

/** Style of a challenge screen label. */
public interface LabelCustomization extends TextCustomization {
}
