/*
 * Builds each row in code. The view holder lays out an image frame with a centred ProgressBar and
 * a title below it, sized from the screen width. onBindViewHolder sets the title, shows the
 * spinner and starts a Glide load of the type's first image URL, with a
 * CardTypeAdapterBindListener that is given the holder. Tapping the row passes the
 * DesignTypeDisplay bound to it to onClick.
 */
package com.sylelia.feltcards.ui.cards.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.sylelia.feltcards.MainApplication;
import com.sylelia.feltcards.R;
import com.sylelia.feltcards.model.DesignTypeDisplay;
import com.sylelia.feltcards.util.DPs;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Horizontal row of card types: each shows the type's image and title, and a tap hands the type
 * to onClick. The list is kept by reference, so the caller refreshes it in place.
 */
public class CardTypeAdapter extends RecyclerView.Adapter<CardTypeAdapter.CardTypeAdapterViewHolder> {

    private final List<DesignTypeDisplay> items;
    private final Function1<? super DesignTypeDisplay, Unit> onClick;

    public CardTypeAdapter(List<DesignTypeDisplay> items, Function1<? super DesignTypeDisplay, Unit> onClick) {
        this.items = items;
        this.onClick = onClick;
    }

    @NonNull
    @Override
    public CardTypeAdapterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new CardTypeAdapterViewHolder(parent.getContext());
    }

    @Override
    public void onBindViewHolder(@NonNull CardTypeAdapterViewHolder holder, int position) {
        DesignTypeDisplay cardType = items.get(position);
        holder.title.setText(cardType.title);
        // Shown again on every bind, because a recycled holder may still hold the state of an
        // earlier, finished load.
        holder.progressBar.setVisibility(ProgressBar.VISIBLE);
        // Glide.with(view) ties the request to the view's lifecycle, and into() cancels any
        // earlier request still running on this recycled ImageView.
        Glide.with(holder.image).load(imageUrl(cardType))
                .listener(new CardTypeAdapterBindListener(holder))
                .into(holder.image);
        // Set again on each bind, so a recycled row reports its current card type.
        holder.itemView.setOnClickListener(v -> onClick.invoke(cardType));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * The first URL of image_urls; null when there is none, which Glide reports as a failed load.
     */
    private static String imageUrl(DesignTypeDisplay cardType) {
        if (cardType.imageUrls != null) {
            // First means the first non-null value in the map's own iteration order; for example,
            // {a: null, b: "x"} gives "x".
            for (Object url : cardType.imageUrls.values()) {
                if (url != null) {
                    return url.toString();
                }
            }
        }
        // Covers a null map, an empty map, and a map whose values are all null.
        return null;
    }

    public static class CardTypeAdapterViewHolder extends RecyclerView.ViewHolder {

        final ImageView image;
        final ProgressBar progressBar;
        final TextView title;

        CardTypeAdapterViewHolder(Context context) {
            super(new LinearLayout(context));
            LinearLayout row = (LinearLayout) itemView;
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(DPs.dp10, DPs.dp10, DPs.dp10, DPs.dp10);

            // Card proportions: 0.89 wide for 1 high.
            int width = (int) (MainApplication.screenWidth * 0.4f);
            FrameLayout frame = new FrameLayout(context);
            row.addView(frame, new LinearLayout.LayoutParams(width, (int) (width / 0.89f)));

            image = new ImageView(context);
            // FIT_CENTER keeps the whole image inside the frame at its own proportions, leaving
            // empty bands when they differ from the frame's.
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            frame.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            progressBar = new ProgressBar(context);
            // The id lets code holding the row find the spinner with
            // findViewById(R.id.progressBar).
            progressBar.setId(R.id.progressBar);
            frame.addView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

            title = new TextView(context);
            title.setGravity(Gravity.CENTER);
            // Same white as the featured products drawn beside this row.
            title.setTextColor(ContextCompat.getColor(context, R.color.white));
            // The title is given the frame's width, so a long title wraps under the image instead
            // of widening the row.
            row.addView(title, new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }
}
