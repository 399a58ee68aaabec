/*
 * Lists the user's drafts (Accordion objects) vertically, each as a row of panel cards under an
 * editable title, with a button that flips every card between fronts and backs. Each onResume asks
 * the accordion service to fetch drafts when logged in; that success, and the EventBus
 * draft-deleted and drafts-fetched events, call the adapter's reload, which gathers drafts on an
 * io thread and swaps them into the list on the main thread. An upload event for a panel side
 * rebinds only the row holding that side. Naming the current unsaved project saves it as a draft
 * and, when it is the active mail order's product, shows the rlNewSaved overlay and marks the
 * active cart item done.
 */
package com.sylelia.feltcards.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sylelia.feltcards.MainApplication;
import com.sylelia.feltcards.R;
import com.sylelia.feltcards.api.ApiCallback;
import com.sylelia.feltcards.api.service.AuthService;
import com.sylelia.feltcards.api.service.Services;
import com.sylelia.feltcards.events.DraftDeletedEvent;
import com.sylelia.feltcards.events.DraftsFetchedEvent;
import com.sylelia.feltcards.events.ObjectUploadedEvent;
import com.sylelia.feltcards.events.RefreshHomeScreenEvent;
import com.sylelia.feltcards.model.Account;
import com.sylelia.feltcards.model.sync.Accordion;
import com.sylelia.feltcards.model.sync.AccordionPanel;
import com.sylelia.feltcards.model.sync.AccordionPanelSide;
import com.sylelia.feltcards.model.sync.CartItem;
import com.sylelia.feltcards.model.sync.orders.InsertOrder;
import com.sylelia.feltcards.model.sync.orders.MailOrder;
import com.sylelia.feltcards.util.AppSettings;
import com.sylelia.feltcards.util.DPs;
import com.sylelia.feltcards.util.DrawableUtils;
import com.sylelia.feltcards.util.Utils;
import com.sylelia.feltcards.widgets.AppEditText;
import com.sylelia.feltcards.widgets.PanelDoubleSideView;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@SuppressWarnings({"FieldCanBeLocal", "unused"})
public class MyDraftsActivity extends BaseActivity {

    private Button showBacksButton;
    private View rlNewSaved;
    // Read by every bind; the toggle button flips it and rebinds all rows.
    private boolean showingBacks = false;
    private MyDraftsAdapter myDraftsAdapter;
    // Kept so a new reload can cancel the previous one and onDestroy can dispose the last.
    private Disposable loadDraftsDisposable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_drafts);
        // Registered here and unregistered in onDestroy, so events stop arriving once the screen
        // is destroyed.
        EventBus.getDefault().register(this);
        showBacksButton = findViewById(R.id.showCardsBackBtn);
        rlNewSaved = findViewById(R.id.rlNewSaved);
        myDraftsAdapter = new MyDraftsAdapter();
        RecyclerView draftsRecyclerView = findViewById(R.id.draftsRecyclerView);
        draftsRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        draftsRecyclerView.setHasFixedSize(true);
        draftsRecyclerView.setAdapter(myDraftsAdapter);
        findViewById(R.id.showCardsBackBtn).setOnClickListener(v -> {
            showingBacks = !showingBacks;
            ((TextView) v).setText(showingBacks ? "Show Fronts" : "Show Backs");
            myDraftsAdapter.notifyDataSetChanged();
        });
        // The overlay is clickable only while shown, so it consumes touches only then.
        findViewById(R.id.btnGotIt).setOnClickListener(v -> {
            rlNewSaved.setVisibility(View.GONE);
            rlNewSaved.setClickable(false);
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Disposing stops a pending reload from touching this destroyed activity's views.
        if (loadDraftsDisposable != null && !loadDraftsDisposable.isDisposed()) {
            loadDraftsDisposable.dispose();
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the overlay first; only a second press leaves the screen.
        if (rlNewSaved.getVisibility() == View.VISIBLE) {
            rlNewSaved.setVisibility(View.GONE);
            rlNewSaved.setClickable(false);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadDrafts();
    }

    private void loadDrafts() {
        // When logged out nothing is fetched here, though the event handlers below can still
        // reload.
        if (AuthService.isLoggedIn()) {
            Services.getAccordionService().fetchDrafts(this, new ApiCallback<List<Accordion>>() {
                @Override
                public void success(List<Accordion> accordions) {
                    // The fetched list is not used directly; reload reads drafts again through
                    // Accordion.fetchDrafts.
                    super.success(accordions);
                    myDraftsAdapter.reload();
                }

                @Override
                public void failure(Throwable t) {
                    super.failure(t);
                    // On failure the list keeps whatever it showed before.
                    showError(t);
                }
            });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(DraftDeletedEvent event) {
        myDraftsAdapter.reload();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(DraftsFetchedEvent event) {
        myDraftsAdapter.reload();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ObjectUploadedEvent event) {
        // Only uploads of panel sides matter here; other object types are ignored.
        if (event.getType() == ObjectUploadedEvent.ObjectUploadedEventType.AccordionPanelSide) {
            myDraftsAdapter.updateAccordion(event.getId());
        }
    }

    public class MyDraftsAdapter extends RecyclerView.Adapter<MyDraftsAdapter.MyDraftsCardViewHolder> {

        private List<Accordion> accordions = new ArrayList<>();
        private MailOrder mailOrder;

        public MyDraftsAdapter() {
            // Row ids come from getItemId, so RecyclerView can keep rows matched to their
            // accordions across notifyDataSetChanged.
            setHasStableIds(true);
        }

        public void reload() {
            // Cancelling the earlier reload keeps an older, slower result from overwriting a newer
            // one.
            if (loadDraftsDisposable != null) {
                loadDraftsDisposable.dispose();
            }
            // The empty string only triggers the chain; the map step runs on the io thread and the
            // subscriber on the main thread.
            loadDraftsDisposable = Observable.just("")
                    .subscribeOn(Schedulers.io())
                    .map(s -> {
                        List<Accordion> tempAccordions = Accordion.fetchDrafts();
                        mailOrder = MailOrder.getActive(false);
                        // An active mail order with active panels puts its product first as the
                        // current project; otherwise, if the last draft has an empty id, it moves
                        // to the front, e.g. [A, B, C] with C unsaved becomes [C, A, B].
                        if (mailOrder != null && AccordionPanel.getActivePanelsCount() > 0) {
                            tempAccordions.add(0, (Accordion) mailOrder.productEntity);
                        } else if (Utils.isNotEmpty(tempAccordions) && Utils.isEmpty(tempAccordions.get(tempAccordions.size() - 1).id)) {
                            Accordion accordion = tempAccordions.remove(tempAccordions.size() - 1);
                            tempAccordions.add(0, accordion);

                        }
                        // Panels load here, off the main thread, so binding can read
                        // accordionPanels directly.
                        for (Accordion accordion : tempAccordions) {
                            accordion.loadPanels();
                        }
                        return tempAccordions;
                    }).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(tempAccordions -> {
                        accordions.clear();
                        accordions.addAll(tempAccordions);
                        notifyDataSetChanged();
                        // An empty list shows the llNoDraft view and hides the fronts/backs
                        // toggle.
                        if (Utils.isNotEmpty(accordions)) {
                            showBacksButton.setVisibility(View.VISIBLE);
                            findViewById(R.id.llNoDraft).setVisibility(View.GONE);
                        } else {
                            findViewById(R.id.llNoDraft).setVisibility(View.VISIBLE);
                            showBacksButton.setVisibility(View.GONE);
                        }
                    });
        }

        @Override
        public MyDraftsCardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.my_draft_item, parent, false);
            return new MyDraftsCardViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final MyDraftsCardViewHolder holder, int position) {
            final Accordion accordion = accordions.get(position);
            // Recycled holders are reset: status hidden and old panel views removed before new
            // ones are added.
            holder.tvDraftStatus.setVisibility(View.GONE);
            holder.llMyDraftCards.removeAllViews();
            int width = DPs.dimen(R.dimen.scaled_160_dp);
            // Cards are 89% as wide as tall; a 160 px dimension gives (int) 142.4 = 142 px wide.
            int cardWidth = (int)(width * 0.89);
            holder.llMyDraftCards.setVisibility(View.GONE);
            for (int i = 0; i < accordion.accordionPanels.size(); i++) {
                // With backs shown the order is reversed, e.g. with 3 panels i = 0, 1, 2 reads
                // panels 2, 1, 0.
                int panelPosition = showingBacks ? accordion.accordionPanels.size() - 1 - i : i;
                AccordionPanel panel = accordion.accordionPanels.get(panelPosition);
                AccordionPanelSide front = panel.getFront();
                AccordionPanelSide back = panel.getBack();
                // Only drafts show Uploading, and once any panel side is not S3-synced the label
                // stays for the rest of the loop.
                if (((front != null && !front.isS3Synced()) || (back != null && !back.isS3Synced())) && accordion.draft) {
                    holder.tvDraftStatus.setText("Uploading");
                    holder.tvDraftStatus.setVisibility(View.VISIBLE);
                }
                PanelDoubleSideView panelDoubleSideView = new PanelDoubleSideView(MyDraftsActivity.this);
                panelDoubleSideView.setPanel(panel);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(cardWidth, width);
                layoutParams.setMarginEnd(DPs.dp2);
                // The panel view itself is not clickable, so it does not consume the tap meant for
                // the row's click listener.
                panelDoubleSideView.setClickable(false);
                holder.llMyDraftCards.addView(panelDoubleSideView, layoutParams);
                if (showingBacks) {
                    panelDoubleSideView.showBack();
                }
            }
            // The row is hidden while its cards are rebuilt and shown again once all are added.
            holder.llMyDraftCards.setVisibility(View.VISIBLE);
            holder.etDraftHeading.setText(accordion.title);
            // Only a non-draft in the first position (the current project) gets the bordered
            // naming prompt; all other rows show a plain bold title.
            if (position == 0 && !accordion.draft) {
                holder.etDraftHeading.setFont("helvetica_neue_regular");
                holder.etDraftHeading.setHint("Tap To Name and Save Current Project");
                holder.etDraftHeading.setTextColor(getColorRes(R.color.white));
                holder.etDraftHeading.setBackground(DrawableUtils.bordered(getColorRes(R.color.darkGrey), getColorRes(R.color.black), DPs.dp1, DPs.dp1, DPs.dp1, DPs.dp1));
                holder.etDraftHeading.setPadding(DPs.dp5, DPs.dp5, DPs.dp5, DPs.dp5);
            } else {
                holder.etDraftHeading.setFont("helvetica_neue_bold");
                holder.etDraftHeading.setHint("");
                holder.etDraftHeading.setTextColor(getColorRes(R.color.darkGrey));
                holder.etDraftHeading.setBackgroundColor(getColorRes(R.color.transparent));
                holder.etDraftHeading.setPadding(0, 0, 0, 0);
            }

            holder.etDraftHeading.setOnEditorActionListener((editText, actionId, event) -> {
                // Saves on an Enter or Back key event or the Done action; returning false below
                // leaves the editor's normal handling in place.
                if ((event != null && ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || (event.getKeyCode() == KeyEvent.KEYCODE_BACK))) || actionId == EditorInfo.IME_ACTION_DONE) {
                    // The save runs inside doAfterLogin's callback, and an empty title is ignored
                    // without saving.
                    doAfterLogin(result -> {
                        if (Utils.isEmpty(editText.getText().toString())) {
                            return;
                        }
                        hideKeyboard();
                        accordion.title = editText.getText().toString();
                        // Once draft is true the row binds as a normal draft and tapping its cards
                        // opens UseDraftActivity.
                        accordion.draft = true;
                        accordion.account = Account.getAccount();
                        accordion.saveOnline();
                        accordion.saveDraftPanels();
                        holder.etDraftHeading.clearFocus();
                        // Only when the named accordion is the mail order's product: shows the
                        // overlay, deletes the active cart item's insert orders, clears the stored
                        // accordion id, marks the cart item done and asks the home screen to
                        // refresh.
                        if (mailOrder != null && accordion.getId().equals(mailOrder.productEntity.getId())) {
                            // The "nameHere" placeholder is replaced with the title, and the first
                            // occurrence of the title is coloured white.
                            String newDraftString = getString(R.string.newDraftText).replace("nameHere", accordion.title);
                            SpannableString spannableString = new SpannableString(newDraftString);
                            spannableString.setSpan(new ForegroundColorSpan(0xFFFFFFFF),
                                    newDraftString.indexOf(accordion.title),
                                    newDraftString.indexOf(accordion.title) + accordion.title.length(), 0);
                            ((TextView) findViewById(R.id.tvTopText)).setText(spannableString);
                            rlNewSaved.setVisibility(View.VISIBLE);
                            rlNewSaved.setClickable(true);
                            AppSettings.setRecentlyAddedCartItem(AppSettings.getCartItemId());
                            List<InsertOrder> insertOrders = InsertOrder.getByActiveCartItem();
                            for (InsertOrder insertOrder : insertOrders) {
                                insertOrder.markDelete();
                            }
                            AppSettings.removeAccordionId();
                            CartItem.markActiveDone();
                            EventBus.getDefault().post(new RefreshHomeScreenEvent(true, true, false));
                        }
                        // Reloads in every saved case so the row moves from the prompt style to a
                        // normal draft.
                        reload();
                    });
                }
                return false;
            });

            holder.llMyDraftCards.setOnClickListener(v -> {
                // Only drafts open UseDraftActivity; tapping the current unsaved project does
                // nothing.
                if (accordion.draft) {
                    startActivity(new Intent(MyDraftsActivity.this, UseDraftActivity.class).putExtra("SELECTED_ACCORDION", accordion.getId()));
                }
            });
        }

        @Override
        public int getItemCount() {
            return accordions.size();
        }

        @Override
        public long getItemId(int position) {
            return accordions.get(position).getId();
        }

        /**
         * Scans rows in order and rebinds the first whose panel front or back id matches objectId
         * case-insensitively, then stops; with no match nothing changes.
         */
        public void updateAccordion(String objectId) {
            for (int i = 0; i < accordions.size(); i++) {
                Accordion accordion = accordions.get(i);
                for (AccordionPanel accordionPanel : accordion.accordionPanels) {
                    AccordionPanelSide front = accordionPanel.getFront();
                    AccordionPanelSide back = accordionPanel.getBack();
                    if ((back != null && back.id != null && back.id.equalsIgnoreCase(objectId)) || (front != null && front.id != null && front.id.equalsIgnoreCase(objectId))) {
                        notifyItemChanged(i);
                        return;
                    }
                }
            }

        }

        public class MyDraftsCardViewHolder extends RecyclerView.ViewHolder {

            private AppEditText etDraftHeading;
            private LinearLayout llMyDraftCards;
            private View draftScrollView;
            private TextView tvDraftStatus;

            public MyDraftsCardViewHolder(View itemView) {
                super(itemView);
                etDraftHeading = itemView.findViewById(R.id.etDraftHeading);
                llMyDraftCards = itemView.findViewById(R.id.llMyDraftCards);
                draftScrollView = itemView.findViewById(R.id.draftScrollView);
                tvDraftStatus = itemView.findViewById(R.id.tvDraftStatus);
                draftScrollView.setClickable(true);
                // The title field takes 60% of the screen width.
                etDraftHeading.getLayoutParams().width = (int) (MainApplication.screenWidth * 0.6);
            }
        }
    }
}
