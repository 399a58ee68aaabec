/*
 * Runs the home screen, which has two views. The first is a horizontal list of the active card's
 * panels. The second is an envelope panel or a shipping-product panel that slides in from the
 * right. HomeCardAdapter fetches the panels for the stored accordion id. Over-scroll, the swipe
 * arrow and swipe gestures all go through swipeToEnvelope. That method animates the list and the
 * envelope/shipping containers together, using swipeMarginPixels and mulFactor, which
 * setShippingContainer chooses. The adapter's swipedToEnvelope flag is shared state read by the
 * layout manager, the over-scroll listeners and reload. EventBus handlers on the main thread
 * reload the adapter, the order count, the envelope and the shipping panel.
 */
package com.sylelia.feltcards.ui.activity;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;
import com.amplitude.api.Amplitude;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.sylelia.feltcards.MainApplication;
import com.sylelia.feltcards.R;
import com.sylelia.feltcards.api.ApiCallback;
import com.sylelia.feltcards.api.service.Services;
import com.sylelia.feltcards.events.CardSelectedEvent;
import com.sylelia.feltcards.events.DeleteOrderEvent;
import com.sylelia.feltcards.events.FinishHomeActivity;
import com.sylelia.feltcards.events.GiftRemovedEvent;
import com.sylelia.feltcards.events.InsertOrderUpdatedEvent;
import com.sylelia.feltcards.events.NewOrderAdded;
import com.sylelia.feltcards.events.RefreshHomeScreenEvent;
import com.sylelia.feltcards.events.RemoveSelectionActivities;
import com.sylelia.feltcards.events.ShippingOrderCreatedEvent;
import com.sylelia.feltcards.events.StartCheckoutProcess;
import com.sylelia.feltcards.events.SwipeHomeScreenEvent;
import com.sylelia.feltcards.itemtouchhelper.HomeItemTouchHelperCallback;
import com.sylelia.feltcards.itemtouchhelper.ItemTouchHelperAdapter;
import com.sylelia.feltcards.listners.OnSwipeTouchListener;
import com.sylelia.feltcards.model.Advertisement;
import com.sylelia.feltcards.model.AppConfig;
import com.sylelia.feltcards.model.Product;
import com.sylelia.feltcards.model.ProductCollection;
import com.sylelia.feltcards.model.ProductCollectionItem;
import com.sylelia.feltcards.model.ProductModel;
import com.sylelia.feltcards.model.sync.AccordionPanel;
import com.sylelia.feltcards.model.sync.CartItem;
import com.sylelia.feltcards.model.sync.Envelope;
import com.sylelia.feltcards.model.sync.Shipment;
import com.sylelia.feltcards.model.sync.ShoppingCart;
import com.sylelia.feltcards.model.sync.orders.InsertOrder;
import com.sylelia.feltcards.model.sync.orders.ShippingOrder;
import com.sylelia.feltcards.ui.addresses.AddressBookActivity;
import com.sylelia.feltcards.ui.cards.CardDetailActivity;
import com.sylelia.feltcards.ui.cards.CardTypeActivity;
import com.sylelia.feltcards.ui.common.CardDetailHelper;
import com.sylelia.feltcards.ui.dialogs.AppDialogs;
import com.sylelia.feltcards.ui.products.ProductSelectionActivity;
import com.sylelia.feltcards.util.AnimationUtils;
import com.sylelia.feltcards.util.AppSettings;
import com.sylelia.feltcards.util.Callback;
import com.sylelia.feltcards.util.DPs;
import com.sylelia.feltcards.util.DateUtils;
import com.sylelia.feltcards.util.FileUtils;
import com.sylelia.feltcards.util.Utils;
import com.sylelia.feltcards.widgets.DisplayImageView;
import com.sylelia.feltcards.widgets.EnvelopeView;
import com.sylelia.feltcards.widgets.InsertOrderView;
import com.sylelia.feltcards.widgets.PanelDoubleSideView;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import me.everything.android.ui.overscroll.HorizontalOverScrollBounceEffectDecorator;
import me.everything.android.ui.overscroll.IOverScrollDecor;
import me.everything.android.ui.overscroll.adapters.RecyclerViewOverScrollDecorAdapter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

public class HomeActivity extends BaseMenuActivity {

    /**
     * Static, so it outlives this instance. It is filled from CardDetailHelper.getAnimatePoints on
     * the first tap of an add-card image or a panel, only while it is still null, and nothing here
     * resets it.
     */
    public static int [] animatedPoints;

    private RelativeLayout homeLayout;
    private View topMenuContainer;
    private TextView tvCheckoutCount;
    private ImageView ivCheckout;
    private DisplayImageView ivShippingFrameImage;

    /**
     * Last offset reported by the over-scroll update listener. Comparing it with the new offset
     * detects the moment a threshold is crossed, so each action fires once per crossing and not on
     * every update.
     */
    private float overScrollOffset = 0;
    private RecyclerView homeRecyclerView;
    private HomeCardAdapter homeCardAdapter;
    private View btnAddToOrder;
    private View menu_draft;
    private ImageView ivMenuBack;
    private View ibAddressIcon;
    private View checkoutContainer;
    private View rlShippingContainer;
    private TextView tvShippingDeliveryDate;
    private View envelopeContainer;
    private View startNewCardButton;
    private EnvelopeView envelopeView;
    private Disposable copyLastCardDisposable;
    private Disposable timerDisposable;
    private ProgressBar homeProgress;

    private Dialog addToOrderDialog;

    /**
     * How far, in pixels, the list slides left when the envelope is revealed. On a 1080 px wide
     * screen this is 723 by default and 864 when setShippingContainer shows a shipping order (0.8
     * of the width).
     */
    private int swipeMarginPixels = (int) (MainApplication.screenWidth*0.67);
    /**
     * Scales the envelope container's margin so it travels further than the list in the same
     * animation. setShippingContainer overwrites it with 3 or 2.3 during onCreate, before any
     * swipe can read it.
     */
    private float mulFactor = 2.55f;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        // Posted after setContentView so any subscriber to this event can react as soon as the
        // home screen opens.
        EventBus.getDefault().post(new RemoveSelectionActivities());

        envelopeContainer = findViewById(R.id.envelopeContainer);
        rlShippingContainer = findViewById(R.id.rlShippingContainer);
        this.ivMenuBack = findViewById(R.id.menu_back);
        this.homeLayout = findViewById(R.id.homeLayout);
        // The background starts fully transparent; HomeScrollListener then sets its alpha from how
        // far the list is scrolled.
        homeLayout.getBackground().setAlpha(0);
        this.tvCheckoutCount = findViewById(R.id.tvCheckoutCount);
        this.ivCheckout = findViewById(R.id.ivCheckout);
        this.tvShippingDeliveryDate = findViewById(R.id.tvShippingDeliveryDate);
        this.ivShippingFrameImage = findViewById(R.id.ivShippingFrameImage);
        this.topMenuContainer = findViewById(R.id.topMenuContainer);
        this.checkoutContainer = findViewById(R.id.checkoutContainer);
        this.menu_draft = findViewById(R.id.menu_draft);
        this.ibAddressIcon = findViewById(R.id.ibAddressIcon);
        this.startNewCardButton = findViewById(R.id.startNewCardButton);
        this.btnAddToOrder = findViewById(R.id.btnAddToOrder);
        this.envelopeView = findViewById(R.id.envelopeView);
        this.homeRecyclerView = findViewById(R.id.homeRecyclerView);
        // The list is fixed at screen width so that the negative left margin set in
        // swipeToEnvelope shifts it sideways instead of resizing it.
        homeRecyclerView.getLayoutParams().width = MainApplication.screenWidth;

        this.homeProgress = findViewById(R.id.homeProgress);
        // Hidden at first. The adapter constructor below calls reload(true), which shows it again,
        // so homeProgress must be looked up before the adapter is created.
        homeProgress.setVisibility(View.GONE);

        // Created before setShippingContainer and before the layout manager, because both read
        // isSwipedToEnvelope from it.
        this.homeCardAdapter = new HomeCardAdapter();

        // The adapter is not swiped yet, so this also parks whichever container is shown off the
        // right edge, at the margin that swipeToEnvelope starts from.
        setShippingContainer();

        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false) {
            @Override
            public boolean canScrollHorizontally() {
                // Horizontal scrolling is turned off while the envelope is showing, so the list
                // stays where it was parked.
                return !homeCardAdapter.isSwipedToEnvelope();
            }
        };

        homeRecyclerView.setLayoutManager(layoutManager);
        homeRecyclerView.addOnScrollListener(new HomeScrollListener());
        homeRecyclerView.setAdapter(homeCardAdapter);

        View swipeArrow = findViewById(R.id.swipeArrow);

        // The address book icon stays hidden and ignores taps until swipeToEnvelope(true) fades it
        // in and makes it clickable.
        this.ibAddressIcon.setVisibility(View.INVISIBLE);
        this.ibAddressIcon.setClickable(false);

        findViewById(R.id.shippingInfoBtn).setOnClickListener(v ->
                doAfterLogin(o -> startActivity(new Intent(this, ShippingInfoActivity.class)))
        );

        // Does the same as pulling the list past the -40 over-scroll threshold. The bringToFront
        // calls run in this order so the top menu ends up above the envelope and shipping panels.
        // The back arrow turns -90 only when the envelope container is GONE, which is the case
        // when a shipping order is shown.
        swipeArrow.setOnClickListener(v -> {
            swipeArrow.setVisibility(View.GONE);
            swipeToEnvelope(true);
            envelopeContainer.bringToFront();
            rlShippingContainer.bringToFront();
            topMenuContainer.bringToFront();
            AnimationUtils.animateAlpha(checkoutContainer, 0, 1);
            if(envelopeContainer.getVisibility() == View.GONE){
                ivMenuBack.animate().rotation(-90).start();
            }
        });


        ivMenuBack.setOnClickListener(v -> finish());

        // Reverses the swipe. It is attached to the envelope, the shipping container and the
        // shipping image, and the over-scroll listener calls it too.
        OnSwipeTouchListener touchListener = new OnSwipeTouchListener(this){

            @Override
            public void onSwipeRight() {
                super.onSwipeRight();
                swipeToEnvelope(false);
                homeRecyclerView.bringToFront();
                topMenuContainer.bringToFront();
                AnimationUtils.animateAlpha(checkoutContainer, 1, 0);
                if(envelopeContainer.getVisibility() == View.GONE && ivMenuBack.getRotation() != 0){
                    ivMenuBack.animate().rotation(0).start();
                }
                swipeArrow.setVisibility(View.VISIBLE);
            }

            @Override
            public void onClick(View v, MotionEvent event) {
                // Passes taps through to the view's own click listener, so that a tap on the
                // shipping image still opens product selection.
                v.callOnClick();
            }
        };

        // The callback wraps the adapter, whose onItemMove and onFinish handle drag-to-reorder.
        // Passing it to the decorator adapter lets dragging work alongside the bounce effect.
        HomeItemTouchHelperCallback _ithCallback = new HomeItemTouchHelperCallback(homeCardAdapter);
        IOverScrollDecor decor = new HorizontalOverScrollBounceEffectDecorator(new RecyclerViewOverScrollDecorAdapter(homeRecyclerView,_ithCallback));

        // A negative offset means the end of the list is pulled left, and a positive offset means
        // the start is pulled right. For example, offsets of -30 then -45 cross -40 and reveal the
        // envelope, while -45 then -50 do nothing. When the envelope is showing, falling back from
        // 70 to 55 crosses 60 and swipes back to the cards.
        decor.setOverScrollUpdateListener((decor1, state, offset) -> {
            if(!homeCardAdapter.isSwipedToEnvelope()
                    && overScrollOffset >= -40 && offset < -40) {
                swipeToEnvelope(true);
                swipeArrow.setVisibility(View.GONE);
                envelopeContainer.bringToFront();
                rlShippingContainer.bringToFront();
                topMenuContainer.bringToFront();
                AnimationUtils.animateAlpha(checkoutContainer, 0, 1);
                if(envelopeContainer.getVisibility() == View.GONE){
                    ivMenuBack.animate().rotation(-90).start();
                }
            }else if(homeCardAdapter.isSwipedToEnvelope() && overScrollOffset >= 60 && offset < 60){
                touchListener.onSwipeRight();
            }
            // Saved after the checks above so the next update compares against this value.
            overScrollOffset = offset;
        });

        // Bouncing back (3) after an over-scroll drag from the start side (1) flips the cards
        decor.setOverScrollStateListener((decor1, oldState, newState) -> {
            // Flips the cards only if the last recorded offset was above 50, so a small tug does
            // nothing. toggleSwipeRight reverses the panel order and shows the panel backs. The
            // swipe counter is read in onBindViewHolder, which hides the swipe hint for a
            // single-panel card once the counter reaches 2.
            if(newState == 3 && !homeCardAdapter.isSwipedToEnvelope()
                    && oldState == 1 && overScrollOffset > 50){
                homeCardAdapter.toggleSwipeRight();
                AppSettings.setSwipeCounter();
            }
        });

        envelopeContainer.setOnTouchListener(touchListener);
        rlShippingContainer.setOnTouchListener(touchListener);
        ivShippingFrameImage.setOnTouchListener(touchListener);

        // Does nothing when the cart is empty. Otherwise updateShoppingCart pushes the active cart
        // and opens the order listing only once that succeeds.
        checkoutContainer.setOnClickListener(v -> {
            if(CartItem.countByShoppingCart() > 0) {
                updateShoppingCart();
            }
        });
        btnAddToOrder.setOnClickListener(v -> doAfterLogin(o -> addToOrder()));
        // Sets the button's first visibility. The envelope change listener runs the same check
        // again whenever the envelope changes.
        enableAddToOrder();
        envelopeView.useActive();
        envelopeView.setChangeListener(this::enableAddToOrder);

        menu_draft.setOnClickListener(v -> {
            startActivity(new Intent(this, MyDraftsActivity.class));
        });

        ibAddressIcon.setOnClickListener(v -> doAfterLogin(o -> AddressBookActivity.open(HomeActivity.this)));

        // A null answer does nothing. TRUE sends the user to the drafts screen. FALSE discards the
        // card: startNewCard deletes the active cart item and clears the accordion id, then the
        // list, the button and the shipping panel are rebuilt from that empty state.
        startNewCardButton.setOnClickListener(v -> AppDialogs.showSaveConfirmation(this, "Do you want to save your current card?", save -> {
            if(save != null){
                if(Boolean.TRUE.equals(save)){
                    startActivity(new Intent(this, MyDraftsActivity.class));
                } else if(Boolean.FALSE.equals(save)){
                    startNewCard();
                    homeCardAdapter.reload();
                    enableAddToOrder();
                    setShippingContainer();
                }
            }
        }));


    }

    @Override
    protected void onResume() {
        // Everything is read again on resume because other screens change the underlying records.
        // reload(false) scrolls to the end only if the envelope is showing.
        super.onResume();
        enableAddToOrder();
        homeCardAdapter.reload(false);
        setShippingContainer();
        showPopUpAdvertisement();

        // The add-to-order ad's action opens product selection without closing the dialog when a
        // matching item is found, so it is closed here on return.
        if(addToOrderDialog != null && addToOrderDialog.isShowing()){
            addToOrderDialog.dismiss();
        }

        setOrderCount();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the copy chain so its subscriber does not reload the adapter after the screen is
        // gone.
        if (copyLastCardDisposable != null && !copyLastCardDisposable.isDisposed()) {
            copyLastCardDisposable.dispose();
        }
    }

    private void updateShoppingCart(){
        doAfterLogin(o -> Services.getShoppingCartService().updateActive(HomeActivity.this, new ApiCallback<ShoppingCart>() {
            @Override
            public void success(ShoppingCart result) {
                // The order listing opens only from the success callback, after the active cart
                // has been sent.
                startActivity(new Intent(HomeActivity.this, OrderListingActivity.class));
            }
        }));
    }

    /**
     * Sets the adapter flag first, which fades the trailing actions and locks scrolling. It then
     * swaps the drafts and address icons and animates the margins. The start-new button is faded
     * only when there are panels, because reload already hides it when there are none.
     */
    private void swipeToEnvelope(boolean swipeTo){
        homeCardAdapter.setSwipedToEnvelope(swipeTo);

        if(swipeTo){
            AnimationUtils.animateAlpha(menu_draft, 1, 0);
            AnimationUtils.animateAlpha(ibAddressIcon, 0, 1);
            this.ibAddressIcon.setClickable(true);

            if(homeCardAdapter.cards.size() > 0){
                AnimationUtils.animateAlpha(startNewCardButton, 1, 0);
            }
        }else{
            if(homeCardAdapter.cards.size() > 0){
                startNewCardButton.setAlpha(1);
                AnimationUtils.animateAlpha(startNewCardButton, 0, 1);
            }
            AnimationUtils.animateAlpha(menu_draft, 0, 1);
            AnimationUtils.animateAlpha(ibAddressIcon, 1, 0);
            this.ibAddressIcon.setClickable(false);
        }

        // A single value makes the animator run from 0 to swipeMarginPixels over 500 ms.
        ValueAnimator animator = ValueAnimator.ofInt(swipeMarginPixels);
        animator.setDuration(500);
        animator.addListener(new Animator.AnimatorListener() {
            @Override public void onAnimationStart(Animator animation) {
                // The add-to-order ad appears only when sliding to the envelope, when a config is
                // present, when the ad id has not been saved as seen, and when there is at least
                // one panel and no insert orders. Closing it without "do not show again" does not
                // save the id, so it comes back on the next swipe.
                if(swipeTo && AppConfig.get() != null) {
                    Advertisement advertisement = AppConfig.get().addToOrderAdvertisement;
                    if (advertisement != null) {
                        if (!AppSettings.containsAdvertisement(advertisement.id)
                                && homeCardAdapter.cards.size() > 0 && InsertOrder.getByActiveCartItem().size() == 0) {
                            showAddToOrderAdvertisement(advertisement);
                        }
                    }
                }
            }
            @Override public void onAnimationEnd(Animator animation) {}
            @Override public void onAnimationCancel(Animator animation) {}
            @Override public void onAnimationRepeat(Animator animation) {}
        });
        animator.addUpdateListener(valueAnimator -> {
            // Example with M=723 and factor 2.3. Sliding in, the envelope's right margin goes from
            // (0-723)*2.3=-1662 to 0 while the list's left margin goes from 0 to -723. Sliding
            // back runs the same values in reverse.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) envelopeContainer.getLayoutParams();
            if(swipeTo) {
                layoutParams.setMargins(0, 0, (int)(((Integer) valueAnimator.getAnimatedValue()-swipeMarginPixels) * mulFactor), 0);
            }else{
                layoutParams.setMargins(0, 0, (int)(-((Integer) valueAnimator.getAnimatedValue()) * mulFactor), 0);
            }
            envelopeContainer.setLayoutParams(layoutParams);
            // The same params object is also given to the shipping container, so whichever of the
            // two is visible follows the same margin.
            rlShippingContainer.setLayoutParams(layoutParams);

            RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) homeRecyclerView.getLayoutParams();

            if(swipeTo) {
                layoutParams2.setMargins(-((Integer) valueAnimator.getAnimatedValue()), 0, 0, 0);
            }else{
                layoutParams2.setMargins(((Integer) valueAnimator.getAnimatedValue())-swipeMarginPixels, 0, 0, 0);
            }
            homeRecyclerView.setLayoutParams(layoutParams2);
        });

        animator.start();
    }

    /**
     * When there is no active cart or its item list is null, the previous count is left on screen.
     */
    private void setOrderCount(){
        ShoppingCart cart = ShoppingCart.getActive();

        if(cart != null && cart.getCartItems() != null) {
            tvCheckoutCount.setText(String.valueOf(cart.getCartItems().size()));
        }
    }

    /**
     * Uses the shipping layout when the active cart item has a shipping order that is not deleted
     * and has a product model. That layout uses 0.8 of the width and factor 3; otherwise the
     * envelope layout uses 0.67 and 2.3. If the envelope is not showing, the visible container is
     * parked at -M*factor. On 1080 px that is -2592 for shipping and -1662 for the envelope.
     */
    private void setShippingContainer(){
        ShippingOrder shippingOrder = ShippingOrder.getByActiveCartItem();

        if(shippingOrder != null && !shippingOrder.deleted && shippingOrder.productModel != null){
            mulFactor = 3f;
            swipeMarginPixels = (int) (MainApplication.screenWidth*0.8);

            ProductModel productModel = shippingOrder.productModel;

            envelopeContainer.setVisibility(View.GONE);

            if(homeCardAdapter != null && !homeCardAdapter.isSwipedToEnvelope()) {
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) rlShippingContainer.getLayoutParams();
                lp.rightMargin = (int) (-swipeMarginPixels * mulFactor);
            }
            rlShippingContainer.setVisibility(View.VISIBLE);

            ivShippingFrameImage
                    .url(Utils.isTablet() ? productModel.images.tableIpad : productModel.images.tableImage)
                    .showLoading(DPs.dp40)
                    .centerInside()
                    .display();


            // deliveryMethod must be a Shipment or null here, otherwise the cast throws. The date
            // label changes only when a mail-by date is present.
            Shipment shipment = (Shipment)shippingOrder.deliveryMethod;
            if(shipment != null && shipment.mailByDate != null){
                tvShippingDeliveryDate.setVisibility(View.VISIBLE);
                tvShippingDeliveryDate.setText("Shipping "+ DateUtils.formatDateTime(shipment.mailByDate, "MMM dd, yyyy"));
            }
        }else{
            // The -90 rotation only belongs to the shipping layout, so the arrow is turned back
            // when that layout goes away.
            if(ivMenuBack.getRotation() != 0){
                ivMenuBack.animate().rotation(0).start();
            }
            mulFactor = 2.3f;
            swipeMarginPixels = (int) (MainApplication.screenWidth*0.67);
            rlShippingContainer.setVisibility(View.GONE);
            envelopeContainer.setVisibility(View.VISIBLE);

            if(homeCardAdapter != null && !homeCardAdapter.isSwipedToEnvelope()) {
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) envelopeContainer.getLayoutParams();
                lp.rightMargin = (int) (-swipeMarginPixels * mulFactor);
            }
        }

        // Both listeners are attached again on every call so they use the shippingOrder from the
        // latest lookup. They read its cart item and product model ids only when tapped.
        ivShippingFrameImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HomeActivity.this, ProductSelectionActivity.class)
                        .putExtra("CART_ITEM_ID", shippingOrder.cartItem.getId())
                        .putExtra("PRODUCT_MODEL_ID", shippingOrder.productModel.getId())
                );
            }
        });

        tvShippingDeliveryDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HomeActivity.this, ShipmentDateActivity.class)
                        .putExtra("PRODUCT_MODEL_ID", shippingOrder.productModel.getId())
                        .putExtra("CART_ITEM_ID", shippingOrder.cartItem.getId())
                );
            }
        });
    }

    /**
     * Loads the active envelope asynchronously. The button is shown only when an accordion id is
     * stored, the envelope has a recipient image whose file size is not
     * EnvelopeView.EMPTY_IMG_SIZE, and there is at least one active panel. Without an accordion id
     * the button is hidden and the envelope view refreshed.
     */
    private void enableAddToOrder() {
        if(btnAddToOrder != null) {
            if (AppSettings.getAccordionId() != null) {

                Envelope.loadActive(new Callback<Envelope>() {
                    @Override
                    public void call(Envelope envelope) {
                        if (envelope != null
                                && Utils.isNotEmpty(envelope.recipientImage)
                                && FileUtils.getFileSize(envelope.recipientImage) != EnvelopeView.EMPTY_IMG_SIZE
                                && AccordionPanel.getActivePanelsCount() > 0) {
                            btnAddToOrder.setVisibility(View.VISIBLE);
                        } else {
                            btnAddToOrder.setVisibility(View.GONE);
                        }
                    }
                });
            } else {
                btnAddToOrder.setVisibility(View.GONE);
                envelopeView.refresh();
            }
        }
    }

    /**
     * Marks the active cart item deleted and drops the stored accordion id, so the next reload
     * fetches panels for no accordion.
     */
    public void startNewCard(){
        CartItem.markActiveDelete();
        AppSettings.removeAccordionId();
    }

    private void addToOrder(){
        startActivity(new Intent(this, AddToOrderActivity.class));
    }

    /**
     * Called on every resume. The id is saved before the dialog is built, so the table ad is
     * treated as seen even if its image fails to load. The close and action views are made visible
     * only after the image is ready.
     */
    private void showPopUpAdvertisement(){
        if(AppConfig.get() == null){
            return;
        }
        Advertisement advertisement = AppConfig.get().tableAdvertisement;
        if(advertisement == null || AppSettings.containsAdvertisement(advertisement.id))
            return;
        AppSettings.saveAdvertisement(advertisement.id);

        Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_advertisement);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        ImageView imagePopup = dialog.findViewById(R.id.imagePopup);
        ProgressBar progressInfo = dialog.findViewById(R.id.progressInfo);
        View frameClose = dialog.findViewById(R.id.frameClose);
        View buttonAction = dialog.findViewById(R.id.buttonAction);

        Glide.with(this).load(advertisement.image)
                .apply(new RequestOptions().priority(Priority.IMMEDIATE).dontAnimate().diskCacheStrategy(DiskCacheStrategy.ALL))
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        progressInfo.setVisibility(View.GONE);
                        // Returning false leaves Glide to handle the failure, or to deliver the
                        // drawable, into imagePopup as usual.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        progressInfo.setVisibility(View.GONE);

                        frameClose.setVisibility(View.VISIBLE);
                        buttonAction.setVisibility(View.VISIBLE);
                        return false;
                    }
                })
                .into(imagePopup);

        frameClose.setOnClickListener(v -> dialog.dismiss());

        buttonAction.setOnClickListener(v -> {
            startActivity(new Intent(this, CardTypeActivity.class));
            dialog.dismiss();
        });

        dialog.show();
    }

    private void showAddToOrderAdvertisement(Advertisement advertisement){
        addToOrderDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        addToOrderDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        addToOrderDialog.setContentView(R.layout.dialog_advertisement);
        addToOrderDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        ImageView imagePopup = addToOrderDialog.findViewById(R.id.imagePopup);
        ProgressBar progressInfo = addToOrderDialog.findViewById(R.id.progressInfo);
        View frameClose = addToOrderDialog.findViewById(R.id.frameClose);
        TextView textDoNotShowAgain = addToOrderDialog.findViewById(R.id.textDoNotShowAgain);
        Button buttonAction = addToOrderDialog.findViewById(R.id.buttonAction);

        // The deepLinkInfo map drives this dialog: button_title sets the label (empty if absent),
        // link_color sets the dismiss text colour, and one product key picks the target.
        buttonAction.setText(advertisement.deepLinkInfo.containsKey("button_title")? advertisement.deepLinkInfo.get("button_title").toString() : "");

        if(advertisement.deepLinkInfo.containsKey("link_color")) {
            try {
                // link_color is "r,g,b,a" with a between 0 and 1. For example, "255,0,0,0.5" gives
                // a=(int)127.5=127, so argb(127,255,0,0). A bad number or fewer than four parts is
                // caught and logged, and the default colour stays.
                String[] colors = advertisement.deepLinkInfo.get("link_color").toString().split(",");
                int r = Integer.parseInt(colors[0]);
                int g = Integer.parseInt(colors[1]);
                int b = Integer.parseInt(colors[2]);
                int a = (int)(Float.parseFloat(colors[3])*255);

                textDoNotShowAgain.setTextColor(Color.argb(a, r, g, b));

            }catch(Exception ex){
                Timber.e(ex, "Error parsing colors for Add To Order Advertisement");
            }
        }

        Glide.with(this).load(advertisement.image)
                .apply(new RequestOptions().priority(Priority.IMMEDIATE).dontAnimate().diskCacheStrategy(DiskCacheStrategy.ALL))
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        progressInfo.setVisibility(View.GONE);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        progressInfo.setVisibility(View.GONE);

                        frameClose.setVisibility(View.VISIBLE);
                        textDoNotShowAgain.setVisibility(View.VISIBLE);
                        buttonAction.setVisibility(View.VISIBLE);
                        return false;
                    }
                })
                .into(imagePopup);

        frameClose.setOnClickListener(v -> addToOrderDialog.dismiss());
        textDoNotShowAgain.setOnClickListener(v -> {
            // This is the only path that saves the add-to-order ad as seen; the close button only
            // dismisses it.
            AppSettings.saveAdvertisement(advertisement.id);
            addToOrderDialog.dismiss();
        });

        buttonAction.setOnClickListener(v -> {
            // Only the first key present is used, checked in this order: collection id, model id,
            // product id. Each lookup takes a single ProductCollectionItem that refers to the
            // fetched record. If nothing is found the dialog just closes.
            ProductCollectionItem item = null;

            if(advertisement.deepLinkInfo.containsKey("product_collection_id")) {
                ProductCollection collection = ProductCollection.fetchById(ProductCollection.class, advertisement.deepLinkInfo.get("product_collection_id").toString());

                if (collection != null) {
                    item = new Select().from(ProductCollectionItem.class).where("product_collection = ?", collection.getId()).executeSingle();

                }
            }else if(advertisement.deepLinkInfo.containsKey("product_model_id")){
                ProductModel productModel = ProductModel.fetchById(ProductModel.class, advertisement.deepLinkInfo.get("product_model_id").toString());

                if(productModel != null){
                    item = new Select().from(ProductCollectionItem.class).where("product_model = ?", productModel.getId()).executeSingle();
                }
            } else if(advertisement.deepLinkInfo.containsKey("product_id")){
                Product product = ProductModel.fetchById(Product.class, advertisement.deepLinkInfo.get("product_id").toString());

                if(product != null){
                    item = new Select().from(ProductCollectionItem.class).where("product = ?", product.getId()).executeSingle();
                }
            }

            if(item != null){
                Intent intent = new Intent(this, ProductSelectionActivity.class);
                intent.putExtra("PRODUCT_COLLECTION_ITEM_ID", item.getId());
                // The dialog stays open behind product selection, and onResume dismisses it on
                // return.
                startActivity(intent);
            }else{
                addToOrderDialog.dismiss();
            }
        });

        addToOrderDialog.show();
    }

    /**
     * Drives the fades and trash buttons from the scroll position. Progress is the offset divided
     * by the scrollable range, where 0 is the start (the leading slot) and 1 is the end. A zero
     * range counts as fully at the end.
     */
    private class HomeScrollListener extends RecyclerView.OnScrollListener{
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            int xScroll = recyclerView.computeHorizontalScrollOffset();
            int xLast = recyclerView.computeHorizontalScrollRange() - recyclerView.computeHorizontalScrollExtent();
            float cardMoreOffset = 400;

            double scrollProgress = ((float)xLast == 0f) ?
                    1f :
                    xScroll/(float)xLast;

            // Below 90% progress the middle panels show trash buttons. The holders change only
            // when the mode flips and only with more than one panel. Holders off screen are null
            // here and pick the mode up in onBindViewHolder.
            boolean previewMode = scrollProgress < 0.9;

            if(homeCardAdapter.getCardsCount() > 1 && previewMode != homeCardAdapter.getInPreviewMode()){
                // Runs from 1 to itemCount-2, so only panel slots are touched and the leading and
                // trailing slots are not.
                for (int i = 1; i < (homeCardAdapter.getItemCount()-1); i++) {

                    CardViewHolder viewHolder = (CardViewHolder)recyclerView.findViewHolderForAdapterPosition(i);
                    if(viewHolder != null){
                        if(previewMode){
                            viewHolder.ivTrashButton.setVisibility(View.VISIBLE);
                            AnimationUtils.animateAlpha(viewHolder.ivTrashButton, 0, 1);
                        }else{
                            AnimationUtils.animateAlpha(viewHolder.ivTrashButton, 1, 0);
                        }
                    }

                }
                homeCardAdapter.setInPreviewMode(previewMode);
            }

            // Progress is clamped to at least 0.25. At the start the alpha is
            // (int)(255-63.75)=191, and at the end it is 0.
            homeLayout.getBackground().setAlpha((int) (255 - (scrollProgress < 0.25 ? 0.25 : scrollProgress) * 255));

            // Measures how far the list is from the end, over at most the last 400 px. With
            // xLast=1500 and xScroll=1300 this gives 200/400=0.5, so the menu alpha is 0.5.
            // Anything at or before 1100 gives alpha 0, and a zero range gives 1.
            float tempMoreProgress = xLast == 0f ? 0  : (float)(xLast - xScroll) /  (float)(xLast > cardMoreOffset ? cardMoreOffset : xLast);
            float topMenuAlpha = 1 - (tempMoreProgress > 1f ? 1f : tempMoreProgress);

            topMenuContainer.setAlpha(topMenuAlpha);
            ivMenuBack.setAlpha(topMenuAlpha);
            // The envelope snaps to full opacity above 0.95 so it is not left slightly transparent
            // near the end.
            envelopeView.setAlpha(topMenuAlpha > 0.95 ? 1 : topMenuAlpha);

            if(homeCardAdapter.cards.size() > 1) {
                CardViewHolder viewHolder = (CardViewHolder) recyclerView.findViewHolderForAdapterPosition(homeCardAdapter.getItemCount() - 1);
                if (viewHolder != null) {
                    viewHolder.rightActionsContainer.setAlpha(topMenuAlpha);
                }
            }
        }
    }

    /**
     * When there are no panels, or one panel and no inserts, there is a single full-width slot.
     * Otherwise there are panels+2 slots: position 0 holds hints, positions 1..n hold the panels,
     * and the last slot holds the actions. For example, 3 panels give 5 items. In swipedRightMode,
     * panel index i maps to n-i-1 and the backs are shown.
     */
    private class HomeCardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemTouchHelperAdapter {

        /**
         * Set only in the reload callback next to notifyDataSetChanged, so getItemCount matches
         * the last notified data.
         */
        private int count = 0;
        private List<AccordionPanel> cards = new ArrayList<>();
        /**
         * Stays null until the first reload callback has run.
         */
        private List<InsertOrder> insertOrders;
        private boolean inPreviewMode = false;
        private boolean swipedRightMode = false;
        private boolean swipedToEnvelope = false;

        public HomeCardAdapter() {
            reload(true);
        }

        public void reload(){
            reload(false);
        }

        /**
         * Shows the spinner, then rebuilds everything in the fetch callback. After notifying, it
         * scrolls to the last slot when asked to or when the envelope is showing, so the list
         * stays parked at its end.
         */
        public void reload(boolean scrollToEnd){
            homeProgress.setVisibility(View.VISIBLE);
            AccordionPanel.fetchPanels(AppSettings.getAccordionId(), new Callback<List<AccordionPanel>>() {
                @Override
                public void call(List<AccordionPanel> accordionPanels) {
                    cards.clear();
                    if(accordionPanels != null)
                        cards.addAll(accordionPanels);

                    insertOrders = InsertOrder.getByActiveCartItem();

                    boolean isEmpty = Utils.isEmpty(cards);

                    if(isEmpty) {
                        // With no panels the start-new button is hidden and ignores taps. It is
                        // shown again only while the envelope is not in view, because
                        // swipeToEnvelope fades it out.
                        startNewCardButton.setVisibility(View.INVISIBLE);
                        startNewCardButton.setClickable(false);
                        startNewCardButton.setAlpha(0);
                    }else if(!swipedToEnvelope){
                        startNewCardButton.setVisibility(View.VISIBLE);
                        startNewCardButton.setClickable(true);
                        startNewCardButton.setAlpha(1);

                    }

                    homeProgress.setVisibility(View.GONE);

                    // One panel with no inserts still uses the single-slot layout, so count is 1
                    // and not 3.
                    if(cards.size() == 0 || (cards.size() == 1 && Utils.isEmpty(insertOrders)))
                        count = 1;
                    else
                        count = cards.size() + 2;

                    notifyDataSetChanged();

                    if(scrollToEnd || swipedToEnvelope){
                        homeRecyclerView.smoothScrollToPosition(getItemCount()-1);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return count;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            return new CardViewHolder(layoutInflater.inflate(R.layout.home_card_view, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holderContainer, int position) {
            // Holders are recycled, so every optional view is reset to GONE first and then turned
            // on for this slot only.
            final CardViewHolder holder = (CardViewHolder) holderContainer;

            holder.addCardImage.setVisibility(View.GONE);
            holder.panelDoubleSideView.setVisibility(View.GONE);
            holder.ivTrashButton.setVisibility(View.GONE);
            holder.rightContainer.setVisibility(View.GONE);
            holder.leftContainer.setVisibility(View.GONE);
            holder.tvHoldAndMove.setVisibility(View.GONE);
            holder.addGiftButton.setVisibility(View.GONE);
            holder.addNextFrameButton.setVisibility(View.GONE);
            holder.copyLastButton.setVisibility(View.GONE);

            // The panel height is the screen height minus twice the home padding and twice the
            // card margin. The width is 0.89 of that, so a height of 1600 gives 1424.
            int height =
                    MainApplication.screenHeight
                            - (DPs.dimen(R.dimen.home_padding) * 2)
                            - (DPs.dimen(R.dimen.home_card_margin)*2);

            holder.panelDoubleSideView.getLayoutParams().height = height;
            holder.panelDoubleSideView.getLayoutParams().width = (int)(0.89*height);
            holder.addCardImage.getLayoutParams().height = height;
            holder.addCardImage.getLayoutParams().width = (int)(0.89*height);

            boolean fixedWidth = cards.size() == 0 || (cards.size() == 1 && Utils.isEmpty(insertOrders));
            holder.itemView.getLayoutParams().width = fixedWidth ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;

            RelativeLayout.LayoutParams centerContainerLayoutParams = (RelativeLayout.LayoutParams) holder.centerContainer.getLayoutParams();
            // CENTER_IN_PARENT is cleared first, because a recycled holder may still carry it from
            // a single-slot binding. It is added back only in the single-slot cases.
            centerContainerLayoutParams.removeRule(RelativeLayout.CENTER_IN_PARENT);

            if(Utils.isEmpty(cards)){
                holder.addCardImage.setVisibility(View.VISIBLE);
                holder.addCardImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (HomeActivity.animatedPoints == null) {
                            HomeActivity.animatedPoints = CardDetailHelper.getAnimatePoints(holder.addCardImage);
                        }
                        startActivity(new Intent(HomeActivity.this, CardTypeActivity.class));
                    }
                });
                centerContainerLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            }else{
                if(fixedWidth){
                    centerContainerLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                }
                // In single-slot mode position 0 is panel 0. The end slots get -1. Other positions
                // are shifted by one and reversed in swipedRightMode. For example, with 3 panels,
                // position 1 is index 0, or index 2 when reversed.
                int index = -1;

                if (cards.size() == 1 && Utils.isEmpty(insertOrders)){
                    index = position;
                }else if(position == 0 || position == (getItemCount()-1)){
                    index = -1;
                }else{
                    index = position - 1;
                }

                if(index != -1) {
                    index = swipedRightMode ? (cards.size()-index-1) : index;

                    final AccordionPanel accordionPanel = cards.get(index);

                    holder.panelDoubleSideView.setVisibility(View.VISIBLE);
                    holder.panelDoubleSideView.setPanel(accordionPanel);

                    if (swipedRightMode)
                        holder.panelDoubleSideView.showBack();
                    else
                        holder.panelDoubleSideView.showFront();

                    holder.panelDoubleSideView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (HomeActivity.animatedPoints == null) {
                                HomeActivity.animatedPoints = CardDetailHelper.getAnimatePoints(holder.panelDoubleSideView);
                            }
                            CardDetailActivity.fromActivity = 0;
                            CardDetailHelper.startActivity(HomeActivity.this, AppSettings.getCartItemId(), accordionPanel);
                        }
                    });

                    // The captured index is already mapped through swipedRightMode, so deletePanel
                    // removes the panel the user actually tapped.
                    final int finalIndex = index;
                    holder.ivTrashButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showConfirmationDeleteFrame(new Callback<Boolean>() {
                                @Override
                                public void call(Boolean delete) {
                                    if(Boolean.TRUE.equals(delete)) {
                                        // With a cart item id, showAccordionDuplicate decides the
                                        // path. A non-null copy id moves the stored accordion id
                                        // to the copy and deletes the matching panel there, with
                                        // no online delete of this one. A null copy id, or no cart
                                        // item id, deletes this panel online.
                                        Long id = AppSettings.getCartItemId();
                                        if (id != null) {
                                            AppDialogs.showAccordionDuplicate(HomeActivity.this, id, new Callback<Long>() {
                                                @Override
                                                public void call(Long copyCartItemId) {
                                                    if (copyCartItemId != null) {
                                                        AccordionPanel panel = AccordionPanel.getByCopiedPanel(accordionPanel.getId(), copyCartItemId);
                                                        if (panel != null) {
                                                            AppSettings.setAccordionId(panel.accordion.getId());
                                                            panel.markDelete();

                                                            deletePanel(false, finalIndex);
                                                        }
                                                    } else {
                                                        deletePanel(delete, finalIndex);
                                                    }
                                                }
                                            });
                                        } else {
                                            deletePanel(delete, finalIndex);
                                        }
                                    }
                                }
                            });
                        }
                    });

                    // The scroll listener changes trash buttons only when the mode flips, so a
                    // holder bound while already in preview mode shows its trash button here.
                    if(inPreviewMode && position != 0 && position != (getItemCount()-1) && cards.size() > 1) {
                        holder.ivTrashButton.setVisibility(View.VISIBLE);
                    }
                }
                if(position == 0 && cards.size() > 0) {
                    holder.leftContainer.setVisibility(View.VISIBLE);
                    holder.tvHoldAndMove.setVisibility(View.INVISIBLE);

                    // The swipe hint is hidden only for a single panel once the swipe counter has
                    // reached 2. The hold-and-move hint appears only when there is more than one
                    // panel to reorder.
                    if(cards.size() <= 1 && AppSettings.getSwipeCounter() >= 2){
                        holder.tvSwipeRight.setVisibility(View.INVISIBLE);
                    }else{
                        holder.tvSwipeRight.setVisibility(View.VISIBLE);
                        if(cards.size() > 1){
                            holder.tvHoldAndMove.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }

            if(position == (getItemCount()-1) && cards.size() > 0){
                holder.rightContainer.setVisibility(View.VISIBLE);
                holder.addGiftButton.setVisibility(View.VISIBLE);

                // The label is set only for zero inserts and for exactly three; any other count
                // leaves the text as it was.
                if(Utils.isEmpty(insertOrders)){
                    holder.addGiftButton.setText("Add\nGift");
                }else if(insertOrders.size() == 3){
                    holder.addGiftButton.setText("Change\nGift");
                }
            }

            // With no panels but a recently added cart item, the single slot is also the last one
            // and offers the copy-last button. The add-next-frame button appears only below 4
            // panels, the same limit CardViewHolder enforces. While the envelope is showing the
            // actions are INVISIBLE.
            if((cards.size() > 0 || AppSettings.getRecentlyAddedCartItem() != null) && getItemCount() == (position+1)){
                holder.rightContainer.setVisibility(View.VISIBLE);
                holder.rightActionsContainer.setVisibility(View.VISIBLE);
                holder.rightActionsContainer.setAlpha(1);

                if(cards.size() > 0) {
                    if(cards.size() < 4)
                        holder.addNextFrameButton.setVisibility(View.VISIBLE);
                }else if(AppSettings.getRecentlyAddedCartItem() != null){
                    holder.copyLastButton.setVisibility(View.VISIBLE);
                }
                if(swipedToEnvelope){
                    holder.rightActionsContainer.setVisibility(View.INVISIBLE);
                }
            }

            holder.insertOrderView.setInsertOrder(AppSettings.getCartItemId());
        }

        /**
         * The index is into cards, already reversed if needed. Removing the last panel also
         * deletes every insert order. The panel is deleted online only when deleteOnline is TRUE.
         * Sort orders are then renumbered from the remaining list before reloading.
         */
        private void deletePanel(Boolean deleteOnline, int index){
            AccordionPanel panel = cards.remove(index);

            btnAddToOrder.setVisibility(View.GONE);

            if (cards.size() == 0) {
                for (InsertOrder insert : insertOrders) {
                    insert.markDelete();
                }
            }
            if (Boolean.TRUE.equals(deleteOnline))
                panel.markDelete();

            setAccordionSortOrder();

            reload();
        }

        @Override
        public long getItemId(int position) {
            // The ids are -1 when there are no panels, the single panel's id in single-slot mode,
            // -2 for the leading slot, -3 for the trailing slot, and otherwise the panel at
            // position-1.
            if(Utils.isEmpty(cards)){
                return -1;
            }else if(position == 0){
                if(cards.size() == 1 && Utils.isEmpty(insertOrders))
                    return cards.get(0).getId();
                else
                    return -2;
            }else if(position == (getItemCount()-1)){
                return -3;
            }else{
                return cards.get(position - 1).getId();
            }
        }

        public void setSwipedToEnvelope(boolean swipedToEnvelope) {
            this.swipedToEnvelope = swipedToEnvelope;

            // Only the trailing slot is faded, and only if it is laid out. Otherwise just the flag
            // changes, and onBindViewHolder makes the actions INVISIBLE later.
            int position = this.getItemCount()-1;
            CardViewHolder holder = (CardViewHolder) homeRecyclerView.findViewHolderForLayoutPosition(position);

            if(holder == null) return;
            if(swipedToEnvelope) {
                AnimationUtils.animateAlpha(holder.rightActionsContainer, 1, 0);
            }else {
                AnimationUtils.animateAlpha(holder.rightActionsContainer, 0, 1);
            }
        }

        @Override
        public boolean onItemMove(int fromPosition, int toPosition) {
            // Moves are refused when there are fewer than two panels or when either end is a
            // leading or trailing slot.
            if(cards.size() < 2
                    || fromPosition == 0
                    || fromPosition == (getItemCount()-1)
                    || toPosition == 0
                    || toPosition == (getItemCount()-1))
                return false;

            int fromIndex = fromPosition - 1;
            int toIndex = toPosition - 1;

            // Reversed mode maps the indices back to list order. With [A,B,C] shown as C,B,A,
            // moving position 1 to 3 gives indices 2→0 and the list [C,A,B], which is displayed as
            // B,A,C.
            if(swipedRightMode){
                fromIndex = (cards.size()-fromIndex-1);
                toIndex = (cards.size()-toIndex-1);
            }

            cards.add(toIndex, cards.remove(fromIndex));

            notifyItemMoved(fromPosition, toPosition);
            return true;
        }

        /**
         * Each panel's sortOrder becomes its list index, and only panels whose order changed are
         * saved. For example, [B,C,A], which was previously A=0, B=1, C=2, saves all three.
         */
        public void setAccordionSortOrder(){
            for (int i = 0; i < cards.size(); i++) {
                AccordionPanel panel = cards.get(i);
                if(i != panel.sortOrder){
                    panel.sortOrder = i;
                    panel.saveOnline();
                }
            }
        }

        @Override
        public void onFinish() {
            // Runs once the drag ends, so the order is saved once and not on every onItemMove
            // step.
            setAccordionSortOrder();
            notifyDataSetChanged();
        }

        public void setInPreviewMode(boolean inPreviewMode) {
            this.inPreviewMode = inPreviewMode;
        }

        public boolean getInPreviewMode() {
            return inPreviewMode;
        }

        public void toggleSwipeRight(){
            swipedRightMode = !swipedRightMode;
            // Flipping the mode changes both the index mapping and the panel sides, so the whole
            // list is fetched and bound again.
            reload();
        }

        public boolean isSwipedToEnvelope() {
            return swipedToEnvelope;
        }

        public int getCardsCount(){
            return cards.size();
        }
    }

    /**
     * Holds one slot's views. The listeners set here do not depend on position, so they are
     * attached once. Listeners that do depend on position are set in onBindViewHolder.
     */
    private class CardViewHolder extends RecyclerView.ViewHolder {

        ImageView addCardImage;
        PanelDoubleSideView panelDoubleSideView;
        ImageButton ivTrashButton;
        View leftContainer;
        View rightContainer;
        View centerContainer;
        View rightActionsContainer;
        TextView tvSwipeRight;
        TextView tvHoldAndMove;
        InsertOrderView insertOrderView;
        TextView copyLastButton;
        TextView addNextFrameButton;
        TextView addGiftButton;

        public CardViewHolder(View itemView) {
            super(itemView);
            addCardImage = itemView.findViewById(R.id.addCardImage);
            panelDoubleSideView = itemView.findViewById(R.id.panelDoubleSideView);
            ivTrashButton = itemView.findViewById(R.id.trashButton);
            leftContainer = itemView.findViewById(R.id.leftContainer);
            rightContainer = itemView.findViewById(R.id.rightContainer);
            centerContainer = itemView.findViewById(R.id.centerContainer);
            rightActionsContainer = itemView.findViewById(R.id.rightActionsContainer);
            tvSwipeRight = itemView.findViewById(R.id.tvSwipRight);
            tvHoldAndMove = itemView.findViewById(R.id.tvHoldAndMove);
            insertOrderView = itemView.findViewById(R.id.insertOrderView);
            copyLastButton = itemView.findViewById(R.id.copyLastButton);
            copyLastButton.setOnClickListener(v -> copyLastCard());
            addNextFrameButton = itemView.findViewById(R.id.addNextFrameButton);
            addNextFrameButton.setOnClickListener(v -> {
                // A fourth frame is the maximum, the same limit that hides addNextFrameButton in
                // onBindViewHolder.
                if(homeCardAdapter.cards == null || homeCardAdapter.cards.size() >= 4){
                    showErrorDialog("The maximum amount of cards frames allowed per card is four. Please tap OK and then swipe left to continue.");
                }else{
                    startActivity(new Intent(HomeActivity.this, CardTypeActivity.class));
                }
            });
            addGiftButton = itemView.findViewById(R.id.addGiftButton);
            addGiftButton.setOnClickListener(v -> startActivity(new Intent(HomeActivity.this, CardTypeActivity.class)));

        }
    }

    /**
     * Copies the recently added cart item on an io thread, then on the main thread logs the event,
     * reloads scrolled to the end, refreshes the add-to-order button and cancels the timer.
     * just("") emits once and completes, so the dialog is dismissed after the success handler. On
     * error the timer is left running and dismisses the dialog when it fires.
     */
    private void copyLastCard(){
        ProgressDialog dialog = showProgressDialog();
        copyLastCardDisposable = Observable.just("")
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(disposable -> startCopyLastCardTimer(dialog))
                .map(s -> {
                    CartItem cartItem = CartItem.load(CartItem.class, AppSettings.getRecentlyAddedCartItem());

                    if (cartItem != null) {
                        cartItem.makeCopy();
                    }

                    return "";
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(s -> {
                    Amplitude.getInstance().logEvent("Card Copied");
                    homeCardAdapter.reload(true);
                    enableAddToOrder();
                    stopCopyLastCardTimer();
                }, e -> Timber.e(e), () -> Utils.dismiss(dialog));
    }

    private void startCopyLastCardTimer(ProgressDialog dialog) {
        // Starts as soon as the chain is subscribed. After 10 seconds it disposes a copy that is
        // still running and closes the progress dialog.
        timerDisposable = Observable.timer(10, TimeUnit.SECONDS)
                .subscribe(s -> {
                    if (copyLastCardDisposable != null && !copyLastCardDisposable.isDisposed()) {
                        copyLastCardDisposable.dispose();
                    }
                    Utils.dismiss(dialog);
                }, e -> Timber.e(e));
    }

    private void stopCopyLastCardTimer() {
        if (timerDisposable != null) {
            timerDisposable.dispose();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CardSelectedEvent selectedEvent) {
        // A newly selected card is added to the end of the list, so the reload scrolls there and
        // the shipping panel is re-checked.
        homeCardAdapter.reload(true);
        enableAddToOrder();
        setShippingContainer();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(InsertOrderUpdatedEvent insertOrderUpdatedEvent) {
        homeCardAdapter.reload(true);
        enableAddToOrder();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(NewOrderAdded newOrderAdded) {
        setOrderCount();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(DeleteOrderEvent deleteOrderEvent) {
        setOrderCount();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(StartCheckoutProcess refreshEvent) {
        // Lets other screens start checkout through the same path as the checkout button.
        updateShoppingCart();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RefreshHomeScreenEvent refreshEvent) {
        // The two flags are checked independently, so one event can refresh the envelope side, the
        // table, or both.
        if (refreshEvent.refreshEnvelope) {
            setOrderCount();
            envelopeView.refresh();
            setShippingContainer();
        }
        if (refreshEvent.refreshTable) {
            enableAddToOrder();
            homeCardAdapter.reload(refreshEvent.scrollToEnd);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(FinishHomeActivity finishHomeActivity) {
        finish();
        overridePendingTransition( R.anim.nothing, R.anim.nothing );
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ShippingOrderCreatedEvent shippingOrderCreatedEvent) {
        setShippingContainer();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(GiftRemovedEvent giftRemovedEvent) {
        setShippingContainer();
        homeCardAdapter.reload();
    }

    /**
     * Returns to the card list as onSwipeRight does, after reloading the envelope, the panels and
     * the counts. Unlike onSwipeRight, it leaves the swipe arrow and the back-arrow rotation
     * unchanged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SwipeHomeScreenEvent swipeHomeScreenEvent) {
        enableAddToOrder();
        setOrderCount();

        envelopeView.setEnvelope(AppSettings.getEnvelopeId());
        homeCardAdapter.reload();
        swipeToEnvelope(false);
        homeRecyclerView.bringToFront();
        topMenuContainer.bringToFront();
        AnimationUtils.animateAlpha(checkoutContainer, 1, 0);
    }
}
