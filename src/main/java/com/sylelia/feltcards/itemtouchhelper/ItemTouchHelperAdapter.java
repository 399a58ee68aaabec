package com.sylelia.feltcards.itemtouchhelper;

/**
 * An adapter whose rows can be reordered by dragging.
 */
public interface ItemTouchHelperAdapter {

    /**
     * Moves the row at fromPosition to toPosition; false refuses the move.
     */
    boolean onItemMove(int fromPosition, int toPosition);

    /**
     * Called once the dragged row has been dropped.
     */
    void onFinish();
}
