/*
 * Product record saved from server JSON. saveFromServer copies each scalar field, saves every
 * design type entry and keeps its id, then hands off to the base save. The is* helpers classify a
 * product by its code or by the suffix of its order class name.
 */
package com.sylelia.feltcards.model;

import com.activeandroid.annotation.Column;
import com.gustavofao.jsonapi.Annotations.SerialName;
import com.gustavofao.jsonapi.Annotations.Type;

import java.util.ArrayList;
import java.util.List;

@com.activeandroid.annotation.Table(name = Product.TABLE, id = "_id")
@Type(Product.TYPE)
public class Product extends BaseModel {
    public static final String TABLE = "products";

    public final static String INCLUDE_GET = "design_types";

    public static final String TYPE = "products";

    @Column(name = "code")
    @SerialName("code")
    public String code;

    @Column(name = "top_level_product")
    @SerialName("top_level_product")
    public boolean topLevelProduct;

    @Column(name = "name")
    @SerialName("product_name")
    public String name;

    @Column(name = "order_class")
    @SerialName("order_class")
    public String orderClass;

    @Column(name = "priority")
    @SerialName("priority")
    public Integer priority;

    @Column(name = "description")
    @SerialName("description")
    public String description;

    /**
     * Raw list holding the ids of the saved DesignTypeDisplay entries, filled by saveFromServer.
     */
    @Column(name = "design_types")
    @SerialName("design_types")
    public List designTypes = new ArrayList<>();

    @Column(name = "images")
    public Images images;

    @Override
    public void saveFromServer(BaseModel dto) {
        Product model = (Product) dto;

        code = model.code;
        name = model.name;
        priority = model.priority;
        description = model.description;
        orderClass = model.orderClass;
        images = model.images;
        topLevelProduct = model.topLevelProduct;

        if(model.designTypes != null) {
            for (int i=0; i < model.designTypes.size();i++) {
                // An entry that is not a DesignTypeDisplay, or whose save throws, is skipped and
                // the loop goes on to the next entry.
                try {
                    DesignTypeDisplay designType = ((DesignTypeDisplay)model.designTypes.get(i));
                    designType.saveFromServer();
                    designTypes.add(designType.id);
                }
                catch (Exception e) {
                }
            }
        }

        super.saveFromServer(dto);
    }

    /**
     * Codes are compared exactly ("c" cash, "f" flower, "gc" gift card), and a null code gives
     * false; ProductModel.getCashModel builds model codes on the same "c" prefix.
     */
    public boolean isCash() {
        return "c".equals(code);
    }

    public boolean isFlower() {
        return "f".equals(code);
    }

    public boolean isGiftCard() {
        return "gc".equals(code);
    }

    public boolean isShipping() {
        // Suffix match, so any order class name ending in ShippingOrder counts; a null order class
        // gives false.
        return orderClass != null && orderClass.endsWith("ShippingOrder");
    }

    public boolean isInsert() {
        return orderClass != null && orderClass.endsWith("InsertOrder");
    }
}
