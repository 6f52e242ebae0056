/*
 * Yes/no flag written to JSON as Y or N through toString.
 */
package ru.lorvimex.tds.sdk.model;

import com.fasterxml.jackson.annotation.JsonValue;

public enum WhitelistingIndicator {
    YES("Y"),

    NO("N");

    public final String jsonValue;

    WhitelistingIndicator(String jsonValue) {
        this.jsonValue = jsonValue;
    }

    @JsonValue
    @Override
    public String toString() {
        return jsonValue;
    }
}
