package ru.lorvimex.tds.sdk.model;

import unnamed.FE0;

public enum MessageType {
    CREQ("CReq"),

    CRES("CRes"),

    AREQ("AReq"),

    ARES("ARes"),

    ERROR("Erro");

    public final String strValue;

    MessageType(String strValue) {
        this.strValue = strValue;
    }

    @FE0
    @Override
    public String toString() {
        return strValue;
    }
}
