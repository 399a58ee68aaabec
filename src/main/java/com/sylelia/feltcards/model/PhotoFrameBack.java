/*
 * Photo frame backs are GreetingBack records kept in their own table. The class can copy a
 * GreetingBack's fields into a new instance, list the backs owned by the logged-in account, and
 * clear its table.
 */
package com.sylelia.feltcards.model;

import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.sylelia.feltcards.api.service.AuthService;
import com.sylelia.feltcards.util.Utils;
import com.gustavofao.jsonapi.Annotations.Type;

import java.util.ArrayList;
import java.util.List;

@Table(name = "photo_frame_backs", id = "_id")
@Type("photo-frame-backs")
public class PhotoFrameBack extends GreetingBack {

    public static final String TYPE = "photo-frame-backs";

    public PhotoFrameBack() {
    }

    /**
     * Copies the shared fields one by one, including the server id, so the new object stands for
     * the same remote record; no local row id is set here.
     */
    public PhotoFrameBack(GreetingBack back) {
        this.id = back.id;
        this.links = back.links;
        this.updated = back.updated;
        this.clientId = back.clientId;
        this.active = back.active;
        this.created = back.created;
        this.deleted = back.deleted;
        this.editSettings = back.editSettings;
        this.name = back.name;
        this.imageUrl = back.imageUrl;
    }

    /**
     * Uses the same filter as GreetingBack.fetchBacks, so plain GreetingBack designs are listed as
     * well as photo frame backs; it returns an empty list when logged out.
     */
    public static List<DesignBack> fetchBacks() {
        List<DesignBack> list = new ArrayList<>();
        if (AuthService.isLoggedIn()) {
            List<AccountDesign> myDesigns = AccountDesign.fetchAll(Account.getAccount().getId());
            if (Utils.isNotEmpty(myDesigns)) {
                for (AccountDesign myDesign : myDesigns) {
                    if (myDesign != null && myDesign.design instanceof GreetingBack
                            && !list.contains(myDesign.design)) {
                        list.add((DesignBack) myDesign.design);
                    }
                }
            }
        }
        return list;
    }


    /**
     * Removes only rows of the photo_frame_backs table.
     */
    public static void deleteAll() {
        new Delete().from(PhotoFrameBack.class).execute();
    }
}
