package com.sylelia.feltcards.model;

/**
 * Abstract type for the back side of a design, adding nothing to Design.
 */
public abstract class DesignBack extends Design {

}
