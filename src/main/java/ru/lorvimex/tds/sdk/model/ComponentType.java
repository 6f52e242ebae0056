package ru.lorvimex.tds.sdk.model;

import unnamed.FE0;

public enum ComponentType {
    SDK("C");

    public final String value;

    ComponentType(String value) {
        this.value = value;
    }

    @FE0
    @Override
    public String toString() {
        return value;
    }
}
