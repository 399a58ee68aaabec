// Replacement server standing in for the app's backend, written from the app's callers: the resource types it serves.
package stub.server;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Every JSON:API type the app registers, with the wire names of its attributes and relationships.
 * Attribute specs: a leading '=' marks a value the server owns (the client cannot write it).
 * Relationship specs: "name>target" to-one, "name>target[]" to-many, target "*" takes the type the
 * linkage names; "name<child1|child2.key" is derived from the children whose "key" points here
 * (add "[]" for to-many).
 */
final class Schema {
    enum Access { CATALOGUE, DEVICE, ACCOUNT, OWNED, OWNED_READ_ONLY }

    static final class Rel {
        final String name;
        final String target;
        final boolean many;
        final String[] children;
        final String backKey;

        Rel(String spec) {
            many = spec.endsWith("[]");
            String s = many ? spec.substring(0, spec.length() - 2) : spec;
            int derived = s.indexOf('<');
            if (derived > 0) {
                name = s.substring(0, derived);
                String rest = s.substring(derived + 1);
                int dot = rest.lastIndexOf('.');
                children = rest.substring(0, dot).split("\\|");
                backKey = rest.substring(dot + 1);
                target = null;
            } else {
                int arrow = s.indexOf('>');
                name = s.substring(0, arrow);
                target = s.substring(arrow + 1);
                children = null;
                backKey = null;
            }
        }

        boolean derived() {
            return children != null;
        }
    }

    static final class Kind {
        final String type;
        final Access access;
        final Set<String> attrs = new HashSet<>();
        final Set<String> serverOwned = new HashSet<>();
        final Map<String, Rel> rels = new LinkedHashMap<>();

        Kind(String type, Access access, String attrSpec, String relSpec) {
            this.type = type;
            this.access = access;
            for (String a : split(attrSpec)) {
                String name = a.startsWith("=") ? a.substring(1) : a;
                attrs.add(name);
                if (a.startsWith("=") || access == Access.ACCOUNT || access == Access.OWNED_READ_ONLY) {
                    serverOwned.add(name);
                }
            }
            for (String r : split(relSpec)) {
                Rel rel = new Rel(r);
                rels.put(rel.name, rel);
            }
        }

        boolean owned() {
            return access == Access.OWNED || access == Access.OWNED_READ_ONLY;
        }
    }

    private static final Map<String, Kind> KINDS = new LinkedHashMap<>();
    private static final Map<String, String> CATEGORY_OF_FRONTS = new HashMap<>();

    static {
        Access c = Access.CATALOGUE;
        Access o = Access.OWNED;
        def("accounts", Access.ACCOUNT, "email name intercom_hash card_discount subscription_cards credits contact_groups",
                "default_credit_card>credit-cards default_address>addresses subscription>user-subscriptions credit_tier>credit-tiers shopping_cart>shopping-carts designs>*[]");
        def("app-configs", c, "stripe_key s3_bucket_info pen_last_modified pen_last_modified_v2 envelope_guides_url envelope_url card_guides",
                "default_credit_tier>credit-tiers table_advertisement>advertisements add_to_order_advertisement>advertisements checkout_advertisement>advertisements");
        def("advertisements", c, "text image deep_link_info force_login tags", "");
        def("home-screens", c, "=upcoming_holiday_name =upcoming_holiday_date",
                "right_advertisement>advertisements top_advertisement>advertisements left_advertisement>advertisements");
        def("pens", c, "slidev1 slidev2 slidev3 slidev4 slidev5 slidev6 minballptthick maxballptthick ballpointcurvesensvalue reversefeltmaxvalue"
                + " level enddotwidth default_zoom_scale max_zoom_scale default_zoom_on device style platform product", "");
        def("subscriptions", c, "name cost processing_fee terms interval free_cards credit_discount priority card_discount marketing", "");
        def("user-subscriptions", Access.OWNED_READ_ONLY, "status cancelled_at valid_until", "subscription>subscriptions");
        def("credit-tiers", c, "name tiers", "");
        def("credit-cards", o, "card_token exp_month exp_year last_four is_default brand", "account>accounts");
        def("countries", c, "code name", "");
        def("currency-rates", c, "symbol code rate", "");
        def("products", c, "code top_level_product product_name order_class priority description images", "design_types>design-type-displays[]");
        def("product-models", c, "code name model_name description can_ship_international total list_price max_transit_days min_transit_days"
                + " stock_date end_date lead_days shipping_weekdays priority images", "product>products product_collection>product-collections");
        def("product-collections", c, "product_collection_name product_collection_description images tags",
                "items<product-collection-items.product_collection[]");
        def("product-collection-items", c, "priority", "product_collection>product-collections product>products product_model>product-models");
        def("product-model-service-levels", c, "service_level list_price service_name days", "product_model>product-models");
        def("blackout-dates", c, "shipping_date delivery_date", "");
        def("carriers", c, "provider_name account_ids", "");
        def("design-type-displays", c, "title name category image_urls deep_link_info priority", "");
        def("greeting-categories", c, "name priority priorities style", "parent>greeting-categories designs>greeting-fronts[]");
        def("photo-frame-categories", c, "name priority priorities style description color", "designs>photo-frame-fronts[]");
        def("greeting-fronts", c, "name image_url edit_settings", "designer>designers back>greeting-backs");
        def("photo-frame-fronts", c, "name image_url edit_settings", "designer>designers back>photo-frame-backs");
        def("greeting-backs", c, "name image_url edit_settings", "");
        def("photo-frame-backs", c, "name image_url edit_settings", "");
        def("designers", c, "name url", "");
        def("devices", Access.DEVICE, "app_version os_version platform hardware push_notification_token =campaign_id",
                "shown_advertisements>advertisements[] pending_cart_items>cart-items[]");
        def("shopping-carts", o, "=total =subtotal subscription credits =purchased =promo_code =short_promotion_message =promotion_message",
                "account>accounts credit_card>credit-cards cart_items<cart-items.shopping_cart[]");
        def("cart-items", o, "=formatted_description =subtotal =cancellable =cancelled =payment =delivery_status =fees",
                "account>accounts shopping_cart>shopping-carts orders<mail-orders|shipping-orders|insert-orders.cart_item[]");
        String orderRels = "delivery_method>* cart_item>cart-items product>products product_entity>* product_model>product-models";
        def("mail-orders", o, "order_type fees", orderRels);
        def("shipping-orders", o, "order_type fees", orderRels);
        def("insert-orders", o, "order_type fees", orderRels + " parent_order>*");
        def("envelopes", o, "arrive_by_date mail_by_date =image_filename =return_image_filename =recipient_image_filename"
                + " =return_handwriting_filename =recipient_handwriting_filename =bucket blank apply_postage return_point_data"
                + " recipient_point_data recipient_edit_settings return_edit_settings", "account>accounts contact>contacts");
        def("shipments", o, "arrive_by_date mail_by_date =provider_shipment_id =provider_rate_id =provider_transaction_id =provider_cost"
                + " =delivered_at =shipped_at =tracking_number =label_url =tracking_status",
                "account>accounts contact>contacts product_model_service_level>product-model-service-levels product_model>product-models carrier>carriers");
        def("accordions", o, "title state draft old_id old_uuid",
                "account>accounts product>products product_model>product-models panels<accordion-panels.accordion[]");
        def("accordion-panels", o, "idx", "accordion>accordions"
                + " front_side<accordion-panel-sides|accordion-photo-panel-sides.front_side_panel"
                + " back_side<accordion-panel-sides|accordion-photo-panel-sides.back_side_panel");
        String sideAttrs = "edit_settings point_data blank =bucket =generated_image_filename =handwriting_image_filename";
        String sideRels = "design>* front_side_panel>accordion-panels back_side_panel>accordion-panels";
        def("accordion-panel-sides", o, sideAttrs, sideRels);
        def("accordion-photo-panel-sides", o, sideAttrs + " =photo_filename =full_photo_filename", sideRels);
        def("contacts", o, "name first_name middle_name last_name title address1 address2 address3 company_name city zipcode state groups"
                + " birthday anniversary =bucket =raw_image_filename =handwriting_image_filename public point_data email_addresses"
                + " phone_numbers relations sources edit_settings old_id old_uuid",
                "account>accounts country>countries addresses>addresses[] default_address>addresses events<contact-events.contact[]");
        def("addresses", o, "address address1 address2 name city state zipcode residential international point_data text edit_settings image",
                "account>accounts country>countries");
        def("contact-events", o, "name annual event_type event_date month day", "contact>contacts");

        CATEGORY_OF_FRONTS.put("greeting-fronts", "greeting-categories");
        CATEGORY_OF_FRONTS.put("photo-frame-fronts", "photo-frame-categories");
    }

    private Schema() {
    }

    private static void def(String type, Access access, String attrs, String rels) {
        KINDS.put(type, new Kind(type, access, attrs, rels));
    }

    private static Iterable<String> split(String spec) {
        return spec.isEmpty() ? new HashSet<>() : Arrays.asList(spec.trim().split("\\s+"));
    }

    static Kind kind(String type) {
        return KINDS.get(type);
    }

    static Iterable<Kind> kinds() {
        return KINDS.values();
    }

    /** The category type whose "designs" list the fronts of this type, for filter[categories]. */
    static String categoryOf(String frontType) {
        return CATEGORY_OF_FRONTS.get(frontType);
    }
}
