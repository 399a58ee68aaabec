/*
 * Drives the add-to-order flow from HomeActivity's button through AddToOrderActivity, with a
 * DatePickerDialog used for dates. The first test walks name and date, zip code, and a send-later
 * date. It then reads back the stored contact, the envelope's mail-by date, the cart item and its
 * MailOrder, and finally the server's copy of that order. The second test checks that each step
 * refuses missing input. Every click that posts work is followed by idling the main looper, so
 * later lookups see the next step's views and dialogs.
 */
package com.sylelia.feltcards.ui.order;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.sylelia.feltcards.R;
import com.sylelia.feltcards.TestSession;
import com.sylelia.feltcards.model.sync.CartItem;
import com.sylelia.feltcards.model.sync.Contact;
import com.sylelia.feltcards.model.sync.ContactEvent;
import com.sylelia.feltcards.model.sync.Envelope;
import com.sylelia.feltcards.model.sync.orders.MailOrder;
import com.sylelia.feltcards.ui.activity.AddToOrderActivity;
import com.sylelia.feltcards.ui.activity.HomeActivity;
import com.sylelia.feltcards.util.AppSettings;

import org.joda.time.DateTimeConstants;
import org.joda.time.LocalDate;
import com.google.gson.JsonObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AddToOrderTest {

    /**
     * Joda months run 1–12 and DatePicker months run 0–11, so 1990-04-12 becomes updateDate(1990,
     * 3, 12). The positive button fires the dialog's date listener, and idling lets its effects
     * land.
     */
    private static void pickDate(LocalDate date) {
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.getDatePicker().updateDate(date.getYear(), date.getMonthOfYear() - 1, date.getDayOfMonth());
        picker.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The intent HomeActivity started is passed to the new AddToOrderActivity, so any extras it
     * carries reach that screen.
     */
    private static AddToOrderActivity openFromTable() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.btnAddToOrder).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(AddToOrderActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(AddToOrderActivity.class, next).setup().get();
    }

    @Test
    public void aCardIsAddedToTheCartForOneRecipientArrivingLater() throws Exception {
        // Sign-up, countries and a card on the table are set up before the screen opens, because
        // openFromTable starts from HomeActivity's button.
        HomeActivity signIn = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TestSession.signUp(signIn);
        TestSession.fetchCountries();
        TestSession.cardOnTable();
        AddToOrderActivity activity = openFromTable();

        ((EditText) activity.findViewById(R.id.etContactName)).setText("Ann Lee");
        activity.findViewById(R.id.tvAddDate).performClick();
        pickDate(new LocalDate(1990, 4, 12));
        activity.findViewById(R.id.btnNext).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ((EditText) activity.findViewById(R.id.etZipCode)).setText("94110");
        activity.findViewById(R.id.btnDone).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // a Thursday four weeks on: five days back is a Saturday, so it is mailed the Friday before
        LocalDate arriveBy = LocalDate.now().plusWeeks(4).withDayOfWeek(DateTimeConstants.THURSDAY);
        activity.findViewById(R.id.rbSendLater).performClick();
        pickDate(arriveBy);
        activity.findViewById(R.id.btnDone).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Read before btnAddNewCard because that click moves AppSettings on to a fresh envelope,
        // as the assertion at the end shows.
        Long cartItemId = AppSettings.getCartItemId();
        Envelope envelope = Envelope.getActive(false);
        activity.findViewById(R.id.btnAddNewCard).performClick();
        // The click's work is only finished once the activity has started another screen.
        TestSession.waitFor(() -> shadowOf(activity).getNextStartedActivity() != null);

        Contact contact = envelope.contact;
        assertEquals("Ann Lee", contact.name);
        assertEquals("US", contact.country.code);
        ContactEvent event = contact.getContactEvents().get(0);
        assertEquals(new LocalDate(1990, 4, 12), event.eventDate);
        assertNotNull(contact.defaultAddress);
        // Reloads the envelope to get the stored date rather than the in-memory one. For example,
        // an arrive-by Thursday the 24th expects a mail-by Friday the 18th.
        assertEquals(arriveBy.minusDays(6), Envelope.load(Envelope.class, envelope.getId()).mailByDate.toLocalDate());

        CartItem cartItem = CartItem.load(CartItem.class, cartItemId);
        assertNotNull(cartItem.shoppingCart);
        MailOrder order = cartItem.getMailOrder();
        // The order's delivery method is the envelope itself, matched by id.
        assertEquals(envelope.getId(), order.deliveryMethod.getId());
        // the next card gets a fresh envelope
        assertTrue(!envelope.getId().equals(AppSettings.getEnvelopeId()));

        // The server id appears later, so each poll reloads the row instead of reading the stale
        // order object.
        TestSession.waitFor(() -> MailOrder.load(MailOrder.class, order.getId()).id != null);
        JsonObject serverOrder = TestSession.apiGet("mail-orders/" + MailOrder.load(MailOrder.class, order.getId()).id).getAsJsonObject("data");
        // The server's copy links the order to its delivery method through a relationship whose
        // type reads "envelopes".
        assertEquals("envelopes", serverOrder.getAsJsonObject("relationships").getAsJsonObject("delivery_method").getAsJsonObject("data").get("type").getAsString());
    }

    @Test
    public void eachStepChecksItsInput() {
        // No fetchCountries here, since this test never checks a country.
        HomeActivity signIn = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TestSession.signUp(signIn);
        TestSession.cardOnTable();
        AddToOrderActivity activity = openFromTable();

        // a date without a name
        activity.findViewById(R.id.tvAddDate).performClick();
        pickDate(new LocalDate(1990, 4, 12));
        activity.findViewById(R.id.btnNext).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A missing name is reported in an alert dialog rather than as a field error.
        assertEquals("Please enter your recipient name.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // Closes the alert so the flow can move on to the next step.
        ShadowDialog.getLatestDialog().dismiss();

        // no zip code
        ((EditText) activity.findViewById(R.id.etContactName)).setText("Bo Park");
        activity.findViewById(R.id.btnNext).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        EditText zip = activity.findViewById(R.id.etZipCode);
        activity.findViewById(R.id.btnDone).performClick();
        // The zip code fails on the field itself, through its error text.
        assertEquals(activity.getString(R.string.zip_code_error_text), zip.getError().toString());

        // send later without a date opens the picker and stays on send now
        zip.setText("10001");
        activity.findViewById(R.id.btnDone).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With no date chosen yet, send later opens the picker instead of switching the radio
        // buttons.
        activity.findViewById(R.id.rbSendLater).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        assertTrue(((RadioButton) activity.findViewById(R.id.rbSendNow)).isChecked());
    }
}
