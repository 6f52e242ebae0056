/*
 * The one component type, SDK, written to JSON as "C" through toString.
 */
package ru.lorvimex.tds.sdk.model;

import com.fasterxml.jackson.annotation.JsonValue;

public enum ComponentType {
    SDK("C");

    public final String value;

    ComponentType(String value) {
        this.value = value;
    }

    @JsonValue
    @Override
    public String toString() {
        return value;
    }
}
