/*
 * Holds the app's base web address and its API address as shared constants.
 */
package ru.jalvebex.api;

public class Constants {

    public static final String HOST = "https://radioapp.example/";
    public static final String API = "https://api.radioapp.example/";

}
