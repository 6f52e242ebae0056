/*
 * Maps the two-digit acsUiType code found in a CRes to the kind of challenge screen to show.
 */
package unnamed;

/** The ACS's acsUiType: which challenge screen a CRes asks for. */
public enum UiType {
    TEXT("01"),
    SINGLE_SELECT("02"),
    MULTI_SELECT("03"),
    OOB("04"),
    HTML("05");

    public final String code;

    UiType(String code) {
        this.code = code;
    }

    /**
     * Scans the five codes in order; for example "02" gives SINGLE_SELECT, while an unknown code
     * or null throws IllegalArgumentException.
     */
    public static UiType fromString(String value) {
        for (UiType type : values()) {
            if (type.code.equals(value)) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown acsUiType " + value);
    }

    public boolean matches(UiType other) {
        return this == other;
    }
}
