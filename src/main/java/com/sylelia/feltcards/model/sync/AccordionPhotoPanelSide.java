/*
 * Adds a photo and a full photo to an accordion panel side, stored in a separate table, each photo
 * with its own SyncStatus. It extends the parent's server save, upload check, reset, synced check,
 * delete and copy so they also cover the two photo statuses and the three local photo files. The
 * local photo paths are built from the row's local id, so they point at the right files only after
 * the row has been saved.
 */
package com.sylelia.feltcards.model.sync;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.sylelia.feltcards.enums.SyncStatus;
import com.sylelia.feltcards.model.BaseModel;
import com.sylelia.feltcards.util.FileUtils;
import com.gustavofao.jsonapi.Annotations.SerialName;
import com.gustavofao.jsonapi.Annotations.Type;

import java.util.List;

@Table(name = "accordion_photo_panel_sides_v2", id = "_id")
@Type(AccordionPhotoPanelSide.TYPE)
public class AccordionPhotoPanelSide extends AccordionPanelSide {

    public static final String TYPE = "accordion-photo-panel-sides";

    @SerialName("full_photo_filename")
    @Column(name = "full_photo_filename")
    public String fullPhotoFilename;

    /**
     * Both photo statuses default to Synced and move between NeedSync and InProgress in the same
     * way as the writing images.
     */
    @Column(name = "photo_sync_status", index = true)
    public SyncStatus photoSyncStatus = SyncStatus.Synced;

    @Column(name = "full_photo_sync_status", index = true)
    public SyncStatus fullPhotoSyncStatus = SyncStatus.Synced;

    @SerialName("photo_filename")
    @Column(name = "photo_filename")
    public String photoFilename;

    @Override
    public void saveFromServer(BaseModel object) {
        AccordionPhotoPanelSide panel = (AccordionPhotoPanelSide) object;

        // The photo filenames are set before the parent save runs, so they go through it along
        // with the other fields.
        this.photoFilename = panel.photoFilename;
        this.fullPhotoFilename = panel.fullPhotoFilename;

        super.saveFromServer(object);
    }

    @Override
    protected boolean isS3UploadNeeded() {
        return  super.isS3UploadNeeded()
                || photoSyncStatus == SyncStatus.NeedSync
                || fullPhotoSyncStatus == SyncStatus.NeedSync;
    }

    @Override
    public void markDelete() {
        // Deletes the three local photo files before the parent removes the writing images.
        FileUtils.delete(getLocalPhotoFullPath());
        FileUtils.delete(getLocalPhotoCardPath());
        FileUtils.delete(getLocalPhotoPath());
        super.markDelete();
    }

    public String getLocalPhotoFullPath() {
        // Builds the path from the local id; for example, id 42 gives <base>/42-full-photo.png.
        return FileUtils.getFileBasePath() + "/" + getId() + "-full-photo.png";
    }

    public String getLocalPhotoPath() {
        return FileUtils.getFileBasePath() + "/" + getId() + "-photo.png";
    }

    public String getLocalPhotoCardPath() {
        return FileUtils.getFileBasePath() + "/" + getId() + "-photo-card.png";
    }

    /**
     * The parent copy already saves the new row, which gives it the id its photo paths need. The
     * row is saved again here to store the NeedSync photo statuses, and then the three files are
     * duplicated from this row's paths to the copy's paths.
     */
    public void copy(AccordionPhotoPanelSide copy) {
        super.copy(copy);

        copy.photoSyncStatus = SyncStatus.NeedSync;
        copy.fullPhotoSyncStatus = SyncStatus.NeedSync;

        copy.save();

        FileUtils.duplicateFile(getLocalPhotoFullPath(), copy.getLocalPhotoFullPath());
        FileUtils.duplicateFile(getLocalPhotoPath(), copy.getLocalPhotoPath());
        FileUtils.duplicateFile(getLocalPhotoCardPath(), copy.getLocalPhotoCardPath());
    }

    @Override
    public AccordionPhotoPanelSide copy() {
        AccordionPhotoPanelSide panelSide = new AccordionPhotoPanelSide();
        this.copy(panelSide);
        return panelSide;
    }

    @Override
    public boolean isS3Synced() {
        // Reports synced only when all four images are Synced.
        return super.isS3Synced()
                && photoSyncStatus == SyncStatus.Synced
                && fullPhotoSyncStatus == SyncStatus.Synced;
    }

    @Override
    public void resetS3() {
        super.resetS3();
        photoSyncStatus = SyncStatus.NeedSync;
        fullPhotoSyncStatus = SyncStatus.NeedSync;
    }

    /**
     * Static, so it hides the parent's query rather than overriding it. It matches rows where any
     * of the four statuses is at NeedSync.
     */
    public static List<AccordionPanelSide> fetchNeedsS3Sync() {
        return SyncModel
                .from(AccordionPhotoPanelSide.class)
                .where(
                        "deleted = 0 AND " +
                                "(writing_image_sync_status = 'NeedSync'" +
                                " OR only_writing_image_sync_status = 'NeedSync'" +
                                " OR photo_sync_status = 'NeedSync'" +
                                " OR full_photo_sync_status = 'NeedSync') " +
                                "AND id is not null "
                )
                .execute();
    }

    /**
     * If any of the four statuses is InProgress, resetS3 sends all four back to NeedSync.
     */
    public static void resetS3SyncStatus() {
        List<AccordionPhotoPanelSide> list = SyncModel
                .from(AccordionPhotoPanelSide.class)
                .where(
                        "deleted = 0 AND " +
                                "(writing_image_sync_status = 'InProgress'" +
                                " OR only_writing_image_sync_status = 'InProgress'" +
                                " OR photo_sync_status = 'InProgress'" +
                                " OR full_photo_sync_status = 'InProgress') " +
                                "AND id is not null "
                )
                .execute();

        if (list != null) {
            for (AccordionPhotoPanelSide side : list) {
                side.resetS3();
                side.save();
            }
        }
    }

}
