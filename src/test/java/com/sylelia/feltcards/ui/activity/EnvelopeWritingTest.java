package com.sylelia.feltcards.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.EditText;

import com.activeandroid.Model;
import com.sylelia.feltcards.R;
import com.sylelia.feltcards.model.sync.Envelope;
import com.sylelia.feltcards.util.AppSettings;
import com.sylelia.feltcards.util.FileUtils;
import com.sylelia.writeview.ui.writing.WriteViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import static com.sylelia.feltcards.TestSession.closed;
import static com.sylelia.feltcards.TestSession.fetchStartupData;
import static com.sylelia.feltcards.TestSession.openWriter;
import static com.sylelia.feltcards.TestSession.settle;
import static com.sylelia.feltcards.TestSession.signUp;
import static com.sylelia.feltcards.TestSession.stroke;
import static com.sylelia.feltcards.TestSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EnvelopeWritingTest {

    @Test
    public void bothAddressesAreWrittenAndTheEnvelopeIsSavedOnline() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        signUp(home);
        fetchStartupData(home);

        // the return address, by hand
        home.findViewById(R.id.ivReturnAddress).performClick();
        ActivityController<WriteViewActivity> controller = openWriter(home);
        WriteViewActivity writer = controller.get();
        writer.findViewById(com.sylelia.writeview.R.id.imageButtonPen).performClick();
        stroke(writer, 10, 20, 60);
        writer.findViewById(com.sylelia.writeview.R.id.imageButtonAccept).performClick();
        closed(controller);
        waitFor(() -> AppSettings.getEnvelopeId() != null);

        // the recipient address, typed from a device contact, after the one-time notice
        home.findViewById(R.id.ivRecipientAddress).performClick();
        ShadowDialog.getLatestDialog().dismiss();
        settle(100);
        controller = openWriter(home);
        writer = controller.get();
        Uri contact = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7");
        RoboCursor contacts = new RoboCursor();
        contacts.setColumnNames(Collections.singletonList(ContactsContract.Contacts._ID));
        contacts.setResults(new Object[][]{{"7"}});
        RoboCursor postal = new RoboCursor();
        postal.setColumnNames(Collections.singletonList(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS));
        postal.setResults(new Object[][]{{"1 Main St\nSpringfield"}});
        shadowOf(writer.getContentResolver()).setCursor(contact, contacts);
        shadowOf(writer.getContentResolver()).setCursor(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI, postal);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        writer.findViewById(com.sylelia.writeview.R.id.imageButtonShowContacts).performClick();
        Intent pick = shadowOf(writer).getNextStartedActivityForResult().intent;
        shadowOf(writer).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(contact));
        assertEquals("1 Main St\nSpringfield", ((EditText) writer.findViewById(com.sylelia.writeview.R.id.editor)).getText().toString());
        writer.findViewById(com.sylelia.writeview.R.id.imageButtonAccept).performClick();
        // the one-time address check, then continue
        ((com.afollestad.materialdialogs.MaterialDialog) ShadowDialog.getLatestDialog())
                .getActionButton(com.afollestad.materialdialogs.DialogAction.POSITIVE).performClick();
        closed(controller);

        waitFor(() -> {
            Envelope e = Model.load(Envelope.class, AppSettings.getEnvelopeId());
            return e.recipientImage != null && FileUtils.exists(e.envelopeImage) && !e.blank;
        });
        Envelope envelope = Model.load(Envelope.class, AppSettings.getEnvelopeId());
        assertTrue(FileUtils.exists(envelope.returnImage));
        assertTrue(FileUtils.exists(envelope.envelopeImage));
        assertEquals("1 Main St\nSpringfield", envelope.recipientEditSettings.optString("text"));
        android.graphics.Bitmap composite = android.graphics.BitmapFactory.decodeFile(envelope.envelopeImage);
        assertEquals(1150, composite.getWidth());
        assertEquals(875, composite.getHeight());
    }
}
