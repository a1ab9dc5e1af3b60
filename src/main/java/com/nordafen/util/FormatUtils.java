/*
 * Static helpers that turn objects, string pairs and dates into display text, plus eight marker
 * constants.
 */
package com.nordafen.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class FormatUtils
{
    //region string utils
    public static String toStringOrNull(Object object)
    {
        // Returns the four-letter text "null" rather than a null reference.
        return object == null ? "null" : object.toString();
    }


    // Joins the first two strings, skipping null or empty ones.
    public static String join(String delimiter, String... strings)
    {
        // Only indexes 0 and 1 are read, so at least two arguments are required. For example,
        // join(", ", "a", "", "b") gives "a", because "b" is the third argument.
        String joined = "";
        for (int i = 0; i < 2; i++)
        {
            String s = strings[i];
            if (s != null && !s.isEmpty())
                joined = joined.isEmpty() ? s : joined + delimiter + s;
        }
        return joined;
    }

    //endregion

    //region date-time utils

    private static final DateFormat weekdayFormat = new SimpleDateFormat("EEEE");
    private static final DateFormat shortWeekdayFormat = new SimpleDateFormat("EEE");
    private static final DateFormat dateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
    private static final DateFormat shortDateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);


    public static String formatDate(Date date)
    {
        // A new SHORT date / MEDIUM time formatter is built on each call, using the default
        // locale.
        return date == null ? "null" : DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(date);
    }


    /**
     * An empty interface. Each constant below is a distinct anonymous instance, so markers can be
     * told apart only by reference identity.
     */
    public interface Marker {}

    public static final Marker firstMarker = new Marker() {};
    public static final Marker secondMarker = new Marker() {};
    public static final Marker thirdMarker = new Marker() {};
    public static final Marker fourthMarker = new Marker() {};
    public static final Marker fifthMarker = new Marker() {};
    public static final Marker sixthMarker = new Marker() {};
    public static final Marker seventhMarker = new Marker() {};
    public static final Marker eighthMarker = new Marker() {};

}
