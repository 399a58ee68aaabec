/*
 * Lets the user pick a mail-by date, carrier and service level for one product model on a month
 * calendar, then writes them to the cart item's shipping order. The chosen day lives in
 * selectedDate and the chosen service level in productModelServiceLevel. The day formatter, the
 * three decorators and isValidArriveDate all read these two fields. Each date change fetches the
 * service levels again; showInSpinner preselects the cheapest, and its selection handler redraws
 * the calendar so the arrival window is painted. The continue button saves the Shipment and the
 * order locally and online, then posts ShippingOrderCreatedEvent.
 */
package com.sylelia.feltcards.ui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.sylelia.feltcards.R;
import com.sylelia.feltcards.adapter.SelectableItemAdapter;
import com.sylelia.feltcards.events.ShippingOrderCreatedEvent;
import com.sylelia.feltcards.model.Carrier;
import com.sylelia.feltcards.model.ProductModel;
import com.sylelia.feltcards.model.ProductModelServiceLevel;
import com.sylelia.feltcards.model.sync.CartItem;
import com.sylelia.feltcards.model.sync.Shipment;
import com.sylelia.feltcards.model.sync.orders.ShippingOrder;
import com.sylelia.feltcards.util.DPs;
import com.sylelia.feltcards.util.DrawableUtils;
import com.sylelia.feltcards.util.Utils;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.CalendarMode;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;

public class ShipmentDateActivity extends BaseActivity {

    private MaterialCalendarView calendarView;
    private Spinner serviceLevelSpinner, carrierSpinner;
    private ProductModel productModel;
    /**
     * Mirror of the calendar's selected day as a LocalDate. It is null until a date is selected,
     * and while null no day gets a SHIP or ARRIVE mark.
     */
    private LocalDate selectedDate;
    /**
     * Reset to null on every date change and set only when the service-level spinner reports a
     * selection, so continue is blocked until a level for the current date is picked.
     */
    private ProductModelServiceLevel productModelServiceLevel;
    private TextView tvShippingPrice;
    /**
     * Written by the carrier spinner listener and stored on the Shipment as it is; it stays null
     * if no carrier row is ever selected.
     */
    Carrier carrierSelected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shipment_date);

        tvShippingPrice = findViewById(R.id.tvShippingPrice);
        serviceLevelSpinner = findViewById(R.id.serviceLevelSpinner);
        calendarView = findViewById(R.id.calenderView);
        final List<Carrier> carrierList = new ArrayList<>();
        // An absent extra reads as 0, and the screen cannot work without a product model, so it
        // closes at once.
        Long productModelId = getIntent().getLongExtra("PRODUCT_MODEL_ID", 0);
        if (productModelId == 0) {
            finish();
            return;
        }

        productModel = ProductModel.load(ProductModel.class, productModelId);
        productModel.initBlackoutDates();

        carrierSpinner = findViewById(R.id.carrierSpinner);
        // The carrier list is filled inside this callback, and the adapter and listener are built
        // here from the fetched list; selecting row 0 makes the first carrier the default.
        Carrier.fetchAll(Carrier.class, carriers -> {
            carrierList.clear();
            carrierList.addAll(carriers);
            SelectableItemAdapter adapter = new SelectableItemAdapter(carrierList, null);
            adapter.setTextColor(R.color.redColor);
            carrierSpinner.setAdapter(adapter);
            carrierSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    carrierSelected = carriers.get(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            if (Utils.isNotEmpty(carriers))
                carrierSpinner.setSelection(0);
        });

        // Each cell shows its day number over a second line: SHIP for the selected day, ARRIVE for
        // a day in the arrival window, blank otherwise. The trailing newline keeps every cell two
        // lines tall.
        calendarView.setDayFormatter(day -> {
            LocalDate cellDay = new LocalDate(day.getDate());
            String cellValue = day.getDay() + "";
            if (selectedDate != null) {
                if (selectedDate.compareTo(cellDay) == 0)
                    return cellValue + "\nSHIP";
                else if (isValidArriveDate(cellDay))
                    return cellValue + "\nARRIVE";
                else
                    return cellValue + "\n";
            } else
                return cellValue + "\n";
        });

        // Greys out and disables past days and days the product model rejects for shipping, so
        // they cannot be picked.
        calendarView.addDecorators(new DayViewDecorator() {
            @Override
            public boolean shouldDecorate(CalendarDay day) {
                LocalDate cellDay = new LocalDate(day.getDate());
                return cellDay.isBefore(LocalDate.now()) || !productModel.dateAvailableForShipping(cellDay);
            }

            @Override
            public void decorate(DayViewFacade view) {
                view.setDaysDisabled(true);
                view.addSpan(new ForegroundColorSpan(Color.GRAY));
            }
        });

        // Blue background on the selected ship day.
        calendarView.addDecorators(new DayViewDecorator() {
            @Override
            public boolean shouldDecorate(CalendarDay day) {
                LocalDate cellDay = new LocalDate(day.getDate());
                return selectedDate != null && selectedDate.compareTo(cellDay) == 0;
            }

            @Override
            public void decorate(DayViewFacade view) {
                view.setBackgroundDrawable(ContextCompat.getDrawable(ShipmentDateActivity.this, R.drawable.blue_color));
                view.addSpan(new ForegroundColorSpan(Color.WHITE));
            }
        });

        // Red background on every day inside the estimated arrival window for the selected day and
        // service level.
        calendarView.addDecorators(new DayViewDecorator() {
            @Override
            public boolean shouldDecorate(CalendarDay day) {
                LocalDate cellDay = new LocalDate(day.getDate());
                return isValidArriveDate(cellDay);
            }

            @Override
            public void decorate(DayViewFacade view) {
                view.setBackgroundDrawable(ContextCompat.getDrawable(ShipmentDateActivity.this, R.drawable.red_color));
                view.addSpan(new ForegroundColorSpan(Color.WHITE));
            }
        });

        Intent intent = getIntent();

        // Without a CART_ITEM_ID extra, the active cart item is used.
        Long cartItemId = intent.hasExtra("CART_ITEM_ID") ? intent.getLongExtra("CART_ITEM_ID", -1L) : CartItem.getActive(true).getId();

        ShippingOrder shippingOrder = ShippingOrder.getByCartItem(cartItemId);
        if (shippingOrder != null && shippingOrder.deliveryMethod != null) {
            Shipment delivery = (Shipment) shippingOrder.deliveryMethod;
            if (delivery.mailByDate != null)
                calendarView.setSelectedDate(delivery.mailByDate.toDate());
            else
                calendarView.setSelectedDate(getInitialDate());
            if (delivery.carrier != null) {
                // indexOf gives -1 when the stored carrier is not in the list; both -1 and 0
                // select the first row.
                int index = carrierList.indexOf(delivery.carrier);
                carrierSpinner.setSelection(index >= 1 ? index : 0);
            }

        } else
            calendarView.setSelectedDate(getInitialDate());

        // A date chosen by either branch above is copied into selectedDate here, so its service
        // levels load before the user touches the calendar.
        if (calendarView.getSelectedDate() != null) {
            selectedDate = new LocalDate(calendarView.getSelectedDate().getDate());
            getServiceLevels();
        }

        // The order matters: selectedDate is set first so the formatter and decorators see the new
        // day, then the service levels are fetched again, then the calendar is redrawn.
        calendarView.setOnDateChangedListener((widget, date, selected) -> {
            selectedDate = new LocalDate(date.getDate());
            getServiceLevels();
            drawCalendar();
        });

        calendarView.setBackground(DrawableUtils.bordered(getColorRes(R.color.white), getColorRes(R.color.darkGrey),
                DPs.dp1, DPs.dp1, DPs.dp1, DPs.dp1));

        findViewById(R.id.back_arrow).setOnClickListener(v -> finish());

        findViewById(R.id.continueButton).setOnClickListener(v -> {
            // A local copy is needed because the captured shippingOrder cannot be reassigned
            // inside the lambda.
            ShippingOrder shippingOrder1 = shippingOrder;
            // Builds one message from the missing parts; with no date and no level it reads "Date
            // and Service Level are required!".
            if (calendarView.getSelectedDate() == null || productModelServiceLevel == null) {
                String message = "";
                if (calendarView.getSelectedDate() == null && productModelServiceLevel == null) {
                    message += "Date and Service Level are ";
                } else if (calendarView.getSelectedDate() == null) {
                    message += "Date is ";
                } else {
                    message += "Service Level is ";
                }
                message += "required!";
                showError(message);
                return;
            }

            // No order exists yet for this cart item, so one is created for the product model; its
            // deliveryMethod is cast to Shipment below.
            if (shippingOrder1 == null) {
                shippingOrder1 = ShippingOrder.createOrder(productModelId, cartItemId);
            }
            Shipment delivery = (Shipment) shippingOrder1.deliveryMethod;
            delivery.productModel = productModel;
            // The mail-by date takes the calendar's selected instant. The arrive-by date is the
            // last estimated arrival date moved off a weekend, at start of day.
            delivery.mailByDate = new DateTime(calendarView.getSelectedDate().getCalendar().getTimeInMillis());
            delivery.arriveByDate = getArriveByDate().toDateTimeAtStartOfDay();
            delivery.serviceLevel = productModelServiceLevel;
            delivery.carrier = carrierSelected;
            // The Shipment is saved locally and online before the order itself; the event then
            // tells subscribers that a shipping order was stored.
            delivery.save();
            delivery.saveOnline();

            shippingOrder1.productModel = productModel;
            shippingOrder1.save();
            shippingOrder1.saveOnline();
            EventBus.getDefault().post(new ShippingOrderCreatedEvent());
            finish();
        });
    }

    /**
     * Committing a state edit rebuilds the calendar, so the formatter and decorators run again
     * against the current selectedDate and service level. The minimum date is yesterday.
     */
    private void drawCalendar() {
        calendarView.state()
                .edit()
                .setFirstDayOfWeek(Calendar.SUNDAY)
                .setMinimumDate(DateTime.now().minusDays(1).toDate())
                .setCalendarDisplayMode(CalendarMode.MONTHS)
                .commit();
    }

    /**
     * productModelServiceLevel is cleared first so that a level chosen for the previous date is
     * not kept; showInSpinner receives the levels the product model offers for the selected day.
     */
    private void getServiceLevels() {
        productModelServiceLevel = null;
        productModel.setupAvailableServiceLevelsForDate(new LocalDate(calendarView.getSelectedDate().getDate().getTime()),
                this::showInSpinner);
    }

    /**
     * Starts at today in UTC and moves to the product's stockDate when today is not after it. It
     * then skips a weekend: Joda day 6 is Saturday and 7 is Sunday, so both land on Monday. A
     * Saturday stock date, for example, becomes the following Monday.
     */
    private Date getInitialDate() {
        LocalDate initDate = LocalDate.now(DateTimeZone.UTC);
        if (!(initDate).isAfter(productModel.stockDate)) {
            initDate = productModel.stockDate;
        }

        if (initDate.getDayOfWeek() == 6) {
            initDate = initDate.plusDays(2);
        } else if (initDate.getDayOfWeek() == 7) {
            initDate = initDate.plusDays(1);
        }

        return initDate.toDate();
    }

    /**
     * Needs a non-null productModelServiceLevel and selectedDate. Takes the latest estimated
     * arrival date and moves a Saturday on by two days or a Sunday by one, so the result is always
     * a weekday.
     */
    private LocalDate getArriveByDate() {
        List<LocalDate> dates = productModelServiceLevel.estimatedArrivalDatesForDate(selectedDate);
        LocalDate date = dates.get(dates.size() - 1);
        if (date.getDayOfWeek() == 6) {
            date = date.plusDays(2);
        } else if (date.getDayOfWeek() == 7) {
            date = date.plusDays(1);
        }
        return date;
    }

    /**
     * Replaces the spinner adapter and listener for each new list. Picking a level stores it,
     * redraws the calendar so the arrival window repaints, and shows the level's price.
     */
    private void showInSpinner(List<ProductModelServiceLevel> serviceLevels) {
        SelectableItemAdapter adapter = new SelectableItemAdapter(serviceLevels, null);
        adapter.setTextColor(R.color.redColor);
        serviceLevelSpinner.setAdapter(adapter);
        serviceLevelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                productModelServiceLevel = serviceLevels.get(position);
                drawCalendar();
                // The list price is in cents and is shown in dollars with two decimals: 1299 shows
                // as "Shipping $ 12.99".
                tvShippingPrice.setText(String.format(Locale.getDefault(), "Shipping $ %.2f", productModelServiceLevel.getListPrice() / 100.0));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        if (Utils.isNotEmpty(serviceLevels)) {
            // Finds the cheapest level. The strict comparison keeps the first of equal prices, so
            // prices 1500, 999, 999 select index 1.
            int minPrice = serviceLevels.get(0).getListPrice();
            int index = 0;
            for (int i = 1; i < serviceLevels.size(); i++) {
                if (minPrice>serviceLevels.get(i).getListPrice()) {
                    minPrice = serviceLevels.get(i).getListPrice();
                    index = i;
                }
            }
            serviceLevelSpinner.setSelection(index, false);
        }
    }

    /**
     * A day counts only when both a service level and a ship day are chosen and the product model
     * allows delivery that day. With one estimated date the day must equal it; with more, it must
     * lie between the first and last, both included. A Monday (Joda day 1) is refused for any
     * service level whose name contains "saturday".
     */
    private boolean isValidArriveDate(LocalDate day) {

        if (productModelServiceLevel != null && selectedDate != null) {
            boolean isAvailableInMachine = productModel.dateAvailableForDelivery(day);
            List<LocalDate> dates = productModelServiceLevel.estimatedArrivalDatesForDate(selectedDate);
            boolean isValid = false;
            if (dates.size() == 1)
                isValid = dates.contains(day);
            else {
                LocalDate startDate = dates.get(0);
                LocalDate endDate = dates.get(dates.size() - 1);
                isValid = day.isEqual(startDate) || day.isEqual(endDate) || day.isAfter(startDate) && day.isBefore(endDate);
            }

            if ((day.getDayOfWeek() == 1 && productModelServiceLevel.getServiceLevel().toLowerCase().contains("saturday")) ? false : isAvailableInMachine && isValid) {
                return true;
            }
        }

        return false;
    }
}
