/*
 * Checks that sending the card on the table to several address-book contacts yields a mail order
 * per contact. Both contacts are selected and the add-to-envelope flow runs through
 * AddToOrderActivity. The stored MailOrder rows are then gathered by envelope recipient and by
 * cart item.
 */
package com.sylelia.feltcards.ui.addresses;

import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;

import com.activeandroid.query.Select;
import com.sylelia.feltcards.R;
import com.sylelia.feltcards.TestSession;
import com.sylelia.feltcards.model.sync.CartItem;
import com.sylelia.feltcards.model.sync.Contact;
import com.sylelia.feltcards.model.sync.Envelope;
import com.sylelia.feltcards.model.sync.orders.MailOrder;
import com.sylelia.feltcards.ui.activity.AddToOrderActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SendToContactsTest {

    @Test
    public void theCardGoesToEachSelectedContactInItsOwnEnvelope() {
        AddressBookActivity book = ContactEditTest.openAddressBook();
        TestSession.cardOnTable();
        Contact ann = AddressBookTest.contact("Ann", "Lee");
        Contact bo = AddressBookTest.contact("Bo", "Park");
        // The contacts are saved after the book opened, so a refresh event is posted for the list
        // to show them before Select All is ticked.
        org.greenrobot.eventbus.EventBus.getDefault().post(new com.sylelia.feltcards.events.AddressBookRefreshEvent());
        TestSession.waitFor(() -> book.findViewById(R.id.viewSavedAddresses).isShown());
        ((CheckBox) book.findViewById(R.id.checkSelectAll)).setChecked(true);
        book.findViewById(R.id.buttonAddToEnvelope).performClick();
        Intent next = shadowOf(book).getNextStartedActivity();
        assertEquals(AddToOrderActivity.class.getName(), next.getComponent().getClassName());

        // Done, then Add New Card on the order screen. The test then waits for that screen to
        // start another activity before it reads the orders.
        AddToOrderActivity order = Robolectric.buildActivity(AddToOrderActivity.class, next).setup().get();
        order.findViewById(R.id.btnDone).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        order.findViewById(R.id.btnAddNewCard).performClick();
        TestSession.waitFor(() -> shadowOf(order).getNextStartedActivity() != null);

        List<MailOrder> orders = new Select().from(MailOrder.class).execute();
        Set<Long> recipients = new HashSet<>();
        Set<Long> items = new HashSet<>();
        // Only orders whose delivery method loads as an Envelope with a contact are counted. Each
        // such order's cart item must already belong to a shopping cart.
        for (MailOrder o : orders) {
            Envelope envelope = Envelope.load(Envelope.class, o.deliveryMethod.getId());
            if (envelope != null && envelope.contact != null) {
                recipients.add(envelope.contact.getId());
                items.add(o.cartItem.getId());
                assertTrue(CartItem.load(CartItem.class, o.cartItem.getId()).shoppingCart != null);
            }
        }
        // Exactly Ann and Bo as recipients, with two distinct cart items, means each contact got a
        // separate item rather than sharing one.
        assertEquals(new HashSet<>(java.util.Arrays.asList(ann.getId(), bo.getId())), recipients);
        assertEquals(2, items.size());
    }
}
