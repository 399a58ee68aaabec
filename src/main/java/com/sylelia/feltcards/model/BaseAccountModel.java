package com.sylelia.feltcards.model;

import com.activeandroid.annotation.Column;
import com.gustavofao.jsonapi.Annotations.SerialName;

/**
 * Acts as the base class for any models that are associated with an application account.
 */

public abstract class BaseAccountModel extends BaseModel {

    @Column(name = "account")
    @SerialName("account")
    public Account account;

    /**
     * The nested account is saved first and replaced with the instance that save returns. A null
     * account leaves the current one unchanged.
     */
    @Override
    public void saveFromServer(BaseModel baseModel) {
        BaseAccountModel accountModel = (BaseAccountModel) baseModel;
        Account account = accountModel.account;
        if (account != null)
            this.account = (Account) account.saveFromServer();

        super.saveFromServer(baseModel);
    }
}
