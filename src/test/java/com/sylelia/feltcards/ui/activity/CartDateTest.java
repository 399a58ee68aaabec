package com.sylelia.feltcards.ui.activity;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;
import com.google.gson.JsonObject;
import com.sylelia.feltcards.MainActivity;
import com.sylelia.feltcards.R;
import com.sylelia.feltcards.model.BaseModel;
import com.sylelia.feltcards.model.sync.CartItem;
import com.sylelia.feltcards.model.sync.Envelope;
import com.sylelia.feltcards.model.sync.orders.MailOrder;
import com.sylelia.feltcards.util.DateUtils;

import org.joda.time.LocalDate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.sylelia.feltcards.TestSession.apiGet;
import static com.sylelia.feltcards.TestSession.cartItem;
import static com.sylelia.feltcards.TestSession.signUp;
import static com.sylelia.feltcards.TestSession.storedRow;
import static com.sylelia.feltcards.TestSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J24: the arrive-by date changed from the cart's row, stored with its mail-by date and sent to the server. */
@RunWith(RobolectricTestRunner.class)
public class CartDateTest {

    @Test
    public void changesTheArriveByDate() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        signUp(main);
        CartItem item = cartItem();
        MailOrder order = item.getMailOrder();
        Envelope envelope = new Select().from(Envelope.class).executeSingle();
        order.deliveryMethod = envelope;
        order.saveOnline();
        waitFor(() -> envelope.id != null);
        // sent later, as the send step (SendOrderFragment) sets it
        envelope.setUpMailByDateWithArriveByDate(LocalDate.now().plusDays(20));
        waitFor(() -> storedRow(Envelope.class, envelope.getId(), "arrive_by_date IS NOT NULL AND needs_sync = 'Synced'"));

        OrderListingActivity listing = Robolectric.buildActivity(OrderListingActivity.class).setup().get();
        RecyclerView rows = listing.findViewById(R.id.recyclerOrders);
        TextView date = rows.getChildAt(0).findViewById(R.id.tvOrderDate);
        assertEquals(View.VISIBLE, date.getVisibility());
        date.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        LocalDate arrive = LocalDate.now().plusDays(30);
        picker.getDatePicker().updateDate(arrive.getYear(), arrive.getMonthOfYear() - 1, arrive.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DateUtils.formatDateTime(envelope.arriveByDate, "MM/dd/yy"), date.getText().toString());

        waitFor(() -> {
            JsonObject attrs = apiGet("envelopes/" + envelope.id).getAsJsonObject("data").getAsJsonObject("attributes");
            return attrs.has("arrive_by_date") && attrs.get("arrive_by_date").getAsString().startsWith(arrive.toString());
        });
        waitFor(() -> storedRow(Envelope.class, envelope.getId(), "needs_sync = 'Synced'"));
        Envelope stored = BaseModel.load(Envelope.class, envelope.getId());
        assertEquals(arrive, stored.arriveByDate.toLocalDate());
        assertTrue(stored.mailByDate.toLocalDate().isBefore(arrive));
        JsonObject attrs = apiGet("envelopes/" + envelope.id).getAsJsonObject("data").getAsJsonObject("attributes");
        assertTrue(attrs.get("mail_by_date").getAsString().startsWith(stored.mailByDate.toLocalDate().toString()));
    }
}
