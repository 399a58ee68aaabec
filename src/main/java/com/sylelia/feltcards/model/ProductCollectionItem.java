/*
 * Entry of a product collection that points at a product or a product model. saveFromServer stores
 * the nested product and model first, then sets the collection. An item saved from
 * ProductCollection.saveFromServer arrives with parentProductCollection, featured and sortOrder
 * already set and copies them, while a standalone item saves its own collection. The static
 * queries read items back by parent or by the featured flag.
 */
package com.sylelia.feltcards.model;

import com.activeandroid.annotation.Column;
import com.sylelia.feltcards.util.Callback;
import com.gustavofao.jsonapi.Annotations.SerialName;
import com.gustavofao.jsonapi.Annotations.Type;

import java.util.List;

@com.activeandroid.annotation.Table(name = "product_collection_items", id = "_id")
@Type(ProductCollectionItem.TYPE)
public class ProductCollectionItem extends BaseModel {
    public static final String TYPE = "product-collection-items";

    public final static String INCLUDE_GET = "product_collection";

    @Column(name = "product_collection")
    @SerialName("product_collection")
    public ProductCollection productCollection;

    @Column(name = "product")
    @SerialName("product")
    public Product product;

    @Column(name = "product_model")
    @SerialName("product_model")
    public ProductModel productModel;

    @Column(name = "priority")
    @SerialName("priority")
    public Integer priority;

    /**
     * Set only by the owning collection's save, never read from JSON.
     */
    @Column(name = "parent_product_collection")
    public ProductCollection parentProductCollection;

    @Column(name = "sort_order")
    public int sortOrder;

    @Column(name = "featured")
    public boolean featured;

    @Override
    public void saveFromServer(BaseModel dto) {
        ProductCollectionItem item = (ProductCollectionItem) dto;
        this.priority = item.priority;

        Product product = item.product;
        ProductModel productModel = item.productModel;

        // The saved instances that are returned, not the parsed ones, are kept so the references
        // point at stored rows.
        if (product != null) this.product = (Product) product.saveFromServer();
        if (productModel != null) {
            this.productModel = (ProductModel) productModel.saveFromServer();
        }

        // An item saved from its collection's items takes that collection, so the collection's
        // own items are not saved again in a loop.
        if(item.productCollection != null && item.parentProductCollection == null)
            this.productCollection = (ProductCollection) item.productCollection.saveFromServer();
        if(item.parentProductCollection != null) {
            // The parent also becomes productCollection, so both columns hold the same collection.
            this.productCollection = this.parentProductCollection = item.parentProductCollection;
            this.featured = item.featured;
            this.sortOrder = item.sortOrder;
        }

        super.saveFromServer(dto);
    }

    public static List<ProductCollectionItem> getByParentProductCollection(Long id) {
        // Active items of one parent, highest priority first; sortOrder plays no part in the
        // order.
        return BaseModel.from(ProductCollectionItem.class)
                .where("parent_product_collection = ? AND active = 1", id)
                .orderBy("priority DESC").execute();
    }

    public static void getFeatureCollectionItems(Callback<List<ProductCollectionItem>> cb) {
        // The query runs on the calling thread and the callback fires before this method returns;
        // only items that are featured, not deleted and active are included.
        cb.call(BaseModel.from(ProductCollectionItem.class)
                .where("featured = ?", true)
                .and("deleted = ?", false)
                .and("active = ?", true)
                .orderBy("priority DESC")
                .execute());
    }
}
