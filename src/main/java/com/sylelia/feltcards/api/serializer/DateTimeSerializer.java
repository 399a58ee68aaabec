/*
 * Converts Joda DateTime values to and from the text exchanged with the server through the
 * JSON:API Serializer interface. Outgoing values are shifted to UTC and printed without a zone
 * suffix. Incoming strings are tried against three patterns, read as UTC when they carry no
 * offset, and returned in the device's default zone.
 */
package com.sylelia.feltcards.api.serializer;

import com.gustavofao.jsonapi.Serializer;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;
import org.joda.time.format.DateTimeParser;

public class DateTimeSerializer implements Serializer<DateTime> {
   /**
    * No offset is printed, so serialize converts to UTC first. The printed clock time is then UTC.
    * Joda holds only milliseconds, so the last three of the six fraction digits come out as zeros.
    */
   private static final String DATE_TIME_FORMAT_TO_SERVER = "yyyy-MM-dd'T'HH:mm:ss.SSSSSS";
   private static final String DATE_TIME_FORMAT_FROM_SERVER = "yyyy-MM-dd'T'HH:mm:ssZ";
   private static final String DATE_TIME_FORMAT_FROM_SERVER_2 = "yyyy-MM-dd'T'HH:mm:ss";
   private static final String DATE_TIME_FORMAT_FROM_SERVER_3 = "yyyy-MM-dd'T'HH:mm:ss.SSSSSS";

   @Override
   public Object serialize(DateTime object) {
      if (object == null)
         return null;
      DateTimeFormatter dtf = DateTimeFormat.forPattern(DATE_TIME_FORMAT_TO_SERVER);
      return dtf.print(object.toDateTime(DateTimeZone.UTC));
   }

   @Override
   public DateTime deserialize(Object object) {
      if (object == null)
         return null;

      // Joda tries each parser against the text. For example, "2020-01-02T03:04:05+0100" fits the
      // first pattern, "2020-01-02T03:04:05" the second, and "2020-01-02T03:04:05.123000" the
      // third.
      DateTimeParser[] parsers = {
         DateTimeFormat.forPattern(DATE_TIME_FORMAT_FROM_SERVER).getParser(),
         DateTimeFormat.forPattern(DATE_TIME_FORMAT_FROM_SERVER_2).getParser(),
         DateTimeFormat.forPattern(DATE_TIME_FORMAT_FROM_SERVER_3).getParser()
      };

      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder().append(null, parsers);
      // withZone(UTC) makes text without an offset count as a UTC time rather than device-local
      // time.
      DateTimeFormatter formatter = builder.toFormatter().withZone(DateTimeZone.UTC);

      DateTime d = formatter.parseDateTime(object.toString());
      // The instant is kept and only its zone changes, so callers see local clock time.
      if (d != null)
         return d.toDateTime(DateTimeZone.getDefault());
      return d;
   }
}
