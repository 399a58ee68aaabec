/*
 * Holds the settings for one writing session: image paths, background, points data, pens, guides,
 * card type and write-area points. WriteViewBuilder creates it through the package-private
 * constructor and fills it field by field, and each instance takes its own id from a static
 * counter. Most members are plain getters and setters that store references as given. setPens also
 * copies the first pen's zoom scales into static fields of Utils, so it changes state shared
 * beyond this object.
 */
package com.sylelia.writeview;

import android.graphics.Bitmap;
import android.graphics.Point;

import com.sylelia.writeview.models.CardGuide;
import com.sylelia.writeview.models.CardType;
import com.sylelia.writeview.models.Pen;
import com.sylelia.writeview.models.TypeSettings;
import com.sylelia.writeview.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class Config {
    /**
     * Shared by every instance and bumped on each construction, so the first Config gets id 1, the
     * second id 2, and so on within the process.
     */
    private static int counter = 1;
    private String writeImagePath;
    private String onlyWriteImagePath;
    private Bitmap background;
    private TypeSettings typeSettings;
    private String backImageName;
    private float returnImageWidth;
    private boolean showGuideLines;
    private boolean showSelectContactAddressButton;
    private int id;
    private boolean initialZoomIn;
    private CardType cardType;
    private boolean photoCard;
    private String toolTipLabel;
    private byte[] pointsData;
    private List<Pen> pens;
    private String envelopeGuidesUrl;
    private boolean isEnvelopeRecipient;
    private List<CardGuide> cardGuides;

    private byte[] writeImage;
    private Point topLeftWritePoint;
    private Point bottomRightWritePoint;
    private Point writeStartPoint;

    /**
     * Package-private, so code outside this package gets a Config through WriteViewBuilder; both
     * lists start empty rather than null, and the card type starts as Front.
     */
    Config(){
        pens = new ArrayList<>();
        cardGuides = new ArrayList<>();

        id = counter++;
        cardType = CardType.Front;
    }

    public Bitmap getBackground() {
        return background;
    }

    public void setBackground(Bitmap background) {
        this.background = background;
    }

    public String getWriteImagePath() {
        return writeImagePath;
    }

    public void setWriteImagePath(String writeImagePath) {
        this.writeImagePath = writeImagePath;
    }

    public String getOnlyWriteImagePath() {
        return onlyWriteImagePath;
    }

    public void setOnlyWriteImagePath(String onlyWriteImagePath) {
        this.onlyWriteImagePath = onlyWriteImagePath;
    }

    public Point getBottomRightWritePoint() {
        return bottomRightWritePoint;
    }

    public void setBottomRightWritePoint(Point bottomRightWritePoint) {
        this.bottomRightWritePoint = bottomRightWritePoint;
    }

    public Point getTopLeftWritePoint() {
        return topLeftWritePoint;
    }

    public void setTopLeftWritePoint(Point topLeftWritePoint) {
        this.topLeftWritePoint = topLeftWritePoint;
    }

    public Point getWriteStartPoint() {
        return writeStartPoint;
    }

    public void setWriteStartPoint(Point writeStartPoint) {
        this.writeStartPoint = writeStartPoint;
    }

    public String getBackImageName() {
        return backImageName;
    }

    public void setBackImageName(String backImageName) {
        this.backImageName = backImageName;
    }

    public float getReturnImageWidth() {
        return returnImageWidth;
    }

    public void setReturnImageWidth(float returnImageWidth) {
        this.returnImageWidth = returnImageWidth;
    }

    public byte[] getWriteImage() {
        return writeImage;
    }

    public void setWriteImage(byte[] writeImage) {
        this.writeImage = writeImage;
    }

    public int getId() {
        return id;
    }

    public byte[] getPointsData() {
        return pointsData;
    }

    public void setPointsData(byte[] pointsData) {
        this.pointsData = pointsData;
    }

    public boolean isShowGuideLines() {
        return showGuideLines;
    }

    public void setShowGuideLines(boolean showGuideLines) {
        this.showGuideLines = showGuideLines;
    }

    public boolean isInitialZoomIn() {
        return initialZoomIn;
    }

    public void setInitialZoomIn(boolean initialZoomIn) {
        this.initialZoomIn = initialZoomIn;
    }

    public CardType getCardType() {
        return cardType;
    }

    public void setCardType(CardType cardType) {
        this.cardType = cardType;
    }

    /**
     * Returns the enum ordinal, so the number depends on the declaration order in CardType; it
     * throws NullPointerException only if setCardType(null) replaced the Front default.
     */
    public int getCardTypeInt(){
        return cardType.ordinal();
    }

    public boolean isPhotoCard() {
        return photoCard;
    }

    public void setPhotoCard(boolean photoCard) {
        this.photoCard = photoCard;
    }

    public TypeSettings getTypeSettings() {
        return typeSettings;
    }

    public void setTypeSettings(TypeSettings typeSettings) {
        this.typeSettings = typeSettings;
    }

    public boolean isShowSelectContactAddressButtonVisible() {
        return showSelectContactAddressButton;
    }

    public void setShowSelectContactAddressButton(boolean showSelectContactAddressButton) {
        this.showSelectContactAddressButton = showSelectContactAddressButton;
    }

    public boolean isEnvelopeRecipient() {
        return isEnvelopeRecipient;
    }

    public void setEnvelopeRecipient(boolean envelopeRecipient) {
        isEnvelopeRecipient = envelopeRecipient;
    }

    /**
     * Appends to the existing list instead of replacing it, so two calls keep both sets of pens,
     * and a null argument throws from addAll. When the list is non-empty, the first pen's default
     * and maximum zoom go into static fields of Utils that every later reader sees; an empty list
     * leaves them unchanged.
     */
    public void setPens(List<Pen> pens){
        this.pens.addAll(pens);

        if (this.pens.size() > 0){
            Pen pen = this.pens.get(0);

            Utils.DEFAULT_ZOOM = pen.defaultZoomScale;
            Utils.MAX_ZOOM = pen.maxZoomScale;
        }
    }

    public List<Pen> getPens() {
        return pens;
    }

    public String getEnvelopeGuidesUrl() {
        return envelopeGuidesUrl;
    }

    public void setEnvelopeGuidesUrl(String envelopeGuidesUrl) {
        this.envelopeGuidesUrl = envelopeGuidesUrl;
    }

    public List<CardGuide> getCardGuides() {
        return cardGuides;
    }

    /**
     * Unlike setPens, this stores the caller's list reference itself, so a null argument makes
     * getCardGuides return null.
     */
    public void setCardGuides(List<CardGuide> cardGuides) {
        this.cardGuides = cardGuides;
    }

    public void setToolTipLabel(String toolTipLabel) {
        this.toolTipLabel = toolTipLabel;
    }

    public String getToolTipLabel() {
        return toolTipLabel;
    }
}
