/*
 * Product collection saved from server JSON together with its items. The collection's own fields
 * are copied and saved first. Then each item is given this collection as parent, its position and
 * the featured flag, and saved in turn. items and tags have no columns and exist only on the
 * parsed copy.
 */
package com.sylelia.feltcards.model;

import com.activeandroid.annotation.Column;
import com.gustavofao.jsonapi.Annotations.SerialName;
import com.gustavofao.jsonapi.Annotations.Type;

import java.util.List;

@com.activeandroid.annotation.Table(name = "product_collections", id = "_id")
@Type(ProductCollection.TYPE)
public class ProductCollection extends BaseModel {
    public static final String TYPE = "product-collections";

    public final static String INCLUDE_GET = "items";

    @Column(name = "product_collection_name")
    @SerialName("product_collection_name")
    public String name;

    @Column(name = "product_collection_description")
    @SerialName("product_collection_description")
    public String description;

    @Column(name = "images")
    @SerialName("images")
    public Images images;

    @SerialName("items")
    public List<ProductCollectionItem> items;

    @SerialName("tags")
    public List<String> tags;

    @Override
    public void saveFromServer(BaseModel dto) {
        ProductCollection collection = (ProductCollection) dto;

        this.name = collection.name;
        this.description = collection.description;
        this.images = collection.images;

        // Runs before the items loop, so the collection is saved before the items reference it as
        // their parent.
        super.saveFromServer(dto);

        if(collection.items != null) {
            // Positions start at 1: three items get sortOrder 1, 2 and 3 in list order.
            int sortOrder = 0;
            for (ProductCollectionItem item : collection.items) {
                // The featured tag marks every item of the collection; without it, each item keeps
                // its own flag.
                if(collection.tags != null && collection.tags.contains("featured"))
                    item.featured = true;
                item.sortOrder = ++sortOrder;
                item.parentProductCollection = this;
                item.saveFromServer();
            }
        }
    }
}
