package ru.lorvimex.tds.sdk.model;

/** A logo's URLs for three screen densities. */
public class ImageUrls {
    public String medium;
    public String high;
    public String extraHigh;
}
