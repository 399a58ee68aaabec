/*
 * Drives the gift-shipping flow under Robolectric. An account is signed up, the catalogue synced
 * and a frame saved, and then the product chosen as a gift opens the ship-date screen. The first
 * test picks a mail date on the calendar and checks the stored ShippingOrder, its Shipment and the
 * home screen. The second continues into the address form, checks which inputs it refuses, and
 * waits until the contact, address, shipment and order rows are all marked synced before comparing
 * them with what the server returns. Calendar days have no ids here, so they are found by walking
 * the view tree and matching each day's text label.
 */
package com.sylelia.feltcards.ui.activity;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.sylelia.feltcards.MainActivity;
import com.sylelia.feltcards.R;
import com.sylelia.feltcards.TestSession;
import com.sylelia.feltcards.enums.SyncStatus;
import com.sylelia.feltcards.model.ProductModel;
import com.sylelia.feltcards.model.sync.Address;
import com.sylelia.feltcards.model.sync.Contact;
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

import static com.sylelia.feltcards.TestSession.apiGet;
import static com.sylelia.feltcards.TestSession.storedRow;
import static com.sylelia.feltcards.TestSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test builds its activities one after another, and later screens read what earlier ones
 * stored (the active cart item, the order), so the steps cannot be reordered.
 */
@RunWith(RobolectricTestRunner.class)
public class ShippedGiftTest {

    /**
     * Pages the calendar to the date's month before searching, because find skips views that are
     * not shown. A date on another page would come back null, and the caller's performClick would
     * then throw a NullPointerException.
     */
    private static CheckedTextView day(MaterialCalendarView calendar, LocalDate date) {
        // the calendar's pages show one month; days are found on that month's page by their label
        calendar.setCurrentDate(date.toDate());
        TestSession.settle(50);
        return find(calendar, date);
    }

    private static CheckedTextView find(View view, LocalDate date) {
        // A day cell's text starts with the day number and a newline. For the 3rd the prefix is
        // "3\n", which matches "3\n…" but not "13\n…" or "23\n…"; the newline is what keeps those
        // days apart.
        if (view instanceof CheckedTextView && view.isShown() && ((TextView) view).getText().toString().startsWith(date.getDayOfMonth() + "\n")) {
            return (CheckedTextView) view;
        }
        // Depth-first search over children in order, returning the first match or null when
        // nothing in the subtree matches. A view that is not a ViewGroup ends the loop at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            CheckedTextView found = find(((ViewGroup) view).getChildAt(i), date);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * setText fires the field's TextWatchers as typing would, but without any key events.
     */
    private static void type(View form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    /** A signed-up account with a frame on the table; the flowers chosen as its gift open the ship-date screen. */
    private static ShipmentDateActivity chooseFlowers() {
        // These three steps must come first, so that getByCode("f1") finds the catalogue product
        // and a frame is already saved.
        TestSession.signUp(Robolectric.buildActivity(MainActivity.class).setup().get());
        TestSession.syncCatalogue();
        TestSession.saveFrame();
        ProductModel flowers = ProductModel.getByCode("f1");

        ProductSelectionActivity selection = Robolectric.buildActivity(ProductSelectionActivity.class,
                new Intent().putExtra("PRODUCT_MODEL_ID", flowers.getId())).setup().get();
        // The list is measured and laid out by hand at 4000 by 1000 so its view holders exist.
        // Without a layout, findViewHolderForItemId returns null.
        RecyclerView models = selection.findViewById(R.id.framesRecycler);
        models.measure(0, 0);
        models.layout(0, 0, 4000, 1000);
        models.findViewHolderForItemId(flowers.getId()).itemView.findViewById(R.id.addFrameButton).performClick();
        // The ship-date screen is built from the intent the add button started, so it receives
        // whatever extras that button put on it.
        return Robolectric.buildActivity(ShipmentDateActivity.class, shadowOf(selection).getNextStartedActivity()).setup().get();
    }

    /**
     * Starts two days out, so the result always lies past tomorrow. On a Saturday this gives
     * Monday itself, two days ahead; on a Sunday it starts at Tuesday and walks on to the Monday
     * eight days ahead.
     */
    private static LocalDate nextMonday() {
        LocalDate monday = LocalDate.now().plusDays(2);
        while (monday.getDayOfWeek() != DateTimeConstants.MONDAY) {
            monday = monday.plusDays(1);
        }
        return monday;
    }

    @Test
    public void flowersShipOnAChosenDayToAUsAddress() {
        ShipmentDateActivity date = chooseFlowers();
        // Read now so the order can later be looked up by the cart item the gift was added under.
        Long cartItem = AppSettings.getCartItemId();
        MaterialCalendarView calendar = date.findViewById(R.id.calenderView);
        LocalDate today = LocalDate.now();
        LocalDate monday = nextMonday();
        day(calendar, monday).performClick();
        // Lets the screen react to the chosen day before its price and day labels are read.
        TestSession.settle(100);
        // the cheapest level (two-day, 12.99) is preselected
        assertEquals("Shipping $ 12.99", ((TextView) date.findViewById(R.id.tvShippingPrice)).getText().toString());
        // tomorrow is inside the lead day and Saturday is no shipping day; the Wednesday arrival is marked
        assertFalse(day(calendar, today.plusDays(1)).isEnabled());
        // Monday plus five days is that week's Saturday.
        assertFalse(day(calendar, monday.plusDays(5)).isEnabled());
        // Monday plus two days is the Wednesday arrival; its label ends with the arrival marker.
        assertTrue(day(calendar, monday.plusDays(2)).getText().toString().endsWith("ARRIVE"));
        assertTrue(day(calendar, monday).isEnabled());
        date.findViewById(R.id.continueButton).performClick();

        // The order is read right after the click without any wait, so the click must already have
        // stored it. Its delivery method is a Shipment.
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
    }

    @Test
    public void theAddressFormNeedsItsFieldsThenSendsTheShipmentToItsContact() {
        ShipmentDateActivity date = chooseFlowers();
        // The same date choice as in the first test, so the order exists before the address form
        // opens.
        day(date.findViewById(R.id.calenderView), nextMonday()).performClick();
        TestSession.settle(100);
        date.findViewById(R.id.continueButton).performClick();

        // the US address form refuses missing fields, and the company once its switch is on
        ShippingInfoActivity info = Robolectric.buildActivity(ShippingInfoActivity.class).setup().get();
        // android.R.id.content is the activity's content root, which lets type() find the form
        // fields by id.
        View form = info.findViewById(android.R.id.content);
        Button next = info.findViewById(R.id.continueButton);
        // Every field is empty, so the click must not advance. The label staying "Continue" is how
        // the test sees that the form refused.
        next.performClick();
        assertEquals("Continue", next.getText().toString());
        type(form, R.id.etName, "Ada Lovelace");
        type(form, R.id.etaddressOne, "1 Main St");
        type(form, R.id.etCity, "Springfield");
        type(form, R.id.etState, "IL");
        type(form, R.id.etZipcode, "62701");
        ((android.widget.Switch) info.findViewById(R.id.companySwitch)).setChecked(true);
        // All address fields are now filled, but the company switch is on with no company name, so
        // the form still refuses and stays on its first view.
        next.performClick();
        assertEquals("Continue", next.getText().toString());
        assertEquals(View.VISIBLE, info.findViewById(R.id.rlFirstView).getVisibility());

        // filled in, it stores the contact and its address, then hands them to the shipment
        type(form, R.id.etCompanyName, "Engines Ltd");
        // With the company name filled the form accepts and the label turns to "Next". The second
        // click then stores the contact and starts the add-to-order screen.
        next.performClick();
        assertEquals("Next", next.getText().toString());
        next.performClick();
        Intent added = shadowOf(info).getNextStartedActivity();
        assertEquals(AddToOrderActivity.class.getName(), added.getComponent().getClassName());
        // Found through the active cart item, which is the one chooseFlowers left.
        ShippingOrder order = ShippingOrder.getByActiveCartItem();
        Shipment shipment = (Shipment) order.deliveryMethod;
        Contact contact = shipment.contact;
        assertEquals("Engines Ltd", contact.companyName);
        assertEquals("62701", contact.defaultAddress.zipcode);

        // added to the cart, all four reach the server: the shipment with its contact, the order with its shipment
        AddToOrderActivity add = Robolectric.buildActivity(AddToOrderActivity.class, added).setup().get();
        add.findViewById(R.id.btnAddNewCard).performClick();
        // Waits until the add button has started its next screen before polling for sync.
        waitFor(() -> shadowOf(add).getNextStartedActivity() != null);
        // storedRow takes an SQL condition on the row; all four rows must match the synced status.
        String synced = "needs_sync = '" + SyncStatus.Synced.name() + "'";
        // The shipment's contact column must hold the contact's local row id, so the link was
        // stored along with the sync.
        waitFor(() -> storedRow(Contact.class, contact.getId(), synced) && storedRow(Address.class, contact.defaultAddress.getId(), synced)
                && storedRow(Shipment.class, shipment.getId(), synced + " AND contact = " + contact.getId())
                && storedRow(ShippingOrder.class, order.getId(), synced));
        // After syncing, the id field holds the server's id, which is separate from the local row
        // id returned by getId. Server paths are built from it.
        String contactId = Contact.load(Contact.class, contact.getId()).id;
        String shipmentId = Shipment.load(Shipment.class, shipment.getId()).id;
        JsonObject served = apiGet("shipments/" + shipmentId).getAsJsonObject("data");
        // The server's shipment names the synced contact as its contact relationship.
        assertEquals(contactId, served.getAsJsonObject("relationships").getAsJsonObject("contact").getAsJsonObject("data").get("id").getAsString());
        // the preselected two-day level (server id 2) stays on the shipment through each reply
        assertEquals("2", served.getAsJsonObject("relationships").getAsJsonObject("product_model_service_level").getAsJsonObject("data").get("id").getAsString());
        assertEquals("TWO_DAY", Shipment.load(Shipment.class, shipment.getId()).serviceLevel.getServiceLevel());
        // The server's order points at the shipment as its delivery method.
        assertEquals(shipmentId, apiGet("shipping-orders/" + ShippingOrder.load(ShippingOrder.class, order.getId()).id).getAsJsonObject("data")
                .getAsJsonObject("relationships").getAsJsonObject("delivery_method").getAsJsonObject("data").get("id").getAsString());
        // Attributes reach the server under snake_case names such as company_name and zipcode.
        assertEquals("Engines Ltd", apiGet("contacts/" + contactId).getAsJsonObject("data").getAsJsonObject("attributes").get("company_name").getAsString());
        assertEquals("62701", apiGet("addresses/" + Address.load(Address.class, contact.defaultAddress.getId()).id).getAsJsonObject("data")
                .getAsJsonObject("attributes").get("zipcode").getAsString());
    }
}
