/*
 * Shows every item of the active shopping cart as a row of accordion panel thumbnails with its
 * envelope or shipping frame, send date, insert order and an upload progress bar, and leads on to
 * OrderSummaryActivity. Continue first refreshes the cart from the server, then processCheckout
 * checks that each panel and envelope is uploaded and each item has a description. If any check
 * fails, updateCart polls the server again and, when its retries run out, restarts the sync.
 * EventBus events either refresh the whole cart or rebind one row through a payload. The
 * showingBacks flag is shared by all bind paths and sets panel order and face.
 */
package com.sylelia.feltcards.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sylelia.feltcards.MainApplication;
import com.sylelia.feltcards.R;
import com.sylelia.feltcards.api.ApiCallback;
import com.sylelia.feltcards.api.service.Services;
import com.sylelia.feltcards.api.service.SyncService;
import com.sylelia.feltcards.events.CardSelectedEvent;
import com.sylelia.feltcards.events.CheckoutCompletedEvent;
import com.sylelia.feltcards.events.GiftRemovedEvent;
import com.sylelia.feltcards.events.InsertOrderUpdatedEvent;
import com.sylelia.feltcards.events.ObjectUploadedEvent;
import com.sylelia.feltcards.events.ShippingOrderCreatedEvent;
import com.sylelia.feltcards.model.Country;
import com.sylelia.feltcards.model.ProductModel;
import com.sylelia.feltcards.model.sync.Accordion;
import com.sylelia.feltcards.model.sync.AccordionPanel;
import com.sylelia.feltcards.model.sync.CartItem;
import com.sylelia.feltcards.model.sync.Envelope;
import com.sylelia.feltcards.model.sync.Shipment;
import com.sylelia.feltcards.model.sync.ShoppingCart;
import com.sylelia.feltcards.model.sync.orders.MailOrder;
import com.sylelia.feltcards.model.sync.orders.ShippingOrder;
import com.sylelia.feltcards.ui.cards.CardDetailActivity;
import com.sylelia.feltcards.ui.common.CardDetailHelper;
import com.sylelia.feltcards.ui.picker.FLTDatePicker;
import com.sylelia.feltcards.ui.products.ProductSelectionActivity;
import com.sylelia.feltcards.util.DPs;
import com.sylelia.feltcards.util.DateUtils;
import com.sylelia.feltcards.util.Utils;
import com.sylelia.feltcards.widgets.DisplayImageView;
import com.sylelia.feltcards.widgets.EnvelopeView;
import com.sylelia.feltcards.widgets.InsertOrderView;
import com.sylelia.feltcards.widgets.PanelDoubleSideView;
import com.sylelia.feltcards.widgets.button.BorderedButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;

import timber.log.Timber;

public class OrderListingActivity extends BaseActivity {

    private RecyclerView recyclerOrders;
    private OrderListingAdapter orderListingAdapter;
    /**
     * Read by bind and bindAccordion to reverse the panel order and show back faces. The toggle
     * button flips it and then rebinds every row.
     */
    private boolean showingBacks = false;
    /**
     * Set to true at the start of processCheckout and cleared by any failed check there.
     * updateCart's success callback also clears it when a panel or envelope is not uploaded.
     */
    private boolean isAllSynced = false;
    /**
     * Counts updateCart requests and is increased before each one. Attempts 1 through 4 that come
     * back unsynced schedule another attempt. Attempt 5 takes the recovery path instead.
     */
    private int syncRetries = 0;
    /**
     * Counts how often the automatic retries ran out. The first two times show a message and
     * restart SyncService. The third time and later show a dialog with manual steps.
     */
    private int totalSyncRetries = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_order_listing);

        // Registered here and unregistered in onDestroy, so the subscriber methods below receive
        // events for the whole life of the activity, including while another screen is on top.
        EventBus.getDefault().register(this);

        orderListingAdapter = new OrderListingAdapter();
        // With stable ids from getItemId, which is the cart item id, RecyclerView can match rows
        // across notifyDataSetChanged.
        orderListingAdapter.setHasStableIds(true);

        recyclerOrders = findViewById(R.id.recyclerOrders);
        // With no item animator, reloads and payload rebinds are drawn without change animations.
        recyclerOrders.setItemAnimator(null);
        recyclerOrders.setLayoutManager(new LinearLayoutManager(this));
        recyclerOrders.setHasFixedSize(true);
        recyclerOrders.setAdapter(orderListingAdapter);

        final Button button = findViewById(R.id.continueButton);
        button.setOnClickListener(v -> {
            // Refreshes the active cart from the server before any checks, and processCheckout
            // runs only from the success callback. This means the checks look at fresh server
            // state.
            Services.getShoppingCartService().updateActive(this, new ApiCallback<ShoppingCart>() {
                @Override
                public void success(ShoppingCart shoppingCart) {
                    processCheckout();
                }
            });
        });

        BorderedButton showCardBacksButton = findViewById(R.id.showCardBacksButton);

        // When MainApplication.screenHeight is above 1400, both buttons size to their content
        // instead of the height set in the layout.
        if (MainApplication.screenHeight > 1400) {
            showCardBacksButton.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            button.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        // The label names the face the user can switch to. notifyDataSetChanged then runs bind on
        // every row, which reverses the panel order and flips each panel.
        showCardBacksButton.setOnClickListener(v -> {
            if (showingBacks) {
                showingBacks = false;
                showCardBacksButton.setText(getString(R.string.order_listing_show_card_backs_button));
            } else {
                showingBacks = true;
                showCardBacksButton.setText(getString(R.string.order_listing_show_card_fronts_button));
            }

            orderListingAdapter.notifyDataSetChanged();
        });

        // Puts the first focus on the top bar instead of a view inside the list.
        findViewById(R.id.topBar).requestFocus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds the rows from the locally stored active cart each time the screen returns, for
        // example after EnvelopeActivity or card detail. If nothing is left, reload finishes the
        // activity.
        orderListingAdapter.reload();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void startAnimation() {
        animation(R.anim.slide_in_from_top, R.anim.nothing);
    }

    @Override
    protected void endAnimation() {
        animation(R.anim.nothing, R.anim.slide_out_to_top);
    }

    /**
     * Pulls the active cart from the server and reloads the rows in complete, not in success, so
     * the list is rebuilt once the request ends.
     */
    private void updateShoppingCart() {
        Services.getShoppingCartService().updateActive(this, new ApiCallback<ShoppingCart>() {
            @Override
            public void complete() {
                orderListingAdapter.reload();
            }
        });
    }

    final void processCheckout() {
        // Starts the transfer utility, then assumes everything is synced until one of the checks
        // below fails.
        MainApplication.getContext().startTransferUtility();
        isAllSynced = true;

        // With no active cart, nothing happens: no summary screen and no retry.
        if (ShoppingCart.getActive() != null) {
            CartItem.fetchByActiveShoppingCart(cartItems -> {
                for (CartItem cartItem : cartItems) {
                    MailOrder mailOrder = cartItem.getMailOrder();

                    if (mailOrder != null && mailOrder.productEntity instanceof Accordion) {
                        for (AccordionPanel accordionPanel: ((Accordion) mailOrder.productEntity).getAccordionPanels()) {
                            // A panel with an empty id has no server id yet, so it counts as not
                            // synced.
                            boolean isPanelSyncSuccess = !TextUtils.isEmpty(accordionPanel.id) ;

                            // Panels missing a front or back are marked deleted and skipped; they
                            // neither pass nor fail the check.
                            if (accordionPanel.getFront() == null || accordionPanel.getBack() == null) {
                                accordionPanel.markDelete();
                                continue;
                            }

                            boolean isDeliveryMethodSyncSuccess = true;
                            if (mailOrder.deliveryMethod instanceof Envelope) {
                                isDeliveryMethodSyncSuccess = ((Envelope) mailOrder.deliveryMethod).isS3Synced();
                            }

                            // Items with a shipping order skip the envelope upload state.
                            if (cartItem.getShippingOrder() != null) {
                                isDeliveryMethodSyncSuccess = true;
                            }


                            // For example, a panel with an id and both faces uploaded, but whose
                            // envelope is not yet uploaded, clears isAllSynced. This break leaves
                            // only the panel loop.
                            if (!isPanelSyncSuccess || !accordionPanel.getFront().isS3Synced() || !accordionPanel.getBack().isS3Synced() || !isDeliveryMethodSyncSuccess) {
                                isAllSynced = false;
                                break;
                            }
                        }
                    }

                    // An item whose panels all pass also needs a non-empty formattedDescription.
                    // This break stops the outer loop, so later items are not checked.
                    if (isAllSynced) {
                        if (TextUtils.isEmpty(cartItem.formattedDescription)) {
                            isAllSynced = false;
                            break;
                        }
                    }
                }

                // Any failed check hands over to the updateCart retry loop. If nothing failed, the
                // summary screen opens directly.
                if (!isAllSynced) {
                    updateCart();
                } else {
                    startActivity(new Intent(this, OrderSummaryActivity.class));
                }
            });
        }
    }

    private void updateCart() {
        // The counter is increased before the request, so the first call logs 1 and the retry
        // limit below sees the updated value.
        Timber.d("Retrying Update Cart: %s", ++syncRetries);
        Services.getShoppingCartService().updateActive(this, new ApiCallback<ShoppingCart>() {
            @Override
            public void success(ShoppingCart shoppingCart) {
                // Rebuilds the rows from the refreshed cart so progress bars show the latest
                // upload state before the check below.
                orderListingAdapter.reload();

                // This local flag shadows the field and decides this pass only. The failing branch
                // clears both. Unlike processCheckout, this pass does not check
                // formattedDescription.
                boolean isAllSynced = true;
                for (CartItem cartItem : shoppingCart.cartItems) {
                    MailOrder mailOrder = cartItem.getMailOrder();

                    if (mailOrder == null) {
                        // Items without a mail order, such as shipping-only items, are skipped
                        // entirely.
                        continue;
                    }

                    if (mailOrder.productEntity instanceof Accordion) {
                        for (AccordionPanel accordionPanel : ((Accordion) mailOrder.productEntity).getAccordionPanels()) {
                            boolean isPanelSyncSuccess = !TextUtils.isEmpty(accordionPanel.id);

                            if (accordionPanel.getFront() == null || accordionPanel.getBack() == null) {
                                accordionPanel.markDelete();
                                continue;
                            }

                            boolean isDeliveryMethodSyncSuccess = true;
                            if (mailOrder.deliveryMethod instanceof Envelope) {
                                isDeliveryMethodSyncSuccess = ((Envelope) mailOrder.deliveryMethod).isS3Synced();
                            }

                            if (cartItem.getShippingOrder() != null) {
                                isDeliveryMethodSyncSuccess = true;
                            }

                            if (!isPanelSyncSuccess || !accordionPanel.getFront().isS3Synced() || !accordionPanel.getBack().isS3Synced() || !isDeliveryMethodSyncSuccess) {
                                OrderListingActivity.this.isAllSynced = false;
                                isAllSynced = false;
                                break;
                            }
                        }
                    }
                }

                // Opens the summary as soon as one refreshed cart passes every panel and envelope
                // check.
                if (isAllSynced) {
                    startActivity(new Intent(OrderListingActivity.this, OrderSummaryActivity.class));
                } else {
                    // Example: calls 1 to 4 that end unsynced wait and call updateCart again,
                    // which raises the count to 2 to 5. Call 5 fails this test and moves to the
                    // recovery branch.
                    if (syncRetries <= 4) {
                        try {
                            // Pauses the callback's thread for half a second before the next
                            // request.
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            Timber.e(e);
                        }

                        updateCart();
                    } else {
                        // Runs once the automatic retries are used up. From then on, each further
                        // Continue tap that finds unsynced data comes straight here after one
                        // request.
                        totalSyncRetries++;
                        if (totalSyncRetries < 3) {
                            showError("This is taking longer then usual. Please check your connection and try again...");

                            // Clears the sync status and starts a full sync again, so the uploads
                            // that are still pending get another attempt.
                            SyncService.resetSyncStatus();
                            SyncService.syncAll();
                        } else {
                            showErrorDialog("We're so sorry to see that you are still experiencing this issue. Please try this: Tap on your envelope(s), save a copy to drafts, delete the card from checkout. Pull the card from drafts and submit. That should fix it!");
                        }
                    }
                }
            }

            @Override
            public void failure(Throwable error) {
                // Runs the callback's default failure handling first, then logs the error and
                // shows it. No retry is scheduled from a failed request.
                super.failure(error);

                Timber.e(error);

                showError(error);
            }
        });
    }

    /**
     * MAIN thread mode delivers each event on the UI thread, so every handler here can touch
     * views. A completed checkout closes this list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CheckoutCompletedEvent event) {
        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CardSelectedEvent event) {
        // Selecting a card, updating an insert order, removing a gift and creating a shipping
        // order all refresh the cart from the server and reload every row.
        updateShoppingCart();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(InsertOrderUpdatedEvent event) {
        updateShoppingCart();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(GiftRemovedEvent event) {
        updateShoppingCart();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ShippingOrderCreatedEvent event) {
        updateShoppingCart();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ObjectUploadedEvent event) {
        // An upload only rebinds the row that holds the uploaded envelope or panel side, using the
        // event type as the payload. Other event types are ignored.
        if (event.getType() == ObjectUploadedEvent.ObjectUploadedEventType.Envelope) {
            orderListingAdapter.updateEnvelope(event.getId());
        } else if (event.getType() == ObjectUploadedEvent.ObjectUploadedEventType.AccordionPanelSide) {
            orderListingAdapter.updateAccordion(event.getId());
        }
    }

    private class OrderListingAdapter extends RecyclerView.Adapter<OrderListingCardViewHolder> {

        /**
         * A filtered copy of the active cart's items, in cart order. Positions here are the
         * adapter positions and decide the "Card n" label.
         */
        private List<CartItem> items = new ArrayList<>();

        public void reload() {
            // Cleared first, so a reload always rebuilds the list from the stored cart and never
            // keeps entries from before.
            items.clear();

            ShoppingCart shoppingCart = ShoppingCart.getActive();

            if (shoppingCart != null && shoppingCart.getCartItems() != null) {
                for (CartItem cartItem : shoppingCart.getCartItems()) {
                    // An item with neither a mail order nor a shipping order is marked deleted and
                    // the cart is saved, once for each such item.
                    if (cartItem.getMailOrder() == null && cartItem.getShippingOrder() == null) {
                        cartItem.markDelete();
                        shoppingCart.save();
                    } else {
                        // Panels missing a face are marked deleted, but the item itself stays in
                        // the list.
                        if (cartItem.getMailOrder() != null && cartItem.getMailOrder().productEntity instanceof Accordion) {
                            for (AccordionPanel accordionPanel: ((Accordion) cartItem.getMailOrder().productEntity).getAccordionPanels()) {
                                if (accordionPanel.getFront() == null || accordionPanel.getBack() == null) {
                                    accordionPanel.markDelete();
                                    continue;
                                }
                            }
                        }

                        // Leaves out items flagged as deleted, whether flagged here or earlier.
                        if (!cartItem.deleted) {
                            items.add(cartItem);
                        }
                    }
                }
            }

            // An empty list closes the activity. For example, removing the last card from checkout
            // sends the user back.
            if (items.size() == 0) {
                finish();
            } else {
                notifyDataSetChanged();
            }
        }

        @Override
        public OrderListingCardViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.order_listing_item, parent, false);
            return new OrderListingCardViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final OrderListingCardViewHolder holder, final int position) {
            holder.bind(items.get(position), position);
        }

        @Override
        public void onBindViewHolder(final OrderListingCardViewHolder holder, final int position, List<Object> payloads) {
            // Only the first payload is read, and it is cast to the upload event type. A rebind
            // with no payload, or any other payload, goes to super, which calls the full bind.
            if (payloads.size() > 0) {
                ObjectUploadedEvent.ObjectUploadedEventType event = (ObjectUploadedEvent.ObjectUploadedEventType) payloads.get(0);

                if (event == ObjectUploadedEvent.ObjectUploadedEventType.Envelope) {
                    holder.bindEnvelope(items.get(position));
                    return;
                }
                if (event == ObjectUploadedEvent.ObjectUploadedEventType.AccordionPanelSide) {
                    holder.bindAccordion(items.get(position));
                    return;
                }
            }
            super.onBindViewHolder(holder, position, payloads);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            // Uses the cart item id as the stable id that setHasStableIds relies on.
            return items.get(position).getId();
        }

        private void updateAccordion(String accordionPanelId) {
            // A side fetched before it has a server id can't be matched to a row; its own view
            // reloads it.
            if (accordionPanelId == null) {
                return;
            }
            // Compares panel ids without regard to case and stops at the first match with a
            // payload rebind. If no row matches, the whole list is redrawn.
            for (int index = 0; index < items.size(); index++) {
                CartItem cartItem = items.get(index);

                if (cartItem.getMailOrder() != null && cartItem.getMailOrder().productEntity != null) {
                    for (AccordionPanel accordionPanel : ((Accordion) cartItem.getMailOrder().productEntity).getAccordionPanels()) {
                        if (accordionPanel.id != null && accordionPanel.id.equalsIgnoreCase(accordionPanelId)) {
                            notifyItemChanged(index, ObjectUploadedEvent.ObjectUploadedEventType.AccordionPanelSide);
                            return;
                        }
                    }
                }
            }

            notifyDataSetChanged();
        }

        /**
         * Finds the row whose envelope id matches, ignoring case, and rebinds only its envelope
         * and progress bar. If no row matches, the whole list is redrawn.
         */
        private void updateEnvelope(String envelopeId) {
            for (int index = 0; index < items.size(); index++) {
                CartItem cartItem = items.get(index);

                if (cartItem.getMailOrder() != null) {
                    Envelope envelope = (Envelope) cartItem.getMailOrder().deliveryMethod;

                    if (envelope != null && envelope.id != null && envelope.id.equalsIgnoreCase(envelopeId)) {
                        notifyItemChanged(index, ObjectUploadedEvent.ObjectUploadedEventType.Envelope);
                        return;
                    }
                }
            }

            notifyDataSetChanged();
        }
    }

    private class OrderListingCardViewHolder extends RecyclerView.ViewHolder {

        /**
         * The item last bound to this holder. The click listeners are set up once in the
         * constructor and read this field when clicked, so they act on whatever row the recycled
         * holder shows at that moment.
         */
        private CartItem cartItem;
        private ProgressBar progressBarUpload;
        private EnvelopeView envelopeView;
        private DisplayImageView ivShippingFrameImage;
        private LinearLayout llCards;
        private View rlBillIncluded;
        private View divider;
        private TextView tvOrderNo;
        private TextView tvOrderDate;
        private TextView tvSendOrderText;
        private TextView tvCashIncluded;
        private InsertOrderView insertOrderView;

        OrderListingCardViewHolder(final View itemView) {
            super(itemView);
            progressBarUpload = itemView.findViewById(R.id.progressBarUpload);
            envelopeView = itemView.findViewById(R.id.envelopeView);
            llCards = itemView.findViewById(R.id.llCards);
            divider = itemView.findViewById(R.id.divider);
            tvOrderNo = itemView.findViewById(R.id.tvOrderNo);
            tvOrderDate = itemView.findViewById(R.id.tvOrderDate);
            tvSendOrderText = itemView.findViewById(R.id.tvSendOrderText);
            tvCashIncluded = itemView.findViewById(R.id.tvCashIncluded);
            insertOrderView = itemView.findViewById(R.id.insert_order_view_listing);
            rlBillIncluded = itemView.findViewById(R.id.rlBillIncluded);
            ivShippingFrameImage = itemView.findViewById(R.id.ivShippingFrameImage);

            tvOrderDate.setOnClickListener(v -> {
                // Opens the picker at the envelope's current arrive-by date. On a choice it
                // derives the mail-by date, saves locally, shows the new date in green, then saves
                // online.
                Envelope envelope = (Envelope) cartItem.getMailOrder().deliveryMethod;
                Country country = null;

                if (envelope.contact != null) {
                    country = envelope.contact.country;
                }

                FLTDatePicker datePickerFragment = FLTDatePicker.show(OrderListingActivity.this, envelope.arriveByDate, new FLTDatePicker.OnDateSelectListener() {
                    @Override
                    public void onDateSelect(LocalDate selectedDate) {
                        if (selectedDate != null) {
                            envelope.setUpMailByDateWithArriveByDate(selectedDate);
                            envelope.save();

                            tvOrderDate.setTextColor(ContextCompat.getColor(OrderListingActivity.this, R.color.green));
                            String date = DateUtils.formatDateTime(envelope.arriveByDate, "MM/dd/yy");
                            tvOrderDate.setText(date);

                            envelope.saveOnline();
                        }
                    }
                });

                LocalDate mailByDate;

                // Contacts outside the US get a minimum 10 days from the current moment. An
                // envelope with no contact leaves country null and takes the US branch.
                if (country != null && !country.code.equals("US")) {
                    // set minimum selectable date. must be 10 days +.
                    DateTime fakeToday = DateTime.now().plusDays(10);
                    datePickerFragment.getDatePicker().setMinDate(fakeToday.getMillis());
                } else {
                    // set minimum selectable date from the envelope's order info for today.
                    mailByDate = envelope.updateOrderInfoWithDate(LocalDate.now());
                    // Joda fills in the local date with the current time of day. The earliest date
                    // is therefore the mail-by date computed for today, at the current clock time.
                    DateTime todayEleven = mailByDate.toDateTime(new DateTime());
                    datePickerFragment.getDatePicker().setMinDate(todayEleven.getMillis());
                }
            });

            // Hands EnvelopeActivity the envelope, mail order and cart item ids. When that screen
            // returns, the rows are reloaded from the stored cart, since envelope or order changes
            // may have been saved there.
            envelopeView.setOnClickListener(v -> {
                Intent intent = new Intent(OrderListingActivity.this, EnvelopeActivity.class);
                intent.putExtra("ENVELOPE_IDS", cartItem.getMailOrder().deliveryMethod.getId());
                intent.putExtra("ORDER_ID", cartItem.getMailOrder().getId());
                intent.putExtra("CART_ITEM_ID", cartItem.getId());

                startActivityForResult(intent, 1000, (requestCode, resultCode, data) -> {
                    orderListingAdapter.reload();
                    return false;
                });
            });

            // Opens product selection for this item's current product model. On return the rows
            // are only redrawn, not reloaded from the cart.
            ivShippingFrameImage.setOnClickListener(v -> {
                Intent intent = new Intent(OrderListingActivity.this, ProductSelectionActivity.class);
                intent.putExtra("CART_ITEM_ID", cartItem.getId());
                intent.putExtra("PRODUCT_MODEL_ID", cartItem.getShippingOrder().productModel.getId());

                startActivityForResult(intent, 1001, (requestCode, resultCode, data) -> {
                    orderListingAdapter.notifyDataSetChanged();
                    return false;
                });
            });
        }

        void bind(final CartItem cartItem, final int position) {
            this.cartItem = cartItem;
            MailOrder mailOrder = cartItem.getMailOrder();
            boolean isAccordionsSynced = true;
            boolean isDeliveryMethodSynced = true;
            boolean isShippingFrameSynced = true;

            // Recycled holders keep the previous row's state, so colour, clickability and
            // visibility are reset before anything else.
            tvOrderDate.setTextColor(ContextCompat.getColor(OrderListingActivity.this, R.color.darkGrey));
            tvOrderDate.setClickable(true);
            envelopeView.setVisibility(View.GONE);
            ivShippingFrameImage.setVisibility(View.GONE);

            itemView.setVisibility(View.VISIBLE);
            rlBillIncluded.setVisibility(View.GONE);

            // Any non-null product entity is cast to Accordion here, and every panel is expected
            // to have both faces from this point on.
            if (mailOrder != null && mailOrder.productEntity != null) {
                List<AccordionPanel> panels = ((Accordion) mailOrder.productEntity).getAccordionPanels();
                // Sorts the list returned by getAccordionPanels by ascending sortOrder before the
                // views are built.
                Collections.sort(panels, (obj1, obj2) -> Integer.compare(obj1.sortOrder, obj2.sortOrder));

                if (mailOrder.deliveryMethod != null && mailOrder.deliveryMethod instanceof Envelope) {
                    Envelope envelope = (Envelope) mailOrder.deliveryMethod;
                    isDeliveryMethodSynced = envelope.isS3Synced();

                    envelopeView.setEnvelope(envelope.getId());
                    envelopeView.setVisibility(View.VISIBLE);
                    ivShippingFrameImage.setVisibility(View.GONE);

                    if (envelope.arriveByDate != null) {
                        tvSendOrderText.setText(getResources().getString(R.string.order_listing_send_later));
                        tvOrderDate.setVisibility(View.VISIBLE);

                        String date = DateUtils.formatDateTime(envelope.arriveByDate, "MM/dd/yy");
                        tvOrderDate.setText(date);
                    } else {
                        tvSendOrderText.setText(getResources().getString(R.string.order_listing_send_now));
                        tvOrderDate.setVisibility(View.GONE);
                    }
                }

                llCards.removeAllViews();

                // The card height is the chosen dimension minus three dp10 gaps, and the width is
                // 89 percent of that. For example, 130 px with a 10 px dp10 gives a size of 100
                // and a width of 89.
                int size = DPs.dimen(Utils.isTablet() ? R.dimen.scaled_100_dp : R.dimen.order_listeing_card_size) - (DPs.dp10 * 3);
                int width = (int) (size * 0.89);

                for (int index = 0; index < panels.size(); index++) {
                    // Reverses the order when backs are shown. With three panels, index 0, 1, 2
                    // maps to panels 2, 1, 0.
                    int idx = showingBacks ? (panels.size() - 1) - index : index;
                    final AccordionPanel accordionPanel = panels.get(idx);

                    PanelDoubleSideView panelDoubleSideView = new PanelDoubleSideView(OrderListingActivity.this);
                    panelDoubleSideView.setPanel(accordionPanel);

                    final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, size);
                    panelDoubleSideView.setLayoutParams(params);

                    if (showingBacks) {
                        panelDoubleSideView.showBack();
                    }

                    // Reads the holder's current cartItem at click time, while the panel is the
                    // one captured for this view.
                    panelDoubleSideView.setOnClickListener(view -> {
                        CardDetailActivity.fromActivity = 1;
                        CardDetailHelper.startActivity(OrderListingActivity.this, OrderListingCardViewHolder.this.cartItem.getId(), accordionPanel);
                    });

                    llCards.addView(panelDoubleSideView, params);

                    // The progress bar is hidden only when both faces of every panel are uploaded.
                    isAccordionsSynced &= accordionPanel.getFront().isS3Synced() && accordionPanel.getBack().isS3Synced();
                }
                // The label counts from one, so position 0 reads "Card 1".
                tvOrderNo.setText("Card " + Integer.toString(position + 1));
            }

            ShippingOrder shippingOrder = this.cartItem.getShippingOrder();
            if (shippingOrder != null) {
                // a shipping order doesn't wait for the envelope upload
                isDeliveryMethodSynced = true;

                ProductModel productModel = shippingOrder.productModel;

                if (productModel != null) {
                    // Loads the product's table image, shows a dp40 loading indicator while it
                    // arrives, and swaps the envelope view for this image.
                    ivShippingFrameImage.url(productModel.images.tableImage).showLoading(DPs.dp40).centerInside().display();

                    envelopeView.setVisibility(View.GONE);
                    ivShippingFrameImage.setVisibility(View.VISIBLE);

                    if (shippingOrder.deliveryMethod != null && shippingOrder.deliveryMethod instanceof Shipment) {
                        Shipment shipment = (Shipment) shippingOrder.deliveryMethod;

                        if (shipment.mailByDate != null) {
                            tvSendOrderText.setText(getResources().getString(R.string.order_listing_send_later));
                            tvOrderDate.setVisibility(View.VISIBLE);

                            String date = DateUtils.formatDateTime(shipment.mailByDate, "MM/dd/yy");
                            tvOrderDate.setText(date);
                        } else {
                            tvSendOrderText.setText(getResources().getString(R.string.order_listing_send_now));
                            tvOrderDate.setVisibility(View.GONE);
                        }

                        // Shipping rows make the date unclickable; bind makes it clickable
                        // again for other rows.
                        tvOrderDate.setClickable(false);
                    }
                }
            }

            insertOrderView.setInsertOrder(this.cartItem.getId());

            // The bar stays visible while any panel face or the envelope is not uploaded. For
            // shipping-order rows the envelope does not count.
            if (isAccordionsSynced && (isDeliveryMethodSynced && isShippingFrameSynced)) {
                progressBarUpload.setVisibility(View.GONE);
            } else {
                progressBarUpload.setVisibility(View.VISIBLE);
            }
        }

        /**
         * The payload path for envelope uploads. It refreshes the envelope view and progress bar
         * only, leaving the panel views, date and label as they are.
         */
        void bindEnvelope(final CartItem cartItem) {
            this.cartItem = cartItem;

            MailOrder mailOrder = cartItem.getMailOrder();
            boolean isAccordionsSynced = true;
            boolean isDeliveryMethodSynced = true;
            boolean isShippingFrameSynced = true;

            if (mailOrder.productEntity != null) {
                if (mailOrder.deliveryMethod != null && mailOrder.deliveryMethod instanceof Envelope) {
                    Envelope envelope = (Envelope) mailOrder.deliveryMethod;
                    isDeliveryMethodSynced = envelope.isS3Synced();

                    envelopeView.setEnvelope(envelope.getId());
                    envelopeView.setVisibility(View.VISIBLE);
                }

                // Walks the panels only to recompute the upload state. No views are rebuilt here.
                List<AccordionPanel> panels = ((Accordion) mailOrder.productEntity).getAccordionPanels();

                for (int index = 0; index < panels.size(); index++) {
                    int idx = showingBacks ? (panels.size() - 1) - index : index;
                    AccordionPanel accordionPanel = panels.get(idx);

                    isAccordionsSynced &= accordionPanel.getFront().isS3Synced() && accordionPanel.getBack().isS3Synced();
                }
            }

            ShippingOrder shippingOrder = this.cartItem.getShippingOrder();
            if (shippingOrder != null) {
                isDeliveryMethodSynced = true;
            }

            if (isAccordionsSynced && (isDeliveryMethodSynced && isShippingFrameSynced)) {
                progressBarUpload.setVisibility(View.GONE);
            } else {
                progressBarUpload.setVisibility(View.VISIBLE);
            }
        }

        /**
         * The payload path for panel side uploads. It rebuilds the panel thumbnails and the
         * progress bar without sorting, touching the envelope view, or changing the date and
         * label.
         */
        void bindAccordion(final CartItem cartItem) {
            this.cartItem = cartItem;

            MailOrder mailOrder = cartItem.getMailOrder();
            boolean isAccordionsSynced = true;
            boolean isDeliveryMethodSynced = true;
            boolean isShippingFrameSynced = true;

            if (mailOrder.productEntity != null) {
                if (mailOrder.deliveryMethod != null && mailOrder.deliveryMethod instanceof Envelope) {
                    Envelope envelope = (Envelope) mailOrder.deliveryMethod;
                    isDeliveryMethodSynced = envelope.isS3Synced();
                }

                // The old thumbnails are removed first; without this, the new ones would be
                // appended after them.
                llCards.removeAllViews();

                List<AccordionPanel> panels = ((Accordion) mailOrder.productEntity).getAccordionPanels();

                int size = DPs.dimen(Utils.isTablet() ? R.dimen.scaled_100_dp : R.dimen.order_listeing_card_size) - (DPs.dp10 * 3);
                int width = (int) (size * 0.89);

                for (int index = 0; index < panels.size(); index++) {
                    int idx = showingBacks ? (panels.size() - 1) - index : index;
                    final AccordionPanel accordionPanel = panels.get(idx);

                    PanelDoubleSideView panelDoubleSideView = new PanelDoubleSideView(OrderListingActivity.this);
                    panelDoubleSideView.setPanel(accordionPanel);

                    final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, size);
                    panelDoubleSideView.setLayoutParams(params);

                    if (showingBacks) {
                        panelDoubleSideView.showBack();
                    }

                    panelDoubleSideView.setOnClickListener(view -> {
                        CardDetailActivity.fromActivity = 1;
                        CardDetailHelper.startActivity(OrderListingActivity.this, OrderListingCardViewHolder.this.cartItem.getId(), accordionPanel);
                    });

                    llCards.addView(panelDoubleSideView, params);

                    isAccordionsSynced &= accordionPanel.getFront().isS3Synced() && accordionPanel.getBack().isS3Synced();
                }
            }

            ShippingOrder shippingOrder = this.cartItem.getShippingOrder();
            // As in bind, a shipping order counts the delivery method as synced.
            if (shippingOrder != null) {
                isDeliveryMethodSynced = true;
            }

            if (isAccordionsSynced && (isDeliveryMethodSynced && isShippingFrameSynced)) {
                progressBarUpload.setVisibility(View.GONE);
            } else {
                progressBarUpload.setVisibility(View.VISIBLE);
            }
        }
    }
}
