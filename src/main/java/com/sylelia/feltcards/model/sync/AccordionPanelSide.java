/*
 * Stores one face of an accordion panel: its design, edit settings, handwriting points and local
 * image files, linked to the panel through front_side_panel or back_side_panel. Handwriting points
 * live in a separate WritingPoints row and travel to and from the server as a Base64 string in
 * pointData. Upload state is tracked for each image through SyncStatus columns. saveFromServer
 * starts an S3 upload or fetch as needed, and static queries find sides that need an upload or put
 * InProgress sides back to NeedSync. copy duplicates the record, the points row and the image
 * files, and marks every image for upload.
 */
package com.sylelia.feltcards.model.sync;

import android.util.Base64;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.sylelia.feltcards.api.service.S3Service;
import com.sylelia.feltcards.enums.SyncStatus;
import com.sylelia.feltcards.model.BaseModel;
import com.sylelia.feltcards.model.Design;
import com.sylelia.feltcards.model.WritingPoints;
import com.sylelia.feltcards.model.dto.EditSettings;
import com.sylelia.feltcards.util.FileUtils;
import com.sylelia.feltcards.util.Utils;
import com.sylelia.writeview.models.TypeSettings;
import com.gustavofao.jsonapi.Annotations.SerialName;
import com.gustavofao.jsonapi.Annotations.Type;

import java.util.List;

import org.joda.time.DateTime;

@Table(name = "accordion_panel_sides_v2", id = "_id")
@Type(AccordionPanelSide.TYPE)
public class AccordionPanelSide extends SyncModel {

    /**
     * Shared counter added to copied image names, so two copies made in the same millisecond still
     * get distinct file names.
     */
    private static int counter;

    public static final String TYPE = "accordion-panel-sides";

    @SerialName("design")
    @Column(name = "design")
    public Design design;

    @SerialName("front_side_panel")
    @Column(name = "front_side_panel")
    public AccordionPanel frontSidePanel;

    @SerialName("back_side_panel")
    @Column(name = "back_side_panel")
    public AccordionPanel backSidePanel;

    /**
     * Stored in the writing_text column, although it is serialized as edit_settings.
     */
    @SerialName("edit_settings")
    @Column(name = "writing_text")
    public EditSettings editSettings;

    /**
     * Not a column: beforeUpdate fills it from WritingPoints before sending, and saveFromServer
     * reads it when server data arrives.
     */
    @SerialName("point_data")
    public String pointData;

    @SerialName("blank")
    @Column(name = "blank")
    public boolean blank;

    @SerialName("bucket")
    @Column(name = "bucket")
    public String bucket;

    @SerialName("generated_image_filename")
    @Column(name = "image_filename")
    public String imageFilename;

    @SerialName("handwriting_image_filename")
    @Column(name = "handwriting_image_filename")
    public String onlyWritingImageFilename;

    /**
     * Local file path; this file is deleted with the side and duplicated on copy, as is the one
     * below.
     */
    @Column(name = "writing_image")
    public String writingImage;

    @Column(name = "only_writing_image")
    public String onlyWritingImage;

    @Column(name = "writing_points_id")
    public Long writingPointsId;

    /**
     * Defaults to Synced. copy and resetS3 set it to NeedSync, and the S3 queries match that value
     * by its enum name.
     */
    @Column(name = "writing_image_sync_status", index = true)
    public SyncStatus writingImageSyncStatus = SyncStatus.Synced;

    @Column(name = "only_writing_image_sync_status", index = true)
    public SyncStatus onlyWritingImageSyncStatus = SyncStatus.Synced;

    @Override
    public void beforeUpdate() {
        // Refreshes pointData from the linked points row before each update; if there is no such
        // row, pointData is cleared to null.
        WritingPoints wp = WritingPoints.load(writingPointsId);
        if (wp != null) {
            this.pointData = Base64.encodeToString(wp.points, Base64.NO_WRAP);
        } else {
            this.pointData = null;
        }

        super.beforeUpdate();
    }

    @Override
    public void saveFromServer(BaseModel object) {
        AccordionPanelSide panel = (AccordionPanelSide) object;

        this.editSettings = panel.editSettings;
        this.blank = panel.blank;
        this.bucket = panel.bucket;
        this.imageFilename = panel.imageFilename;
        this.onlyWritingImageFilename = panel.onlyWritingImageFilename;

        if (panel.design != null) {
            this.design = (Design) panel.design.saveFromServer();
        }

        // Server points are stored only when this side has no points row yet, so an existing local
        // row is kept. The id of the newly saved row goes into writingPointsId.
        if (this.writingPointsId == null && Utils.isNotEmpty(panel.pointData)) {
            WritingPoints wp = WritingPoints.load(this.writingPointsId);
            if (wp == null) {
                wp = new WritingPoints();
            }
            wp.points = Base64.decode(panel.pointData, Base64.NO_WRAP);
            this.writingPointsId = wp.save();
        }

        super.saveFromServer(object);

        // Both checks run after the base save. An upload starts when any image is at NeedSync, and
        // a fetch starts when a needed local file is missing.
        if (isS3UploadNeeded()) {
            S3Service.uploadPanelSide(this);
        }

        if (needFetchFromS3()) {
            S3Service.fetch(this);
        }

    }

    @Override
    public void markDelete() {
        // Remove local image files
        FileUtils.delete(writingImage);
        FileUtils.delete(onlyWritingImage);
        super.markDelete();
    }

    @Override
    public boolean syncable() {
        // A side syncs only when it has an owning panel, front or back, and that panel is itself
        // syncable.
        AccordionPanel accordionPanel = this.getAccordionPanel();
        return super.syncable() && accordionPanel != null && accordionPanel.syncable();
    }

    @Override
    public DependentList getDependents() {
        return super.getDependents().put(frontSidePanel, backSidePanel);
    }

    protected boolean isS3UploadNeeded() {
        return  writingImageSyncStatus == SyncStatus.NeedSync
                || onlyWritingImageSyncStatus == SyncStatus.NeedSync;
    }

    public boolean needFetchFromS3() {
        // Returns true for a side that is not deleted when a required local file is missing: the
        // design file when a design is set, the writing image unless the side is blank, or the
        // full photo for a photo side.
        if (!deleted && (
                (design != null
                    && !FileUtils.exists(design.getLocalPath()))
                || (!blank && !FileUtils.exists(writingImage))
                || (this instanceof AccordionPhotoPanelSide
                        && !FileUtils.exists(((AccordionPhotoPanelSide) this).getLocalPhotoFullPath()))
        )) {
            return true;
        }

        return false;
    }

    public void resetS3() {
        writingImageSyncStatus = SyncStatus.NeedSync;
        onlyWritingImageSyncStatus = SyncStatus.NeedSync;
    }

    public boolean isS3Synced() {
        return writingImageSyncStatus == SyncStatus.Synced
                && onlyWritingImageSyncStatus == SyncStatus.Synced;
    }

    public AccordionPanel getAccordionPanel() {
        // The front link wins when both links are set.
        return frontSidePanel != null
                ? frontSidePanel
                : backSidePanel;
    }


    /**
     * The copy keeps the source's panel links, and AccordionPanel.copy re-links it afterwards.
     * Every image is set to NeedSync so that the copy uploads its own files.
     */
    public void copy(AccordionPanelSide copy) {
        super.copy(copy);
        copy.design = design;
        copy.frontSidePanel = frontSidePanel;
        copy.backSidePanel = backSidePanel;
        copy.editSettings = editSettings;
        copy.blank = blank;
        copy.writingImageSyncStatus = SyncStatus.NeedSync;
        copy.onlyWritingImageSyncStatus = SyncStatus.NeedSync;

        // Saves a new points row, so the copy gets its own writingPointsId instead of sharing the
        // source's.
        WritingPoints wp = WritingPoints.load(writingPointsId);
        if(wp != null) {
            WritingPoints newWp = new WritingPoints();
            newWp.points = wp.points;
            copy.writingPointsId = newWp.save();
        }

        if(Utils.isNotEmpty(writingImage)) {
            // The name joins the current millis, the incremented counter and the side. For
            // example, with counter at 4 on a back side, the name ends in _5_back.png.
            String imageName = DateTime.now().getMillis() + "_" + (++counter) + (frontSidePanel != null ? "_front.png" : "_back.png");
            copy.writingImage = FileUtils.duplicateFile(writingImage, imageName);
        }

        if(Utils.isNotEmpty(onlyWritingImage)) {
            String imageName = DateTime.now().getMillis() + "_" + (++counter) + (frontSidePanel != null ? "_only_writing_front.png" : "_only_writing_back.png");
            copy.onlyWritingImage = FileUtils.duplicateFile(onlyWritingImage, imageName);
        }

        // Saved last so the new points id and the duplicated image paths are stored.
        copy.save();
    }

    public AccordionPanelSide copy() {
        AccordionPanelSide panelSide = new AccordionPanelSide();
        this.copy(panelSide);
        return panelSide;
    }

    public TypeSettings getTypeSettings() {
        return EditSettings.to(editSettings);
    }

    public void setTypeSettings(TypeSettings value) {
        editSettings = EditSettings.from(value);
    }

    /**
     * Matches sides that are not deleted, have a server id, and have either the writing image or
     * the writing-only image at NeedSync.
     */
    public static List<AccordionPanelSide> fetchNeedsS3Sync() {
        return SyncModel
                .from(AccordionPanelSide.class)
                .where(
                        "deleted = 0 AND " +
                        "(writing_image_sync_status = 'NeedSync'" +
                        " OR only_writing_image_sync_status = 'NeedSync') " +
                        "AND id is not null "
                                )
                .and("id is not null")
                .execute();
    }

    /**
     * Finds sides left InProgress and puts them back to NeedSync. Because resetS3 sets both
     * statuses, an image on such a side that was already Synced is queued again too.
     */
    public static void resetS3SyncStatus() {
        List<AccordionPanelSide> list = SyncModel
                .from(AccordionPanelSide.class)
                .where(
                        "deleted = 0 AND " +
                        "(writing_image_sync_status = 'InProgress'" +
                        " OR only_writing_image_sync_status = 'InProgress') " +
                        "AND id is not null "
                )
                .execute();

        if (list != null) {
            for (AccordionPanelSide side : list) {
                side.resetS3();
                side.save();
            }
        }
    }

}
