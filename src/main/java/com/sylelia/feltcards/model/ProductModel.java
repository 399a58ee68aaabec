/*
 * Purchasable model of a product, with price, stock window, transit range and shipping rules.
 * saveFromServer copies the server fields and saves the nested product and collection. The date
 * checks decide which days can ship or deliver, and setupAvailableServiceLevelsForDate uses the
 * delivery check to pick service levels for a send date. initBlackoutDates must run before any
 * date check, since the blackout lists start null.
 */
package com.sylelia.feltcards.model;

import com.activeandroid.annotation.Column;
import com.activeandroid.query.From;
import com.sylelia.feltcards.util.Callback;
import com.gustavofao.jsonapi.Annotations.SerialName;
import com.gustavofao.jsonapi.Annotations.Type;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTimeConstants;
import org.joda.time.LocalDate;

@com.activeandroid.annotation.Table(name = ProductModel.TABLE, id = "_id")
@Type(ProductModel.TYPE)
public class ProductModel extends BaseModel {
    public static final String INCLUDE_GET = "product";
    public static final String TYPE = "product-models";

    public static final String TABLE = "product_models";

    @Column(name = "product")
    @SerialName("product")
    public Product product;

    @Column(name = "product_collection")
    @SerialName("product_collection")
    public ProductCollection productCollection;

    @Column(name = "code")
    @SerialName("code")
    public String code;

    @Column(name = "name")
    @SerialName("name")
    public String name;

    @Column(name = "model_name")
    @SerialName("model_name")
    public String modelName;

    @Column(name = "description")
    @SerialName("description")
    public String description;

    @Column(name = "can_ship_international")
    @SerialName("can_ship_international")
    public boolean canShipInternational;

    @Column(name = "total")
    @SerialName("total")
    public float total;

    @Column(name = "list_price")
    @SerialName("list_price")
    public float listPrice;

    @Column(name = "max_transit_days")
    @SerialName("max_transit_days")
    public Integer maxTransitDays;

    @Column(name = "min_transit_days")
    @SerialName("min_transit_days")
    public Integer minTransitDays;

    @Column(name = "stock_date")
    @SerialName("stock_date")
    public LocalDate stockDate;

    @Column(name = "end_date")
    @SerialName("end_date")
    public LocalDate endDate;

    @Column(name = "lead_days")
    @SerialName("lead_days")
    public Integer leadDays;

    /**
     * Weekday indexes, Monday 0 through Sunday 6, held as numbers or as strings;
     * dateAvailableForShipping accepts either form.
     */
    @Column(name = "shipping_weekdays")
    @SerialName("shipping_weekdays")
    public List shippingWeekDays;

    @Column(name = "priority")
    @SerialName("priority")
    public Integer priority;

    @Column(name = "images")
    @SerialName("images")
    public Images images;

    /**
     * Filled only by initBlackoutDates; these lists have no columns.
     */
    private List<LocalDate> blackoutShippingDates;
    private List<LocalDate> blackoutDeliveryDates;

    @Override
    public void saveFromServer(BaseModel dto) {
        ProductModel model = (ProductModel) dto;

        code = model.code;
        name = model.name;
        modelName = model.modelName;
        description = model.description;
        canShipInternational = model.canShipInternational;
        total = model.total;
        listPrice = model.listPrice;
        maxTransitDays = model.maxTransitDays;
        minTransitDays = model.minTransitDays;
        stockDate = model.stockDate;
        images = model.images;
        endDate = model.endDate;
        leadDays = model.leadDays;
        shippingWeekDays = model.shippingWeekDays;
        priority = model.priority;

        // The saved nested records replace the parsed ones so the columns reference stored rows.
        if(model.product != null) {
            product = (Product) model.product.saveFromServer();
        }

        if(model.productCollection != null) {
            productCollection = (ProductCollection) model.productCollection.saveFromServer();
        }

        super.saveFromServer(dto);
    }

    public void initBlackoutDates() {
        blackoutShippingDates = BlackoutDate.fetchBlackoutShippingDates();
        blackoutDeliveryDates = BlackoutDate.fetchBlackoutDeliveryDates();
    }

    public void setupAvailableServiceLevelsForDate(final LocalDate date, final Callback<List<ProductModelServiceLevel>> callback) {
        // Levels are fetched by this model's local id and filtered inside the callback, which
        // passes the kept levels on to the caller's callback.
        ProductModelServiceLevel.Companion.fetchLevelsByProductModel(ProductModelServiceLevel.class, this.getId(), new Callback<List<ProductModelServiceLevel>>() {
            @Override
            public void call(List<ProductModelServiceLevel> result) {
                List<ProductModelServiceLevel> levels = new ArrayList<>();
                for (ProductModelServiceLevel product : result) {
                    // A level is dropped when it is null, when its maxOfDays is not positive, when
                    // either transit bound is null, or when maxOfDays lies outside minTransitDays
                    // to maxTransitDays inclusive; with bounds 2 and 5, a maxOfDays of 1 or 6 is
                    // dropped and 3 is kept.
                    if (product == null || product.maxOfDays() <= 0) continue;
                    int max = product.maxOfDays();
                    if (max == 0 || maxTransitDays == null) continue;
                    if (minTransitDays == null || (max < minTransitDays || max > maxTransitDays)) continue;

                    List<LocalDate> arrivalDates = product.estimatedArrivalDatesForDate(date);
                    // Each level is added at most once: the first arrival date that passes the
                    // delivery check and the Saturday rules adds it and breaks, while continue
                    // moves on to the next arrival date.
                    for (LocalDate arrivalDate : arrivalDates) {
                        if (dateAvailableForDelivery(arrivalDate)) {
                            // A Saturday arrival needs a Saturday level: an arrival the day after
                            // date accepts only OVERNIGHT_SATURDAY, and a later one only SATURDAY.
                            // Sending on a Friday for a Saturday arrival therefore keeps only an
                            // OVERNIGHT_SATURDAY level.
                            if (arrivalDate.getDayOfWeek() == DateTimeConstants.SATURDAY) {
                                LocalDate tomorrow = date;
                                if (tomorrow.plusDays(1).compareTo(arrivalDate) == 0) {
                                    if (!product.getServiceLevel().equalsIgnoreCase("OVERNIGHT_SATURDAY")) continue;
                                    levels.add(product);
                                    break;
                                } else {
                                    if (!product.getServiceLevel().equalsIgnoreCase("SATURDAY")) continue;
                                    levels.add(product);
                                    break;
                                }
                            } else {
                                // Arrivals on any other day never use the two Saturday levels.
                                if (product.getServiceLevel().equalsIgnoreCase("OVERNIGHT_SATURDAY") || product.getServiceLevel().equalsIgnoreCase("SATURDAY"))
                                    continue;
                                levels.add(product);
                                break;
                            }
                        }
                    }
                }
                callback.call(levels);
            }
        });
    }

    /**
     * A date can ship when dateAvailable passes, it is not a shipping blackout, its weekday index
     * is listed, and it lies strictly after today plus leadDays. A Wednesday gives getDayOfWeek 3,
     * so 2 or "2" must be listed; with leadDays 2, a date three days ahead passes and one two days
     * ahead fails.
     */
    public boolean dateAvailableForShipping(LocalDate date) {
        return dateAvailable(date) &&
                (!blackoutShippingDates.contains(date)) &&
                (shippingWeekDays.contains(date.getDayOfWeek() - 1) ||
                    shippingWeekDays.contains(String.valueOf(date.getDayOfWeek() - 1))) &&
                (leadDays == null ||
                    LocalDate.now().plusDays(leadDays).isBefore(date));
    }

    /**
     * Any day but Sunday that is not a delivery blackout; unlike shipping, the stock and end dates
     * are not checked.
     */
    public boolean dateAvailableForDelivery(LocalDate date) {
        return date.getDayOfWeek() != DateTimeConstants.SUNDAY &&
               !blackoutDeliveryDates.contains(date);
    }

    /**
     * Needs a stock date, a date strictly after today, and a date from stockDate through endDate
     * inclusive; a null endDate sets no upper limit.
     */
    private boolean dateAvailable(LocalDate date) {
        return stockDate != null &&
               date.isAfter(LocalDate.now()) &&
               (date.isEqual(stockDate) || date.isAfter(stockDate)) &&
               (endDate == null || date.isBefore(endDate) || date.equals(endDate));
    }

    public static List<ProductModel> getByProduct(Long id) {
        // Active models of one product, by the product's local id, highest priority first.
        return BaseModel.from(ProductModel.class)
                .where("product = ? and active = 1", id)
                .orderBy("priority DESC")
                .execute();
    }

    public boolean isShipping() {
        return product != null && product.isShipping();
    }

    public boolean isInsert() {
        return product != null && product.isInsert();
    }

    public static ProductModel getCashModel(int amount) {
        // Cash models use the code "c" followed by the amount, so an amount of 25 looks up "c25".
        return getByCode("c" + amount);
    }

    public static ProductModel getByCode(String code) {
        return BaseModel.from(ProductModel.class)
                .where("code = ?", code)
                .executeSingle();
    }

    public static void fetchProductModels(Long productId, Callback<List<ProductModel>> callback) {
        BaseModel.fetchAll(ProductModel.getModelsQuery(productId), callback);
    }

    public static From getModelsQuery(Long productId) {
        // A null product id gives null instead of a query, and fetchProductModels passes that on
        // to BaseModel.fetchAll.
        if(productId == null) return null;

        return BaseModel.from(ProductModel.class)
                .and("product = ?", productId);
    }
}
