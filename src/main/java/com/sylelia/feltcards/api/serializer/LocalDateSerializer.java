/*
 * Converts Joda LocalDate values to and from server text. Dates go out as yyyy-MM-dd. Incoming
 * text may be a bare date or a date-time with six fraction digits, and only the date part is kept.
 */
package com.sylelia.feltcards.api.serializer;

import com.gustavofao.jsonapi.Serializer;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;
import org.joda.time.format.DateTimeParser;

public class LocalDateSerializer implements Serializer<LocalDate> {
   private static final String DATE_FORMAT_TO_SERVER = "yyyy-MM-dd";
   private static final String DATE_FORMAT_FROM_SERVER_1 = "yyyy-MM-dd";
   private static final String DATE_FORMAT_FROM_SERVER_2 = "yyyy-MM-dd'T'HH:mm:ss.SSSSSS";

   @Override
   public Object serialize(LocalDate object) {
      if (object == null)
         return null;
      DateTimeFormatter dtf = DateTimeFormat.forPattern(DATE_FORMAT_TO_SERVER);
      return dtf.print(object);
   }

   @Override
   public LocalDate deserialize(Object object) {
      if (object == null)
         return null;

      // Example: "2021-03-04" is fully matched by the first parser. For
      // "2021-03-04T10:11:12.000000", the first parser stops after ten characters, so the second,
      // which consumes the whole text, decides. Both give 2021-03-04.
      DateTimeParser[] parsers = {
         DateTimeFormat.forPattern(DATE_FORMAT_FROM_SERVER_1).getParser(),
         DateTimeFormat.forPattern(DATE_FORMAT_FROM_SERVER_2).getParser()
      };

      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder().append(null, parsers);
      DateTimeFormatter formatter = builder.toFormatter().withZone(DateTimeZone.UTC);

      return formatter.parseLocalDate(object.toString());
   }
}
