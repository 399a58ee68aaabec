/*
 * Maps an address between the sync API (via the JSON:API serial names) and the local addresses
 * table, merging server copies into the local row and preparing outgoing data. On a server merge,
 * saveFromServer copies the fields, stores decoded writing points in a separate WritingPoints row,
 * fills default edit settings, rebuilds the display text with getFormatted, and then starts S3
 * image upload, fetch and image generation. Before each update, beforeUpdate re-encodes those
 * points into pointData and fills missing S3 key and prefix values. localImageSyncStatus moves
 * between Synced, NeedSync and InProgress, which the static queries use to find rows that still
 * need an S3 upload.
 */
package com.sylelia.feltcards.model.sync;

import android.text.TextUtils;
import android.util.Base64;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.sylelia.feltcards.api.service.S3Service;
import com.sylelia.feltcards.enums.SyncStatus;
import com.sylelia.feltcards.model.BaseModel;
import com.sylelia.feltcards.model.Country;
import com.sylelia.feltcards.model.WritingPoints;
import com.sylelia.feltcards.model.dto.EditSettings;
import com.sylelia.feltcards.tools.AddressImageGenerator;
import com.sylelia.feltcards.util.FileUtils;
import com.sylelia.feltcards.util.Utils;
import com.gustavofao.jsonapi.Annotations.SerialName;
import com.gustavofao.jsonapi.Annotations.Type;

import java.util.List;

import timber.log.Timber;

@Table(id = "_id", name = "addresses")
@Type(Address.TYPE)
public class Address extends SyncAccountModel {
    public final static String TYPE = "addresses";
    /**
     * Indexed because fetchNeedsS3Sync and resetS3SyncStatus filter on it.
     */
    @Column(name = "local_image_sync_status", index = true)
    public SyncStatus localImageSyncStatus = SyncStatus.Synced;

    @SerialName("address")
    @Column(name = "address")
    public String address;

    @SerialName("address1")
    @Column(name = "address1")
    public String address1;

    @SerialName("address2")
    @Column(name = "address2")
    public String address2;

    @SerialName("name")
    @Column(name = "name")
    public String name;

    @SerialName("city")
    @Column(name = "city")
    public String city;

    @SerialName("state")
    @Column(name = "state")
    public String state;

    @SerialName("zipcode")
    @Column(name = "zipcode")
    public String zipcode;

    @SerialName("country")
    @Column(name = "country")
    public Country country;

    @SerialName("residential")
    @Column(name = "residential")
    public boolean residential;

    @SerialName("international")
    @Column(name = "international")
    public boolean international;

    /**
     * Has no column, so it is only serialized; the points are persisted through writingPointsId
     * and rebuilt by beforeUpdate.
     */
    @SerialName("point_data")
    public String pointData;

    @SerialName("text")
    @Column(name = "text")
    public String text;

    @SerialName("edit_settings")
    @Column(name = "edit_settings")
    public EditSettings editSettings;

    @SerialName("image")
    @Column(name = "image")
    public S3Image image;

    @Column(name = "local_image")
    public String localImage;

    @Column(name = "writing_points_id")
    public Long writingPointsId;

    @Column(name = "contact_id")
    public Long contact_id;

    @Column(name = "text_address_image")
    public String textAddressImage;

    @Column(name = "image_loading")
    public boolean imageLoading = false;

    @Column(name = "full_image")
    public String fullImage;

    @Column(name = "is_image_generated")
    public boolean isImageGenerated;

    /**
     * Copies the server fields onto this local row; the text and edit-settings defaults are
     * computed before the base class handles the model.
     */
    @Override
    public void saveFromServer(BaseModel model) {
        Address server = (Address) model;
        name = server.name;
        address = server.address;
        address1 = server.address1;
        address2 = server.address2;
        city = server.city;
        state = server.state;
        zipcode = server.zipcode;
        if(server.country != null) {
            this.country = (Country) server.country.saveFromServer();
        }

        residential = server.residential;
        pointData = server.pointData;
        international = server.international;
        text = server.text;
        // Points are decoded and stored only when no WritingPoints row is linked yet, so later
        // server copies never overwrite local points.
        if(writingPointsId == null && Utils.isNotEmpty(server.pointData)) {

            WritingPoints writingPoints = WritingPoints.load(this.writingPointsId);
            if(writingPoints == null) {
                writingPoints = new WritingPoints();
            }
            writingPoints.points = Base64.decode(server.pointData, Base64.NO_WRAP);
            writingPointsId = writingPoints.save();
        }

        image = server.image;
        editSettings = server.editSettings;
        // Fall back to default edit settings when none (or no text) came from the server
        if(editSettings == null) {
            editSettings = new EditSettings();

            editSettings.put("font_size", 17);
            editSettings.put("font_name", "idealist_sans");
            editSettings.put("text", text);
            editSettings.put("text_alignment", 1);
        }
        else if(!editSettings.has("text")) {
            editSettings.put("font_size", 17);
            editSettings.put("font_name", "idealist_sans");
            editSettings.put("text", text);
            editSettings.put("text_alignment", 1);
        }
        // The text is rebuilt as the name plus the formatted address unless edit settings mark it
        // as changed on the client; when getFormatted returns empty, the server text is kept.
        try {
            if(!editSettings.has("was_updated_on_client") ||
                    (editSettings.has("was_updated_on_client") && !editSettings.getBoolean("was_updated_on_client"))) {
                String addressText = getFormatted();
                if(!TextUtils.isEmpty(addressText)) {
                    text = TextUtils.isEmpty(server.name) ? addressText : server.name + "\n" + addressText;
                }
            }
        }
        catch (Exception e) {
            Timber.e(e);
        }

        // Both image paths are taken from FileUtils.createAddressFile on every server merge.
        textAddressImage = FileUtils.createAddressFile(FileUtils.FileType.Writing);
        fullImage = FileUtils.createAddressFile(FileUtils.FileType.Writing);
        super.saveFromServer(model);
        // An upload is started only for a pending local image, and a download only when this row
        // is not deleted and its local image file is missing.
        if(localImageSyncStatus == SyncStatus.NeedSync) {
            S3Service.uploadAddress(this);
        }
        if(!deleted && !FileUtils.exists(localImage)) {
            imageLoading = true;
            S3Service.fetchAddress(getId());
        }

        AddressImageGenerator.getInstance().add(this);
    }



    /**
     * Runs before each update so the outgoing pointData reflects the linked WritingPoints, or is
     * null when none is found.
     */
    @Override
    public void beforeUpdate() {
        WritingPoints wp = WritingPoints.load(this.writingPointsId);
        if(wp != null) {
            this.pointData = Base64.encodeToString(wp.points, Base64.NO_WRAP);
        }
        else {
            this.pointData = null;
        }
        // Empty values and the literal string "null" both count as missing; for example, with id
        // 42 and no prefix, the prefix becomes "prod/42" and the key "image.png".
        if(this.image != null) {
            if(TextUtils.isEmpty(image.s3KeyName) || image.s3KeyName.equalsIgnoreCase("null")) {
                image.s3KeyName = "image.png";
            }
            if(TextUtils.isEmpty(image.prefix) || image.prefix.equalsIgnoreCase("null")) {
                this.image.prefix = String.format("%s/%s", "prod", this.id);
            }
        }
        super.beforeUpdate();
    }
    

    /**
     * Builds up to three lines from the structured fields when address1 is set, otherwise falls
     * back to the single address string. For example, "1 Main St", "Apt 2", "Springfield", "IL",
     * "62701" gives "1 Main St Apt 2\nSpringfield, IL 62701". The zipcode is shown only when a
     * state is present.
     */
    public String getFormatted() {
        StringBuilder builder = new StringBuilder();
        if(!TextUtils.isEmpty(address1)) {
            builder.append(address1);
            if(!TextUtils.isEmpty(address2)) {
                builder.append(" ");
                builder.append(address2);
            }

            if(!TextUtils.isEmpty(city) || !TextUtils.isEmpty(state) || !TextUtils.isEmpty(zipcode)) {
                builder.append("\n");
            }
            if(!TextUtils.isEmpty(city)) {
                builder.append(city);
            }
            if(!TextUtils.isEmpty(state)) {
                builder.append(", ");
                builder.append(state);
                if(!TextUtils.isEmpty(zipcode)) {
                    builder.append(" ");
                    builder.append(zipcode);
                }
            }
            if(country != null) {
                builder.append("\n");
                builder.append(this.country.name);
            }
        }
        else {
            builder.append(address);
        }
        String result = builder.toString();
        // When address1 is empty and address is null, StringBuilder appends the text "null", so
        // that result is mapped to an empty string.
        if(result.equals("null")) {
            return "";
        }
        else {
            return result;
        }
    }

    public boolean isS3Synced() {
        return this.localImageSyncStatus == SyncStatus.Synced;
    }

    public void resetS3() {
        this.localImageSyncStatus = SyncStatus.NeedSync;
    }

    public static List<Address> fetchNeedsS3Sync() {
        return from(Address.class).where("deleted = 0 AND local_image_sync_status = 'NeedSync' AND id is not null").execute();
    }

    /**
     * Puts rows left InProgress back to NeedSync and saves them, so fetchNeedsS3Sync returns them
     * again.
     */
    public static void resetS3SyncStatus() {
        List<Address> inSync = from(Address.class).where("deleted = 0 AND local_image_sync_status = 'InProgress' AND id is not null").execute();
        if(inSync != null) {
            for(Address address : inSync) {
                address.resetS3();
                address.save();
            }
        }
    }

    public static Address fetchByClientId(String clientId) {
        return new Select().from(Address.class).where("client_id = ?", clientId).executeSingle();
    }
}
