/*
 * Draws one side of a panel: a background design image, a writing image layered over it, and a
 * centred spinner shown while images are fetched. setPanelSide stores the side's id and concrete
 * class and calls resetImages. When the side needs an S3 fetch, resetImages starts one and, when
 * it ends, reloads the side from the database by id and class. Otherwise it displays the local
 * files. The loadingImages flag and the attempts count carry state across these asynchronous
 * callbacks, so each side gets at most one fetch before its local files are shown.
 */
package com.sylelia.feltcards.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.sylelia.feltcards.api.service.S3Service;
import com.sylelia.feltcards.model.BaseModel;
import com.sylelia.feltcards.model.sync.AccordionPanelSide;
import com.sylelia.feltcards.model.sync.AccordionPhotoPanelSide;
import com.sylelia.feltcards.util.Callback;
import com.sylelia.feltcards.util.DPs;
import com.sylelia.feltcards.util.Utils;

public class PanelSideView extends RelativeLayout {

    private ProgressBar progressBar;
    private DisplayImageView panelSideBgImage;
    private DisplayImageView panelSideWritingImage;

    private Long panelSideId;
    /**
     * Concrete class of the side, needed so BaseModel.load reloads the right subtype.
     */
    private Class<? extends AccordionPanelSide> clazz;
    /**
     * True while a fetch started by this view is running.
     */
    private boolean loadingImages;

    public PanelSideView(Context context) {
        super(context);
        init(context, null);
    }

    public PanelSideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public PanelSideView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public PanelSideView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    public void setPanelSide(AccordionPanelSide panelSide){
        if(panelSide == null) return;
        panelSideId = panelSide.getId();
        clazz = panelSide.getClass();
        // Starting at 0 attempts allows one S3 fetch for this side.
        resetImages(panelSide, 0);
    }

    private void resetImages(final AccordionPanelSide panelSide, final int attempts){
        // Nothing is done until setPanelSide has stored an id.
        if(panelSideId == null) return;
        if(panelSide == null){
            // A null side means reload from the database by the stored id and class, keeping the
            // attempts count.
            BaseModel.load(clazz, panelSideId, new Callback<AccordionPanelSide>() {
                @Override
                public void call(AccordionPanelSide panelSide) {
                    resetImages(panelSide, attempts);
                }
            });
        } else {

            if(panelSideBgImage != null){

                if(panelSide == null || panelSide.design == null) {
                    panelSideBgImage.setImageBitmap(null);
                } else {

                    // Fetch from S3 at most once, then reload the side from the database
                    if (panelSide.needFetchFromS3() && attempts < 1) {
                        // The reload after the fetch runs with 1 attempt, so this branch is
                        // skipped the second time even if the side still needs a fetch.
                        final int finalAttempts = attempts + 1;
                        progressBar.setVisibility(VISIBLE);

                        // Stops a second fetch from starting while one is running; the spinner is
                        // still shown. The flag is cleared and the side reloaded when the fetch
                        // ends, whether it worked or not; the reload then hides the spinner.
                        if(!loadingImages) {
                            loadingImages = true;
                            // Id and class are captured when the fetch starts. For example, side A
                            // starts fetching and then setPanelSide(B) is called. B's fetch is
                            // blocked by the flag. When A's fetch ends, B is reloaded with 0
                            // attempts, so B still gets its own fetch.
                            final Long fetchedId = panelSideId;
                            final Class<? extends AccordionPanelSide> fetchedClazz = clazz;
                            S3Service.fetchPanelSide(panelSideId, clazz, new Callback<Boolean>() {
                                @Override
                                public void call(Boolean finished) {
                                    loadingImages = false;
                                    resetImages(null, fetchedId.equals(panelSideId) && fetchedClazz == clazz ? finalAttempts : 0);
                                }
                            });
                        }
                    } else {
                        // Reached when no fetch is needed or one was already tried, so the local
                        // path is shown even after a failed fetch.
                        progressBar.setVisibility(GONE);

                        // Photo sides use the local photo card path; other sides use the design's
                        // local path.
                        String imageUrl = panelSide instanceof AccordionPhotoPanelSide ?
                                ((AccordionPhotoPanelSide) panelSide).getLocalPhotoCardPath() : panelSide.design.getLocalPath();
                        panelSideBgImage.url(imageUrl).noCache().clear().centerCrop().display();
                    }
                }
            }

            if (panelSideWritingImage != null) {

                // A null or empty writing image clears the top image.
                if(panelSide == null || !Utils.isNotEmpty(panelSide.writingImage)) {
                    panelSideWritingImage.setImageBitmap(null);
                } else {
                    panelSideWritingImage.url(panelSide.writingImage).noCache().clear().centerInside().display();
                }
            }
        }
    }

    private void init(Context context, AttributeSet attrs){

        // The spinner is added first, so both image views, added later, are drawn over it.
        progressBar = new ProgressBar(context);
        LayoutParams progressBarParams = new LayoutParams(
                DPs.dp40, DPs.dp40);
        progressBarParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressBar.setVisibility(GONE);
        addView(progressBar, progressBarParams);

        panelSideBgImage = new DisplayImageView(context);
        panelSideBgImage.setAdjustViewBounds(true);
        panelSideBgImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LayoutParams backgroundPanelParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        backgroundPanelParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(panelSideBgImage, backgroundPanelParams);

        // Added after the background image, so the writing is drawn on top of the design.
        panelSideWritingImage = new DisplayImageView(context);
        panelSideWritingImage.setAdjustViewBounds(true);
        panelSideWritingImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LayoutParams panelSideWritingParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        panelSideWritingParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(panelSideWritingImage, panelSideWritingParams);
    }

    /**
     * PanelDoubleSideView uses this to ignore clicks until the background has a drawable.
     */
    public ImageView getPanelSideBgImage() {
        return panelSideBgImage;
    }
}
