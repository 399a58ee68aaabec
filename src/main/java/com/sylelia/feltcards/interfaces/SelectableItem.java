package com.sylelia.feltcards.interfaces;

/**
 * An entry of a picker: getLabel() is what the list shows, getValue() what the choice stands for.
 */
public interface SelectableItem {
    String getLabel();

    String getValue();
}
