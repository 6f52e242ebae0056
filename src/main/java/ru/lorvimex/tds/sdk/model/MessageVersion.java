package ru.lorvimex.tds.sdk.model;

import unnamed.FE0;

public enum MessageVersion {
    V2_1_0("2.1.0"),

    V2_2_0("2.2.0");

    public final String strValue;

    MessageVersion(String strValue) {
        this.strValue = strValue;
    }

    @FE0
    @Override
    public String toString() {
        return strValue;
    }
}
