/*
 * Base for synced account models that point to a Product and a ProductModel. saveFromServer stores
 * each linked object through its own saveFromServer and keeps the instance it returns. A link the
 * server omits leaves the local reference as it is, and the parent chain runs afterward.
 */
package com.sylelia.feltcards.model.sync;

import com.activeandroid.annotation.Column;
import com.sylelia.feltcards.model.BaseModel;
import com.sylelia.feltcards.model.Product;
import com.sylelia.feltcards.model.ProductModel;
import com.gustavofao.jsonapi.Annotations.SerialName;

public abstract class ProductEntity extends SyncAccountModel {

    @SerialName("product")
    @Column(name = "product")
    public Product product;

    @SerialName("product_model")
    @Column(name = "product_model")
    public ProductModel productModel;

    @Override
    public void saveFromServer(BaseModel modelSrc) {
        ProductEntity productEntityScr = (ProductEntity) modelSrc;
        if (productEntityScr.product != null) {
            this.product = (Product) productEntityScr.product.saveFromServer();
        }
        if (productEntityScr.productModel != null) {
            this.productModel = (ProductModel) productEntityScr.productModel.saveFromServer();
        }

        super.saveFromServer(modelSrc);
    }

    /**
     * Returns null in this class. Only a subclass that overrides it gives a real copy.
     */
    public ProductEntity copy(){
        return null;
    }
}
