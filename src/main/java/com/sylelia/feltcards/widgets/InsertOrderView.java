/*
 * Shows up to three product thumbnails for the insert orders of one cart item. When built from XML
 * with the editable attribute set, it also makes each thumbnail open the screen that edits that
 * order. setInsertOrder stores the cart item id and calls resetImages. resetImages reloads the
 * orders, hides all three image views, then shows and fills one view per order, or hides the whole
 * widget when there are none. The shared click listener reads the index stored in the clicked
 * image's tag and looks it up in the list loaded by the last resetImages call.
 */
package com.sylelia.feltcards.widgets;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.sylelia.feltcards.R;
import com.sylelia.feltcards.model.sync.orders.InsertOrder;
import com.sylelia.feltcards.ui.activity.AddCashActivity;
import com.sylelia.feltcards.ui.products.ProductSelectionActivity;
import com.sylelia.feltcards.util.DPs;
import com.sylelia.feltcards.util.Utils;
import com.sylelia.feltcards.widgets.iml.ImageLoader;

import java.util.List;

public class InsertOrderView extends RelativeLayout {

    /**
     * Cart item whose insert orders are listed; it is also sent as the CART_ITEM_ID extra to both
     * edit screens.
     */
    private Long cartItemId;
    private List<InsertOrder> insertOrders;
    /**
     * Set only from XML attributes in init; it decides whether the three image views get the click
     * listener.
     */
    private boolean isEditable;

    private DisplayImageView ivOrderOne;
    private DisplayImageView ivOrderTwo;
    private DisplayImageView ivOrderThree;

    public InsertOrderView(Context context) {
        super(context);
        init(context, null);
    }

    public InsertOrderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public InsertOrderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public InsertOrderView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    public void setInsertOrder(Long cartItemId){
        this.cartItemId = cartItemId;
        resetImages();
    }

    public void resetImages(){
        // The list is read again from the model on every call, so calling resetImages after an
        // order changes refreshes the thumbnails.
        this.insertOrders = InsertOrder.getByCartItem(cartItemId);

        // Hiding all three first stops views from a longer earlier list from staying on screen.
        // For example, going from three orders to one leaves only ivOrderOne visible.
        ivOrderOne.setVisibility(GONE);
        ivOrderTwo.setVisibility(GONE);
        ivOrderThree.setVisibility(GONE);

        if(Utils.isNotEmpty(insertOrders)){
            for (int i = 0; i < insertOrders.size(); i++) {
                DisplayImageView finalImageView;
                InsertOrder insertOrder = insertOrders.get(i);
                // The table image is used instead of the product image whenever it is not null.
                String image = insertOrder.productModel.images.productImage;
                if (insertOrder.productModel.images.tableImage != null)
                    image = insertOrder.productModel.images.tableImage;

                // Orders beyond the third all share the last image view
                if(i == 0) {
                    finalImageView = ivOrderOne;
                    ivOrderOne.setVisibility(VISIBLE);
                } else if (i == 1){
                    finalImageView = ivOrderTwo;
                    ivOrderTwo.setVisibility(VISIBLE);
                } else {
                    finalImageView = ivOrderThree;
                    ivOrderThree.setVisibility(VISIBLE);
                }
                // With four orders, ivOrderThree is tagged 2 and then 3 and keeps 3, so it shows
                // and opens the fourth order.
                finalImageView.setTag(i);

                // While loading, a dp40 spinner is shown. On success the height is switched to
                // WRAP_CONTENT so the view fits the loaded image rather than its layout height.
                finalImageView.url(image).centerInside().showLoading(DPs.dp40).placeholder(R.drawable.home_bottom_image).display(new ImageLoader.Callback() {
                    @Override
                    public void onSuccess() {
                        finalImageView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        finalImageView.requestLayout();
                    }
                });
            }
            setVisibility(VISIBLE);
        } else {
            // A null or empty list hides the whole widget.
            setVisibility(GONE);
        }
    }

    private void init(Context context, AttributeSet attrs){
        if(attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.InsertOrderView);
            // Index 1 is the attribute's position in R.styleable.InsertOrderView; the default is
            // the field's initial false.
            isEditable = typedArray.getBoolean(1, isEditable);
            typedArray.recycle();
        }

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without attaching, so it can be added below with its own params: wrap width,
        // full height, centred.
        View view = inflater.inflate(R.layout.insert_order_view, this, false);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        layoutParams.addRule(CENTER_IN_PARENT);
        addView(view, layoutParams);

        ivOrderOne = view.findViewById(R.id.ivOrderOne);
        ivOrderTwo = view.findViewById(R.id.ivOrderTwo);
        ivOrderThree = view.findViewById(R.id.ivOrderThree);

        // The clicked view's tag holds the index of its insert order
        OnClickListener onClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = (int)v.getTag();
                InsertOrder insertOrder = insertOrders.get(position);

                // Cash products open AddCashActivity with only the cart item id. Other products
                // open ProductSelectionActivity with both the product model id and the cart item
                // id.
                if(insertOrder.productModel.product.isCash()){
                    context.startActivity(new Intent(context, AddCashActivity.class)
                            .putExtra("CART_ITEM_ID", cartItemId));
                } else {
                    Intent intent = new Intent(context, ProductSelectionActivity.class);
                    intent.putExtra("PRODUCT_MODEL_ID", insertOrder.productModel.getId());
                    intent.putExtra("CART_ITEM_ID", cartItemId);
                    context.startActivity(intent);
                }
            }
        };

        // Listeners are attached only here during construction, so the editable setting cannot be
        // turned on later.
        if (isEditable) {
            ivOrderOne.setOnClickListener(onClickListener);
            ivOrderTwo.setOnClickListener(onClickListener);
            ivOrderThree.setOnClickListener(onClickListener);
        }
    }
}
