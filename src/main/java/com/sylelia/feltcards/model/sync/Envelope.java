/*
 * Keeps one mailing envelope as a local table row and a JSON API resource. It holds image file
 * names and paths, handwriting stroke data, edit settings, and one S3 sync status for each of five
 * images. beforeUpdate turns the linked WritingPoints rows into Base64 strings for sending.
 * saveFromServer copies the server's fields, creates point rows when none are linked, starts an S3
 * upload when any image still needs syncing, and starts an image fetch when the composed envelope
 * image file is missing. The id of the active envelope is kept in AppSettings and read by
 * getActive and loadActive.
 */
package com.sylelia.feltcards.model.sync;

import android.util.Base64;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.sylelia.feltcards.api.service.S3Service;
import com.sylelia.feltcards.enums.SyncStatus;
import com.sylelia.feltcards.model.Account;
import com.sylelia.feltcards.model.BaseModel;
import com.sylelia.feltcards.model.WritingPoints;
import com.sylelia.feltcards.model.dto.EditSettings;
import com.sylelia.feltcards.util.AppSettings;
import com.sylelia.feltcards.util.Callback;
import com.sylelia.feltcards.util.FileUtils;
import com.sylelia.feltcards.util.Utils;
import com.sylelia.feltcards.widgets.EnvelopeView;
import com.gustavofao.jsonapi.Annotations.SerialName;
import com.gustavofao.jsonapi.Annotations.Type;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.LocalDate;

@Table(name = "envelopes_v2", id = "_id")
@Type("envelopes")
public class Envelope extends DeliveryMethod {

    public static final String TYPE = "envelopes";

    @SerialName("image_filename")
    @Column(name = "image_filename")
    public String imageFilename;

    @SerialName("return_image_filename")
    @Column(name = "return_image_filename")
    public String returnImageFilename;

    @SerialName("recipient_image_filename")
    @Column(name = "recipient_image_filename")
    public String recipientImageFilename;

    @SerialName("bucket")
    @Column(name = "bucket")
    public String bucket;

    /**
     * Local image paths. envelopeImage is the composed image: saveFromServer checks that its file
     * exists and copy rebuilds it with EnvelopeView.
     */
    @Column(name = "return_image")
    public String returnImage;

    @Column(name = "return_handwriting_image")
    public String returnHandWritingImage;

    @Column(name = "recipient_image")
    public String recipientImage;

    @Column(name = "recipient_handwriting_image")
    public String recipientHandWritingImage;

    @Column(name = "envelope_image")
    public String envelopeImage;

    @SerialName("blank")
    @Column(name = "blank")
    public boolean blank;

    @SerialName("apply_postage")
    @Column(name = "apply_postage")
    public boolean applyPostage = true;

    /**
     * Set to true just before S3Service.fetch so that a later saveFromServer does not start a
     * second fetch while one is running. Nothing in this class sets it back to false.
     */
    @Column(name = "image_downloading")
    public boolean imageDownloading = false;

    @Override
    public void beforeUpdate() {
        // When no points row loads, the outgoing string is set to null, so stroke data from an
        // earlier payload is never sent. NO_WRAP gives one Base64 line with no line breaks.
        WritingPoints recipientWritingPoints = WritingPoints.load(recipientWritingPointsId);
        if (recipientWritingPoints != null) {
            recipientPointsData = Base64.encodeToString(recipientWritingPoints.points, Base64.NO_WRAP);
        } else {
            recipientPointsData = null;
        }
        super.beforeUpdate();

        WritingPoints returnWritingPoints = WritingPoints.load(returnWritingPointsId);
        if (returnWritingPoints != null) {
            returnPointsData = Base64.encodeToString(returnWritingPoints.points, Base64.NO_WRAP);
        } else {
            returnPointsData = null;
        }
    }

    /**
     * These ids link to stored WritingPoints rows. The matching point data strings have no column:
     * they exist only in the JSON payload, filled by beforeUpdate and read by saveFromServer.
     */
    @Column(name = "return_writing_points_id")
    public Long returnWritingPointsId;
    @SerialName("return_point_data")
    public String returnPointsData;

    @Column(name = "recipient_writing_points_id")
    public Long recipientWritingPointsId;
    @SerialName("recipient_point_data")
    public String recipientPointsData;

    @Column(name = "return_handwriting_filename")
    @SerialName("return_handwriting_filename")
    public String returnHandwritingFilename;

    @Column(name = "recipient_handwriting_filename")
    @SerialName("recipient_handwriting_filename")
    public String recipientHandwritingFilename;

    @Column(name = "recipient_image_text")
    @SerialName("recipient_edit_settings")
    public EditSettings recipientEditSettings;

    @Column(name = "return_image_text")
    @SerialName("return_edit_settings")
    public EditSettings returnEditSettings;

    /**
     * All five statuses start as Synced, so a newly built envelope counts as S3 synced until
     * resetS3 marks its images NeedSync.
     */
    @Column(name = "return_image_sync_status", index = true)
    public SyncStatus returnImageSyncStatus = SyncStatus.Synced;

    @Column(name = "return_handwriting_image_sync_status", index = true)
    public SyncStatus returnHandWritingImageSyncStatus = SyncStatus.Synced;

    @Column(name = "recipient_image_sync_status", index = true)
    public SyncStatus recipientImageSyncStatus = SyncStatus.Synced;

    @Column(name = "recipient_handwriting_image_sync_status", index = true)
    public SyncStatus recipientHandWritingImageSyncStatus = SyncStatus.Synced;

    @Column(name = "envelope_image_sync_status", index = true)
    public SyncStatus envelopeImageSyncStatus = SyncStatus.Synced;

    @Override
    public void saveFromServer(BaseModel modelSrc) {
        // modelSrc must be an Envelope, or the cast throws ClassCastException.
        Envelope envelopeSrc = (Envelope) modelSrc;

        imageFilename = envelopeSrc.imageFilename;
        returnImageFilename = envelopeSrc.returnImageFilename;
        recipientImageFilename = envelopeSrc.recipientImageFilename;
        bucket = envelopeSrc.bucket;
        blank = envelopeSrc.blank;
        applyPostage = envelopeSrc.applyPostage;
        arriveByDate = envelopeSrc.arriveByDate;

        recipientEditSettings = envelopeSrc.recipientEditSettings;
        returnEditSettings = envelopeSrc.returnEditSettings;

        returnHandwritingFilename = envelopeSrc.returnHandwritingFilename;
        recipientHandwritingFilename = envelopeSrc.recipientHandwritingFilename;

        // Server stroke data is taken only when no local points row is linked, so strokes drawn on
        // this device are never replaced. The id returned by save becomes the new link.
        if (recipientWritingPointsId == null && Utils.isNotEmpty(envelopeSrc.recipientPointsData)) {
            WritingPoints recipientWritingPoints = WritingPoints.load(recipientWritingPointsId);
            if (recipientWritingPoints == null) {
                recipientWritingPoints = new WritingPoints();
            }
            recipientWritingPoints.points = Base64.decode(envelopeSrc.recipientPointsData, Base64.NO_WRAP);
            recipientWritingPointsId = recipientWritingPoints.save();
        }

        if (returnWritingPointsId == null && Utils.isNotEmpty(envelopeSrc.returnPointsData)) {
            WritingPoints returnWritingPoints = WritingPoints.load(returnWritingPointsId);
            if (returnWritingPoints == null) {
                returnWritingPoints = new WritingPoints();
            }
            returnWritingPoints.points = Base64.decode(envelopeSrc.returnPointsData, Base64.NO_WRAP);
            returnWritingPointsId = returnWritingPoints.save();
        }

        // Runs after the envelope fields and point links are set. In SyncModel this marks the row
        // Synced under the row's lock.
        super.saveFromServer(modelSrc);

        // If even one of the five images is NeedSync, the whole envelope is handed to the S3
        // upload.
        if (recipientImageSyncStatus == SyncStatus.NeedSync
                || recipientHandWritingImageSyncStatus == SyncStatus.NeedSync
                || returnImageSyncStatus == SyncStatus.NeedSync
                || returnHandWritingImageSyncStatus == SyncStatus.NeedSync
                || envelopeImageSyncStatus == SyncStatus.NeedSync) {
            S3Service.uploadEnvelope(this);
        }

        // The fetch starts only for an envelope that is not deleted and not blank, whose composed
        // image file is missing, and that has no fetch already running.
        if (!deleted && !blank && !FileUtils.exists(this.envelopeImage) && !imageDownloading) {
            this.imageDownloading = true;
            S3Service.fetch(this);
        }
    }

    /**
     * Fills the given envelope from this one and saves it. The edit settings objects are shared,
     * not cloned. When a points row loads, its getId() equals this envelope's own link, so the
     * copy links to the same stored stroke rows.
     */
    public void copy(Envelope envelope) {
        super.copy(envelope);
        envelope.returnEditSettings = returnEditSettings;
        envelope.recipientEditSettings = recipientEditSettings;

        WritingPoints returnWritingPoints = WritingPoints.load(returnWritingPointsId);
        if (returnWritingPoints == null) {
            returnWritingPoints = new WritingPoints();
        }
        envelope.returnWritingPointsId = returnWritingPoints.getId();

        WritingPoints recipientWritingPoints = WritingPoints.load(recipientWritingPointsId);
        if (recipientWritingPoints == null) {
            recipientWritingPoints = new WritingPoints();
        }
        envelope.recipientWritingPointsId = recipientWritingPoints.getId();

        // Each image file is duplicated under a name built from the current milliseconds. The four
        // suffixes differ, so the names stay apart even when several calls read the same
        // millisecond.
        envelope.returnImage = FileUtils.duplicateFile(returnImage, DateTime.now().getMillis() + ".png");
        envelope.returnHandWritingImage = FileUtils.duplicateFile(returnHandWritingImage, DateTime.now().getMillis() + "_only_return_writing.png");
        envelope.recipientImage = FileUtils.duplicateFile(recipientImage, DateTime.now().getMillis() + "_recipient.png");
        envelope.recipientHandWritingImage = FileUtils.duplicateFile(recipientHandWritingImage, DateTime.now().getMillis() + "_only_recipient_writing.png");
        // The composed image is built from the copy only after its four part images have been
        // duplicated.
        envelope.envelopeImage = EnvelopeView.createEnvelopeImage(envelope);
        // Marking all five images NeedSync makes the new envelope upload its own files before the
        // final save.
        envelope.resetS3();
        envelope.arriveByDate = arriveByDate;
        envelope.save();
    }

    public void resetS3() {
        returnImageSyncStatus = SyncStatus.NeedSync;
        returnHandWritingImageSyncStatus = SyncStatus.NeedSync;
        recipientImageSyncStatus = SyncStatus.NeedSync;
        recipientHandWritingImageSyncStatus = SyncStatus.NeedSync;
        envelopeImageSyncStatus = SyncStatus.NeedSync;
    }

    /**
     * Returns true only when all five statuses are Synced. A single NeedSync or InProgress makes
     * it false.
     */
    public boolean isS3Synced() {
        return returnImageSyncStatus == SyncStatus.Synced
                && returnHandWritingImageSyncStatus == SyncStatus.Synced
                && recipientImageSyncStatus == SyncStatus.Synced
                && recipientHandWritingImageSyncStatus == SyncStatus.Synced
                && envelopeImageSyncStatus == SyncStatus.Synced;
    }

    public Envelope copy() {
        Envelope envelope = new Envelope();
        copy(envelope);
        return envelope;
    }

    /**
     * Leaves 5 days of lead time for US contacts and 10 for all others, then moves a weekend date
     * back to Friday. Example: a US contact with an arrive-by date on a Thursday gives Thursday
     * minus 5, a Saturday, which moves back 1 day to Friday. A mailing day already in the past, or
     * a null input, clears the arrive-by date and sets mail-by to now. save(true) then sends the
     * row online.
     */
    public void setUpMailByDateWithArriveByDate(LocalDate arriveByDate) {
        if (arriveByDate != null) {
            // toDateTime(ReadableInstant) puts this date into the current instant, so it keeps the
            // current time of day and time zone.
            this.arriveByDate = arriveByDate.toDateTime(new DateTime());
            LocalDate localDate;
            if (contact != null && contact.country != null && contact.country.code.equals("US")) {
                localDate = arriveByDate.minusDays(5);
            } else {
                localDate = arriveByDate.minusDays(10);
            }

            if (localDate.getDayOfWeek() == DateTimeConstants.SATURDAY) {
                localDate = localDate.minusDays(1);
            } else if (localDate.getDayOfWeek() == DateTimeConstants.SUNDAY) {
                localDate = localDate.minusDays(2);
            }

            if (localDate.isBefore(LocalDate.now())) {
                this.arriveByDate = null;
                this.mailByDate = DateTime.now();
            } else {
                this.mailByDate = localDate.toDateTime(new DateTime());
            }
        } else {
            this.arriveByDate = null;
            this.mailByDate = DateTime.now();
        }
        save(true);
    }

    /**
     * With setup set and no stored id, this creates an envelope for the current account.
     * saveOnline saves it and returns its local id, which is stored as the active id before the
     * row is loaded by that id.
     */
    public static Envelope getActive(boolean setup) {
        if (setup && AppSettings.getEnvelopeId() == null) {
            Envelope envelope = new Envelope();
            envelope.account = Account.getAccount();
            AppSettings.setEnvelopeId(envelope.saveOnline());
        }

        if (AppSettings.getEnvelopeId() == null) {
            return null;
        }

        return Envelope.load(Envelope.class, AppSettings.getEnvelopeId());
    }

    /**
     * Reads and writes no fields and only returns a date. A null or past date becomes today. The
     * weekday of the following day then picks 7, 8 or 9 days to add. Example: a Friday input makes
     * tomorrow a Saturday, so 9 days are added and the result is a Sunday nine days later. The
     * default case is never taken because all seven weekdays are listed.
     */
    public LocalDate updateOrderInfoWithDate(LocalDate arriveByDate) {
        if (arriveByDate == null || arriveByDate.isBefore(LocalDate.now())) {
            arriveByDate = LocalDate.now();
        }

        LocalDate tomorrow = arriveByDate.plusDays(1);
        int daysToDate;
        switch (tomorrow.getDayOfWeek()) {
            case DateTimeConstants.MONDAY:
            case DateTimeConstants.TUESDAY:
                daysToDate = 7;
                break;
            case DateTimeConstants.WEDNESDAY:
            case DateTimeConstants.THURSDAY:
            case DateTimeConstants.FRIDAY:
            case DateTimeConstants.SUNDAY:
                daysToDate = 8;
                break;
            case DateTimeConstants.SATURDAY:
                daysToDate = 9;
                break;
            default:
                daysToDate = 0;
                break;
        }
        return arriveByDate.plusDays(daysToDate);
    }

    public static void loadActive(Callback<Envelope> callback) {
        Envelope.load(Envelope.class, AppSettings.getEnvelopeId(), callback);
    }

    /**
     * Picks rows that are not deleted, have a value in the id column (separate from the local _id
     * key), and have at least one image marked NeedSync. Rows never sent to the server are left
     * out.
     */
    public static List<Envelope> fetchNeedsS3Sync() {
        String query = "deleted = 0 \nAND (return_image_sync_status = 'NeedSync' \nOR return_handwriting_image_sync_status = 'NeedSync' \nOR recipient_image_sync_status = 'NeedSync' \nOR recipient_handwriting_image_sync_status = 'NeedSync' \nOR envelope_image_sync_status = 'NeedSync') "
                + "AND id is not null ";
        return from(Envelope.class).where(query).execute();
    }

    /**
     * Finds rows left with an image InProgress and calls resetS3, which sets all five statuses to
     * NeedSync, including any that were already Synced, so the next fetchNeedsS3Sync picks them up
     * again.
     */
    public static void resetS3SyncStatus() {
        String query = "deleted = 0 \nAND (return_image_sync_status = 'InProgress' \nOR return_handwriting_image_sync_status = 'InProgress' \nOR recipient_image_sync_status = 'InProgress' \nOR recipient_handwriting_image_sync_status = 'InProgress' \nOR envelope_image_sync_status = 'InProgress') "
                + "AND id is not null ";
        List<Envelope> envelopes = new Select()
                .from(Envelope.class)
                .where(query)
                .execute();
        if (envelopes != null) {
            for (Envelope envelope : envelopes) {
                envelope.resetS3();
                envelope.save();
            }
        }
    }
}
