/*
 * Reasons why a device parameter could not be collected, each written to JSON as its code, RE01 to
 * RE04, through toString.
 */
package ru.lorvimex.tds.sdk.devicedata;

import com.fasterxml.jackson.annotation.JsonValue;

public enum UnavailabilityReason {
    MARKET_OR_REGIONAL_RESTRICTION("RE01"),

    PARAM_NOT_SUPPORTED("RE02"),

    PERMISSION_REQUIRED("RE03"),

    VALUE_IS_BLANK("RE04")
    ;

    public final String value;

    UnavailabilityReason(String value) {
        this.value = value;
    }

    @JsonValue
    @Override
    public String toString() {
        return value;
    }
}
