/*
 * Plain data holder for a named fee with an integer amount and text.
 */
package com.sylelia.feltcards.model;

public class Fee {
    public String name;
    public int amount;
    public String info;
    public String description;
}
