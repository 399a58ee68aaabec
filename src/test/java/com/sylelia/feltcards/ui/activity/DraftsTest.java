/*
 * Checks the drafts screen together with the server. The card on the table is named from the
 * drafts list, which marks it a draft and uploads its title; it is then renamed, reused through
 * UseDraftActivity to make a local copy that becomes the active order, and deleted. The helpers
 * lay the list out by hand, type a name and press done, and look a draft's title up in the
 * server's draft list. Server effects are polled with waitFor because they finish off the main
 * thread; local effects are read back at once with BaseModel.load.
 */
package com.sylelia.feltcards.ui.activity;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.sylelia.feltcards.MainActivity;
import com.sylelia.feltcards.R;
import com.sylelia.feltcards.TestSession;
import com.sylelia.feltcards.model.BaseModel;
import com.sylelia.feltcards.model.sync.Accordion;
import com.sylelia.feltcards.model.sync.AccordionPanel;
import com.sylelia.feltcards.model.sync.orders.MailOrder;
import com.sylelia.feltcards.util.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DraftsTest {

    /** The list row at position once the list has laid it out (Robolectric draws no frames). */
    private static View row(MyDraftsActivity activity, int position) {
        // The adapter fills asynchronously, so the poll waits until it has more than position
        // items.
        RecyclerView list = activity.findViewById(R.id.draftsRecyclerView);
        TestSession.waitFor(() -> list.getAdapter().getItemCount() > position);
        // Without measure and layout nothing is bound, and findViewHolderForAdapterPosition would
        // return null; 1080 by 4000 pixels gives room for the first rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void name(View row, String title) {
        EditText heading = row.findViewById(R.id.etDraftHeading);
        heading.setText(title);
        // Firing IME_ACTION_DONE on the field, as the keyboard's done key would, is what submits
        // the typed name.
        heading.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /**
     * Scans the server's draft list (the query is filter[draft]=true, URL-encoded) for the id:
     * null when the id is not listed, an empty string when the title is missing or JSON null,
     * otherwise the title.
     */
    private static String serverTitle(String id) {
        for (JsonElement d : TestSession.apiGet("accordions?filter%5Bdraft%5D=true").getAsJsonArray("data")) {
            if (d.getAsJsonObject().get("id").getAsString().equals(id)) {
                JsonElement title = d.getAsJsonObject().getAsJsonObject("attributes").get("title");
                return title == null || title.isJsonNull() ? "" : title.getAsString();
            }
        }
        return null;
    }

    @Test
    public void saveRenameUseAndDeleteADraft() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSession.signUp(main);
        TestSession.cardOnTable();
        Accordion card = (Accordion) MailOrder.getActive().productEntity;
        MyDraftsActivity drafts = Robolectric.buildActivity(MyDraftsActivity.class).setup().get();

        // An empty name saves nothing.
        name(row(drafts, 0), "");
        // The draft flag stays false after the empty name.
        assertTrue(!BaseModel.load(Accordion.class, card.getId()).draft);

        // The same first row is named again, now with a real title.
        name(row(drafts, 0), "Birthday");
        Accordion draft = BaseModel.load(Accordion.class, card.getId());
        assertTrue(draft.draft);
        assertEquals(View.VISIBLE, drafts.findViewById(R.id.rlNewSaved).getVisibility());
        // After the card is saved as a draft, AppSettings holds no accordion id.
        assertNull(AppSettings.getAccordionId());
        // Both the server id and the uploaded title must be in place, so the poll reloads the row
        // each time and checks the two together.
        TestSession.waitFor(() -> BaseModel.load(Accordion.class, card.getId()).id != null
                && "Birthday".equals(serverTitle(BaseModel.load(Accordion.class, card.getId()).id)));
        String serverId = BaseModel.load(Accordion.class, card.getId()).id;

        // Renaming changes the title under the same server id kept above.
        name(row(drafts, 0), "Birthday for Sam");
        TestSession.waitFor(() -> "Birthday for Sam".equals(serverTitle(serverId)));

        row(drafts, 0).findViewById(R.id.llMyDraftCards).performClick();
        Intent open = shadowOf(drafts).getNextStartedActivity();
        // The drafts screen's intent is kept in open so UseDraftActivity can be built from it
        // twice.
        UseDraftActivity use = Robolectric.buildActivity(UseDraftActivity.class, open).setup().get();
        use.findViewById(R.id.okay_btn).performClick();
        assertEquals(HomeActivity.class.getName(), shadowOf(use).getNextStartedActivity().getComponent().getClassName());
        Long copy = AppSettings.getAccordionId();
        // Using a draft leaves a copy: a new local id in AppSettings, one panel, and the active
        // mail order's product.
        assertNotEquals(card.getId(), copy);
        assertEquals(1, AccordionPanel.getPanels(copy).size());
        assertEquals(copy, ((Accordion) MailOrder.getActive(false).productEntity).getId());

        // The first screen has moved on to home, so a second one is built from the same intent for
        // the delete path.
        UseDraftActivity delete = Robolectric.buildActivity(UseDraftActivity.class, open).setup().get();
        delete.findViewById(R.id.deleteDraftButtton).performClick();
        delete.findViewById(R.id.okay_btn).performClick();
        // The row still loads and is flagged deleted, so the local delete marks it rather than
        // removing it.
        assertTrue(BaseModel.load(Accordion.class, card.getId()).deleted);
        // null from serverTitle means the id has left the server's draft list.
        TestSession.waitFor(() -> serverTitle(serverId) == null);
    }
}
