package unnamed;

/** Style of a challenge screen toolbar. */
public interface ToolbarCustomization extends TextCustomization {
}
