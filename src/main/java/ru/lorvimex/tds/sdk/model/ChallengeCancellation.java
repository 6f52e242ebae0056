/*
 * Reasons a challenge was cancelled, each written to JSON as a two-digit code through toString;
 * for example, TRANSACTION_ERROR is written as "06".
 */
package ru.lorvimex.tds.sdk.model;

import com.fasterxml.jackson.annotation.JsonValue;

public enum ChallengeCancellation {
    BY_CARDHOLDER("01"),

    DECOUPLED_AUTH_TRANSACTION_TIMEOUT("03"),

    TRANSACTION_ERROR("06"),

    UNKNOWN("07"),

    SDK_TRANSACTION_TIMEOUT("08");

    public final String jsonValue;

    ChallengeCancellation(String jsonValue) {
        this.jsonValue = jsonValue;
    }

    @JsonValue
    @Override
    public String toString() {
        return jsonValue;
    }
}
