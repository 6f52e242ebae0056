/*
 * An immutable security warning holding an id, a message and a MEDIUM or HIGH severity, each set
 * once by the constructor and only read through getters; no value is checked for null.
 */
package unnamed;

/** A security warning found by the SDK's checks at initialize. */
public final class SdkWarning {
    public enum Severity { MEDIUM, HIGH }

    private final String id;
    private final String message;
    private final Severity severity;

    public SdkWarning(String id, String message, Severity severity) {
        this.id = id;
        this.message = message;
        this.severity = severity;
    }

    public String getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }

    public Severity getSeverity() {
        return severity;
    }
}
