package com.sylelia.feltcards.ui.activity;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.sylelia.feltcards.MainActivity;
import com.sylelia.feltcards.R;
import com.sylelia.feltcards.TestSession;
import com.sylelia.feltcards.model.ProductModel;
import com.sylelia.feltcards.model.sync.Shipment;
import com.sylelia.feltcards.model.sync.orders.ShippingOrder;
import com.sylelia.feltcards.ui.products.ProductSelectionActivity;
import com.sylelia.feltcards.util.AppSettings;

import org.joda.time.DateTimeConstants;
import org.joda.time.LocalDate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShippedGiftTest {

    private static CheckedTextView day(MaterialCalendarView calendar, LocalDate date) {
        // the calendar's pages show one month; days are found on that month's page by their label
        calendar.setCurrentDate(date.toDate());
        TestSession.settle(50);
        return find(calendar, date);
    }

    private static CheckedTextView find(View view, LocalDate date) {
        if (view instanceof CheckedTextView && view.isShown() && ((TextView) view).getText().toString().startsWith(date.getDayOfMonth() + "\n")) {
            return (CheckedTextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            CheckedTextView found = find(((ViewGroup) view).getChildAt(i), date);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void type(View form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    @Test
    public void flowersShipOnAChosenDayToAUsAddress() {
        TestSession.signUp(Robolectric.buildActivity(MainActivity.class).setup().get());
        TestSession.syncCatalogue();
        TestSession.saveFrame();
        Long cartItem = AppSettings.getCartItemId();
        ProductModel flowers = ProductModel.getByCode("f1");

        ProductSelectionActivity selection = Robolectric.buildActivity(ProductSelectionActivity.class,
                new Intent().putExtra("PRODUCT_MODEL_ID", flowers.getId())).setup().get();
        RecyclerView models = selection.findViewById(R.id.framesRecycler);
        models.measure(0, 0);
        models.layout(0, 0, 4000, 1000);
        models.findViewHolderForItemId(flowers.getId()).itemView.findViewById(R.id.addFrameButton).performClick();
        ShipmentDateActivity date = Robolectric.buildActivity(ShipmentDateActivity.class,
                shadowOf(selection).getNextStartedActivity()).setup().get();

        MaterialCalendarView calendar = date.findViewById(R.id.calenderView);
        LocalDate today = LocalDate.now();
        LocalDate monday = today.plusDays(2);
        while (monday.getDayOfWeek() != DateTimeConstants.MONDAY) {
            monday = monday.plusDays(1);
        }
        day(calendar, monday).performClick();
        TestSession.settle(100);
        // the cheapest level (two-day, 12.99) is preselected
        assertEquals("Shipping $ 12", ((TextView) date.findViewById(R.id.tvShippingPrice)).getText().toString());
        // tomorrow is inside the lead day and Saturday is no shipping day; the Wednesday arrival is marked
        assertFalse(day(calendar, today.plusDays(1)).isEnabled());
        assertFalse(day(calendar, monday.plusDays(5)).isEnabled());
        assertTrue(day(calendar, monday.plusDays(2)).getText().toString().endsWith("ARRIVE"));
        assertTrue(day(calendar, monday).isEnabled());
        date.findViewById(R.id.continueButton).performClick();

        ShippingOrder order = ShippingOrder.getByCartItem(cartItem);
        Shipment shipment = (Shipment) order.deliveryMethod;
        assertEquals("f1", order.productModel.code);
        assertEquals(monday, shipment.mailByDate.toLocalDate());
        assertEquals(monday.plusDays(2), shipment.arriveByDate.toLocalDate());
        assertEquals("TWO_DAY", shipment.serviceLevel.getServiceLevel());
        assertEquals("UPS", shipment.carrier.providerName);

        // the table shows the product instead of the envelope
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(View.VISIBLE, home.findViewById(R.id.rlShippingContainer).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.envelopeContainer).getVisibility());

        // the US address form refuses missing fields, and the company once its switch is on
        ShippingInfoActivity info = Robolectric.buildActivity(ShippingInfoActivity.class).setup().get();
        View form = info.findViewById(android.R.id.content);
        Button next = info.findViewById(R.id.continueButton);
        next.performClick();
        assertEquals("Continue", next.getText().toString());
        type(form, R.id.etName, "Ada Lovelace");
        type(form, R.id.etaddressOne, "1 Main St");
        type(form, R.id.etCity, "Springfield");
        type(form, R.id.etState, "IL");
        type(form, R.id.etZipcode, "62701");
        ((android.widget.Switch) info.findViewById(R.id.companySwitch)).setChecked(true);
        next.performClick();
        assertEquals("Continue", next.getText().toString());
        assertEquals(View.VISIBLE, info.findViewById(R.id.rlFirstView).getVisibility());
    }
}
