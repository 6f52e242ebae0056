/*
 * Transaction status codes, each written to JSON as one letter through toString, with fromString
 * to map a letter back to its constant.
 */
package ru.lorvimex.tds.sdk.model;

import com.fasterxml.jackson.annotation.JsonValue;

public enum TransactionStatus {
    AUTH_SUCCESS("Y"),

    AUTH_DENIED("N"),

    AUTH_COULD_NOT_BE_PERFORMED("U"),

    ATTEMPTS_PERFORMED("A"),

    CHALLENGE_REQUIRED("C"),

    DECOUPLED_CHALLENGE_REQUIRED("D"),

    AUTH_REJECTED("R"),
    INFORMATIONAL("I");

    public final String jsonValue;

    TransactionStatus(String jsonValue) {
        this.jsonValue = jsonValue;
    }

    @JsonValue
    @Override
    public String toString() {
        return jsonValue;
    }

    /**
     * Matching ignores case, so "c" gives CHALLENGE_REQUIRED; an unknown letter or null throws
     * IllegalArgumentException.
     */
    public static TransactionStatus fromString(String value) {
        for (TransactionStatus v : values()) {
            if (v.jsonValue.equalsIgnoreCase(value)) {
                return v;
            }
        }
        throw new IllegalArgumentException("Unable to create enum for value " + value);
    }
}
