package ru.lorvimex.tds.sdk.model;

import unnamed.FE0;

public enum WhitelistingIndicator {
    YES("Y"),

    NO("N");

    public final String jsonValue;

    WhitelistingIndicator(String jsonValue) {
        this.jsonValue = jsonValue;
    }

    @FE0
    @Override
    public String toString() {
        return jsonValue;
    }
}
