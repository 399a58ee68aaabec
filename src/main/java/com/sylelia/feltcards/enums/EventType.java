package com.sylelia.feltcards.enums;

import com.sylelia.feltcards.interfaces.SelectableItem;

import java.util.Locale;

/**
 * Kinds of contact occasions. The constant name is what the database stores; the name is what a
 * new event of this type is called, and annual tells whether it comes back every year.
 */
public enum EventType implements SelectableItem {
    BIRTHDAY("Birthday", true),
    ANNIVERSARY("Anniversary", true),
    REMINDER("Custom", false);

    private final String name;
    private final boolean annual;

    EventType(String name, boolean annual) {
        this.name = name;
        this.annual = annual;
    }

    public String getName() {
        return name;
    }

    public boolean getAnnual() {
        return annual;
    }

    @Override
    public String getLabel() {
        return name;
    }

    @Override
    public String getValue() {
        return name().toLowerCase(Locale.ROOT);
    }
}
