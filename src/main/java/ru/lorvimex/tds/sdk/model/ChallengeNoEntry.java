/*
 * Single-value flag written to JSON as Y through toString, with fromString as the reverse.
 */
package ru.lorvimex.tds.sdk.model;

import com.fasterxml.jackson.annotation.JsonValue;

public enum ChallengeNoEntry {
    YES("Y");

    public final String jsonValue;

    ChallengeNoEntry(String jsonValue) {
        this.jsonValue = jsonValue;
    }

    @JsonValue
    @Override
    public String toString() {
        return jsonValue;
    }

    /**
     * Only "Y" or "y" match; anything else, including "N" or null, throws
     * IllegalArgumentException.
     */
    public static ChallengeNoEntry fromString(String value) {
        for (ChallengeNoEntry v : values()) {
            if (v.jsonValue.equalsIgnoreCase(value)) {
                return v;
            }
        }
        throw new IllegalArgumentException("Unable to create enum for value " + value);
    }
}
