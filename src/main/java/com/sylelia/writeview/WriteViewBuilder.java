package com.sylelia.writeview;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.View;

import com.sylelia.writeview.models.CardGuide;
import com.sylelia.writeview.models.CardType;
import com.sylelia.writeview.models.ImageData;
import com.sylelia.writeview.models.Pen;
import com.sylelia.writeview.models.TypeSettings;
import com.sylelia.writeview.utils.BitmapUtils;

import java.util.List;

/**
 * A fluent builder: each setter writes into config and returns this, and show() launches the
 * writing screen.
 */
public class WriteViewBuilder {

    public Config config;
    WriteView writeView;
    /**
     * WriteView's animations read this directly. Null means they are skipped.
     */
    public View animatedView;
    SimpleResultListener listener;

    // sets the writeView and creates new config
    static WriteViewBuilder with(WriteView writeView){
        WriteViewBuilder builder = new WriteViewBuilder();
        builder.writeView =  writeView;
        builder.config = new Config();

        return builder;
    }

    // sets the image paths, points data and type settings from the image data
    public WriteViewBuilder with(ImageData imageData){
        // A null imageData leaves the config untouched. Otherwise these four values overwrite any
        // set earlier, and later setters override them in turn.
        if (imageData != null) {
            config.setWriteImagePath(imageData.getWriteImagePath());
            config.setOnlyWriteImagePath(imageData.getOnlyWriteImagePath());
            config.setPointsData(imageData.getPointsData());
            config.setTypeSettings(imageData.getTypeSettings());
        }
        return this;
    }

    // sets pens
    public WriteViewBuilder withPens(List<Pen> pens){
        // Pens are appended, and the global zoom values are taken from the first pen.
        config.setPens(pens);
        return this;
    }

    // sets the url of the envelope guides
    public WriteViewBuilder withEnvelopeGuidesUrl(String url){
        config.setEnvelopeGuidesUrl(url);
        return this;
    }

    // sets all the card guides configuration
    public WriteViewBuilder withCardGuides(List<CardGuide> guides){
        // The given list itself is stored and later returned by getCardGuides.
        config.setCardGuides(guides);
        return this;
    }

    // sets background image in bitmap
    public WriteViewBuilder background(Bitmap background){
        config.setBackground(background);
        return this;
    }

    // sets path of the write image
    public WriteViewBuilder writeImagePath(String writeImagePath){
        config.setWriteImagePath(writeImagePath);
        return this;
    }

    // sets path of the only write image
    public WriteViewBuilder onlyWriteImagePath(String onlyWriteImagePath){
        config.setOnlyWriteImagePath(onlyWriteImagePath);
        return this;
    }

    // sets writing points in byte array
    public WriteViewBuilder pointsData(byte[] writePointsData){
        config.setPointsData(writePointsData);
        return this;
    }

    // sets write image in bitmap
    public WriteViewBuilder writeImage(Bitmap writeImage){
        // The bitmap is converted to bytes at call time. This shares one field with the byte[]
        // overload, so the last call wins.
        this.config.setWriteImage(BitmapUtils.toBytes(writeImage));
        return this;
    }

    // sets write image in byte array
    public WriteViewBuilder writeImage(byte[] writeImage){
        this.config.setWriteImage(writeImage);
        return this;
    }

    // sets write start point
    public WriteViewBuilder writingStartPoint(Point writingStartPoint){
        config.setWriteStartPoint(writingStartPoint);
        return this;
    }

    // sets the top left point of any writing
    public WriteViewBuilder topLeftWritePoint(Point topLeftWritePoint){
        config.setTopLeftWritePoint(topLeftWritePoint);
        return this;
    }

    // sets the bottom right point of any writing
    public WriteViewBuilder bottomRightWritePoint(Point bottomRightWritePoint){
        config.setBottomRightWritePoint(bottomRightWritePoint);
        return this;
    }

    // sets the type settings
    public WriteViewBuilder typeSettings(TypeSettings typeSettings){
        config.setTypeSettings(typeSettings);
        return this;
    }

    // sets the back image name
    public WriteViewBuilder backImageName(String backImageName){
        config.setBackImageName(backImageName);
        return this;
    }

    // sets the return image width
    public WriteViewBuilder returnImageWidth(float returnImageWidth){
        config.setReturnImageWidth(returnImageWidth);
        return this;
    }

    // sets whether to show guide lines
    public WriteViewBuilder showGuideLines(boolean showGuideLines){
        config.setShowGuideLines(showGuideLines);
        return this;
    }

    // sets whether to show select contact address button
    public WriteViewBuilder showSelectContactAddressButton(boolean showSelectContactAddressButton){
        config.setShowSelectContactAddressButton(showSelectContactAddressButton);
        return this;
    }

    // sets whether this is an envelope recipient
    public WriteViewBuilder setEnvelopeRecipient(boolean isEnvelopeRecipient){
        config.setEnvelopeRecipient(isEnvelopeRecipient);
        return this;
    }

    // sets whether the view starts zoomed in
    public WriteViewBuilder initialZoomIn(boolean initialZoomIn){
        config.setInitialZoomIn(initialZoomIn);
        return this;
    }

    // sets whether it is a photo card
    public WriteViewBuilder photoCard(boolean photoCard){
        config.setPhotoCard(photoCard);
        return this;
    }

    // sets the card type
    public WriteViewBuilder cardType(CardType cardType){
        config.setCardType(cardType);
        return this;
    }

    // sets the animated view
    public WriteViewBuilder animatedView(View animatedView){
        this.animatedView = animatedView;
        return this;
    }

    // sets the tooltip label
    public WriteViewBuilder toolTipLabel(String text){
        config.setToolTipLabel(text);
        return this;
    }

    // sets the listener to listen to result images
    public WriteViewBuilder listener(SimpleResultListener listener){
        // Typed as SimpleResultListener, so callers need not implement onReady.
        this.listener = listener;
        return this;
    }

    public SimpleResultListener getListener(){
        return listener;
    }

    // shows the write view
    public WriteViewBuilder show(){
        // Set everything before this, because it hands this builder's WriteView to the activity
        // through a static field.
        writeView.show();

        return this;
    }
}
