/*
 * Supplies the greeting card backs owned by the logged-in account and clears the stored backs
 * table. fetchBacks walks the account's AccountDesign rows and keeps each distinct design that is
 * a GreetingBack, while deleteAll drops every GreetingBack row.
 */
package com.sylelia.feltcards.model;

import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.sylelia.feltcards.api.service.AuthService;
import com.sylelia.feltcards.util.Utils;
import com.gustavofao.jsonapi.Annotations.Type;

import java.util.ArrayList;
import java.util.List;

@Table(name = "greeting_backs", id = "_id")
@Type("greeting-backs")
public class GreetingBack extends DesignBack {

    public static final String TYPE = "greeting-backs";

    /**
     * Returns an empty list when no one is logged in, never null.
     */
    public static List<DesignBack> fetchBacks() {
        List<DesignBack> list = new ArrayList<>();
        if (AuthService.isLoggedIn()) {
            List<AccountDesign> myDesigns = AccountDesign.fetchAll(Account.getAccount().getId());
            if (Utils.isNotEmpty(myDesigns)) {
                for (AccountDesign myDesign : myDesigns) {
                    // The instanceof test also accepts subclasses such as PhotoFrameBack, and
                    // contains uses equals, so a back linked by two account designs is listed
                    // once.
                    if (myDesign != null && myDesign.design instanceof GreetingBack
                            && !list.contains(myDesign.design)) {
                        list.add((DesignBack) myDesign.design);
                    }
                }
            }
        }
        return list;
    }

    public static void deleteAll() {
        new Delete().from(GreetingBack.class).execute();
    }
}
