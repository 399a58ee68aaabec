package com.sylelia.feltcards.util;

import com.sylelia.feltcards.api.serializer.DateTimeSerializer;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;

/**
 * Date helpers. The format methods take a Joda pattern, for example "MMM dd, yyyy", print in the
 * default zone and locale, and give "" for a null date.
 */
public class DateUtils {

    /**
     * Calendar days from today to the date's day: 1 for tomorrow, 0 for today, negative for the
     * past.
     */
    public static int days(DateTime date) {
        return Days.daysBetween(LocalDate.now(), date.toLocalDate()).getDays();
    }

    public static String formatDate(LocalDate date, String pattern) {
        return date == null ? "" : DateTimeFormat.forPattern(pattern).print(date);
    }

    public static String formatDateTime(DateTime dateTime, String pattern) {
        return dateTime == null ? "" : DateTimeFormat.forPattern(pattern).print(dateTime);
    }

    /**
     * The form the server takes in filters, the same as a serialized DateTime attribute.
     */
    public static String toServer(DateTime dateTime) {
        return (String) new DateTimeSerializer().serialize(dateTime);
    }
}
