package ru.lorvimex.tds.sdk.model;

/** A message extension of a CRes. */
public class MessageExtension {
    public String name;
    public String id;
    public Boolean criticalityIndicator;
    public Object data;
}
