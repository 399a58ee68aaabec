/*
 * Plays the card-selection animation with a replay link under it. Tapping the link hides it and
 * restarts the animation, and the host calls showReplay to bring the link back.
 */
package com.sylelia.feltcards.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sylelia.feltcards.R;
import com.sylelia.feltcards.widgets.GifPlayer;

public class GifPlayerFragment extends BaseFragment {
    private TextView tvReplay;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragView = inflater.inflate(R.layout.fragment_gif_player, container, false);
        final GifPlayer gifView = fragView.findViewById(R.id.gifImage);
        gifView.setImageResource(R.drawable.card_selection);
        tvReplay = fragView.findViewById(R.id.tvReplay);
        tvReplay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hidden first so the link cannot be tapped again while the animation replays.
                tvReplay.setVisibility(View.INVISIBLE);
                gifView.replay();
            }
        });
        return fragView;
    }

    /**
     * Only valid after onCreateView, because tvReplay is null until the view exists.
     */
    public void showReplay() {
        tvReplay.setVisibility(View.VISIBLE);
    }

}
