/*
 * Looks up pen tuning by style and level in a supplied list of pens. A matching entry from the
 * list wins. When none matches, a fresh Pen is built from built-in tables for levels 0 to 2; for
 * any other level it keeps Pen's own field defaults.
 */
package com.sylelia.writeview.models;

import java.util.List;

public class PenSettings {

  private List<Pen> pens;

  public PenSettings(List<Pen> pens) {
    this.pens = pens;
  }

  /**
   * Never returns null, because findPen builds a default on a miss.
   */
  public Pen getFountainPenSettings(int level) {
    return findPen(level, Pen.PenType.FOUNTAIN);
  }

  public Pen getMarkerSettings(int level) {
    return findPen(level, Pen.PenType.MARKER);
  }

  /**
   * Scans the list in order, so if a style and level pair appears twice, the first entry is
   * returned.
   */
  private Pen findPen(int level, Pen.PenType penType) {
    for (Pen p : pens) {
      if (p.style == penType && p.level == level) {
        return p;
      }
    }
    // Fallback Pens are new objects on each call and are not added to the list; their style field
    // stays null and their level stays 0, whatever was asked for.
    if (penType == Pen.PenType.FOUNTAIN) {
      Pen ps = new Pen();
      switch (level) {
        case 0:
          ps.slideV1 = 0.00f;
          ps.slideV2 = 0.00f;
          ps.slideV3 = 0.80f;
          ps.slideV4 = 1.60f;
          ps.slideV5 = 0.60f;
          ps.slideV6 = 0.00f;
          ps.minBallPTThick = 0.10f;
          ps.maxBallPTThick = 0.00f;
          ps.ballPointCurveSenseValue = 0.15f;
          ps.reverseFeltMaxValue = 3.0f;
          // Among fountain defaults, only level 0 turns default zoom on.
          ps.defaultZoomOn = true;
          break;
        case 1:
          ps.slideV1 = 0.00f;
          ps.slideV2 = 0.00f;
          ps.slideV3 = 0.80f;
          ps.slideV4 = 1.60f;
          ps.slideV5 = 0.60f;
          ps.slideV6 = 0.00f;
          ps.minBallPTThick = 0.20f;
          ps.maxBallPTThick = 0.00f;
          ps.ballPointCurveSenseValue = 0.15f;
          ps.reverseFeltMaxValue = 4.0f;
          break;
        case 2:
          ps.slideV1 = 0.00f;
          ps.slideV2 = 0.00f;
          ps.slideV3 = 0.80f;
          ps.slideV4 = 1.60f;
          ps.slideV5 = 0.60f;
          ps.slideV6 = 0.00f;
          ps.minBallPTThick = 0.40f;
          ps.maxBallPTThick = 0.00f;
          ps.ballPointCurveSenseValue = 0.15f;
          ps.reverseFeltMaxValue = 5.0f;
          break;
      }
      return ps;
    }
    // Marker defaults repeat the fountain numbers for each level and differ only in which level
    // enables default zoom, here level 2. For example, level 1 gives minBallPTThick 0.20 and
    // reverseFeltMaxValue 4.0 for either style.
    Pen ps = new Pen();
    switch (level) {
      case 0:
        ps.slideV1 = 0.00f;
        ps.slideV2 = 0.00f;
        ps.slideV3 = 0.80f;
        ps.slideV4 = 1.60f;
        ps.slideV5 = 0.60f;
        ps.slideV6 = 0.00f;
        ps.minBallPTThick = 0.10f;
        ps.maxBallPTThick = 0.00f;
        ps.ballPointCurveSenseValue = 0.15f;
        ps.reverseFeltMaxValue = 3.0f;
        break;
      case 1:
        ps.slideV1 = 0.00f;
        ps.slideV2 = 0.00f;
        ps.slideV3 = 0.80f;
        ps.slideV4 = 1.60f;
        ps.slideV5 = 0.60f;
        ps.slideV6 = 0.00f;
        ps.minBallPTThick = 0.20f;
        ps.maxBallPTThick = 0.00f;
        ps.ballPointCurveSenseValue = 0.15f;
        ps.reverseFeltMaxValue = 4.0f;
        break;
      case 2:
        ps.slideV1 = 0.00f;
        ps.slideV2 = 0.00f;
        ps.slideV3 = 0.80f;
        ps.slideV4 = 1.60f;
        ps.slideV5 = 0.60f;
        ps.slideV6 = 0.00f;
        ps.minBallPTThick = 0.40f;
        ps.maxBallPTThick = 0.00f;
        ps.ballPointCurveSenseValue = 0.15f;
        ps.reverseFeltMaxValue = 5.0f;
        ps.defaultZoomOn = true;
        break;
    }
    return ps;
  }
}
