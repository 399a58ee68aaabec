/*
 * Shows the front of every panel in a saved draft as a row of cards and lets the user either use
 * the draft or delete it. The only mode state is the okay button's text: the delete button flips
 * that text and the two messages, and the okay handler picks its action by comparing the text with
 * delete_button_message. Using the draft makes a copy, posts a home refresh and opens home;
 * deleting flags the draft, saves it online, posts DraftDeletedEvent and closes the screen.
 */
package com.sylelia.feltcards.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sylelia.feltcards.R;
import com.sylelia.feltcards.events.DraftDeletedEvent;
import com.sylelia.feltcards.events.RefreshHomeScreenEvent;
import com.sylelia.feltcards.model.sync.Accordion;
import com.sylelia.feltcards.model.sync.AccordionPanel;
import com.sylelia.feltcards.util.DPs;
import com.sylelia.feltcards.widgets.PanelSideView;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class UseDraftActivity extends BaseActivity {
    /**
     * Intent extra holding the draft's id as a long.
     */
    public static final String SELECTED_ACCORDION = "SELECTED_ACCORDION";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_use_draft);

        Button okayBtn = findViewById(R.id.okay_btn);
        TextView tvWantToSaveTemplate = findViewById(R.id.tvWantToSaveTemplate);
        TextView tvOverrideMessage = findViewById(R.id.tvOverrideMessage);

        LinearLayout llDraftCards = findViewById(R.id.llDraftCards);

        // A missing extra loads id 0, and the result is used without a null check, so callers must
        // pass the id of an existing accordion.
        final Accordion selectedAccordion = Accordion.load(Accordion.class, getIntent().getLongExtra(SELECTED_ACCORDION, 0));
        List<AccordionPanel> draftPanels = selectedAccordion.getAccordionPanels();


        int cardHeight = DPs.dimen(R.dimen.scaled_160_dp);
        // Cards keep a fixed ratio of width to height; a height of 160 px gives 142.4, truncated
        // to 142 px.
        int cardWidth = (int) (cardHeight * 0.89);
        for (int i = 0; i < draftPanels.size(); i++) {

            AccordionPanel accordionPanel = draftPanels.get(i);

            PanelSideView panelSideView = new PanelSideView(this);
            panelSideView.setPanelSide(accordionPanel.getFront());

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(cardWidth, cardHeight);

            panelSideView.setLayoutParams(layoutParams);
            // Cards are added in panel order, each showing only the front side of its panel.
            llDraftCards.addView(panelSideView, layoutParams);
        }

        okayBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The comparison must match the string resource exactly, because the button text
                // is the only record of which mode is active.
                if(okayBtn.getText().toString().equals(getString(R.string.delete_button_message)))
                {
                    // The draft is marked deleted and saved online rather than removed, and
                    // DraftDeletedEvent lets other screens react before this one closes.
                    selectedAccordion.deleted = true;
                    selectedAccordion.saveOnline();
                    EventBus.getDefault().post(new DraftDeletedEvent());
                    finish();
                }
                else
                {
                    // Using a draft works on a copy, and the home screen is told to refresh before
                    // it is opened.
                    selectedAccordion.makeCopy();
                    EventBus.getDefault().post(new RefreshHomeScreenEvent(true,false,true));
                    startHomeActivity();
                }
            }
        });

        findViewById(R.id.deleteDraftButtton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap toggles between delete mode and use mode, swapping the button text and
                // the question text and hiding or showing the override warning.
                if(okayBtn.getText().toString().equals(getString(R.string.delete_button_message))) {
                    okayBtn.setText(getString(R.string.use_draft_button_text));
                    tvWantToSaveTemplate.setText(getString(R.string.want_to_use_saved_draft_text));
                    tvOverrideMessage.setVisibility(View.VISIBLE);
                }else{
                    okayBtn.setText(getString(R.string.delete_button_message));
                    tvOverrideMessage.setVisibility(View.INVISIBLE);
                    tvWantToSaveTemplate.setText(getString(R.string.want_to_delete_saved_draft_text));
                }
            }
        });

        findViewById(R.id.backToMyDrafts).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

}
