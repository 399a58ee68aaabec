/*
 * Join rows linking an account to each of its designs, looked up and cleared by the account's row
 * id. The foreign keys cascade, so deleting either the account or the design removes its links.
 */
package com.sylelia.feltcards.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name = AccountDesign.TABLE, id = "_id")
public class AccountDesign extends Model {

    public static final String TABLE = "account_designs";

    @Column(name = "account", index = true, onDelete = Column.ForeignKeyAction.CASCADE)
    public Account account;

    @Column(name = "design", index = true, onDelete = Column.ForeignKeyAction.CASCADE)
    public Design design;

    /**
     * No-argument constructor that ActiveAndroid needs to build instances from rows.
     */
    public AccountDesign() {
    }

    public AccountDesign(Account account, Design design) {
        this.account = account;
        this.design = design;
    }

    public static List<AccountDesign> fetchAll(Long accountId) {
        return new Select().from(AccountDesign.class).where("account = ?", accountId).execute();
    }

    public static void deleteAll(Long accountId) {
        new Delete().from(AccountDesign.class).where("account = ?", accountId).execute();
    }
}
