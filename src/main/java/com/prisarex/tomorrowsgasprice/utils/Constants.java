/*
 * Shared constants: the log tag, ARGB colors for Color.parseColor, result codes, item and mode
 * ids, the base URL, a broadcast action, storage names and request flags.
 */
package com.prisarex.tomorrowsgasprice.utils;

public class Constants
{
    public final static String TAG = "GAS";
    public final static String COLOR_CHANGE_DOWN = "#FFFF0000";
    public final static String COLOR_CHANGE_UP = "#FF0000FF";
    public final static String COLOR_CHANGE_NONE = "#FF7C7C7C";
    public final static int RETRY = 2;
    public final static int SUCCESS = 1;
    public final static int FAIL = 0;
    /**
     * Item ids passed to StringExtractor's getString, getImage and getTextColor; DIESEL_CHANGE
     * also serves as the diesel arrow id.
     */
    public final static int GAS_PRICE = 1;
    public final static int GAS_CHANGE = 2;
    public final static int DIESEL_PRICE = 3;
    public final static int DIESEL_CHANGE = 4;
    public final static int LAST_UPDATE = 5;
    public final static int GAS_CHANGE_ARROW = 6;
    /**
     * These select which parser StringExtractor.parseString runs.
     */
    public final static int MODE_DATE = 1;
    public final static int MODE_PRICE = 2;
    public final static String BASE_URL = "http://fuelsite.example/";
    public final static String FORCE_WIDGET_UPDATE = "com.prisarex.FORCE_WIDGET_UPDATE";
    public final static String CONFIG = "config";
    public final static String CACHE = "cache";
    /**
     * Distinct bits (1 and 2), so both requests can be combined with | and tested with &.
     */
    public final static int REQUEST_MAIN = 1 << 0;
    public final static int REQUEST_WIDGET = 1 << 1;
    public final static int RETRY_COUNT = 3;
    public final static int RETRY_TIME = 20000;
    public final static int RANDOM_FACTOR = 10;
}
