/*
 * Writes both envelope addresses from the home table and checks the composite envelope image each
 * time. The return address is written by hand in the writer; the recipient address is typed from a
 * device contact. Contacts are faked with RoboCursor results on the writer's content resolver, and
 * the picker's result is fed back with receiveResult. The composite is written off the main
 * thread, so it is polled with isImage, and its modification time before the second address shows
 * it was rewritten. At the end the stored Envelope holds both images, the recipient text and a
 * NeedSync status for the composite.
 */
package com.sylelia.feltcards.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.EditText;

import com.activeandroid.Model;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.sylelia.feltcards.R;
import com.sylelia.feltcards.enums.SyncStatus;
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

import java.io.File;
import java.util.Collections;

import static com.sylelia.feltcards.TestSession.closed;
import static com.sylelia.feltcards.TestSession.fetchStartupData;
import static com.sylelia.feltcards.TestSession.openWriter;
import static com.sylelia.feltcards.TestSession.settle;
import static com.sylelia.feltcards.TestSession.signUp;
import static com.sylelia.feltcards.TestSession.waitFor;
import static com.sylelia.feltcards.TestSession.writeAStroke;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EnvelopeWritingTest {

    @Test
    public void bothAddressesAreWrittenAndTheCompositeEnvelopeIsMade() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        signUp(home);
        // fetchStartupData runs before the address taps so the table has its envelope when they
        // are made.
        fetchStartupData(home);

        // the return address, by hand
        home.findViewById(R.id.ivReturnAddress).performClick();
        writeAStroke(home);
        // the table's envelope shows the return address instead of the dashed placeholder, and the
        // composite envelope image is made
        waitFor(() -> home.findViewById(R.id.ivReturnAddress).getBackground() == null);
        // The composite sits in the app's base path, named from the current envelope id.
        File composite = new File(FileUtils.getFileBasePath(), AppSettings.getEnvelopeId() + "_envelope_final.png");
        // Checking the full size keeps a file that exists but is only half written from passing.
        waitFor(() -> isImage(composite, 1150, 875));
        // Kept to prove the second address makes a newer composite.
        long firstComposite = composite.lastModified();

        // the recipient address, typed from a device contact, after the one-time notice
        home.findViewById(R.id.ivRecipientAddress).performClick();
        // The first tap on the recipient address shows the notice; dismissing it lets the writer
        // open.
        ShadowDialog.getLatestDialog().dismiss();
        settle(100);
        // The controller is kept so closed(controller) can end the writer once the address is
        // accepted.
        ActivityController<WriteViewActivity> controller = openWriter(home);
        WriteViewActivity writer = controller.get();
        // Contact id 7 matches the single _ID row in the contacts cursor, so looking up the picked
        // URI finds that contact.
        Uri contact = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7");
        RoboCursor contacts = new RoboCursor();
        contacts.setColumnNames(Collections.singletonList(ContactsContract.Contacts._ID));
        contacts.setResults(new Object[][]{{"7"}});
        RoboCursor postal = new RoboCursor();
        postal.setColumnNames(Collections.singletonList(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS));
        // The formatted address holds a line break, and the editor must show it unchanged.
        postal.setResults(new Object[][]{{"1 Main St\nSpringfield"}});
        shadowOf(writer.getContentResolver()).setCursor(contact, contacts);
        shadowOf(writer.getContentResolver()).setCursor(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI, postal);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        writer.findViewById(com.sylelia.writeview.R.id.imageButtonShowContacts).performClick();
        // The picker was started for a result; replying to that same intent with the contact URI
        // gives the writer its pick.
        Intent pick = shadowOf(writer).getNextStartedActivityForResult().intent;
        shadowOf(writer).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(contact));
        assertEquals("1 Main St\nSpringfield", ((EditText) writer.findViewById(com.sylelia.writeview.R.id.editor)).getText().toString());
        writer.findViewById(com.sylelia.writeview.R.id.imageButtonAccept).performClick();
        // the one-time address check, then continue
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        closed(controller);
        waitFor(() -> home.findViewById(R.id.ivRecipientAddress).getBackground() == null);
        // The composite must be both newer than the first one and a whole image of the same size.
        waitFor(() -> composite.lastModified() > firstComposite && isImage(composite, 1150, 875));

        Envelope envelope = Model.load(Envelope.class, AppSettings.getEnvelopeId());
        assertTrue(FileUtils.exists(envelope.returnImage));
        assertTrue(FileUtils.exists(envelope.recipientImage));
        // blank is false once the addresses are written.
        assertFalse(envelope.blank);
        // The recipient's typed text is stored in the JSON edit settings under "text".
        assertEquals("1 Main St\nSpringfield", envelope.recipientEditSettings.optString("text"));
        // the composite envelope image, marked for upload
        assertEquals(composite.getPath(), envelope.envelopeImage);
        // The composite path is recorded on the envelope and flagged NeedSync so it is uploaded
        // later.
        assertEquals(SyncStatus.NeedSync, envelope.envelopeImageSyncStatus);
    }

    /** True once the file holds a whole image of that size (it is written off the main thread). */
    private static boolean isImage(File file, int width, int height) {
        try {
            // decodeFile returns null for a file it cannot read, and a RuntimeException is also
            // treated as not ready yet.
            Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
            return bitmap != null && bitmap.getWidth() == width && bitmap.getHeight() == height;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
