/*
 * Persists the user's account as received from the server, together with the records it
 * references. saveFromServer copies the incoming fields onto this row and stores the related
 * shopping cart, subscription, credit tier, default card and design links. The static getters read
 * the stored account back, either by the id kept in AppSettings or by the login flag.
 */
package com.sylelia.feltcards.model;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.sylelia.feltcards.model.sync.Address;
import com.sylelia.feltcards.model.sync.ShoppingCart;
import com.sylelia.feltcards.util.AppSettings;
import com.sylelia.feltcards.util.Utils;
import com.gustavofao.jsonapi.Annotations.SerialName;
import com.gustavofao.jsonapi.Annotations.Type;

import java.util.List;
import java.util.Objects;

@Table(name = Account.TABLE, id = "_id")
@Type(Account.TYPE)
public class Account extends BaseModel {

    public static final String TYPE = "accounts";
    public static final String TABLE = "accounts_v2";

    /**
     * Comma-separated relationship names, the same related objects that saveFromServer knows how
     * to store.
     */
    public static final String INCLUDE_GET = "default_credit_card,subscription,shopping_cart,designs,credit_tier";

    @Column(name = "login")
    public boolean login = false;

    @Column(name = "email")
    @SerialName("email")
    public String email;

    @Column(name = "name")
    @SerialName("name")
    public String name;

    @Column(name = "intercom_hash")
    @SerialName("intercom_hash")
    public String intercomHash;

    /**
     * Has no column, so saveFromServer stores the default card as its own record and the account
     * row does not reference it.
     */
    @SerialName("default_credit_card")
    public CreditCard defaultCreditCard;

    @Column(name = "default_address")
    @SerialName("default_address")
    public Address defaultAddress;

    @Column(name = "subscription")
    @SerialName("subscription")
    public UserSubscription userSubscription;

    @Column(name = "card_discount")
    @SerialName("card_discount")
    public Integer cardDiscount;

    @Column(name = "subscription_cards")
    @SerialName("subscription_cards")
    public Integer subscriptionCards = 0;

    @Column(name = "credit_tier")
    @SerialName("credit_tier")
    public CreditTier creditTier;

    @Column(name = "credits")
    @SerialName("credits")
    public Integer credits;

    /**
     * Also has no column; saveFromServer stores the cart and keeps only its row id in
     * shoppingCartId.
     */
    @SerialName("shopping_cart")
    private ShoppingCart shoppingCart;

    @Column(name = "shopping_cart")
    public Long shoppingCartId;

    @SerialName("designs")
    private List<Design> designs;

    @Column(name = "contact_groups")
    @SerialName("contact_groups")
    public List<String> contactGroups;

    public static Account getAccount() {
        return Account.load(Account.class, AppSettings.getAccountId());
    }

    public static Account getAccountByLogin() {
        // executeSingle yields the first row whose login flag is set, or null when there is none.
        return from(Account.class).where("login = ?", true).executeSingle();
    }

    public Subscription getSubscription() {
        return (Objects.nonNull(userSubscription) ? userSubscription.subscription : null);
    }

    @Override
    public void saveFromServer(BaseModel baseModel) {
        Account newScheme = (Account) baseModel;

        // An incoming account without a name is ignored entirely, so a partial payload leaves
        // every stored field unchanged.
        if (Utils.isNotEmpty(newScheme.name)) {
            if (Objects.nonNull(newScheme.shoppingCart)) {
                shoppingCartId = newScheme.shoppingCart.saveFromServer().getId();
            }

            name = newScheme.name;
            email = newScheme.email;
            credits = newScheme.credits;

            intercomHash = newScheme.intercomHash;

            // A missing subscription clears the local one rather than keeping the old value.
            if (Objects.nonNull(newScheme.userSubscription)) {
                userSubscription = (UserSubscription) newScheme.userSubscription.saveFromServer();
            } else {
                userSubscription = null;
            }

            // Both are copied as received, so subscriptionCards may become null;
            // getSubscriptionCards maps that back to 0.
            subscriptionCards = newScheme.subscriptionCards;
            creditTier = newScheme.creditTier;

            if (Objects.nonNull(creditTier)) {
                creditTier.saveFromServer();
            }

            cardDiscount = newScheme.cardDiscount;

            super.saveFromServer(newScheme);

            CreditCard creditCard = newScheme.defaultCreditCard;
            if (Objects.nonNull(creditCard))
                creditCard.saveFromServer();

            // Design links are rebuilt only when the payload lists designs. Old links for this
            // account's row id are deleted, then one link per saved design is written, so an empty
            // or missing list keeps the current links.
            if (Utils.isNotEmpty(newScheme.designs)) {
                AccountDesign.deleteAll(getId());

                for (Design design : newScheme.designs) {
                    Design d = (Design) design.saveFromServer();
                    new AccountDesign(this, d).save();
                }
            }
        }
    }

    public Long getShoppingCartId() {
        // Prefers the cart object when present, otherwise the id saved in the column.
        return Objects.nonNull(shoppingCart) ? shoppingCart.getId() : shoppingCartId;
    }

    public int getCredits() {
        // Null credits read as 0, so callers can use the plain int.
        return Objects.isNull(credits) ? 0 : credits;
    }

    public int getSubscriptionCards() {
        return Objects.isNull(subscriptionCards) ? 0 : subscriptionCards;
    }
}
