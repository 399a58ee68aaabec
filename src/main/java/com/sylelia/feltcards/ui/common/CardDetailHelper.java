/*
 * Opens the card detail screen and animates the card images between a source view's screen
 * rectangle and a centered two-card layout. Both startActivity overloads pass state to
 * CardDetailActivity through its static fields animatedPoints and callingActivity, which
 * animateToFront reads; animateToBack receives the rectangle as a parameter. The first overload
 * clears the rectangle and turns the entry animation off, while the second records the tapped
 * view's rectangle. animateToFront puts a copy of the images over the calling activity and grows
 * it to the size from calculateSize, and animateToBack shrinks the detail screen's images back to
 * the rectangle. setSize lays out the final resting positions that both animations start or end
 * at.
 */
package com.sylelia.feltcards.ui.common;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.sylelia.feltcards.MainApplication;
import com.sylelia.feltcards.R;
import com.sylelia.feltcards.model.DesignFront;
import com.sylelia.feltcards.model.PhotoFrameCategory;
import com.sylelia.feltcards.model.PhotoFrameFront;
import com.sylelia.feltcards.model.sync.AccordionPanel;
import com.sylelia.feltcards.model.sync.AccordionPanelSide;
import com.sylelia.feltcards.model.sync.AccordionPhotoPanelSide;
import com.sylelia.feltcards.ui.activity.BaseActivity;
import com.sylelia.feltcards.ui.cards.CardDetailActivity;
import com.sylelia.feltcards.ui.cards.CardSelectionActivity;
import com.sylelia.feltcards.ui.cards.PhotoTransformationActivity;
import com.sylelia.feltcards.util.Callback;
import com.sylelia.feltcards.util.DPs;

public class CardDetailHelper {

    /**
     * Duration in milliseconds, shared by both animations.
     */
    private static final int animationTime = 450;

    /**
     * Opens the detail screen for a cart panel's front design with no entry animation, and does
     * nothing if the panel has no front or the front has no design. Two activities start together
     * so that leaving the detail screen lands on an editing screen beneath it: the photo
     * transformation screen for photo fronts, otherwise the card selection screen.
     */
    public static void startActivity(final Activity callingActivity, final Long cartItemId, final AccordionPanel currentPanel) {
        AccordionPanelSide frontPanel = currentPanel.getFront();
        if(frontPanel != null && frontPanel.design != null) {
            Intent intent = new Intent(callingActivity, CardDetailActivity.class);
            intent.putExtra("GIFT_CARD_ID", frontPanel.design.getId());
            intent.putExtra("CURRENT_PANEL_ID", currentPanel.getId());
            if(cartItemId != null) {
                intent.putExtra("CART_ITEM_ID", cartItemId);
            }
            intent.putExtra("START_ANIMATION", false);
            // A null rectangle makes animateToFront skip the animation, as the START_ANIMATION
            // extra set to false also does.
            CardDetailActivity.animatedPoints = null;
            CardDetailActivity.callingActivity = callingActivity;
            if(currentPanel.getFront() instanceof AccordionPhotoPanelSide) {
                intent.putExtra("CARD_CLASS", PhotoFrameFront.class);
                intent.putExtra("CARD_DETAIL_PHOTO_URI", ((AccordionPhotoPanelSide) currentPanel.getFront()).getLocalPhotoCardPath());
                Intent photoIntent = new Intent(callingActivity, PhotoTransformationActivity.class);
                photoIntent.putExtra("PHOTO_URI", ((AccordionPhotoPanelSide) currentPanel.getFront()).getLocalPhotoFullPath());
                photoIntent.putExtra("PHOTO_DESIGN_ID", currentPanel.getFront().design.getId());
                // The style extra is added only when a parent category is found and its style is
                // non-empty.
                PhotoFrameCategory category = PhotoFrameCategory.findParentByCardId(currentPanel.getFront().design.getId());
                if(category != null && !TextUtils.isEmpty(category.style)) {
                    photoIntent.putExtra("PHOTO_STYLE", category.style);
                }
                photoIntent.putExtra("CURRENT_PANEL_ID", currentPanel.getId());
                photoIntent.putExtra("BACK_TO_SELECTION", true);
                //CardDetailActivity goes last so it ends up on top of the stack
                callingActivity.startActivities(new Intent[]{photoIntent, intent});
            } else {
                Intent selectionIntent = new Intent(callingActivity, CardSelectionActivity.class);
                selectionIntent.putExtra("SELECTION_DELAY_VIEW", true);
                selectionIntent.putExtra("CURRENT_PANEL_ID", currentPanel.getId());
                //CardDetailActivity goes last so it ends up on top of the stack
                callingActivity.startActivities(new Intent[]{selectionIntent, intent});
            }
        }
    }

    /**
     * Opens the detail screen for a design, copying any extras from bundle, and records
     * sourceView's screen rectangle so animateToFront can grow the card out of it. sourceView
     * should already be measured, or the recorded width and height are 0.
     */
    public static void startActivity(final BaseActivity callingActivity, Bundle bundle, DesignFront designFront, View sourceView) {
        Intent intent = new Intent(callingActivity, CardDetailActivity.class);
        intent.putExtra("GIFT_CARD_ID", designFront.getId());
        if(bundle != null) {
            intent.putExtras(bundle);
        }
        CardDetailActivity.animatedPoints = getAnimatePoints(sourceView);
        CardDetailActivity.callingActivity = callingActivity;
        callingActivity.startActivity(intent);
    }

    /**
     * animatedPoints is {x, y, width, height} as built by getAnimatePoints. If the intent turned
     * the animation off, no rectangle was recorded or no calling activity is held, the detail
     * container is shown at once and the callback gets false. Otherwise the container stays hidden
     * while an inflated copy of the images animates over the calling activity, and the callback
     * gets true on the last frame.
     */
    public static void animateToFront(final CardDetailActivity activity, final int[] animatedPoints, final Callback<Boolean> animateCallback) {
        // The final layout is set first, so the real container is already in place when it is
        // revealed at the end.
        setSize(activity);

        final View container = activity.findViewById(R.id.activity_card_detail);
        boolean startAnimation = activity.getIntent().getBooleanExtra("START_ANIMATION", true);
        if(!startAnimation || animatedPoints == null || CardDetailActivity.callingActivity == null) {
            container.setVisibility(View.VISIBLE);
            animateCallback.call(false);
            return;
        }
        container.setVisibility(View.GONE);
        final Activity callingActivity = CardDetailActivity.callingActivity;

        final ViewGroup viewGroup = callingActivity.findViewById(android.R.id.content);
        final FrameLayout frameLayout = (FrameLayout) LayoutInflater.from(callingActivity).inflate(R.layout.card_detail_images_view, viewGroup, false);
        viewGroup.addView(frameLayout, MainApplication.screenWidth, MainApplication.screenHeight);
        activity.setImages(frameLayout);

        int[] size = calculateSize();


        // Looked up through the calling activity, where the inflated overlay has just been added.
        View imagesContainer = callingActivity.findViewById(R.id.imagesContainer);

        FrameLayout.LayoutParams containerParams = (FrameLayout.LayoutParams) imagesContainer.getLayoutParams();
        containerParams.width = MainApplication.screenWidth;
        containerParams.height = MainApplication.screenHeight;
        // The overlay starts exactly at the source view's screen position and size.
        containerParams.leftMargin = animatedPoints[0];
        containerParams.topMargin = animatedPoints[1];
        imagesContainer.setLayoutParams(containerParams);

        final View cardFrontImageContainer = callingActivity.findViewById(R.id.cardFrontImageContainer);
        final View cardBackImageContainer = callingActivity.findViewById(R.id.cardBackImageContainer);

        RelativeLayout.LayoutParams cardFrontParams = (RelativeLayout.LayoutParams) cardFrontImageContainer.getLayoutParams();
        RelativeLayout.LayoutParams cardbackParams = (RelativeLayout.LayoutParams) cardBackImageContainer.getLayoutParams();
        cardFrontParams.width = animatedPoints[2];
        cardbackParams.width = animatedPoints[2];
        cardFrontParams.height = animatedPoints[3];
        cardbackParams.height = animatedPoints[3];
        cardFrontImageContainer.setLayoutParams(cardFrontParams);
        cardBackImageContainer.setLayoutParams(cardbackParams);
        cardBackImageContainer.setVisibility(View.GONE); // Hide back side at start
        final int cardWidth = size[0];
        final int cardHeight = size[1];

        int imageMargin = DPs.dimen(R.dimen.card_detail_images_margin);
        // These are the deltas from the start rectangle to the layout setSize produces. Example: a
        // 1920x1080 screen, 400x450 cards, a margin of 20 and a source at (100, 200) sized 200x225
        // give leftMargin 960-400-100-20 = 440, topMargin (1080-450)/2-200 = 115, RWidth 200 and
        // RHeight 225.
        final int leftMargin = MainApplication.screenWidth / 2 - cardWidth - animatedPoints[0] - imageMargin;
        final int topMargin = (MainApplication.screenHeight - cardHeight) / 2 - animatedPoints[1];
        final int RWidth = cardWidth - animatedPoints[2];
        final int RHeight = cardHeight - animatedPoints[3];

        final View bgView = callingActivity.findViewById(R.id.bgView);
        bgView.setAlpha(0);
        bgView.setVisibility(View.VISIBLE);

        cardBackImageContainer.setPivotY(0);

        // The animator's int value is not read; only the animated fraction, from 0 to 1, drives
        // each frame.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(1000);
        valueAnimator.setDuration(animationTime);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float animatedFraction = animation.getAnimatedFraction();
                bgView.setAlpha(animatedFraction);

                RelativeLayout.LayoutParams cardbackParams = (RelativeLayout.LayoutParams) cardBackImageContainer.getLayoutParams();
                RelativeLayout.LayoutParams cardFrontParams = (RelativeLayout.LayoutParams) cardFrontImageContainer.getLayoutParams();
                // Each frame sets value = start + delta * fraction. With the example numbers, at
                // fraction 0.5 the cards are 300x337 and the container sits at (320, 257), the
                // casts truncating 337.5 and 257.5.
                cardFrontParams.width = cardbackParams.width = (int) (animatedPoints[2] + RWidth * animatedFraction);
                cardFrontParams.height = cardbackParams.height = (int) (animatedPoints[3] + RHeight * animatedFraction);
                cardFrontImageContainer.setLayoutParams(cardFrontParams);
                cardBackImageContainer.setLayoutParams(cardbackParams);

                FrameLayout.LayoutParams containerParams = (FrameLayout.LayoutParams) imagesContainer.getLayoutParams();
                containerParams.leftMargin = (int) (animatedPoints[0] + leftMargin * animatedFraction);
                containerParams.topMargin = (int) (animatedPoints[1] + topMargin * animatedFraction);
                imagesContainer.setLayoutParams(containerParams);

                // On the last frame the real views are revealed and reported before the overlay is
                // removed 100 ms later.
                if(animatedFraction >= 1) {
                    cardBackImageContainer.setVisibility(View.VISIBLE); // Show back side again at the end
                    container.setVisibility(View.VISIBLE);
                    animateCallback.call(true);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            viewGroup.removeView(frameLayout);
                        }
                    }, 100);

                }

            }
        });
        valueAnimator.start();
    }

    /**
     * Reverses animateToFront on the detail screen's own views: it shrinks the images from their
     * current layout to the rectangle while fading out the background and the back image, then
     * calls back with true. Without a rectangle it calls back with false at once.
     */
    public static void animateToBack(final CardDetailActivity activity, final int[] animatedPoints, final Callback<Boolean> animateCallback ) {
        if(animatedPoints == null) {
            animateCallback.call(false);
            return;
        }
        FrameLayout cardDetailImagesView = activity.findViewById(R.id.card_detail_images_view);
        cardDetailImagesView.getLayoutParams().width = MainApplication.screenWidth * 2;
        cardDetailImagesView.getLayoutParams().height = MainApplication.screenHeight * 2;
        activity.findViewById(R.id.container).setVisibility(View.GONE);

        final View bgView = activity.findViewById(R.id.bgView);
        final View imagesContainer = activity.findViewById(R.id.imagesContainer);
        FrameLayout.LayoutParams containerParams = (FrameLayout.LayoutParams) imagesContainer.getLayoutParams();
        final View cardFrontImageContainer = activity.findViewById(R.id.cardFrontImageContainer);
        final View cardBackImageContainer = activity.findViewById(R.id.cardBackImageContainer);
        RelativeLayout.LayoutParams cardFrontParams = (RelativeLayout.LayoutParams) cardFrontImageContainer.getLayoutParams();

        // Deltas are taken from the current layout, so the animation starts from wherever setSize
        // or animateToFront left the images.
        final int leftMargin = containerParams.leftMargin - animatedPoints[0];
        final int topMargin = containerParams.topMargin - animatedPoints[1];
        final int RWidth = cardFrontParams.width - animatedPoints[2];
        final int RHeight = cardFrontParams.height - animatedPoints[3];

        ValueAnimator valueAnimator = ValueAnimator.ofInt(1000);
        valueAnimator.setDuration(animationTime);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The fraction runs from 1 down to 0, so the same start + delta * fraction formula
                // moves the images from their current layout back to the rectangle.
                float animatedFraction = 1 - animation.getAnimatedFraction();
                bgView.setAlpha(animatedFraction);

                RelativeLayout.LayoutParams cardbackParams = (RelativeLayout.LayoutParams) cardBackImageContainer.getLayoutParams();
                RelativeLayout.LayoutParams cardFrontParams = (RelativeLayout.LayoutParams) cardFrontImageContainer.getLayoutParams();
                cardFrontParams.width = cardbackParams.width = (int) (animatedPoints[2] + RWidth * animatedFraction);
                cardFrontParams.height = cardbackParams.height = (int) (animatedPoints[3] + RHeight * animatedFraction);
                cardFrontImageContainer.setLayoutParams(cardFrontParams);
                cardBackImageContainer.setLayoutParams(cardbackParams);

                FrameLayout.LayoutParams containerParams = (FrameLayout.LayoutParams) imagesContainer.getLayoutParams();
                containerParams.leftMargin = (int) (animatedPoints[0] + leftMargin * animatedFraction);
                containerParams.topMargin = (int) (animatedPoints[1] + topMargin * animatedFraction);
                imagesContainer.setLayoutParams(containerParams);

                cardBackImageContainer.setAlpha(animatedFraction);
                // This checks the raw fraction, because the reversed one ends at 0, not 1.
                if(animation.getAnimatedFraction() >= 1) {
                    animateCallback.call(true);
                }
            }
        });
        valueAnimator.start();
    }

    /**
     * Gives both card images the size from calculateSize, positions their container and matches
     * the front and back label widths to one card.
     */
    public static void setSize(Activity activity) {

        final int[] size = calculateSize();

        View cardFrontImageContainer = activity.findViewById(R.id.cardFrontImageContainer);
        View cardBackImageContainer = activity.findViewById(R.id.cardBackImageContainer);
        cardFrontImageContainer.getLayoutParams().height = cardBackImageContainer.getLayoutParams().height = size[1];
        cardFrontImageContainer.getLayoutParams().width = cardBackImageContainer.getLayoutParams().width = size[0];

        int imageMargin = DPs.dimen(R.dimen.card_detail_images_margin);
        View imagesContainer = activity.findViewById(R.id.imagesContainer);
        FrameLayout.LayoutParams containerParams = (FrameLayout.LayoutParams) imagesContainer.getLayoutParams();
        // The left edge sits one card width plus the margin left of the screen's center, and the
        // top centers one card vertically. animateToFront computes the same targets, so the
        // revealed layout lines up with where its animation ends.
        containerParams.leftMargin = MainApplication.screenWidth / 2 - size[0] - imageMargin;
        containerParams.topMargin = (MainApplication.screenHeight - size[1]) / 2;
        imagesContainer.setLayoutParams(containerParams);

        View tvFront = activity.findViewById(R.id.tvFront);
        View tvBack= activity.findViewById(R.id.tvBack);
        tvFront.getLayoutParams().width = tvBack.getLayoutParams().width = size[0];
    }

    /**
     * Returns {width, height} for one card. The height is the screen height minus twice the
     * padding, twice the margin and dp20, and the width is 0.89 of that. If two cards plus two
     * margins do not fit the screen width, the width becomes half the screen minus two margins and
     * the height 1.125 times that. Example: with an available height of 1000 and a margin of 20,
     * the width is 890; on a 1600-wide screen 1780+40 overflows, so the width becomes 800-40 = 760
     * and the height 855.
     */
    private static int[] calculateSize() {
        int height = MainApplication.screenHeight - DPs.dimen(R.dimen.card_detail_padding) * 2 - DPs.dimen(R.dimen.card_detail_margin) * 2 - DPs.dp20;
        int width = (int) (height * 0.89);

        if(width * 2 +  DPs.dimen(R.dimen.card_detail_images_margin) * 2 > MainApplication.screenWidth) {
            width = MainApplication.screenWidth / 2 - DPs.dimen(R.dimen.card_detail_images_margin) * 2;
            height = (int) (width * 1.125);
        }

        return new int[]{width, height};
    }

    /**
     * Builds {x, y, width, height} from the view's on-screen position and its measured size, the
     * layout that animateToFront and animateToBack index into.
     */
    public static int[] getAnimatePoints(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new int[]{location[0], location[1], view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

}
