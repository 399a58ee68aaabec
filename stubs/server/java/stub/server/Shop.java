// Replacement server standing in for the app's backend, written from the app's callers: prices, carts, accounts and the actions.
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import stub.server.Store.Res;

import java.time.Instant;
import java.time.LocalDate;
import java.time.MonthDay;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The values the server owns (cart and item prices, file names, the holiday) and the nine actions. */
final class Shop {
    private static final String[] ORDER_TYPES = {"mail-orders", "shipping-orders", "insert-orders"};

    private final Store store;
    private final Billing billing;
    /** "accountId|CODE" of promotions already used in a checkout. */
    private final Set<String> redeemed = new HashSet<>();

    Shop(Store store, Billing billing) {
        this.store = store;
        this.billing = billing;
    }

    // Accounts

    /** A new account with its first, empty shopping cart. */
    Res newAccount(String name, String email) {
        Res account = store.create("accounts", null, null);
        account.owner = account.id;
        account.attrs.addProperty("name", name);
        if (email != null) {
            account.attrs.addProperty("email", email);
        }
        account.attrs.addProperty("credits", 0);
        account.attrs.addProperty("subscription_cards", 0);
        account.attrs.addProperty("card_discount", 0);
        account.attrs.add("contact_groups", new JsonArray());
        Res config = store.get("app-configs", "default");
        account.link("credit_tier", config == null ? null : store.get(config.rels.get("default_credit_tier")));
        newCart(account);
        return account;
    }

    private void newCart(Res account) {
        Res cart = store.create("shopping-carts", null, account.id);
        cart.link("account", account);
        cart.attrs.addProperty("total", 0);
        cart.attrs.addProperty("subtotal", 0);
        cart.attrs.addProperty("credits", 0);
        cart.attrs.addProperty("subscription", 0);
        account.link("shopping_cart", cart);
        Store.touch(account);
    }

    // Server-owned values

    /** Storage bookkeeping on create: buckets and the object keys the app uploads to. */
    void created(Res r) {
        String p = "prod/" + r.id;
        switch (r.type) {
            case "contacts":
                r.attrs.addProperty("bucket", "sylelia-contacts");
                r.attrs.addProperty("handwriting_image_filename", p + "/handwritten_image.png");
                r.attrs.addProperty("raw_image_filename", p + "/raw.png");
                break;
            case "envelopes":
                r.attrs.addProperty("bucket", "sylelia-envelopes");
                r.attrs.addProperty("image_filename", p + "/envelope.png");
                r.attrs.addProperty("return_image_filename", p + "/return.png");
                r.attrs.addProperty("return_handwriting_filename", p + "/return-handwriting.png");
                r.attrs.addProperty("recipient_image_filename", p + "/recipient.png");
                r.attrs.addProperty("recipient_handwriting_filename", p + "/recipient-handwriting.png");
                break;
            case "accordion-panel-sides":
            case "accordion-photo-panel-sides":
                Res panel = store.get(r.rels.containsKey("front_side_panel") ? r.rels.get("front_side_panel") : r.rels.get("back_side_panel"));
                String accordion = panel == null || panel.ref("accordion") == null ? r.id : panel.ref("accordion");
                String base = "prod/" + accordion + "/" + r.id;
                r.attrs.addProperty("bucket", "sylelia-accordion");
                r.attrs.addProperty("generated_image_filename", base + ".png");
                r.attrs.addProperty("handwriting_image_filename", base + "-handwriting.png");
                if (r.type.equals("accordion-photo-panel-sides")) {
                    r.attrs.addProperty("photo_filename", base + "-photo.jpg");
                    r.attrs.addProperty("full_photo_filename", base + "-full-photo.jpg");
                }
                break;
            case "addresses":
                JsonObject image = r.attrs.has("image") && r.attrs.get("image").isJsonObject() ? r.attrs.getAsJsonObject("image") : new JsonObject();
                image.addProperty("bucket", "sylelia-contacts");
                if (!image.has("prefix") || image.get("prefix").isJsonNull()) {
                    image.addProperty("prefix", p);
                }
                if (!image.has("s3_key_name") || image.get("s3_key_name").isJsonNull()) {
                    image.addProperty("s3_key_name", "image.png");
                }
                r.attrs.add("image", image);
                break;
            case "credit-cards":
                String token = r.str("card_token");
                if (r.str("last_four") == null && token != null && token.length() >= 4) {
                    r.attrs.addProperty("last_four", token.substring(token.length() - 4));
                }
                Res owner = store.get("accounts", r.owner);
                if (r.attrs.has("is_default") && r.attrs.get("is_default").getAsBoolean() || owner.rels.get("default_credit_card") == null) {
                    owner.link("default_credit_card", r);
                    Store.touch(owner);
                }
                break;
            default:
        }
    }

    /** Brings the home screens' holiday and the account's open carts up to date before a reply. */
    void refresh(String accountId) {
        upcomingHoliday();
        if (accountId == null) {
            return;
        }
        for (Res cart : store.all("shopping-carts")) {
            if (accountId.equals(cart.owner) && cart.str("purchased") == null) {
                recompute(cart);
            }
        }
    }

    private void upcomingHoliday() {
        if (!store.extras.has("holidays")) {
            return;
        }
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        String name = null;
        LocalDate next = null;
        for (JsonElement h : store.extras.getAsJsonArray("holidays")) {
            MonthDay day = MonthDay.parse("--" + h.getAsJsonObject().get("date").getAsString());
            LocalDate d = day.atYear(today.getYear());
            if (d.isBefore(today)) {
                d = day.atYear(today.getYear() + 1);
            }
            if (next == null || d.isBefore(next)) {
                next = d;
                name = h.getAsJsonObject().get("name").getAsString();
            }
        }
        for (Res home : store.all("home-screens")) {
            set(home, "upcoming_holiday_name", new JsonPrimitive(name));
            set(home, "upcoming_holiday_date", new JsonPrimitive(Store.format(next.atStartOfDay().toInstant(ZoneOffset.UTC))));
        }
    }

    private static void set(Res r, String key, JsonElement value) {
        if (!value.equals(r.attrs.get(key))) {
            r.attrs.add(key, value);
            Store.touch(r);
        }
    }

    /**
     * Prices the open cart: each item is the sum of its orders (a mail order costs its product
     * model, or the card model "a1", less the subscriber card discount; an insert order costs its
     * model; a shipping order its model plus the service level). Then the promotion, the
     * subscription cards (one per mail order, dearest first) and whole credits (100 cents each)
     * are taken off, as far as the cart asks for them and the account holds them.
     */
    private void recompute(Res cart) {
        Res account = store.get("accounts", cart.owner);
        int discount = subscriptionActive(account) ? account.num("card_discount") : 0;
        int subtotal = 0;
        List<Integer> cards = new ArrayList<>();
        for (Res item : store.children(cart, "shopping_cart", "cart-items")) {
            int itemTotal = 0;
            String main = null;
            JsonArray fees = new JsonArray();
            List<Res> orders = store.children(item, "cart_item", ORDER_TYPES);
            orders.sort((a, b) -> Boolean.compare(!a.type.equals("mail-orders"), !b.type.equals("mail-orders")));
            for (Res order : orders) {
                Res model = modelOf(order);
                int price = model == null ? 0 : model.num("total");
                if (order.type.equals("mail-orders")) {
                    price -= price * discount / 100;
                    cards.add(price);
                } else if (order.type.equals("shipping-orders")) {
                    Res shipment = store.get(order.rels.get("delivery_method"));
                    Res level = shipment == null ? null : store.get(shipment.rels.get("product_model_service_level"));
                    price += level == null ? 0 : level.num("list_price");
                }
                itemTotal += price;
                String name = describe(order, model);
                if (main == null) {
                    main = name;
                } else {
                    JsonObject fee = new JsonObject();
                    fee.addProperty("name", name);
                    fee.addProperty("amount", price);
                    fee.addProperty("info", order.str("order_type") == null ? "" : order.str("order_type"));
                    fee.addProperty("description", model == null || model.str("description") == null ? name : model.str("description"));
                    fees.add(fee);
                }
            }
            set(item, "subtotal", new JsonPrimitive(itemTotal));
            set(item, "fees", fees);
            if (main != null) {
                set(item, "formatted_description", new JsonPrimitive(main));
            }
            subtotal += itemTotal;
        }
        int remaining = subtotal;
        JsonObject promo = promotion(cart.str("promo_code"));
        if (promo != null) {
            remaining -= promo.has("percent_off") ? subtotal * promo.get("percent_off").getAsInt() / 100
                    : Math.min(subtotal, promo.get("amount_off").getAsInt());
        }
        cards.sort((a, b) -> b - a);
        int cardsUsed = Math.min(Math.min(cart.num("subscription"), account.num("subscription_cards")), cards.size());
        for (int i = 0; i < cardsUsed; i++) {
            remaining -= cards.get(i);
        }
        remaining = Math.max(0, remaining);
        int creditsUsed = Math.max(0, Math.min(Math.min(cart.num("credits"), account.num("credits")), (remaining + 99) / 100));
        remaining = Math.max(0, remaining - creditsUsed * 100);
        set(cart, "subtotal", new JsonPrimitive(subtotal));
        set(cart, "total", new JsonPrimitive(remaining));
        set(cart, "subscription", new JsonPrimitive(cardsUsed));
        set(cart, "credits", new JsonPrimitive(creditsUsed));
    }

    private Res modelOf(Res order) {
        Res model = store.get(order.rels.get("product_model"));
        if (model == null && order.type.equals("mail-orders")) {
            Res entity = store.get(order.rels.get("product_entity"));
            model = entity == null ? null : store.get(entity.rels.get("product_model"));
            if (model == null) {
                for (Res m : store.all("product-models")) {
                    if ("a1".equals(m.str("code"))) {
                        model = m;
                    }
                }
            }
        }
        return model;
    }

    private String describe(Res order, Res model) {
        if (model != null && model.str("name") != null) {
            return model.str("name");
        }
        Res product = store.get(order.rels.get("product"));
        if (product == null && model != null) {
            product = store.get(model.rels.get("product"));
        }
        return product != null && product.str("product_name") != null ? product.str("product_name") : "Card";
    }

    private boolean subscriptionActive(Res account) {
        Res us = store.get(account.rels.get("subscription"));
        Instant until = us == null ? null : Store.parseTime(us.str("valid_until"));
        return until != null && until.isAfter(Instant.now());
    }

    private JsonObject promotion(String code) {
        if (code == null || !store.extras.has("promotions")) {
            return null;
        }
        for (JsonElement p : store.extras.getAsJsonArray("promotions")) {
            if (p.getAsJsonObject().get("code").getAsString().equalsIgnoreCase(code)) {
                return p.getAsJsonObject();
            }
        }
        return null;
    }

    // Actions

    private static JsonObject reply(boolean ok, JsonElement result) {
        JsonObject o = new JsonObject();
        o.addProperty("status", ok ? "success" : "error");
        o.add("result", result);
        return o;
    }

    private static JsonObject success(boolean result) {
        return reply(true, new JsonPrimitive(result));
    }

    private static JsonObject failure(String message) {
        return reply(false, new JsonPrimitive(message));
    }

    private static String text(JsonObject body, String key) {
        JsonElement e = body.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString().trim();
    }

    /** Runs an action on r for the caller's account; null when the type has no such action. */
    JsonObject action(Res r, String action, JsonObject body, String accountId) {
        Res account = store.get("accounts", accountId);
        String key = r.type + " " + action;
        JsonObject out;
        switch (key) {
            case "shopping-carts checkout":
                out = checkout(r, account, body);
                break;
            case "shopping-carts apply-promotion":
                out = applyPromotion(r, account, text(body, "code"));
                break;
            case "cart-items cancel":
                if (!r.attrs.has("cancellable") || !r.attrs.get("cancellable").getAsBoolean()) {
                    return failure("This order can no longer be cancelled.");
                }
                r.attrs.addProperty("cancelled", Store.now());
                r.attrs.addProperty("cancellable", false);
                r.attrs.addProperty("delivery_status", "Cancelled");
                out = success(true);
                break;
            case "accounts purchase-subscription":
            case "accounts change-subscription":
                out = subscribe(account, body);
                break;
            case "accounts cancel-subscription":
                Res us = store.get(account.rels.get("subscription"));
                if (us == null) {
                    return failure("You have no subscription to cancel.");
                }
                if (us.str("cancelled_at") == null) {
                    us.attrs.addProperty("cancelled_at", Store.now());
                    us.attrs.addProperty("status", "cancelled");
                    Store.touch(us);
                }
                out = success(true);
                break;
            case "accounts purchase-credits":
                out = purchaseCredits(account, body);
                break;
            case "accounts change-email":
                out = changeEmail(account, text(body, "email"));
                break;
            case "devices register_campaign":
                String campaign = text(body, "campaign_id");
                if (campaign == null || campaign.isEmpty()) {
                    return failure("No campaign id was sent.");
                }
                r.attrs.addProperty("campaign_id", campaign);
                out = success(true);
                break;
            default:
                return null;
        }
        Store.touch(r);
        return out;
    }

    /**
     * The card token to charge: the one sent with the action, else the card named by
     * credit_card_id, the cart's card, or the account's default card. Null when there is none.
     */
    private String cardToken(JsonObject body, Res account, Res cart) {
        String sent = text(body, "card_token");
        if (sent != null && !sent.isEmpty()) {
            return sent;
        }
        Res card = store.get("credit-cards", text(body, "credit_card_id"));
        if (card == null && cart != null) {
            card = store.get(cart.rels.get("credit_card"));
        }
        if (card == null) {
            card = store.get(account.rels.get("default_credit_card"));
        }
        return card == null || !account.id.equals(card.owner) || card.removed() ? null : card.str("card_token");
    }

    /** Charges amountCents when above zero; the failure message, or null when paid. */
    private String charge(Res account, int amountCents, String token) {
        if (amountCents <= 0) {
            return null;
        }
        if (token == null) {
            return "Please add a payment method.";
        }
        return billing.charge(account.id, amountCents, token) ? null : "Your card was declined.";
    }

    private JsonObject checkout(Res cart, Res account, JsonObject body) {
        if (cart.str("purchased") != null) {
            return failure("This order has already been placed.");
        }
        recompute(cart);
        List<Res> items = store.children(cart, "shopping_cart", "cart-items");
        if (items.isEmpty()) {
            return failure("Your cart is empty.");
        }
        int total = cart.num("total");
        String token = cardToken(body, account, cart);
        String declined = charge(account, total, token);
        if (declined != null) {
            return failure(declined);
        }
        int credits = cart.num("credits");
        int cards = cart.num("subscription");
        account.attrs.addProperty("credits", account.num("credits") - credits);
        account.attrs.addProperty("subscription_cards", account.num("subscription_cards") - cards);
        List<String> paidWith = new ArrayList<>();
        if (total > 0) {
            paidWith.add("Card");
        }
        if (cards > 0) {
            paidWith.add(cards + " subscription card" + (cards == 1 ? "" : "s"));
        }
        if (credits > 0) {
            paidWith.add(credits + " credit" + (credits == 1 ? "" : "s"));
        }
        String payment = paidWith.isEmpty() ? "Free" : String.join(" + ", paidWith);
        for (Res item : items) {
            item.attrs.addProperty("payment", payment);
            item.attrs.addProperty("delivery_status", "Processing");
            item.attrs.addProperty("cancellable", true);
            Store.touch(item);
        }
        cart.attrs.addProperty("purchased", Store.now());
        if (cart.str("promo_code") != null) {
            redeemed.add(account.id + "|" + cart.str("promo_code"));
        }
        newCart(account);
        return success(true);
    }

    private JsonObject applyPromotion(Res cart, Res account, String code) {
        if (cart.str("purchased") != null) {
            return failure("This order has already been placed.");
        }
        code = code == null ? "" : code.toUpperCase();
        if (code.isEmpty()) {
            cart.attrs.remove("promo_code");
            cart.attrs.remove("promotion_message");
            cart.attrs.remove("short_promotion_message");
            return success(true);
        }
        JsonObject promo = promotion(code);
        if (promo == null || redeemed.contains(account.id + "|" + code)) {
            return success(false);
        }
        cart.attrs.addProperty("promo_code", code);
        cart.attrs.add("promotion_message", promo.get("message"));
        cart.attrs.add("short_promotion_message", promo.get("short_message"));
        return success(true);
    }

    private JsonObject subscribe(Res account, JsonObject body) {
        Res plan = store.get("subscriptions", text(body, "subscription_id"));
        if (plan == null) {
            return failure("Please choose a subscription.");
        }
        String declined = charge(account, plan.num("cost") + plan.num("processing_fee"), cardToken(body, account, null));
        if (declined != null) {
            return failure(declined);
        }
        Res us = store.get(account.rels.get("subscription"));
        if (us == null) {
            us = store.create("user-subscriptions", null, account.id);
            account.link("subscription", us);
        }
        ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
        String interval = plan.str("interval") == null ? "month" : plan.str("interval").toLowerCase();
        ZonedDateTime until = interval.startsWith("year") || interval.startsWith("annual") ? now.plusYears(1)
                : interval.startsWith("week") ? now.plusWeeks(1) : now.plusMonths(1);
        us.attrs.addProperty("status", "active");
        us.attrs.addProperty("valid_until", Store.format(until.toInstant()));
        us.attrs.remove("cancelled_at");
        us.link("subscription", plan);
        Store.touch(us);
        account.attrs.addProperty("subscription_cards", account.num("subscription_cards") + plan.num("free_cards"));
        account.attrs.addProperty("card_discount", plan.num("card_discount"));
        return success(true);
    }

    /** Credits cost a dollar each, less the percent of the highest tier the amount reaches. */
    private JsonObject purchaseCredits(Res account, JsonObject body) {
        int credits = body.has("credits") ? body.get("credits").getAsInt() : 0;
        if (credits <= 0) {
            return failure("Please choose an amount of credits.");
        }
        Res tier = store.get(account.rels.get("credit_tier"));
        if (tier == null) {
            Res config = store.get("app-configs", "default");
            tier = config == null ? null : store.get(config.rels.get("default_credit_tier"));
        }
        int percent = 0;
        int reached = -1;
        if (tier != null && tier.attrs.has("tiers")) {
            for (Map.Entry<String, JsonElement> t : tier.attrs.getAsJsonObject("tiers").entrySet()) {
                int threshold = Integer.parseInt(t.getKey());
                if (threshold <= credits && threshold > reached) {
                    reached = threshold;
                    percent = t.getValue().getAsJsonObject().get("percent").getAsInt();
                }
            }
        }
        int priceCents = (credits - percent * credits / 100) * 100;
        String declined = charge(account, priceCents, cardToken(body, account, null));
        if (declined != null) {
            return failure(declined);
        }
        account.attrs.addProperty("credits", account.num("credits") + credits);
        return success(true);
    }

    private JsonObject changeEmail(Res account, String email) {
        if (email == null || email.isEmpty()) {
            return failure("Please enter an email address.");
        }
        for (Res other : store.all("accounts")) {
            if (!other.id.equals(account.id) && email.equalsIgnoreCase(other.str("email"))) {
                return failure("That email address is already in use.");
            }
        }
        account.attrs.addProperty("email", email);
        return success(true);
    }

    /** The account whose email matches, ignoring case. */
    Res accountByEmail(String email) {
        for (Res a : store.all("accounts")) {
            if (email != null && email.equalsIgnoreCase(a.str("email"))) {
                return a;
            }
        }
        return null;
    }
}
