/*
 * Yes/no flag written to JSON as Y or N through toString, with fromString to map a code back to
 * its constant.
 */
package ru.lorvimex.tds.sdk.model;

import com.fasterxml.jackson.annotation.JsonValue;

public enum ChallengeCompletionIndicator {
    YES("Y"),

    NO("N");

    public final String jsonValue;

    ChallengeCompletionIndicator(String jsonValue) {
        this.jsonValue = jsonValue;
    }

    @JsonValue
    @Override
    public String toString() {
        return jsonValue;
    }

    /**
     * Matching ignores case, so "y" gives YES; null or any other text throws
     * IllegalArgumentException.
     */
    public static ChallengeCompletionIndicator fromString(String value) {
        for (ChallengeCompletionIndicator v : values()) {
            if (v.jsonValue.equalsIgnoreCase(value)) {
                return v;
            }
        }
        throw new IllegalArgumentException("Unable to create enum for value " + value);
    }
}
