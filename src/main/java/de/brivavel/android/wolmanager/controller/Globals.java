/*
 * Holds shared constants for the app: three Roboto typefaces loaded from bundled assets, the TYPE
 * enum naming the kinds of items, the JSON key names, and an intent extra key. The typefaces are
 * static fields, so they are created when the class is first touched. App.getInstance() must
 * already return an instance with its assets at that moment, or class initialisation fails.
 * Because they are loaded once, every user of these fields shares the same Typeface objects.
 */
package de.brivavel.android.wolmanager.controller;

import android.graphics.Typeface;

import de.brivavel.android.wolmanager.App;

/**
 * Globale Variablen-/ Enum-Deklaration
 */
public class Globals {
    public static final String TAG = Globals.class.getSimpleName();

    public static Typeface FONT_ROBOTO_LIGHT = Typeface.createFromAsset(App.getInstance().getAssets(),"fonts/Roboto-Light.ttf");
    public static Typeface FONT_ROBOTO_MEDIUM = Typeface.createFromAsset(App.getInstance().getAssets(),"fonts/Roboto-Medium.ttf");
    public static Typeface FONT_ROBOTO_REGULAR = Typeface.createFromAsset(App.getInstance().getAssets(),"fonts/Roboto-Regular.ttf");

    public enum TYPE {
        DEVICE, GROUP, TIMER, LOCATION
    }

    public static final String KEY_JSON_DEVICES = "devices";
    public static final String KEY_JSON_ID = "id";
    public static final String KEY_JSON_NAME = "name";
    public static final String KEY_JSON_IP = "ip";
    public static final String KEY_JSON_TYPE = "type";
    public static final String KEY_JSON_MAC = "mac";
    public static final String KEY_JSON_PORT = "port";
    public static final String KEY_JSON_INSTANT = "instant";
    public static final String KEY_JSON_POSITION = "position";

    public static final String EXTRA_ITEM = "item";
}
