/*
 * Runs one checkout screen that charges a credit pack (type 1), a subscription (type 2) or the
 * active shopping cart (any other type), with the type read from the CHECKOUT_TYPE intent extra.
 * onCreate wires the card-entry controls, the Google Pay button and a currency spinner whose
 * selection drives updateTotal. submitOrderButtonEvent either sends a typed-in card through
 * StripeService.addNewCard or goes on with a saved card, a Google Pay token or a zero total.
 * processPurchase then routes to the credit, subscription or cart path by type. The shoppingCart,
 * account, googlePayCardToken and currencySelected fields are shared by these callbacks, and the
 * activity is registered on EventBus from onCreate until onDestroy.
 */
package com.sylelia.feltcards.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.amplitude.api.Amplitude;
import com.sylelia.feltcards.R;
import com.sylelia.feltcards.adapter.SelectableItemAdapter;
import com.sylelia.feltcards.api.ApiCallback;
import com.sylelia.feltcards.api.service.Services;
import com.sylelia.feltcards.api.service.StripeService;
import com.sylelia.feltcards.events.CheckoutCompletedEvent;
import com.sylelia.feltcards.events.CreditCompletedEvent;
import com.sylelia.feltcards.events.RefreshHomeScreenEvent;
import com.sylelia.feltcards.events.SubscribeCompletedEvent;
import com.sylelia.feltcards.json.JSONObject;
import com.sylelia.feltcards.model.Account;
import com.sylelia.feltcards.model.Advertisement;
import com.sylelia.feltcards.model.AppConfig;
import com.sylelia.feltcards.model.BaseModel;
import com.sylelia.feltcards.model.CreditCard;
import com.sylelia.feltcards.model.Currency;
import com.sylelia.feltcards.model.Subscription;
import com.sylelia.feltcards.model.sync.ShoppingCart;
import com.sylelia.feltcards.util.AppSettings;
import com.sylelia.feltcards.util.DeepLinkUtils;
import com.sylelia.feltcards.util.DrawableUtils;
import com.sylelia.feltcards.util.Utils;
import com.sylelia.feltcards.widgets.textview.FontTextView;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.CardRequirements;
import com.google.android.gms.wallet.IsReadyToPayRequest;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentDataRequest;
import com.google.android.gms.wallet.PaymentMethodTokenizationParameters;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.android.gms.wallet.TransactionInfo;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.WalletConstants;
import com.stripe.android.model.Token;

import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

public class CheckoutActivity extends BaseActivity {

    /**
     * Active cart, replaced by the server's copy after every successful updateActive call, so
     * later reads see the totals and credits the server computed.
     */
    private ShoppingCart shoppingCart;
    /**
     * Checkout mode from CHECKOUT_TYPE: 1 is credits, 2 is subscription, and anything else takes
     * the cart path; a missing extra gives 0, which is the cart path.
     */
    private int type = 0;
    private Account account;
    /**
     * Intent extra keys. DISCOUNT is the credit-pack price that updateTotal shows, CREDITS is the
     * number of credits bought, and SUBSCRIPTION_ID selects the Subscription row.
     */
    public static final String DISCOUNT = "DISCOUNT";
    public static final String CREDITS = "CREDITS";
    public static final String SUBSCRIPTION_ID = "SUBSCRIPTION_ID";
    public static final String CHECKOUT_TYPE = "CHECKOUT_TYPE";
    /**
     * Counts timed-out checkoutActive attempts; once it is 1, the next timeout shows an error
     * instead of calling checkoutActive again.
     */
    private int totalTimeOut = 0;
    private ImageView ivAndroidPay;
    private PaymentsClient paymentsClient;
    /**
     * Request code passed to AutoResolveHelper, so onActivityResult can tell the Google Pay result
     * apart from other results.
     */
    private static final int LOAD_PAYMENT_DATA_REQUEST_CODE = 2003;
    View buttonInfoCredits;
    /**
     * Set only when Google Pay returns a token that Token.fromString can parse; sent as card_token
     * for credits and subscriptions and handed to checkoutActive for carts.
     */
    Token googlePayCardToken;


    View buttonInfoSubscription;




    /**
     * Stays null until the spinner's listener stores a currency; updateTotal reads its symbol and
     * rate, so it must be set before updateTotal runs.
     */
    Currency currencySelected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkout);

        // Registration lets onMessageEvent receive CreditCompletedEvent; onDestroy undoes it, so
        // the two calls must stay paired.
        EventBus.getDefault().register(this);
        buttonInfoSubscription = findViewById(R.id.buttonInfoSubscription);
        buttonInfoCredits = findViewById(R.id.buttonInfoCredits);
        buttonInfoSubscription.setOnClickListener((View v)-> {
                AlertDialog alertDialog = new AlertDialog.Builder(CheckoutActivity.this)
                .setMessage(R.string.checkout_subscription_info)
                .setPositiveButton(android.R.string.ok, (DialogInterface dialog, int which) -> {
                    dialog.dismiss();
                }).create();
        alertDialog.show();
        // The dialog's message view exists only after show(), which is why centring comes after
        // show rather than on the builder.
        TextView messageView = alertDialog.findViewById(android.R.id.message);
        messageView.setGravity(Gravity.CENTER);
        });
        buttonInfoCredits.setOnClickListener((View v)-> {
            AlertDialog alertDialog = new AlertDialog.Builder(CheckoutActivity.this)
                    .setMessage(R.string.checkout_credits_info)
                    .setPositiveButton(android.R.string.ok, (DialogInterface dialog, int which) -> {
                        dialog.dismiss();
                    }).create();
            alertDialog.show();
            TextView messageView = alertDialog.findViewById(android.R.id.message);
            messageView.setGravity(Gravity.CENTER);
        });
        // The cart is loaded before anything below reads its promo code, totals or credits.
        shoppingCart = ShoppingCart.getActive();
        type = getIntent().getIntExtra(CHECKOUT_TYPE, 0);
        LinearLayout llNewCreditCard = findViewById(R.id.llNewCreditCard);

        ivAndroidPay = findViewById(R.id.ivAndroidPay);
        // The production wallet environment handles real cards; the client must exist before
        // isReadyToPay and the button's click listener use it.
        paymentsClient = Wallet.getPaymentsClient(this, new Wallet.WalletOptions.Builder()
                .setEnvironment(WalletConstants.ENVIRONMENT_PRODUCTION)
                .build());
        // Asynchronous: the Google Pay button stays in its layout visibility until the readiness
        // check completes.
        isReadyToPay();
        ivAndroidPay.setOnClickListener(view-> {
            PaymentDataRequest request = createPaymentDataRequest();
            if (request != null) {
                // Opens the Google Pay sheet; the chosen payment comes back through
                // onActivityResult with LOAD_PAYMENT_DATA_REQUEST_CODE.
                AutoResolveHelper.resolveTask(
                        paymentsClient.loadPaymentData(request),
                        CheckoutActivity.this,
                        LOAD_PAYMENT_DATA_REQUEST_CODE);
            }
        });

        findViewById(R.id.submitOrder).setOnClickListener(view -> {
            submitOrderButtonEvent();
        });


        RadioButton rbAddNewCreditCard = findViewById(R.id.rbAddCreditCard);
        RadioButton rbUseSavedCreditCard = findViewById(R.id.rbSavedCreditCard);
        RadioGroup rgView = findViewById(R.id.rgView);
        CheckBox cbUseSavedCard = findViewById(R.id.cbUseSavedCard);
        account = Account.getAccount();
        // Shows the new-card form only while the add-card radio is checked. INVISIBLE keeps the
        // form's space in the layout, so the screen does not jump when it toggles.
        rgView.setOnCheckedChangeListener((RadioGroup group, int checkedId)-> {
                if (rbAddNewCreditCard.isChecked()) {
                    llNewCreditCard.setVisibility(View.VISIBLE);
                } else {
                    llNewCreditCard.setVisibility(View.INVISIBLE);
                }
        });
        CreditCard defaultCard = CreditCard.getDefaultCard();

        // With a default card, the saved-card option is preselected and both of its controls
        // append " -" plus the card's last four digits, e.g. "... -1234". Without one, only the
        // add-card radio remains.
        if (defaultCard != null) {
            rbUseSavedCreditCard.setVisibility(View.VISIBLE);
            rbUseSavedCreditCard.setChecked(true);
            rbUseSavedCreditCard.setText(getResources().getString(R.string.checkout_radio_saved_credit_text) + " -" + defaultCard.lastFourDigits);
            cbUseSavedCard.setVisibility(View.VISIBLE);
            cbUseSavedCard.setText(getString(R.string.use_saved_card_text) + " -" + defaultCard.lastFourDigits);
        } else {
            rbAddNewCreditCard.setChecked(true);
            rbUseSavedCreditCard.setVisibility(View.GONE);
        }


        Spinner spinner = findViewById(R.id.currencyDropDown);
        // Adds the US currency if the fetched list lacks it, so indexOf below never returns -1 and
        // the spinner always has a default to select.
        BaseModel.fetchAll(Currency.class, currencies -> {
            Currency currencyDefault = Currency.us();
            if(currencies.indexOf(currencyDefault) < 0){
                currencies.add(currencyDefault);
            }
            int index = currencies.indexOf(currencyDefault);
            spinner.setAdapter(new SelectableItemAdapter(currencies, null));
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Changing the currency only converts the displayed amounts through
                    // currencySelected.rate; the cart and the amounts charged are not changed
                    // here.
                    currencySelected = currencies.get(position);
                    updateTotal();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            // Selects the US entry without animation; the listener above is what stores
            // currencySelected and recomputes the totals.
            spinner.setSelection(index,false);
        });


        View llChecksView = findViewById(R.id.llChecksView);

        View llCreditCardFee = findViewById(R.id.llCreditCardFee);
        View rllDownToTotal = findViewById(R.id.rlDownToTotal);

        // Starts from a layout where the down-to-total row and the credits/subscription checkboxes
        // are hidden and the card radio group is shown. The branches below then adjust it per
        // type.
        rllDownToTotal.setVisibility(View.GONE);
        llCreditCardFee.setTag(View.GONE);
        llChecksView.setVisibility(View.GONE);
        rgView.setVisibility(View.VISIBLE);
        // Credits only retitle the summary, subscriptions also hide the card fee row, and the cart
        // path shows the down-to-total row and the credit/subscription payment options.
        if (type == 1) {
            setForCredits();
        } else if (type == 2) {
            llCreditCardFee.setVisibility(View.GONE);
            setForSubscription();
        } else {
            rllDownToTotal.setVisibility(View.VISIBLE);
            setViewForPayment();

        }
    }




    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the Google Pay request code is handled; other request codes fall through with
        // nothing done.
        switch (requestCode) {
            case LOAD_PAYMENT_DATA_REQUEST_CODE:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        PaymentData paymentData = PaymentData.getFromIntent(data);
                        // The wallet returns the payment token as a JSON string. Because
                        // tokenization goes through the stripe gateway in
                        // createPaymentDataRequest, that string is parsed as a Stripe Token.
                        final String json = paymentData.getPaymentMethodToken().getToken();
                        Token stripetoken = null;
                        try {
                            stripetoken = Token.fromString(json);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if(stripetoken != null){
                            googlePayCardToken = stripetoken;
                            // No CreditCard is passed. The credit and subscription paths send the
                            // token as card_token, and the cart path reaches checkoutActive, which
                            // receives googlePayCardToken.
                            processPurchase();
                        } else {
                            new AlertDialog.Builder(CheckoutActivity.this)
                                    .setMessage("An error occurred while processing your payment.\n\nPlease try again...")
                                    .setPositiveButton(android.R.string.ok, (DialogInterface dialog, int which) -> {
                                        dialog.dismiss();
                                    }).create().show();
                        }
                        break;
                    // A cancelled sheet leaves the screen unchanged so the user can choose another
                    // method.
                    case Activity.RESULT_CANCELED:
                        break;
                    case AutoResolveHelper.RESULT_ERROR:
                        // Errors from the wallet are only logged; no message is shown to the user.
                        Status status = AutoResolveHelper.getStatusFromIntent(data);
                        Timber.e(status.toString());
                }
        }
    }

    /**
     * Asks whether the device can pay with plain or tokenized cards and shows the Google Pay
     * button only on a true result. A failed check is only logged and leaves the button as it was.
     */
    private void isReadyToPay() {
        IsReadyToPayRequest request =
                IsReadyToPayRequest.newBuilder()
                        .addAllowedPaymentMethod(WalletConstants.PAYMENT_METHOD_CARD)
                        .addAllowedPaymentMethod(WalletConstants.PAYMENT_METHOD_TOKENIZED_CARD)
                        .build();
        Task<Boolean> task = paymentsClient.isReadyToPay(request);
        task.addOnCompleteListener(
                task1 -> {
                    try {
                        boolean result = task1.getResult(ApiException.class);
                        if (result) {
                             ivAndroidPay.setVisibility(View.VISIBLE);
                        } else {
                            ivAndroidPay.setVisibility(View.GONE);
                        }
                    } catch (Exception exception) {
                        Timber.d(exception);
                    }
                });


}


    @Override
    protected void startAnimation() {
        animation(R.anim.slide_in_from_right, R.anim.slide_out_to_left);

    }

    @Override
    protected void endAnimation() {
        animation(R.anim.slide_in_from_left, R.anim.slide_out_to_right);

    }

    @Override
    public void finish() {
        hideKeyboard();
        super.finish();
    }

    /**
     * Computes subtotal and total in base currency for the current type, multiplies both by
     * currencySelected.rate and formats them to two decimals. Subscriptions get a "/interval"
     * suffix and the fee line. Example: cost 999 and processingFee 100 with rate 1 gives subtotal
     * 9.99 and total 10.99, shown as symbol + "10.99/" + interval.
     */
    final void  updateTotal(){
        float total;
        float subTotal;
        String time ="";
        TextView tvTotalAmount =findViewById(R.id.tvTotalAmount);
        TextView tvSubTotal =findViewById(R.id.tvSubTotal);
        if (type == 1) {
            // For credits, total and subtotal are both the DISCOUNT extra with no division by 100,
            // so that extra is in whole units; 25 at rate 1 shows as 25.00.
            total =  getIntent().getIntExtra(DISCOUNT, 0);
            subTotal= total;
        } else if (type == 2) {
           final Subscription  subscription = BaseModel.fetchById(Subscription.class, getIntent().getStringExtra(SUBSCRIPTION_ID));

            // Subscription cost and fee are stored in cents, hence the division by 100.
            subTotal = (float) ((float)subscription.cost / 100.00);
            TextView tvCreditProcessingFeeCalaculator = findViewById(R.id.tvCreditProcessingFeeCalaculator);
            // The fee line uses String.valueOf instead of two-decimal formatting, so fee 150 at
            // rate 1 shows as 1.5 followed by "/" and the interval.
            String textFee = currencySelected.symbol  + String.valueOf( (double) subscription.processingFee  / 100.00 *  currencySelected.rate ) + "/" +subscription.interval;
            tvCreditProcessingFeeCalaculator.setText(textFee);
            total = (float) ((float)subscription.cost / 100.00 + (float)subscription.processingFee / 100.00 );
            time  =subscription.interval;
        }else{
            // Cart amounts are divided by 100 like the subscription cents above.
            total =  shoppingCart.total/100;
            subTotal = shoppingCart.subTotal /100;
        }


        float newAmount = (float) (total  *  currencySelected.rate ) ;
        float newSubTotal = (float) (subTotal  *  currencySelected.rate );

        tvTotalAmount.setText(currencySelected.symbol + String.format("%.2f",newAmount) + ((type != 2 ? "" :"/" +time) ));
        tvSubTotal.setText(currencySelected.symbol + String.format("%.2f",newSubTotal) + ((type != 2 ? "" :"/" +time) ));
    }

    /**
     * Header shows the credit count from the intent, e.g. "30 Credits:"; it is 0 when CREDITS is
     * absent.
     */
    private void setForCredits() {
        ((TextView) findViewById(R.id.tvOrderSubTotalHeading)).setText( getIntent().getIntExtra(CREDITS, 0) + " Credits:");
    }

    private void setForSubscription() {
        // fetchById looks up the row with the id from the intent; the result is dereferenced right
        // away, so that row has to exist.
        Subscription subscription = BaseModel.fetchById(Subscription.class, getIntent().getStringExtra(SUBSCRIPTION_ID));
        ((TextView) findViewById(R.id.tvOrderSubTotalHeading)).setText(subscription.name + " Subscription");
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }


    /**
     * Only a cart checkout (type 3) reacts to a finished credit purchase. It re-fetches the cart
     * with updateInitial true, so initialView redraws with the new credit balance.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CreditCompletedEvent event) {
        if (type == 3) {
            updateShoppingCart(true);
        }
    }

    /**
     * Cart-mode setup. initialView runs before the checkbox listeners below are attached, so the
     * checkboxes it pre-checks on that first pass do not trigger cart updates.
     */
    private void setViewForPayment() {
        findViewById(R.id.buyCreditBtn).setVisibility(View.GONE);
        initialView();
        findViewById(R.id.tvOrderSummary).setVisibility(View.GONE);
        // The promo row appears only when a promo code is set; the short promotion message is
        // preferred over the raw code.
        if (Utils.isNotEmpty(shoppingCart.promoCode)) {

            findViewById(R.id.llPromoCode).setVisibility(View.VISIBLE);
            FontTextView tvPromoPercentage = findViewById(R.id.tvPromoPercentage);
            if (tvPromoPercentage != null) {
                if (shoppingCart.shortPromotionMessage != null) {
                    tvPromoPercentage.setText(shoppingCart.shortPromotionMessage);
                } else {
                    tvPromoPercentage.setText(shoppingCart.promoCode);

                }
            }
        }

        ((CheckBox) findViewById(R.id.cbPayWithFeltCredits)).setOnCheckedChangeListener((buttonView, isChecked) -> {

                // Checking applies the account's whole credit balance to the cart, and unchecking
                // removes it. The cart is saved and then re-sent with updateInitial false, so only
                // the payment rows and totals redraw from the server's answer.
                if (isChecked) {
                    shoppingCart.credits = account.getCredits();
                } else {
                    findViewById(R.id.llAttachToFeltCredit).setVisibility(View.GONE);
                    shoppingCart.credits = 0;
                }
                shoppingCart.save();
                updateShoppingCart(false);
        });

        ((CheckBox) findViewById(R.id.cbPayWithSubscription)).setOnCheckedChangeListener((buttonView, isChecked) -> {
        // Checking applies all subscription cards. Unchecking re-applies the full credit balance
        // when the credits box is still checked, so the server recomputes both payment sources
        // from the current choices.
        if (isChecked) {
                shoppingCart.subscription = account.getSubscriptionCards();
            } else {
                findViewById(R.id.llAttachedToSubscription).setVisibility(View.GONE);
                if (((CheckBox) findViewById(R.id.cbPayWithFeltCredits)).isChecked()) {
                    shoppingCart.credits = account.getCredits();
                }
                shoppingCart.subscription = 0;
            }
        shoppingCart.save();
        updateShoppingCart(false);
        });


        CheckBox cbUseSavedCard = findViewById(R.id.cbUseSavedCard);
        CheckBox cbAddNewCard = findViewById(R.id.cbAddNewCard);
        View llNewCreditCard = findViewById(R.id.llNewCreditCard);
        // The saved-card and new-card checkboxes exclude each other: checking one clears the
        // other. Unchecking saved-card does not check new-card, so both can end up cleared.
        cbUseSavedCard.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    cbAddNewCard.setChecked(false);
                    llNewCreditCard.setVisibility(View.INVISIBLE);
                }
        });

        cbAddNewCard.setOnCheckedChangeListener((buttonView, isChecked) -> {
         if (isChecked) {
                    llNewCreditCard.setVisibility(View.VISIBLE);
                    cbUseSavedCard.setChecked(false);
                } else {
                    llNewCreditCard.setVisibility(View.INVISIBLE);
                }
        });

    }


    /**
     * Shows the credit and subscription payment options the account has balances for and
     * pre-checks those the cart already uses. It also chooses a default card option when something
     * is left to pay. When called again after updateShoppingCart(true), pre-checking fires the
     * listeners above if the state changes.
     */
    private void initialView() {

        // With any credits or subscription cards, the radio group is swapped for the checkbox
        // layout and the add-card radio is cleared, so submitOrderButtonEvent then relies on the
        // checkboxes.
        if (account.getSubscriptionCards() > 0 ||  account.getCredits() > 0) {
            findViewById(R.id.llAttachedtomethods).setBackground( DrawableUtils.bordered(R.color.darkGrey,2));
            findViewById(R.id.rgView).setVisibility(View.GONE);
            ((RadioButton) findViewById(R.id.rbAddCreditCard)).setChecked(false);
            findViewById(R.id.llChecksView).setVisibility(View.VISIBLE);


        }



        if (account.getSubscriptionCards() > 0 ) {
            findViewById(R.id.rlPayWithSubscription).setVisibility(View.VISIBLE);
            TextView tvSubscriptionCardsLeftCounter = findViewById(R.id.tvSubscriptionCardsLeftCounter);
            tvSubscriptionCardsLeftCounter.setBackground(DrawableUtils.roundedRaw(R.color.redColor, 15));
            tvSubscriptionCardsLeftCounter.setText(account.getSubscriptionCards() + " Cards left");
            if(shoppingCart.subscription > 0){
                ((CheckBox) findViewById(R.id.cbPayWithSubscription)).setChecked(true);
            }
        }
        if (account.getCredits() > 0) {
            findViewById(R.id.rlPayWithCredits).setVisibility(View.VISIBLE);
            TextView tvCreditsLeftCounter = findViewById(R.id.tvCreditsLeftCounter);
            tvCreditsLeftCounter.setBackground(DrawableUtils.roundedRaw(R.color.green, 15));
            tvCreditsLeftCounter.setText(account.getCredits() + " Credits left");
            if(shoppingCart.credits > 0){
                ((CheckBox) findViewById(R.id.cbPayWithFeltCredits)).setChecked(true);
            }
        }
        // When the cart still costs something, the saved-card checkbox is preferred if onCreate
        // made it visible; otherwise the new-card checkbox is checked and the form shown.
        if (shoppingCart.total > 0) {
            if(findViewById(R.id.cbUseSavedCard).getVisibility() == View.VISIBLE){
                   ((CheckBox) findViewById(R.id.cbUseSavedCard)).setChecked(true);
            } else{
                ((CheckBox) findViewById(R.id.cbAddNewCard)).setChecked(true);
                findViewById(R.id.llNewCreditCard).setVisibility(View.VISIBLE);
            }
        }

        updatePaymentUI();
    }

    /**
     * Shows the attached-amount rows for whichever of the two checkboxes are checked; the two ifs
     * are independent, so both rows can show. It then sets up the advertisement button and hides
     * the attached container when neither box is checked.
     */
    private void updatePaymentUI() {
        Button buyCreditBtn = findViewById(R.id.buyCreditBtn);
        if (((CheckBox) findViewById(R.id.cbPayWithSubscription)).isChecked() ) {

            findViewById(R.id.llAttachedtomethods).setVisibility(View.VISIBLE);
            findViewById(R.id.llAttachedToSubscription).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.tvAttachedToSubscription)).setText("- " + shoppingCart.subscription + " Cards");
        }  if (((CheckBox) findViewById(R.id.cbPayWithFeltCredits)).isChecked() ) {

            findViewById(R.id.llAttachedtomethods).setVisibility(View.VISIBLE);
            findViewById(R.id.llAttachToFeltCredit).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.tvAttachToFeltCredit)).setText("- " + shoppingCart.credits + " Credits");
        }

        // The checkout ad from AppConfig controls the extra button. With no ad, the button is
        // hidden.
        Advertisement checkoutAdvertisement = AppConfig.get().checkoutAdvertisement;

        if (checkoutAdvertisement != null) {

            buyCreditBtn.setText(checkoutAdvertisement.text);
            buyCreditBtn.setVisibility(View.VISIBLE);
            if (checkoutAdvertisement.deepLinkInfo != null && checkoutAdvertisement.deepLinkInfo.get("page") != null) {

                // Logs the tap with the ad text, or with the deep-link page if the text is null,
                // and then opens the deep link through DeepLinkUtils.
                buyCreditBtn.setOnClickListener((View v)-> {
                    String content = checkoutAdvertisement.text;
                    if (content == null) {
                        content = checkoutAdvertisement.deepLinkInfo.get("page").toString();
                    }
                    Bundle bundle = new Bundle();
                    bundle.putString("content", content);
                    logger.logEvent("Tapped Checkout Ad", bundle);
                    DeepLinkUtils.checkDeepLink(CheckoutActivity.this, checkoutAdvertisement.deepLinkInfo.get("page").toString(), checkoutAdvertisement.deepLinkInfo);
                });
            } else {
                buyCreditBtn.setOnClickListener((View v)-> {
                    Intent buyCredit = new Intent(CheckoutActivity.this, CreditsActivity.class);
                    // Opens the credit shop with a preselection derived from the cart total: it is
                    // scaled down by 100 and then rounded to a multiple of 10 credits.
                    int preSelectCredits = Math.round(shoppingCart.total / 100 / 10) * 10;
                    buyCredit.putExtra("PRE_SELECTED_CREDITS", preSelectCredits);
                    startActivity(buyCredit);
                });
            }
        } else {
            buyCreditBtn.setVisibility(View.GONE);
        }

        if (!((CheckBox) findViewById(R.id.cbPayWithSubscription)).isChecked() && !((CheckBox) findViewById(R.id.cbPayWithFeltCredits)).isChecked()) {
            findViewById(R.id.llAttachedtomethods).setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Pushes the locally saved cart to the server and replaces shoppingCart with the reply.
     * updateInitial picks a full redraw through initialView or just the payment rows through
     * updatePaymentUI, and the totals are recomputed in both cases.
     */
    private void updateShoppingCart(boolean updateInitial) {
        Services.getShoppingCartService().updateActive(this, updateInitial,new ApiCallback<ShoppingCart>() {
            @Override
            public void success(ShoppingCart result) {
                shoppingCart = result;
                if (updateInitial) {
                    initialView();
                } else {
                    updatePaymentUI();
                }
                updateTotal();
            }
        });
    }





    /**
     * Decides how to pay from the visible controls. The new-card path checks that all four card
     * fields are non-empty, marking every empty one at once, before adding the card. Otherwise a
     * saved card, a zero total or a prompt is chosen.
     */
    private void submitOrderButtonEvent() {
        RadioButton rbAddNewCreditCard = findViewById(R.id.rbAddCreditCard);
        CheckBox cbAddNewCard = findViewById(R.id.cbAddNewCard);
        View rgView = findViewById(R.id.rgView);
        if (rbAddNewCreditCard.isChecked() || cbAddNewCard.isChecked()) {
             // A cart that costs nothing needs no card even when new-card is selected.
             if (shoppingCart.total == 0 && type == 3) {
                processPurchase();
            }else{
                EditText etCardNumber = findViewById(R.id.etCardNumber);
                EditText etCardCsc = findViewById(R.id.etCardCsc);
                EditText etExpiryMonth = findViewById(R.id.etExpiryMonth);
                EditText etExpiryYear = findViewById(R.id.etExpiryYear);
                boolean isValidated = true;

                String number = etCardNumber.getText().toString().trim();
                String cvc = etCardCsc.getText().toString().trim();
                String expMonth = etExpiryMonth.getText().toString().trim();
                String expYear = etExpiryYear.getText().toString().trim();

                if (Utils.isEmpty(number)) {
                    etCardNumber.setError(getResources().getString(R.string.credit_card_no_empty_validation));

                    isValidated = false;
                }

                if (Utils.isEmpty(cvc)) {
                    etCardCsc.setError(getResources().getString(R.string.credit_card_cvc_empty_validation));
                    isValidated = false;
                }

                if (Utils.isEmpty(expMonth)) {
                    etExpiryMonth.setError(getResources().getString(R.string.credit_card_month_empty_validation));
                    isValidated = false;
                }

                if (Utils.isEmpty(expYear)) {
                    etExpiryYear.setError(getResources().getString(R.string.credit_card_year_empty_validation));
                    isValidated = false;
                }

                if (isValidated) {
                    addNewCard(number, expMonth, expYear, cvc);
   }
            }
        } else {
            // The saved-card radio counts only while the radio group is visible; initialView hides
            // the group when the account has balances, and the saved-card checkbox is used then.
            if (rgView.getVisibility() == View.VISIBLE && ((RadioButton) findViewById(R.id.rbSavedCreditCard)).isChecked()) {
                processPurchase();
            } else if (((CheckBox) findViewById(R.id.cbUseSavedCard)).isChecked()) {
                processPurchase();
            } else if (shoppingCart.total == 0) {
                processPurchase();
            } else {
                showConfirmation("You have to select a suitable payment method", isConfirmed -> {
                });
            }
        }

    }

    /**
     * Submits the active cart with the Google Pay token, which may be null. On success it clears
     * the stored promo code and fetches the account behind a non-cancelable progress dialog. It
     * then opens the completion screen, increments the order count, posts the completion and
     * home-refresh events and finishes.
     */
    private void checkoutActive() {
        Services.getShoppingCartService().checkoutActive(this,googlePayCardToken,new ApiCallback<ShoppingCart>() {
            @Override
            public void success(ShoppingCart result) {
                super.success(result);
                AppSettings.removePromoCode();
                final ProgressDialog dialog = showProgressDialog();
                dialog.setCancelable(false);
                CheckoutActivity.this.logger.logEvent("Card Sent");
                Services.getAccountService().fetch(CheckoutActivity.this, new ApiCallback<Account>() {
                    @Override
                    public void success(Account result) {
                        Intent cardReviewIntent = new Intent(CheckoutActivity.this, CheckoutCompletionActivity.class);
                        CheckoutActivity.this.startActivity(cardReviewIntent);
                        AppSettings.addOrderCount();
                        EventBus.getDefault().post(new CheckoutCompletedEvent());
                        EventBus.getDefault().post(new RefreshHomeScreenEvent());
                        Amplitude.getInstance().logEvent("CardSent");
                        CheckoutActivity.this.finish();
                    }

                    @Override
                    public void complete() {
                        // Dismissal sits in complete so the progress dialog closes whether the
                        // account fetch succeeds or not.
                        Utils.dismiss(dialog);
                    }
                });
            }

            @Override
            public void failure(Throwable throwable) {
                super.failure(throwable);
                // A timeout is retried once before an error is shown
                if (throwable.getMessage() != null && throwable.getMessage().contains("timeout")) {
                    if (totalTimeOut >= 1) {
                        showError(getString(R.string.checkout_error_try_again));
                    } else {
                        totalTimeOut++;
                        checkoutActive();
                    }
                } else {
                    showError(throwable);
                }
            }
        });
    }

    /**
     * Expects digits in the month and year fields, because parseInt throws NumberFormatException
     * on anything else; the earlier checks only reject empty text.
     */
    private void addNewCard(String number, String expMonth, String expYear, String cvc) {
        int month = Integer.parseInt(expMonth);
        int year = Integer.parseInt(expYear);

        // On success the new card drives processPurchase; a failure shows the error message and
        // stops before any purchase.
        StripeService.addNewCard(this, number, month, year, cvc, true, new ApiCallback<CreditCard>() {
            @Override
            public void success(CreditCard result) {
                processPurchase(result);
            }

            @Override
            public void failure(Throwable throwable) {
                showError(throwable.getMessage());
            }
        });
    }

    private void processPurchase() {
        processPurchase(null);
    }

    /**
     * Routes by type. For carts without a new card, or with no cart, it goes straight to
     * checkoutActive (saved card, Google Pay or zero total). A new card is attached to the cart,
     * saved and pushed to the server before checkout.
     */
    private void processPurchase(CreditCard card) {
        if (type == 1) {
            processCreditPurchase(card);
        } else if (type == 2) {
            processSubscriptionPurchase(card);
        } else {
            if (shoppingCart == null || card == null) {
                checkoutActive();
                return;
            }
            shoppingCart.creditCard = card;
            shoppingCart.save();
            updateCartForCheckout();
        }
    }

    /**
     * The server has to hold the updated cart, including its card, before checkoutActive submits
     * it; only the success path continues to checkout.
     */
    private void updateCartForCheckout() {
        Services.getShoppingCartService().updateActive(this, false, new ApiCallback<ShoppingCart>() {
            @Override
            public void success(ShoppingCart result) {
                super.success(result);
                checkoutActive();
            }
        });
    }

    /**
     * Uses change-subscription when the account already has a subscription and
     * purchase-subscription otherwise. The request carries the subscription id plus any card id
     * and Google Pay token.
     */
    private void processSubscriptionPurchase(CreditCard card) {
        final String subscriptionId = getIntent().getStringExtra(SUBSCRIPTION_ID);
        final boolean updateSubscription = account.getSubscription() != null;

        JSONObject data = new JSONObject();
        data.put("subscription_id", subscriptionId);
        if (card != null) {
            data.put("credit_card_id", card.id);
        }
        if (googlePayCardToken != null) {
            data.put("card_token", googlePayCardToken.getId());
        }
        final Subscription subscription = Subscription.fetchById(Subscription.class, subscriptionId);
        Services.getAccountService().performAction(this, null, updateSubscription ? "change-subscription" : "purchase-subscription", account.id, data, true, new ApiCallback<Account>() {
            @Override
            public void success(Account result) {
                Bundle bundle = new Bundle();
                bundle.putString("fb_order_id", subscription.name);
                // The logged currency is always "USD", whatever currency the spinner shows.
                bundle.putString("fb_currency", "USD");
                if (updateSubscription) {
                    logger.logEvent("Change Subscription", 1.0, bundle);
                } else {
                    logger.logEvent("Subscribe", 1.0, bundle);
                }

                account = result;
                EventBus.getDefault().post(new SubscribeCompletedEvent());
                // After storing the new account and posting SubscribeCompletedEvent, the screen
                // closes through the back action.
                onBackPressed();
            }

            @Override
            public void failure(Throwable throwable) {
                showError(throwable.getMessage());
            }
        });
    }


    /**
     * Buys the CREDITS amount, defaulting to 30 when the extra is missing, with an optional card
     * id and Google Pay token. Success finishes with a slide-down exit and posts
     * CreditCompletedEvent.
     */
    private void processCreditPurchase(CreditCard card) {
        final Integer credits = getIntent().getIntExtra(CREDITS, 30);

        JSONObject data = new JSONObject();
        data.put("credits", credits);
        if (card != null) {
            data.put("credit_card_id", card.id);
        }
        if (googlePayCardToken != null) {
            data.put("card_token", googlePayCardToken.getId());
        }
        Services.getAccountService().performAction(this, null, "purchase-credits", account.id, data, true, new ApiCallback<Account>() {
            @Override
            public void success(Account result) {
                Bundle bundle = new Bundle();
                bundle.putString("amount", String.valueOf(credits));
                logger.logEvent("Credits Purchase", bundle);

                account = result;

                CheckoutActivity.this.finish();
                overridePendingTransition(R.anim.nothing, R.anim.slide_out_to_bottom);
                // A cart-mode CheckoutActivity listening in onMessageEvent uses this event to
                // reload its cart with the new balance.
                EventBus.getDefault().post(new CreditCompletedEvent());
            }
        });
    }

    /**
     * Maps a total to a discount tier: below 80 gives 10, below 130 gives 15, below 180 gives 20,
     * and anything else gives 25. For example, 129.99 gives 15 and 180 gives 25.
     */
    private int checkDiscountPercentage(float total) {
        int percentage = 10;
        if (total < 80) {
            percentage = 10;
        } else if (total < 130) {
            percentage = 15;
        } else if (total < 180) {
            percentage = 20;
        } else {
            percentage = 25;
        }
        return percentage;
    }

    /**
     * Builds the Google Pay request: a final price taken from String.valueOf(shoppingCart.total)
     * in USD, plain or tokenized cards on five networks, and Stripe gateway tokenization.
     */
    private PaymentDataRequest createPaymentDataRequest() {
        PaymentDataRequest.Builder request =
                PaymentDataRequest.newBuilder()
                        .setTransactionInfo(
                                TransactionInfo.newBuilder()
                                        .setTotalPriceStatus(WalletConstants.TOTAL_PRICE_STATUS_FINAL)
                                        .setTotalPrice(String.valueOf(shoppingCart.total))
                                        .setCurrencyCode("USD")
                                        .build())
                        .addAllowedPaymentMethod(WalletConstants.PAYMENT_METHOD_CARD)
                        .addAllowedPaymentMethod(WalletConstants.PAYMENT_METHOD_TOKENIZED_CARD)
                        .setCardRequirements(
                                CardRequirements.newBuilder()
                                        .addAllowedCardNetworks(Arrays.asList(
                                                WalletConstants.CARD_NETWORK_AMEX,
                                                WalletConstants.CARD_NETWORK_DISCOVER,
                                                WalletConstants.CARD_NETWORK_VISA,
                                                WalletConstants.CARD_NETWORK_JCB,
                                                WalletConstants.CARD_NETWORK_MASTERCARD))
                                        .build());

            // Gateway tokenization makes the wallet return a Stripe token built with the
            // publishable key from AppConfig; onActivityResult relies on this when it parses the
            // result with Token.fromString.
            request.setPaymentMethodTokenizationParameters(PaymentMethodTokenizationParameters.newBuilder()
                    .setPaymentMethodTokenizationType(WalletConstants.PAYMENT_METHOD_TOKENIZATION_TYPE_PAYMENT_GATEWAY)

                    .addParameter("gateway", "stripe")
                    .addParameter("stripe:publishableKey", AppConfig.get().stripeKey)
                    .addParameter("stripe:version", "2018-11-08")
                    .build());
            return request.build();
 }

}
