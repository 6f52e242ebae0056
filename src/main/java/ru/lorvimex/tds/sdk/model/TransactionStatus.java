package ru.lorvimex.tds.sdk.model;

import unnamed.FE0;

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

    @FE0
    @Override
    public String toString() {
        return jsonValue;
    }

    public static TransactionStatus fromString(String value) {
        for (TransactionStatus v : values()) {
            if (v.jsonValue.equalsIgnoreCase(value)) {
                return v;
            }
        }
        throw new IllegalArgumentException("Unable to create enum for value " + value);
    }
}
