/*
 * Stores pen tuning values from the server and turns the Android rows for one product into
 * writeview Pen objects used for drawing. saveFromServer copies every field of the fetched model
 * into this row and then saves it. getPens selects the rows for a product on the "android"
 * platform and converts each through buildPen, which replaces missing numbers with defaults and
 * maps the style text to FOUNTAIN or MARKER.
 */
package com.sylelia.feltcards.model;

import android.text.TextUtils;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.gustavofao.jsonapi.Annotations.SerialName;
import com.gustavofao.jsonapi.Annotations.Type;

import java.util.ArrayList;
import java.util.List;

@Table(name = "pens", id = "_id")
@Type("pens")
public class Pen extends BaseModel {

    public static final String TYPE = "pens";

    @SerialName("slidev1")
    @Column(name = "slidev1")
    public Double slidev1;

    @SerialName("slidev2")
    @Column(name = "slidev2")
    public Double slidev2;

    @SerialName("slidev3")
    @Column(name = "slidev3")
    public Double slidev3;

    @SerialName("slidev4")
    @Column(name = "slidev4")
    public Double slidev4;

    @SerialName("slidev5")
    @Column(name = "slidev5")
    public Double slidev5;

    @SerialName("slidev6")
    @Column(name = "slidev6")
    public Double slidev6;

    @SerialName("minballptthick")
    @Column(name = "minballptthick")
    public Double minballptthick;

    @SerialName("maxballptthick")
    @Column(name = "maxballptthick")
    public Double maxballptthick;

    @SerialName("ballpointcurvesensvalue")
    @Column(name = "ballpointcurvesensvalue")
    public Double ballpointcurvesensvalue;

    @SerialName("reversefeltmaxvalue")
    @Column(name = "reversefeltmaxvalue")
    public Double reversefeltmaxvalue;

    @SerialName("level")
    @Column(name = "level")
    public Double level;

    @SerialName("device")
    @Column(name = "device")
    public String device;

    @SerialName("style")
    @Column(name = "style")
    public String style;

    @SerialName("platform")
    @Column(name = "platform")
    public String platform;

    @SerialName("product")
    @Column(name = "product")
    public String product;

    @SerialName("enddotwidth")
    @Column(name = "enddotwidth")
    public Double enddotwidth;

    @SerialName("default_zoom_scale")
    @Column(name = "default_zoom_scale")
    public Double defaultZoomScale;

    @SerialName("max_zoom_scale")
    @Column(name = "max_zoom_scale")
    public Double maxZoomScale;

    /**
     * Unlike the nullable Double fields, this is a primitive, so it defaults to false and is never
     * null.
     */
    @SerialName("default_zoom_on")
    @Column(name = "default_zoom_on")
    public boolean defaultZoomOn;

    /**
     * Saves models from server
     *
     * @param item models from server
     */
    @Override
    public void saveFromServer(BaseModel item) {
        Pen pen = (Pen) item;

        // A null item skips both the copy and the save, leaving this row as it was.
        if (pen != null) {
            this.slidev1 = pen.slidev1;
            this.slidev2 = pen.slidev2;
            this.slidev3 = pen.slidev3;
            this.slidev4 = pen.slidev4;
            this.slidev5 = pen.slidev5;
            this.slidev6 = pen.slidev6;

            this.minballptthick = pen.minballptthick;
            this.maxballptthick = pen.maxballptthick;

            this.ballpointcurvesensvalue = pen.ballpointcurvesensvalue;
            this.reversefeltmaxvalue = pen.reversefeltmaxvalue;
            this.level = pen.level;

            this.device = pen.device;
            this.style = pen.style;
            this.platform = pen.platform;
            this.product = pen.product;

            this.enddotwidth = pen.enddotwidth;
            this.defaultZoomScale = pen.defaultZoomScale;
            this.maxZoomScale = pen.maxZoomScale;
            this.defaultZoomOn = pen.defaultZoomOn;

            // The row is saved only after every field has been copied.
            super.saveFromServer(item);
        }
    }

    /**
     * Loads pentypes from DB
     *
     * @return List of ready pentype models
     */
    public static List<com.sylelia.writeview.models.Pen> getPens(String product) {
        // The platform match is the exact lower-case text "android"; when no row matches, the
        // result is an empty list, never null.
        List<com.sylelia.writeview.models.Pen> list = new ArrayList<>();

        List<Pen> pens = new Select().from(Pen.class)
                .where("product = ?", product)
                .and("platform = ?", "android")
                .execute();
        // Guards against a null query result, so the caller still gets the empty list.
        if (pens != null) {
            for (Pen pen : pens) {
                list.add(pen.buildPen());
            }
        }
        return list;
    }

    private com.sylelia.writeview.models.Pen buildPen() {
        com.sylelia.writeview.models.Pen pen = new com.sylelia.writeview.models.Pen();

        // A missing level becomes 0; a present one is truncated toward zero, so 2.9 becomes 2.
        pen.level = level != null ? level.intValue() : 0;
        pen.style = com.sylelia.writeview.models.Pen.PenType.FOUNTAIN;

        // Any non-empty style other than exactly "fountain" becomes MARKER, so "Fountain" maps to
        // MARKER because equals is case-sensitive, while a null or empty style stays FOUNTAIN.
        if (!TextUtils.isEmpty(style) && !style.equals("fountain")) {
            pen.style = com.sylelia.writeview.models.Pen.PenType.MARKER;
        }

        // Each missing slide value becomes 0.
        pen.slideV1 = slidev1 != null ? slidev1.floatValue() : 0f;
        pen.slideV2 = slidev2 != null ? slidev2.floatValue() : 0f;
        pen.slideV3 = slidev3 != null ? slidev3.floatValue() : 0f;
        pen.slideV4 = slidev4 != null ? slidev4.floatValue() : 0f;
        pen.slideV5 = slidev5 != null ? slidev5.floatValue() : 0f;
        pen.slideV6 = slidev6 != null ? slidev6.floatValue() : 0f;

        pen.minBallPTThick = minballptthick != null ? minballptthick.floatValue() : 0f;

        pen.ballPointCurveSenseValue = ballpointcurvesensvalue != null ? ballpointcurvesensvalue.floatValue() : 0f;
        pen.reverseFeltMaxValue = reversefeltmaxvalue != null ? reversefeltmaxvalue.floatValue() : 0f;

        pen.endDotWidth = enddotwidth != null ? enddotwidth.floatValue() : 0f;

        // A missing default zoom becomes 1.4 and a missing maximum zoom 2.5.
        pen.defaultZoomScale = defaultZoomScale != null ? defaultZoomScale.floatValue() : 1.4f;
        pen.maxZoomScale = maxZoomScale != null ? maxZoomScale.floatValue() : 2.5f;
        pen.defaultZoomOn = defaultZoomOn;

        // A stored 0 is treated like a missing value, so 0.0 becomes 1.4 here and 2.5 below;
        // negative values pass through unchanged.
        if (pen.defaultZoomScale == 0) {
            pen.defaultZoomScale = 1.4f;
        }

        if (pen.maxZoomScale == 0) {
            pen.maxZoomScale = 2.5f;
        }

        return pen;
    }
}
