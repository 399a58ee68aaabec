/*
 * Checks ProductModel.dateAvailableForShipping against each rule it combines. A date is only
 * available if it falls within the lead days' bound, is a listed shipping weekday, is not a saved
 * blackout date, lies on or after the stock date and not after the end date, and a stock date is
 * set at all. One model is changed step by step between assertions, so the order of the assertions
 * matters.
 */
package com.sylelia.feltcards.model;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.LocalDate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ProductModelDatesTest {
    @Test
    public void aShipDateIsInStockAfterTheLeadDaysOnAShippingWeekdayAndNoBlackout() {
        // About two weeks ahead, so the three lead days set below are already past for this
        // Monday.
        LocalDate monday = LocalDate.now().plusWeeks(2).withDayOfWeek(DateTimeConstants.MONDAY);
        BlackoutDate blackout = new BlackoutDate();
        // Blacks out the Tuesday right after that Monday. It is saved before initBlackoutDates is
        // called, and the Tuesday assertion depends on that order.
        blackout.shippingDate = monday.plusDays(1).toDateTimeAtStartOfDay();
        blackout.save();
        ProductModel model = new ProductModel();
        model.stockDate = LocalDate.now().minusDays(1);
        model.shippingWeekDays = Arrays.asList(0, 1, "2");   // Monday, Tuesday, Wednesday
        model.leadDays = 3;
        model.initBlackoutDates();

        assertTrue(model.dateAvailableForShipping(monday));
        assertTrue(model.dateAvailableForShipping(monday.plusDays(2)));            // "2" counts as Wednesday
        assertFalse(model.dateAvailableForShipping(monday.plusDays(1)));           // blacked out
        assertFalse(model.dateAvailableForShipping(monday.plusDays(3)));           // Thursday is no shipping day
        // Last week's Monday is a shipping weekday and has no blackout, yet it is in the past.
        assertFalse(model.dateAvailableForShipping(LocalDate.now().minusWeeks(1).withDayOfWeek(DateTimeConstants.MONDAY)));
        // Thirty lead days reach beyond a Monday only about two weeks out.
        model.leadDays = 30;
        assertFalse(model.dateAvailableForShipping(monday));                       // inside the lead days
        // With no lead days, only the stock date decides: moving it to the next Monday makes this
        // Monday too early, while that next Monday is allowed.
        model.leadDays = null;
        model.stockDate = monday.plusWeeks(1);
        assertFalse(model.dateAvailableForShipping(monday));                       // before the stock date
        assertTrue(model.dateAvailableForShipping(monday.plusWeeks(1)));
        // The end date is the Sunday before, so the next Monday falls one day after it.
        model.endDate = monday.plusWeeks(1).minusDays(1);
        assertFalse(model.dateAvailableForShipping(monday.plusWeeks(1)));          // after the end date
        model.endDate = null;
        model.stockDate = null;
        assertFalse(model.dateAvailableForShipping(monday.plusWeeks(1)));          // out of stock
    }
}
