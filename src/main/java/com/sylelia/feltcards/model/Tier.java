/*
 * Holds credits as text plus a step and a discount, and getCreditsValue turns the credits text
 * into a number.
 */
package com.sylelia.feltcards.model;

import android.text.TextUtils;

public class Tier {
    private String credits;
    private int step;
    private int discount;

    public String getCredits() {
        return credits;
    }

    public void setCredits(String credits) {
        this.credits = credits;
    }

    /**
     * "120" gives 120, while null, empty or any text with a non-digit, such as "-5" or "12a",
     * gives 0; a digit string beyond int range makes parseInt throw.
     */
    public int getCreditsValue() {
        if(!TextUtils.isEmpty(credits) && TextUtils.isDigitsOnly(credits)) {
            return Integer.parseInt(credits);
        } else {
            return 0;
        }
    }

    public int getStep() {
        return step;
    }

    public void setStep(int step) {
        this.step = step;
    }

    public int getDiscount() {
        return discount;
    }

    public void setDiscount(int discount) {
        this.discount = discount;
    }
}
