/*
 * Base for synced models that belong to an Account. copy gives the target the same account
 * reference. saveFromServer first looks for a stored account with the server's id and stores the
 * server's account only when none is found. A null account from the server leaves the local one
 * unchanged, and the parent chain runs afterward.
 */
package com.sylelia.feltcards.model.sync;

import com.activeandroid.annotation.Column;
import com.sylelia.feltcards.model.Account;
import com.sylelia.feltcards.model.BaseModel;
import com.gustavofao.jsonapi.Annotations.SerialName;

public abstract class SyncAccountModel extends SyncModel {

    @SerialName(value = "account", includeNull = false)
    @Column(name = "account")
    public Account account;

    public void copy(SyncAccountModel model) {
        super.copy(model);
        model.account = account;
    }

    @Override
    public void saveFromServer(BaseModel modelSrc) {
        SyncAccountModel syncModelSrc = (SyncAccountModel) modelSrc;
        if (syncModelSrc.account != null) {
            account = Account.fetchById(Account.class, syncModelSrc.account.id);
            if (account == null && syncModelSrc.account != null) {
                this.account = (Account) syncModelSrc.account.saveFromServer();
            }
        }
        super.saveFromServer(modelSrc);
    }
}
