/*
 * Message types as written to JSON through toString; for example, CREQ is written as "CReq" and
 * ERROR as "Erro".
 */
package ru.lorvimex.tds.sdk.model;

import com.fasterxml.jackson.annotation.JsonValue;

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

    @JsonValue
    @Override
    public String toString() {
        return strValue;
    }
}
