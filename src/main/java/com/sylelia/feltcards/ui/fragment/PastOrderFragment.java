/*
 * Lists the account's past orders under a header row, one row per shopping cart. On view creation
 * the fragment first fills its shared cart list from ShoppingCart.getPastShoppingCarts, then shows
 * a progress bar and asks the shopping cart service for past orders. When that request succeeds,
 * it either shows the no-order text or refills the list from the same stored-cart query.
 * PastOrderAdapter reads the shared list directly, places the header at position 0 and shifts
 * every cart down by one row. Each cart row's button opens PastOrderDetailActivity with that
 * cart's id.
 */
package com.sylelia.feltcards.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sylelia.feltcards.R;
import com.sylelia.feltcards.api.ApiCallback;
import com.sylelia.feltcards.api.service.Services;
import com.sylelia.feltcards.model.sync.CartItem;
import com.sylelia.feltcards.model.sync.DeliveryMethod;
import com.sylelia.feltcards.model.sync.ShoppingCart;
import com.sylelia.feltcards.model.sync.orders.MailOrder;
import com.sylelia.feltcards.model.sync.orders.ShippingOrder;
import com.sylelia.feltcards.ui.activity.PastOrderDetailActivity;
import com.sylelia.feltcards.util.AppSettings;
import com.sylelia.feltcards.util.DateUtils;
import com.sylelia.feltcards.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PastOrderFragment extends BaseFragment {

    /**
     * This list is shared with the adapter and is only cleared and refilled in place, so the
     * adapter always reads the same list object.
     */
    private List<ShoppingCart> shoppingCarts = new ArrayList<>();

    private TextView tvNoOrder;
    private RecyclerView recyclerView;
    private ProgressBar progressBarLoading;

    private PastOrderAdapter pastOrderAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_past_order, container, false);
        tvNoOrder = rootView.findViewById(R.id.tvNoOrder);
        recyclerView = rootView.findViewById(R.id.rvPastOrder);
        progressBarLoading = rootView.findViewById(R.id.progressBarLoading);

        pastOrderAdapter = new PastOrderAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(pastOrderAdapter);

        // The list is filled once before the network request starts, and filled again only after a
        // non-empty successful response.
        loadShoppingCarts();

        progressBarLoading.setVisibility(View.VISIBLE);

        Services.getShoppingCartService()
                .fetchPastOrders(getBaseActivity(), true, new ApiCallback<List<ShoppingCart>>() {
                    @Override
                    public void success(List<ShoppingCart> shoppingCarts) {
                        if (Utils.isEmpty(shoppingCarts)) {
                            tvNoOrder.setVisibility(View.VISIBLE);
                        }
                        else {
                            tvNoOrder.setVisibility(View.GONE);
                            loadShoppingCarts();
                        }

                        // The progress bar is hidden only on this success path, because this
                        // callback overrides no failure method.
                        progressBarLoading.setVisibility(View.GONE);
                    }
                });

        return rootView;
    }

    /**
     * After the query result replaces the contents, notifyDataSetChanged makes the adapter
     * recompute getItemCount and rebind every row.
     */
    private void loadShoppingCarts() {
        ShoppingCart.getPastShoppingCarts(AppSettings.getAccountId(), shoppingCarts -> {
            this.shoppingCarts.clear();
            this.shoppingCarts.addAll(shoppingCarts);
            pastOrderAdapter.notifyDataSetChanged();
        });
    }

    public class PastOrderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Position 0 always uses the header type, and every later position uses the normal type.
         */
        private static final int VIEW_HEADER_VIEW   = 0;
        private static final int VIEW_NORMAL_VIEW   = 1;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            RecyclerView.ViewHolder orderViewHolder;
            final LayoutInflater inflater = LayoutInflater.from(context);

            if (viewType == VIEW_HEADER_VIEW) {
                View v = inflater.inflate(R.layout.past_order_heading_item, parent, false);

                orderViewHolder = new PastOrderHeaderViewHolder(v);
            } else {
                View v = inflater.inflate(R.layout.past_order_item, parent, false);

                orderViewHolder = new PastOrderNormalViewHolder(v);
            }

            return orderViewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof PastOrderNormalViewHolder) {
                // With no carts getItemCount returns 0, so this guard returns before a negative
                // index can be read.
                if (shoppingCarts.size() == 0) {
                    return;
                }

                // Position 0 is the header row, so cart records start one row later.
                final ShoppingCart shoppingCart = shoppingCarts.get(position - 1);

                PastOrderNormalViewHolder vh = (PastOrderNormalViewHolder) holder;

                ///////////////////////////////////////////////////////////////////////////////////////////////////

                // Date
                vh.tvDate.setText(DateUtils.formatDateTime(shoppingCart.purchased, "MM/dd/yyyy"));

                ///////////////////////////////////////////////////////////////////////////////////////////////////

                // Description
                String description = "";

                // The delivery method comes only from the first cart item: its shipping order's
                // method if that is set, otherwise its mail order's method.
                DeliveryMethod deliveryMethod = null;
                List<CartItem> cartItems = CartItem.fetchByShoppingCart(shoppingCart.getId());

                int totalCartItemSize = 0;

                if (Utils.isNotEmpty(cartItems)) {
                    totalCartItemSize = cartItems.size();

                    ShippingOrder shippingOrder = cartItems.get(0).getShippingOrder();
                    if (shippingOrder != null && shippingOrder.deliveryMethod != null) {
                        deliveryMethod = shippingOrder.deliveryMethod;
                    }
                    else {
                        MailOrder mailOrder = cartItems.get(0).getMailOrder();
                        if (mailOrder != null) {
                            deliveryMethod = mailOrder.deliveryMethod;
                        }
                    }
                }

                // A contact name is used only when it exists and is not the literal "Unnamed".
                if (deliveryMethod != null && deliveryMethod.contact != null && deliveryMethod.contact.name != null && !deliveryMethod.contact.name.equals("Unnamed")) {
                    description = deliveryMethod.contact.name;
                }

                // With a name and 3 items the text is the name followed by " + 2". Without a name,
                // 3 items give "3 Orders", and 1 or 0 items give "1 Order" or "0 Order".
                if (Utils.isNotEmpty(description)) {
                    if (totalCartItemSize > 1) {
                        description += " + " + (totalCartItemSize - 1);
                    }
                }
                else {
                    if (totalCartItemSize > 1) {
                        description = totalCartItemSize + " Orders";
                    }
                    else {
                        description = totalCartItemSize + " Order";
                    }
                }

                vh.tvDescription.setText(description);

                ///////////////////////////////////////////////////////////////////////////////////////////////////

                // Price
                String price = String.format(Locale.getDefault(), "$ %.2f", shoppingCart.subTotal / 100f);

                vh.tvPrice.setText(price);

                ///////////////////////////////////////////////////////////////////////////////////////////////////

                vh.fltViewDetail.setOnClickListener(v -> {

                    // The detail activity receives the cart's id under the "SELECTED_CART_ID"
                    // extra.
                    Intent intent = new Intent(getActivity(), PastOrderDetailActivity.class)
                            .putExtra("SELECTED_CART_ID", shoppingCart.getId());

                    startActivity(intent);
                });
            }
        }

        @Override
        public int getItemCount() {
            // The header is counted only when there is at least one cart: 0 carts give 0 rows, and
            // 3 carts give 4 rows.
            if (shoppingCarts.size() == 0) {
                return 0;
            }
            else {
                return shoppingCarts.size() + 1;
            }
        }

        @Override
        public int getItemViewType(int position) {
            return (position == 0) ? VIEW_HEADER_VIEW : VIEW_NORMAL_VIEW;
        }
    }

    /**
     * Holds the date, description, price and detail button of one cart row, looked up once per
     * inflated view.
     */
    private class PastOrderNormalViewHolder extends RecyclerView.ViewHolder {

        private TextView tvDate;
        private TextView tvDescription;
        private TextView tvPrice;
        private Button fltViewDetail;

        public PastOrderNormalViewHolder(View v) {
            super(v);

            tvDate = v.findViewById(R.id.tvDate);
            tvDescription = v.findViewById(R.id.tvDescription);
            tvPrice = v.findViewById(R.id.tvPrice);
            fltViewDetail = v.findViewById(R.id.fltViewDetail);
        }

    }

    /**
     * The header row shows only its inflated layout and has no data bound to it.
     */
    private class PastOrderHeaderViewHolder extends RecyclerView.ViewHolder {

        public PastOrderHeaderViewHolder(View v) {
            super(v);
        }

    }

}
