/*
 * Stores photo frame categories and links them to their photo frame fronts through
 * PhotoFrameFrontCategory rows. saveFromServer takes the server's color, runs the base save and
 * rebuilds those links. loadCardIds and getCard then read cards back in one of three ways: the
 * account's own photo frame designs when id is "-1", an in-memory list of picked photos when
 * useAsDto is set, or the link table otherwise. In useAsDto mode, addPhoto must fill the photo
 * list before getCard is asked for a card.
 */
package com.sylelia.feltcards.model;

import android.net.Uri;

import com.activeandroid.annotation.Column;
import com.activeandroid.query.Select;
import com.sylelia.feltcards.util.Utils;
import com.gustavofao.jsonapi.Annotations.SerialName;
import com.gustavofao.jsonapi.Annotations.Type;
import com.gustavofao.jsonapi.Models.JSONList;

import java.util.ArrayList;
import java.util.List;

@com.activeandroid.annotation.Table(name = "photo_frame_categories", id = "_id")
@Type(PhotoFrameCategory.TYPE)
public class PhotoFrameCategory extends BaseCategory {
    public static final String TYPE = "photo-frame-categories";

    /**
     * Filled only from the JSON designs relation; it has no column, so a category loaded from the
     * database has it null.
     */
    @SerialName("designs")
    public JSONList<PhotoFrameFront> designs;

    @Column(name = "description")
    @SerialName("description")
    public String description;

    @Column(name = "color")
    @SerialName("color")
    public String color;

    /**
     * In useAsDto mode photos, uris and cardIds are parallel lists: the card id at index i maps to
     * the path and Uri at index i.
     */
    private List<String> photos = new ArrayList<>();
    private List<Uri> uris = new ArrayList<>();

    /**
     * When true, cards come from photos added through addPhoto instead of from the database.
     */
    public boolean useAsDto = false;
    /**
     * Next id handed out by addPhoto, starting at 1, so cards get ids 1, 2, 3 in the order they
     * are added.
     */
    private long idCounter = 1;

    @Override
    public void saveFromServer(BaseModel dto) {
        color = ((PhotoFrameCategory) dto).color;

        super.saveFromServer(dto);

        if(designs != null) {
            // Old links are cleared first so the new designs replace this category's set rather
            // than add to it; a category with no local id has no links to clear.
            if(getId() != null) PhotoFrameFrontCategory.deleteAll(getId());
            for(PhotoFrameFront front : designs) {
                // Each front is stored first, and the stored instance, not the parsed one, is
                // linked, so the link row points at a saved row.
                PhotoFrameFront persisted = (PhotoFrameFront) front.saveFromServer();
                new PhotoFrameFrontCategory(persisted, this)
                        .save();
            }
        }
    }

    /**
     * Finds the category linked to a front's local id through the join table; executeSingle gives
     * the first match, or null when there is none.
     */
    public static PhotoFrameCategory findParentByCardId(Long id) {
        return new Select()
                .from(PhotoFrameCategory.class)
                .innerJoin(PhotoFrameFrontCategory.class)
                .on("photo_frame_categories._id = photo_frame_front_categories.photo_frame_category")
                .where("photo_frame_front_categories.photo_frame_front = ?", id)
                .executeSingle();
    }

    public static List<? extends BaseCategory> fetchCategories() {
        return fromActive(PhotoFrameCategory.class)
                .orderBy("priority desc")
                .execute();
    }

    @Override
    protected List<? extends BaseCategory> loadSubCategories() {
        return null;
    }

    @Override
    protected List<Long> loadCardIds() {
        // "-1" stands for the category made of the account's own photo frame designs
        if("-1".equals(id)) {
            List<Long> accountIds = new ArrayList<>();
            // Only AccountDesign entries whose design is a PhotoFrameFront count; null entries and
            // other design kinds are skipped, and the list stays empty when the account has none.
            List<AccountDesign> accountDesigns = AccountDesign.fetchAll(Account.getAccount().getId());
            if(Utils.isNotEmpty(accountDesigns)) {
                for (AccountDesign a : accountDesigns) {
                    if (a != null && a.design instanceof PhotoFrameFront)
                        accountIds.add(a.design.getId());
                }
            }
            return accountIds;
        } else {
            if (useAsDto) {
                return cardIds;
            } else {
                // Ids of the fronts linked to this category through the join table, limited to the
                // rows fromActive selects.
                return ids(PhotoFrameFront.class,
                        fromActive(PhotoFrameFront.class)
                                .innerJoin(PhotoFrameFrontCategory.class)
                                .on("photo_frame_fronts._id = photo_frame_front_categories.photo_frame_front")
                                .where("photo_frame_front_categories.photo_frame_category = ?", getId())
                );
            }
        }
    }

    @Override
    public DesignFront getCard(Long cardId) {
        if(useAsDto) {
            DesignFront front = new PhotoFrameFront();
            // The card's index in cardIds picks its path and Uri; the front is built in memory and
            // is never saved.
            front.imageUrl = photos.get(cardIds.indexOf(cardId));
            front.uri = uris.get(cardIds.indexOf(cardId));
            front.name = "";
            return front;
        } else {
            return load(PhotoFrameFront.class, cardId);
        }
    }

    @Override
    public DesignFront getCardByRemoteId(String remoteId) {
        // Matches the remote id column, not the local _id.
        return new Select()
                .from(PhotoFrameFront.class)
                .where("id = ?", remoteId)
                .executeSingle();
    }

    public void addPhoto(String path, Uri uri) {
        if(cardIds == null) cardIds = new ArrayList<>();
        // A path that was already added is ignored, so the same photo never gets two card ids.
        if(!photos.contains(path)) {
            cardIds.add(idCounter++);
            photos.add(path);
            uris.add(uri);
        }
    }
}
