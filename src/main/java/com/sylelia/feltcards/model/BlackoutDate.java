/*
 * Stores blackout entries, each with an optional shipping date and an optional delivery date. The
 * two helpers return the upcoming dates as LocalDate values for date pickers or checks.
 */
package com.sylelia.feltcards.model;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.gustavofao.jsonapi.Annotations.SerialName;
import com.gustavofao.jsonapi.Annotations.Type;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

@Table(name = BlackoutDate.TABLE, id = "_id")
@Type(BlackoutDate.TYPE)
public class BlackoutDate extends BaseModel{

    public static final String TABLE = "blackout_dates";
    public static final String TYPE = "blackout-dates";

    @Column(name = "shipping_date")
    @SerialName("shipping_date")
    public DateTime shippingDate;

    @Column(name = "delivery_date")
    @SerialName("delivery_date")
    public DateTime deliveryDate;


    /**
     * Copies both dates as they are, so a date missing on the server clears the local one. The
     * base merge then saves the row.
     */
    @Override
    public void saveFromServer(BaseModel model) {
        BlackoutDate blackoutDate = (BlackoutDate) model;
        this.shippingDate = blackoutDate.shippingDate;
        this.deliveryDate = blackoutDate.deliveryDate;

        super.saveFromServer(model);
    }

    /**
     * Keeps non-deleted rows whose shipping date is set and not before the current time, which is
     * passed as a bound argument. Inactive rows are included because the query starts from from()
     * rather than fromActive(). Only the date part of each entry is returned, in the order the
     * database gives.
     */
    public static List<LocalDate> fetchBlackoutShippingDates() {
        List<BlackoutDate> blackoutDates = from(BlackoutDate.class)
                .where("shipping_date is not null")
                .and("shipping_date >= ?", DateTime.now()).execute();

        List<LocalDate> result = new ArrayList<>();

        for (BlackoutDate blackoutDate : blackoutDates) {
            result.add(blackoutDate.shippingDate.toLocalDate());
        }

        return result;
    }

    /**
     * Same filter as the shipping helper, applied to delivery_date and returning delivery dates.
     */
    public static List<LocalDate> fetchBlackoutDeliveryDates() {
        List<BlackoutDate> blackoutDates = from(BlackoutDate.class)
                .where("delivery_date is not null")
                .and("delivery_date >= ?", DateTime.now()).execute();

        List<LocalDate> result = new ArrayList<>();

        for (BlackoutDate blackoutDate : blackoutDates) {
            result.add(blackoutDate.deliveryDate.toLocalDate());
        }

        return result;
    }
}
