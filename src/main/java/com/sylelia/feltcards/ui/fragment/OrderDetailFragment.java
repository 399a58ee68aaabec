/*
 * Shows one cart item of an order: it reads the item id and its position from the fragment
 * arguments, loads the CartItem, and fills text views with the order number, the total, the
 * description with any fees, and the active cart's promotion message.
 */
package com.sylelia.feltcards.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sylelia.feltcards.R;
import com.sylelia.feltcards.model.BaseModel;
import com.sylelia.feltcards.model.Fee;
import com.sylelia.feltcards.model.sync.CartItem;
import com.sylelia.feltcards.model.sync.ShoppingCart;
import com.sylelia.feltcards.util.Utils;

import java.util.Locale;

public class OrderDetailFragment extends BaseFragment {

    public static final String CART_ITEM_ID = "CART_ITEM_ID";
    public static final String INDEX = "INDEX";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_order_detail, container, false);

        // If an argument is missing, both the id and the index fall back to 0.
        long cartItemId = getArguments().getLong(CART_ITEM_ID, 0);
        int index = getArguments().getInt(INDEX, 0);

        CartItem cartItem = BaseModel.load(CartItem.class, cartItemId);
        TextView tvOrderNo = rootView.findViewById(R.id.tvOrderNo);
        TextView tvOrderTotal = rootView.findViewById(R.id.tvOrderTotal);
        TextView tvOrderDetail = rootView.findViewById(R.id.tvOrderDetail);
        TextView tvPromoCode = rootView.findViewById(R.id.tvPromoCode);

        // The index is zero-based, so the item at index 0 is labelled "Card Order #1: ".
        tvOrderNo.setText("Card Order #" + Integer.toString(index + 1) + ": ");

        // Amounts are held in cents, so a subtotal of 1250 becomes 12.5 and is shown as "$12.50".
        float orderTotalFloat = cartItem.subtotal / 100.0f;

        tvOrderTotal.setText("$" + String.format("%.2f", orderTotalFloat));

        StringBuilder orderDescription = new StringBuilder();
        orderDescription.append(cartItem.formattedDescription);

        // Each fee appends " + name $amount" with its cents converted to dollars, so a fee of 55
        // named Postage adds " + Postage $0.55"; a null or empty fee field leaves the description
        // unchanged.
        if (cartItem.fees != null && cartItem.fees.size() > 0) {
            for (Fee fee : cartItem.getFees()) {
                orderDescription.append(String.format(Locale.getDefault(), " + %s $%.2f", fee.name, fee.amount / 100.0f));
            }
        }

        tvOrderDetail.setText(orderDescription.toString());

        // The promotion row is taken out of the layout with GONE unless the active cart has a
        // non-empty promo code.
        if (Utils.isNotEmpty(ShoppingCart.getActive().promoCode)) {
            tvPromoCode.setText(ShoppingCart.getActive().promotionMessage);
            tvPromoCode.setVisibility(View.VISIBLE);
        }
        else {
            tvPromoCode.setVisibility(View.GONE);
        }

        return rootView;
    }

    public static OrderDetailFragment create(int pageNumber) {
        return new OrderDetailFragment();
    }
}
