/*
 * Screen for choosing one cash amount for an order from six buttons. On create it loads the cash
 * order for the cart item passed in the intent, or for the active cart item, and preselects the
 * button matching that order's product code. A button tap records the amount in selectedCash. Done
 * then confirms and either updates the loaded order, creates a new one, or just leaves when
 * nothing changed, and Remove marks the loaded order deleted. Each change posts
 * InsertOrderUpdatedEvent, except creating an order with no active accordion panel, which stores
 * its id in CardTypeActivity.INSERT_ORDER_ID instead.
 */
package com.sylelia.feltcards.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.sylelia.feltcards.R;
import com.sylelia.feltcards.events.InsertOrderUpdatedEvent;
import com.sylelia.feltcards.model.ProductModel;
import com.sylelia.feltcards.model.sync.AccordionPanel;
import com.sylelia.feltcards.model.sync.orders.InsertOrder;
import com.sylelia.feltcards.ui.cards.CardTypeActivity;
import com.sylelia.feltcards.util.Callback;
import com.sylelia.feltcards.util.Utils;

import org.greenrobot.eventbus.EventBus;

public class AddCashActivity extends BaseActivity {

    /**
     * Amount text of the last tapped button with "$" removed, or empty until a button is tapped.
     * Preselecting a button in onCreate does not fill it, so pressing Done with only the
     * preselection leaves the order as it is.
     */
    private String selectedCash = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_cash);

        final InsertOrder mInsertOrder;

        // With an explicit cart item id the order comes from that item, otherwise from the active
        // cart item; either lookup may give null, which the later branches treat as having no
        // existing cash order.
        if(this.getIntent().hasExtra("CART_ITEM_ID")){
            mInsertOrder = InsertOrder.getCashOrderByCartItem(this.getIntent().getLongExtra
                    ("CART_ITEM_ID", 0));
        }else{
            mInsertOrder = InsertOrder.getCashOrderByActiveCartItem();
        }

        final Button twoDollarBB = findViewById(R.id.bbDollarTwo);
        final Button fiveDollarBB = findViewById(R.id.bbDollarFive);
        final Button tenDollarBB = findViewById(R.id.bbDollarTen);
        final Button twentyDollarBB = findViewById(R.id.bbDollarTwenty);
        final Button fiftyDollarBB = findViewById(R.id.bbDollarFifty);
        final Button hundredDollarBB = findViewById(R.id.bbDollarHundred);
        final Button removeCashBB = findViewById(R.id.removeCashBtn);

        // Remove is shown only for an order that already has a product. These six codes must match
        // the "c" + amount codes built in saveCash, and any other code leaves every button
        // unselected.
        if(mInsertOrder != null && mInsertOrder.productModel != null){
            removeCashBB.setVisibility(View.VISIBLE);
            switch (mInsertOrder.productModel.code){
                case "c2":
                    twoDollarBB.setSelected(true);
                    break;
                case "c5":
                    fiveDollarBB.setSelected(true);
                    break;
                case "c10":
                    tenDollarBB.setSelected(true);
                    break;
                case "c20":
                    twentyDollarBB.setSelected(true);
                    break;
                case "c50":
                    fiftyDollarBB.setSelected(true);
                    break;
                case "c100":
                    hundredDollarBB.setSelected(true);
                    break;
            }
        }

        //Click listeners for all the cash buttons
        View.OnClickListener clickListeners = new AddCashOnClickListener(this, twoDollarBB, fiveDollarBB, tenDollarBB, twentyDollarBB, fiftyDollarBB, hundredDollarBB);

        //Setting on click listeners for all the buttons
        twoDollarBB.setOnClickListener(clickListeners);
        fiveDollarBB.setOnClickListener(clickListeners);
        tenDollarBB.setOnClickListener(clickListeners);
        twentyDollarBB.setOnClickListener(clickListeners);
        fiftyDollarBB.setOnClickListener(clickListeners);
        hundredDollarBB.setOnClickListener(clickListeners);


        //Click listener for done button
        View doneBtn = findViewById(R.id.doneBtn);
        doneBtn.setOnClickListener(view -> {
            // Three outcomes: a tapped amount goes to confirmation and saving; with no tap but an
            // existing order the screen just closes, back to the caller when opened for a specific
            // cart item and otherwise to home; with neither, an error is shown and the screen
            // stays open.
            if(Utils.isNotEmpty(selectedCash)){
                saveCash(mInsertOrder);
            }else if(mInsertOrder!=null && mInsertOrder.productModel != null){
                if(getIntent().hasExtra("CART_ITEM_ID")){
                    finish();
                }else{
                    startHomeActivity();
                }
            }
            else{
                showError(getString(R.string.no_cash_selected_error));
            }
        });

        //Click listener for the back button
        findViewById(R.id.ibBackFromCash).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        /**
         * Remove cash click handler.
         */
        removeCashBB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button hides even when there is no order, but it is only made visible for a
                // non-null order, so in practice the delete branch runs.
                removeCashBB.setVisibility(View.GONE);
                if (mInsertOrder != null) {
                    mInsertOrder.markDelete();
                    EventBus.getDefault().post(new InsertOrderUpdatedEvent());
                    finish();
                }
            }
        });
    }

    /**
     * Clears all six buttons before selecting the tapped one, so at most one stays selected; the
     * view must be a Button because its text is read below.
     */
    void onButtonsClick(Button twoDollarBB, Button fiveDollarBB, Button tenDollarBB, Button twentyDollarBB, Button fiftyDollarBB, Button hundredDollarBB, View view) {
        twoDollarBB.setSelected(false);
        fiveDollarBB.setSelected(false);
        tenDollarBB.setSelected(false);
        twentyDollarBB.setSelected(false);
        fiftyDollarBB.setSelected(false);
        hundredDollarBB.setSelected(false);

        view.setSelected(true);
        // For a button whose text is " $20 ", trim gives "$20" and replace gives "20", from which
        // saveCash builds the product code "c20".
        selectedCash = ((Button)view).getText().toString().trim();
        selectedCash = selectedCash.replace("$","");
    }

    /**
     * Save cash to order.
     * @param mInsertOrder cash order.
     */
    private void saveCash(final InsertOrder mInsertOrder) {
        // Nothing is saved unless the user accepts the cash terms shown in this dialog.
        showConfirmation(getString(R.string.cash_terms_heading), getString(R.string.cash_terms_text),
                new Callback<Boolean>() {
            @Override
            public void call(Boolean res) {
                // Boolean.TRUE.equals treats a null or false answer as a decline, which leaves the
                // screen open with nothing changed.
                if(Boolean.TRUE.equals(res)){
                    if (mInsertOrder != null) {
                        // An existing order keeps its identity and only swaps its product for the
                        // one with the new code before saving online.
                        mInsertOrder.productModel = ProductModel.getByCode("c" + selectedCash);
                        mInsertOrder.saveOnline();
                        EventBus.getDefault().post(new InsertOrderUpdatedEvent());
                    } else if (AccordionPanel.getActivePanelsCount() > 0) {
                        InsertOrder.createOrder("c" + selectedCash, true);
                        EventBus.getDefault().post(new InsertOrderUpdatedEvent());
                    } else
                        CardTypeActivity.INSERT_ORDER_ID = InsertOrder.createOrder("c" + selectedCash, false).getId();
                    // Runs for all three branches, but only after the terms were accepted.
                    finish();
                }
            }
        });

    }
}
