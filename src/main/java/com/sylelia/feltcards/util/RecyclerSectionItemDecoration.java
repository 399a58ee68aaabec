/*
 * Gives each section-starting row a top inset of headerOffset in getItemOffsets, then in
 * onDrawOver paints a white band with the section title over that inset. SectionCallback supplies
 * both the section test and the title for an adapter position, and it is asked on every layout and
 * draw pass. The two paints are reused across draws, and their colors are set again each frame
 * from the parent's context.
 */
package com.sylelia.feltcards.util;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.sylelia.feltcards.R;

/**
 * Draws a header band of headerOffset pixels above each row that starts a section. With sticky,
 * the header of the section at the top stays pinned there until the next header pushes it up.
 */
public class RecyclerSectionItemDecoration extends RecyclerView.ItemDecoration {

    private final int headerOffset;
    private final boolean sticky;
    private final SectionCallback sectionCallback;
    private final Paint background = new Paint();
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RecyclerSectionItemDecoration(int headerOffset, boolean sticky, SectionCallback sectionCallback) {
        this.headerOffset = headerOffset;
        this.sticky = sticky;
        this.sectionCallback = sectionCallback;
        // Title text is 70% of the band height, so a 40 px band gives 28 px text.
        text.setTextSize(headerOffset * 0.7f);
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Only section starts get the inset. Other rows keep the offsets the superclass set.
        if (sectionCallback.isSection(parent.getChildAdapterPosition(view))) {
            outRect.top = headerOffset;
        }
    }

    @Override
    public void onDrawOver(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.onDrawOver(c, parent, state);
        background.setColor(ContextCompat.getColor(parent.getContext(), R.color.white));
        text.setColor(ContextCompat.getColor(parent.getContext(), R.color.darkGrey));

        // Children are visited in layout order, so index 0 is the topmost attached row.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION) {
                continue;
            }
            // With sticky, the first attached row always gets a header, even mid-section, showing
            // its own section's title. Every section start also draws its header in its inset.
            if ((i == 0 && sticky) || sectionCallback.isSection(position)) {
                int top = child.getTop() - headerOffset;
                if (sticky) {
                    // A header whose row has scrolled above the view is pinned at 0 instead of
                    // leaving.
                    top = Math.max(0, top);
                    // The next section's header pushes this one up instead of overlapping it.
                    View next = i + 1 < parent.getChildCount() ? parent.getChildAt(i + 1) : null;
                    int nextPosition = next != null ? parent.getChildAdapterPosition(next) : RecyclerView.NO_POSITION;
                    if (nextPosition != RecyclerView.NO_POSITION && sectionCallback.isSection(nextPosition)) {
                        // Worked case: headerOffset 40, next section row top at 60, so its header
                        // fills 20 to 60. This header's top becomes min(0, 60 - 80) = -20, sliding
                        // up as the next header approaches.
                        top = Math.min(top, next.getTop() - 2 * headerOffset);
                    }
                }
                drawHeader(c, parent, sectionCallback.getSectionHeader(position), top);
            }
        }
    }

    private void drawHeader(Canvas c, RecyclerView parent, CharSequence header, int top) {
        c.drawRect(parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(), top + headerOffset, background);
        // Centers the glyph box in the band, with ascent negative. Band top 0, offset 40, ascent
        // -22, descent 6: baseline = (40 - 6 + 22) / 2 = 28.
        float baseline = top + (headerOffset - text.descent() - text.ascent()) / 2;
        // Text starts half a band height in from the left padding.
        c.drawText(header, 0, header.length(), parent.getPaddingLeft() + headerOffset / 2f, baseline, text);
    }

    /**
     * isSection is true for a section's first row. getSectionHeader may be asked about any
     * position, including mid-section rows when sticky.
     */
    public interface SectionCallback {

        boolean isSection(int position);

        CharSequence getSectionHeader(int position);
    }
}
