/*
 * Yes/no flag written to JSON as Y or N through toString; this enum has no reverse lookup.
 */
package ru.lorvimex.tds.sdk.model;

import com.fasterxml.jackson.annotation.JsonValue;

public enum ResendChallengeIndicator {
    YES("Y"),

    NO("N");

    public final String jsonValue;

    ResendChallengeIndicator(String jsonValue) {
        this.jsonValue = jsonValue;
    }

    @JsonValue
    @Override
    public String toString() {
        return jsonValue;
    }
}
