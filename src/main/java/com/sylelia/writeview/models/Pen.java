/*
 * Plain, mutable holder of one pen's tuning values, keyed by style and level; the field
 * initializers are the values kept wherever a caller does not overwrite them.
 */
package com.sylelia.writeview.models;

public class Pen {
  public PenType style;
  public int level;
  public float slideV1 = 0.04f;
  public float slideV2 = 0.00f;
  public float slideV3 = 0.52f;
  public float slideV4 = 1.29f;
  public float slideV5 = 0.49f;
  public float slideV6 = 0.00f;
  public float minBallPTThick = 0.4f;
  public float maxBallPTThick = 0.00f;
  public float ballPointCurveSenseValue = 0.15f;
  public float reverseFeltMaxValue = 3.2f;
  public float endDotWidth = 0.9f;
  public float maxZoomScale = 2.0f;
  public float defaultZoomScale = 1.4f;
  public boolean defaultZoomOn = false;

  public enum PenType {
    FOUNTAIN,
    MARKER
  }

}
