/*
 * Exercises the handwriting editor that a card's sides open. openCard loads the catalogue, builds
 * CardDetailActivity on a stored design and waits for its front image. Each test then taps a side,
 * opens WriteViewActivity through openWriter, draws or types, and accepts. After closed returns,
 * the results are read from CardDetailActivity's static frontImageData or backImageData. Strokes
 * are checked as the text of the points JSON, so the assertions depend on its bracket layout.
 */
package com.sylelia.feltcards.ui.cards;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.ImageView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.sylelia.feltcards.api.service.DesignService;
import com.sylelia.feltcards.model.GreetingFront;
import com.sylelia.feltcards.util.FileUtils;
import com.sylelia.writeview.R;
import com.sylelia.writeview.models.ImageData;
import com.sylelia.writeview.ui.colors.ColorPickerActivity;
import com.sylelia.writeview.ui.writing.WriteViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static com.sylelia.feltcards.TestSession.closed;
import static com.sylelia.feltcards.TestSession.fetchStartupData;
import static com.sylelia.feltcards.TestSession.openWriter;
import static com.sylelia.feltcards.TestSession.settle;
import static com.sylelia.feltcards.TestSession.stroke;
import static com.sylelia.feltcards.TestSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CardWritingTest {

    /** The card screen of a catalogue design, once its front shows. */
    private static CardDetailActivity openCard() {
        android.content.Context app = RuntimeEnvironment.getApplication();
        // Startup data is fetched before the fronts. The wait then polls the local database until
        // some front has an image URL, and the same query picks the design to open.
        fetchStartupData(app);
        DesignService.fetchGreetingFronts(app, false, null);
        waitFor(() -> new Select().from(GreetingFront.class).where("image_url IS NOT NULL").exists());
        GreetingFront front = new Select().from(GreetingFront.class).where("image_url IS NOT NULL").executeSingle();
        CardDetailActivity card = Robolectric.buildActivity(CardDetailActivity.class,
                new Intent(app, CardDetailActivity.class).putExtra(CardDetailActivity.CARD_ID, front.getId())).setup().get();
        ImageView frontImage = card.findViewById(com.sylelia.feltcards.R.id.ivCardFrontImage);
        // The front image loads asynchronously, so the card is returned only once the view holds a
        // drawable and settle has run.
        waitFor(() -> frontImage.getDrawable() != null);
        settle(600);
        return card;
    }

    @Test
    public void writingAndTypingOnTheFrontComeBackToTheCard() {
        CardDetailActivity card = openCard();
        card.findViewById(com.sylelia.feltcards.R.id.ivCardFrontImage).performClick();
        ActivityController<WriteViewActivity> controller = openWriter(card);
        WriteViewActivity writer = controller.get();

        // The marker is picked before drawing so the stroke uses it. The stroke starts at x 10,
        // which is why the points text later begins with [[[10,.
        writer.findViewById(R.id.imageButtonMarker).performClick();
        stroke(writer, 10, 20, 40);

        // a colour from the picker
        writer.findViewById(R.id.imageButtonColorPicker).performClick();
        // The picker is started for a result. Its intent is replayed into a real
        // ColorPickerActivity, the select button sets that activity's result, and receiveResult
        // hands the result back to the writer as the platform would.
        Intent pick = shadowOf(writer).getNextStartedActivityForResult().intent;
        ColorPickerActivity picker = Robolectric.buildActivity(ColorPickerActivity.class, pick).setup().get();
        picker.findViewById(R.id.imageButtonSelect).performClick();
        shadowOf(writer).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        // typed text, another font, right aligned
        writer.findViewById(R.id.imageButtonTyping).performClick();
        ((EditText) writer.findViewById(R.id.editor)).setText("Hello");
        // Right alignment is what the final assertion reads back as alignment 2.
        writer.findViewById(R.id.ivRightAlign).performClick();
        // The second child of llFonts is tapped so that a font other than the first one is chosen.
        TextView font = (TextView) ((android.view.ViewGroup) writer.findViewById(R.id.llFonts)).getChildAt(1);
        font.performClick();
        settle(100);
        // The done button leaves typing mode before the accept button is pressed.
        writer.findViewById(R.id.ivDone).performClick();

        writer.findViewById(R.id.imageButtonAccept).performClick();
        // closed waits on the controller, so frontImageData is read only after the writer has
        // finished.
        closed(controller);

        ImageData data = CardDetailActivity.frontImageData;
        // Points are stored as bytes of nested JSON arrays; a first stroke starting at x 10 gives
        // the prefix [[[10,.
        assertTrue(new String(data.getPointsData()).startsWith("[[[10,"));
        // Two images are written: one holding the writing only, and one under the write-image
        // path; both must exist on disk.
        assertTrue(FileUtils.exists(data.getWriteImagePath()));
        assertTrue(FileUtils.exists(data.getOnlyWriteImagePath()));
        assertEquals("Hello", data.getTypeSettings().getText());
        assertEquals(Integer.valueOf(2), data.getTypeSettings().getTextAlignment());
    }

    /** The writing screen on the card's front, with the pen picked. */
    private static ActivityController<WriteViewActivity> writeOnTheFront() {
        CardDetailActivity card = openCard();
        card.findViewById(com.sylelia.feltcards.R.id.ivCardFrontImage).performClick();
        ActivityController<WriteViewActivity> controller = openWriter(card);
        // The pen is picked here so that every test built on this method draws with the same tool.
        controller.get().findViewById(R.id.imageButtonPen).performClick();
        return controller;
    }

    private static void click(WriteViewActivity writer, int id) {
        // Each tap is followed by settle(100), so the visibility checks that follow see the work
        // the tap posted.
        writer.findViewById(id).performClick();
        settle(100);
    }

    private static boolean shown(WriteViewActivity writer, int id) {
        // Only VISIBLE counts as shown; INVISIBLE and GONE both read as hidden.
        return writer.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void undoAndRedoStepThroughTheStrokesAndANewStrokeDropsTheRedoSteps() {
        ActivityController<WriteViewActivity> controller = writeOnTheFront();
        WriteViewActivity writer = controller.get();
        // Before any stroke there is nothing to undo, so the button is hidden.
        assertFalse(shown(writer, R.id.imageButtonUndo));
        stroke(writer, 10, 20, 10);
        stroke(writer, 10, 40, 10);
        stroke(writer, 10, 60, 10);
        assertTrue(shown(writer, R.id.imageButtonUndo));
        assertFalse(shown(writer, R.id.imageButtonRedo));

        // Three undos for three strokes. After two, one stroke remains and undo stays shown; the
        // third undo empties the stack.
        click(writer, R.id.imageButtonUndo);
        click(writer, R.id.imageButtonUndo);
        assertTrue(shown(writer, R.id.imageButtonUndo));
        click(writer, R.id.imageButtonUndo);
        // no stroke left to undo, three to redo
        assertFalse(shown(writer, R.id.imageButtonUndo));
        assertTrue(shown(writer, R.id.imageButtonRedo));
        // Two redos restore the first two strokes and leave the third still redoable, so redo
        // stays shown.
        click(writer, R.id.imageButtonRedo);
        click(writer, R.id.imageButtonRedo);
        assertTrue(shown(writer, R.id.imageButtonRedo));
        stroke(writer, 50, 80, 10);
        // A new stroke drops the pending redo; the hide may come after the touch events, so it is
        // polled for.
        waitFor(() -> !shown(writer, R.id.imageButtonRedo));

        click(writer, R.id.imageButtonAccept);
        closed(controller);
        // the first two strokes and the new one: the third was undone, then dropped
        String points = new String(CardDetailActivity.frontImageData.getPointsData());
        // Splitting on "],[[" cuts at each boundary between strokes, so three kept strokes give
        // two cuts and three pieces. The kept strokes are the first two and the new one starting
        // at x 50.
        assertEquals(3, points.split("\\],\\[\\[").length);
        assertTrue(points.contains(",[[50,"));
    }

    @Test
    public void aLongPressOnTheEraserClearsTheStrokesAndTheText() {
        ActivityController<WriteViewActivity> controller = writeOnTheFront();
        WriteViewActivity writer = controller.get();
        stroke(writer, 10, 20, 10);
        ((EditText) writer.findViewById(R.id.editor)).setText("Hello");

        // A long press asks for confirmation first; the dialog's positive button clears the page.
        writer.findViewById(R.id.imageButtonEraser).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(100);
        assertFalse(shown(writer, R.id.imageButtonUndo));
        assertFalse(shown(writer, R.id.imageButtonRedo));

        click(writer, R.id.imageButtonAccept);
        closed(controller);
        // After clearing, the points bytes are empty and the typed text is the empty string, not
        // the earlier stroke and "Hello".
        assertEquals(0, CardDetailActivity.frontImageData.getPointsData().length);
        assertEquals("", CardDetailActivity.frontImageData.getTypeSettings().getText());
    }

    @Test
    public void onTheBackTheGuidesCycleAndAcceptFirstZoomsOut() {
        CardDetailActivity card = openCard();
        // The back image opens the writer for the back, whose result lands in backImageData.
        card.findViewById(com.sylelia.feltcards.R.id.ivCardBackImage).performClick();
        ActivityController<WriteViewActivity> controller = openWriter(card);
        WriteViewActivity writer = controller.get();
        click(writer, R.id.imageButtonPen);
        ((SeekBar) writer.findViewById(R.id.sliderPenWidth)).setProgress(2);
        stroke(writer, 10, 20, 40);

        // the app config's two card guides, then none
        assertTrue(shown(writer, R.id.imageGuidelines));
        // The first tap keeps a guide visible, since there is a second guide; the second tap hides
        // it.
        click(writer, R.id.imageButtonGuideLines);
        assertTrue(shown(writer, R.id.imageGuidelines));
        click(writer, R.id.imageButtonGuideLines);
        assertFalse(shown(writer, R.id.imageGuidelines));

        click(writer, R.id.imageButtonZoom);
        // Zooming runs on the main looper's clock, so it is moved on a second before isZoomedIn is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(writer.getToolkitBar().isZoomedIn);
        click(writer, R.id.imageButtonAutoMove);
        // While zoomed in, the first accept only zooms out and leaves the writer open, as the two
        // assertions below show.
        click(writer, R.id.imageButtonAccept);
        assertFalse(writer.getToolkitBar().isZoomedIn);
        assertFalse(writer.isFinishing());

        // The second accept, now at normal zoom, closes the writer.
        click(writer, R.id.imageButtonAccept);
        closed(controller);
        // The back keeps its stroke and writes its image file just as the front does.
        assertTrue(new String(CardDetailActivity.backImageData.getPointsData()).startsWith("[[[10,"));
        assertTrue(FileUtils.exists(CardDetailActivity.backImageData.getWriteImagePath()));
    }
}
