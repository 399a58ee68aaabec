/*
 * Shows the items of one past shopping cart, chosen by the cart id in the launching intent, as a
 * list of order rows. The activity loads the cart once in init. Its inner adapter then refetches
 * the cart's items when it is constructed, on each resume, on each posted CardSelectedEvent, after
 * a cancel followed by a successful update, and when the front/back toggle flips. Each bound row
 * shows the mail order's accordion panels, the envelope or shipped product, dates, status and
 * payment. Rows also offer save-to-drafts, cancel and copy-order-number actions. The showingBacks
 * flag is read by every bind, so toggling it takes effect only through a reload.
 */
package com.sylelia.feltcards.ui.activity;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sylelia.feltcards.R;
import com.sylelia.feltcards.api.ApiCallback;
import com.sylelia.feltcards.api.service.Services;
import com.sylelia.feltcards.events.CardSelectedEvent;
import com.sylelia.feltcards.json.JSONObject;
import com.sylelia.feltcards.model.sync.Accordion;
import com.sylelia.feltcards.model.sync.AccordionPanel;
import com.sylelia.feltcards.model.sync.CartItem;
import com.sylelia.feltcards.model.sync.Envelope;
import com.sylelia.feltcards.model.sync.Shipment;
import com.sylelia.feltcards.model.sync.ShoppingCart;
import com.sylelia.feltcards.model.sync.orders.MailOrder;
import com.sylelia.feltcards.model.sync.orders.ShippingOrder;
import com.sylelia.feltcards.ui.dialogs.AppDialogs;
import com.sylelia.feltcards.util.Callback;
import com.sylelia.feltcards.util.DPs;
import com.sylelia.feltcards.util.DateUtils;
import com.sylelia.feltcards.util.Utils;
import com.sylelia.feltcards.widgets.DisplayImageView;
import com.sylelia.feltcards.widgets.EnvelopeView;
import com.sylelia.feltcards.widgets.InsertOrderView;
import com.sylelia.feltcards.widgets.PanelDoubleSideView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PastOrderDetailActivity extends BaseActivity {

    /**
     * Intent extra key holding the ShoppingCart id as a long; a missing extra is read as 0, and
     * that value is passed to load as is.
     */
    public static final String SELECTED_CART_ID = "SELECTED_CART_ID";

    /**
     * Loaded once in init; when it is null, the adapter only shows tvNoOrder and reload returns
     * without fetching.
     */
    private ShoppingCart shoppingCart;
    private TextView tvNoOrder;
    /**
     * When true, every bound row lists its panels in reverse order and shows each panel's back;
     * the toggle button flips it.
     */
    private boolean showingBacks = false;
    PastOrderDetailAdapter orderDetailAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_past_order_detail);
        // Registration is paired with the unregister in onDestroy, so onMessageEvent receives
        // CardSelectedEvent posts for the activity's lifetime.
        EventBus.getDefault().register(this);
        init();
    }

    public void init() {
        tvNoOrder = findViewById(R.id.tvNoOrder);
        TextView heading = findViewById(R.id.tvHeadingDate);
        long cartId = getIntent().getLongExtra(SELECTED_CART_ID, 0);
        shoppingCart = ShoppingCart.load(ShoppingCart.class, cartId);
        if (shoppingCart != null) {
            // The heading is left unchanged when no cart was found; when a cart exists, purchased
            // must be non-null for toLocalDate to be called.
            heading.setText(DateUtils.formatDate(shoppingCart.purchased.toLocalDate(), "MMMM dd, yyyy"));
        }
        RecyclerView recyclerView = findViewById(R.id.rvPastOrderDetail);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // tvNoOrder must already be assigned here, because the adapter constructor may make it
        // visible.
        orderDetailAdapter = new PastOrderDetailAdapter();
        recyclerView.setAdapter(orderDetailAdapter);

        findViewById(R.id.showCardsBackBtn).setOnClickListener(v -> {
            // Flipping the flag relabels the button to offer the opposite side. The reload then
            // rebinds every row, so panel order and shown side follow the new flag.
            showingBacks = !showingBacks;
            ((Button)v).setText(getString(showingBacks ? R.string.show_card_fronts_text : R.string.show_card_backs_text));
            orderDetailAdapter.reload();
        });
    }

    /**
     * Pushes cartItem to the sync service behind a progress dialog. The dialog is dismissed on
     * both success and failure, but only success reloads the list.
     */
    private void updateCartItem(CartItem cartItem) {
        ProgressDialog progressDialog = showProgressDialog();
        Services.getSyncService(CartItem.class).update(this, cartItem, false, new ApiCallback<CartItem>() {
            @Override
            public void success(CartItem i) {
                orderDetailAdapter.reload();
                Utils.dismiss(progressDialog);
            }

            @Override
            public void failure(Throwable t) {
                Utils.dismiss(progressDialog);
            }
        });
    }

    // Reloads the list when a CardSelectedEvent is posted.
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CardSelectedEvent event) {
        orderDetailAdapter.reload();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refetches on each resume, so changes made while the activity was not in front appear
        // when it returns.
        orderDetailAdapter.reload();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Adapter over the cart's items; it owns the items list and replaces its whole contents on
     * every reload.
     */
    public class PastOrderDetailAdapter extends RecyclerView.Adapter<DetailViewHolder> {

        private List<CartItem> items = new ArrayList<>();

        public PastOrderDetailAdapter() {
            // With no cart there is nothing to fetch, so the empty message is shown directly.
            if (shoppingCart == null) {
                tvNoOrder.setVisibility(View.VISIBLE);
            } else {
                reload();
            }
        }

        /**
         * Reloads the items of the shopping cart
         */
        public void reload() {
            if (shoppingCart == null) {
                return;
            }
            // Items arrive through a callback. The list is cleared and refilled from models, the
            // empty message is shown or hidden by whether the result is empty, and the whole list
            // is rebound.
            CartItem.fetchByShoppingCart(shoppingCart.getId(), new Callback<List<CartItem>>() {
                @Override
                public void call(List<CartItem> models) {
                    items.clear();
                    items.addAll(models);
                    if (Utils.isEmpty(items)) {
                        tvNoOrder.setVisibility(View.VISIBLE);
                    } else {
                        tvNoOrder.setVisibility(View.GONE);
                    }
                    PastOrderDetailAdapter.this.notifyDataSetChanged();
                }
            });
        }

        @Override
        public DetailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.past_order_detail_item, parent, false);
            return new DetailViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final DetailViewHolder holder, int position) {
            final CartItem cartItem = items.get(position);
            MailOrder mailOrder = cartItem.getMailOrder();
            // Items without a mail order stay in the list but their row is hidden; the VISIBLE
            // reset below undoes this when the row is recycled.
            if (mailOrder == null) {
                holder.itemView.setVisibility(View.GONE);
                return;
            }
            // The envelope, progress bar and shipping image start hidden on every bind so a
            // recycled row does not keep another item's views; the branches below turn on only
            // what this item has.
            holder.progressBar.setVisibility(View.GONE);
            holder.envelopeView.setVisibility(View.GONE);
            holder.ivShippingProduct.setVisibility(View.GONE);
            holder.itemView.setVisibility(View.VISIBLE);

            if (mailOrder.productEntity != null) {
                // The product entity is cast to Accordion, so any other type throws here.
                final Accordion accordion = (Accordion) mailOrder.productEntity;
                List<AccordionPanel> accordionPanels = accordion.getAccordionPanels();

                if (mailOrder.deliveryMethod != null && mailOrder.deliveryMethod instanceof Envelope) {
                    Envelope envelope = (Envelope) mailOrder.deliveryMethod;
                    // The envelope view and progress bar are shown only while the envelope is not
                    // flagged as downloading its image.
                    if (!envelope.imageDownloading) {
                        holder.progressBar.setVisibility(View.VISIBLE);
                        holder.envelopeView.setEnvelope(envelope.getId());
                        holder.envelopeView.setVisibility(View.VISIBLE);
                        holder.ivShippingProduct.setVisibility(View.GONE);
                    }
                    // A null arrive-by date is shown as Send Now.
                    if (envelope.arriveByDate != null) {
                        holder.tvArriveDate.setText(" " + DateUtils.formatDateTime(envelope.arriveByDate, "MM/dd/yyyy"));
                    } else {
                        holder.tvArriveDate.setText( " Send Now" );
                    }
                }

                // Adds a card view per panel, in reverse order when showing the backs
                holder.llCards.removeAllViews();
                // Each card is 0.89 times as wide as it is tall, truncated; for example, a height
                // of 130 px gives a width of (int) 115.7 = 115 px.
                int h = DPs.dimen(R.dimen.scaled_130_dp);
                int w = (int)(h * 0.89);
                for (int i = 0; i < accordionPanels.size(); i++) {
                    // With showingBacks, index i maps to size - 1 - i; for 3 panels the order
                    // becomes 2, 1, 0.
                    AccordionPanel panel = accordionPanels.get(showingBacks ? accordionPanels.size() - 1 - i : i);
                    PanelDoubleSideView panelView = new PanelDoubleSideView(PastOrderDetailActivity.this);
                    panelView.setPanel(panel);
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, h);
                    panelView.setLayoutParams(lp);
                    if (showingBacks) {
                        panelView.showBack();
                    }
                    holder.llCards.addView(panelView, lp);
                }

                SpannableString tvStatusText;
                // Status prefers the item's delivery status, then the accordion state, then
                // Pending. The whole text, including the leading space, is tinted.
                if (cartItem.deliveryStatus != null) {
                    tvStatusText = new SpannableString(" " +cartItem.deliveryStatus );
                } else {
                    tvStatusText = new SpannableString(" " + (accordion.state!= null ? accordion.state : "Pending"));
                }
                tvStatusText.setSpan(new ForegroundColorSpan(getColorRes(R.color.fltPlusColor)), 0, tvStatusText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                holder.tvStatus.setText(tvStatusText);

                holder.ibSaveToDrafts.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Saving to drafts copies the accordion, titles the copy with the cart's
                        // creation date and marks it as a draft, then saves it and its panels. The
                        // confirmation dialog opens MyDraftsActivity only when its callback
                        // receives TRUE.
                        Accordion draft = accordion.copy();
                        draft.title = shoppingCart.created.toLocalDate() + "";
                        draft.draft = true;
                        draft.saveOnline();
                        draft.saveDraftPanels();
                        AppDialogs.showConfirmation(PastOrderDetailActivity.this, "", getString(R.string.draft_created), "Go to Draft", new Callback<Boolean>() {
                            @Override
                            public void call(Boolean done) {
                                if (Boolean.TRUE.equals(done)) {
                                    startActivity(new Intent(PastOrderDetailActivity.this, MyDraftsActivity.class));
                                }
                            }
                        });
                    }
                });
            }

            ShippingOrder shippingOrder = cartItem.getShippingOrder();
            // A shipping order that has a product replaces the envelope display: it hides the
            // envelope and progress bar and shows the product's table image. Its mail-by date,
            // formatted day first, replaces any arrive date set above.
            if (shippingOrder != null && shippingOrder.productModel != null) {
                holder.envelopeView.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.GONE);
                holder.ivShippingProduct.setVisibility(View.VISIBLE);
                holder.ivShippingProduct.url(shippingOrder.productModel.images.tableImage).showLoading(DPs.dp40).centerInside().display();
                if (shippingOrder.deliveryMethod != null) {
                    // The delivery method is cast to Shipment, so any other non-null type throws
                    // here.
                    Shipment shipment = (Shipment) shippingOrder.deliveryMethod;
                    if (shipment.mailByDate != null) {
                        holder.tvArriveDate.setText(" " + DateUtils.formatDateTime(shipment.mailByDate, "dd-MM-yyyy"));
                    } else {
                        holder.tvArriveDate.setText( " Send Now" );
                    }
                }
            }
            holder.insertOrderView.setInsertOrder(cartItem.getId());
            // The divider and the cancel button are reset to hidden on each bind. Cancel is shown
            // only for cancellable items, and the divider only on the last row.
            holder.divider.setVisibility(View.GONE);
            holder.ibCancelOrder.setVisibility(View.GONE);
            // Card numbers are 1-based: position 0 shows CARD 1.
            holder.tvCardNo.setText("CARD " + (position+1));
            holder.tvOrderNo.setText(" " + cartItem.id);
            holder.tvPayment.setText(" " + cartItem.payment);
            // A non-null cancelled value replaces the status text set in the accordion branch, and
            // the replacement has no color span.
            if (cartItem.cancelled != null) {
                holder.tvStatus.setText(" Cancelled");
            }
            if (cartItem.cancellable) {
                holder.ibCancelOrder.setVisibility(View.VISIBLE);
            }
            holder.ibCancelOrder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel posts a cancel action for this item's id with an empty JSON body. On
                    // success, the item goes through updateCartItem, which then reloads the list.
                    Services.getSyncService(CartItem.class).performAction(PastOrderDetailActivity.this, null, "cancel", cartItem.id, new JSONObject(), true, new ApiCallback<CartItem>() {
                        @Override
                        public void success(CartItem model) {
                            updateCartItem(cartItem);
                        }
                    });
                }
            });
            if (position == getItemCount()-1) {
                holder.divider.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

    }

    /**
     * Holds each row's views, looked up once per inflated row, and makes the order number text
     * copy itself when tapped.
     */
    public class DetailViewHolder extends RecyclerView.ViewHolder {

        private TextView tvCardNo, tvOrderNo, tvArriveDate, tvStatus, tvPayment;
        private EnvelopeView envelopeView;
        private DisplayImageView ivShippingProduct;
        private LinearLayout llCards;
        private ImageButton ibCancelOrder, ibSaveToDrafts;
        private View divider;
        private InsertOrderView insertOrderView;
        private ProgressBar progressBar;

        public DetailViewHolder(View itemView) {
            super(itemView);
            tvCardNo = itemView.findViewById(R.id.tvCardNo);
            tvOrderNo = itemView.findViewById(R.id.tvOrderNo);
            tvArriveDate = itemView.findViewById(R.id.tvArriveDate);
            tvStatus = itemView.findViewById(R.id.tvStatus);
            tvPayment = itemView.findViewById(R.id.tvPayment);
            envelopeView = itemView.findViewById(R.id.envelopeView);
            ivShippingProduct = itemView.findViewById(R.id.ivShippingProduct);
            llCards = itemView.findViewById(R.id.llCards);
            ibCancelOrder = itemView.findViewById(R.id.ibCancelOrder);
            ibSaveToDrafts = itemView.findViewById(R.id.ibSaveToDrafts);
            divider = itemView.findViewById(R.id.line);
            insertOrderView = itemView.findViewById(R.id.insert_order_view);

            progressBar = itemView.findViewById(R.id.progress_bar);

            tvOrderNo.setOnClickListener(v -> copyOrderNumberToClipboard());
        }

        private void copyOrderNumberToClipboard() {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            // The clip's label and text are both built from the shown order number, which keeps
            // the leading space added in bind; for example, id 42 gives "Order #  42".
            String label = String.format(Locale.getDefault(), "Order # %s", tvOrderNo.getText());
            ClipData clip = ClipData.newPlainText(label, label);
            // The copy and its toast happen only when the clipboard service is available.
            if (clipboard != null) {
                clipboard.setPrimaryClip(clip);
                Toast.makeText(PastOrderDetailActivity.this, "Order # Copied...", Toast.LENGTH_SHORT).show();
            }
        }
    }

}
