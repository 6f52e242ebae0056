package ru.lorvimex.tds.sdk.model;

import unnamed.FE0;

public enum ResendChallengeIndicator {
    YES("Y"),

    NO("N");

    public final String jsonValue;

    ResendChallengeIndicator(String jsonValue) {
        this.jsonValue = jsonValue;
    }

    @FE0
    @Override
    public String toString() {
        return jsonValue;
    }
}
