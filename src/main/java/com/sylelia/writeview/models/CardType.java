/*
 * Names the four sides of a card and reports which two are address sides.
 */
package com.sylelia.writeview.models;

public enum CardType {
  Front,
  Back,
  ReturnAddress,
  RecipientAddress;

  public boolean isAddress() {
    return this == ReturnAddress || this == RecipientAddress;
  }
}
