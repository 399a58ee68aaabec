/*
 * Keeps one physical shipment as a local row and a JSON API resource. It holds provider ids and
 * cost, shipping and delivery times, tracking data, and links to a service level, a product model
 * and a carrier. saveFromServer writes the server's values over the local ones, stores each linked
 * object through that object's own sync, and then hands off to the parent chain.
 */
package com.sylelia.feltcards.model.sync;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.sylelia.feltcards.model.BaseModel;
import com.sylelia.feltcards.model.Carrier;
import com.sylelia.feltcards.model.ProductModel;
import com.sylelia.feltcards.model.ProductModelServiceLevel;
import com.gustavofao.jsonapi.Annotations.SerialName;
import com.gustavofao.jsonapi.Annotations.Type;

import org.joda.time.DateTime;

@Table(name = "shipments", id = "_id")
@Type("shipments")
public class Shipment extends DeliveryMethod {

    public static final String TYPE = "shipments";

    @SerialName("product_model_service_level")
    @Column(name = "product_model_service_level")
    public ProductModelServiceLevel serviceLevel;

    @SerialName("provider_shipment_id")
    @Column(name = "provider_shipment_id")
    public String providerShipmentId;

    @SerialName("provider_rate_id")
    @Column(name = "provider_rate_id")
    public String providerRateId;

    @SerialName("provider_transaction_id")
    @Column(name = "provider_transaction_id")
    public String providerTransactionId;

    /**
     * Nullable Integer, so a cost the server leaves out is stored as null rather than 0.
     */
    @SerialName("provider_cost")
    @Column(name = "provider_cost")
    public Integer providerCost;

    @SerialName("delivered_at")
    @Column(name = "delivered_at")
    public DateTime deliveredAt;

    @SerialName("shipped_at")
    @Column(name = "shipped_at")
    public DateTime shippedAt;

    @SerialName("tracking_number")
    @Column(name = "tracking_number")
    public String trackingNumber;

    @SerialName("label_url")
    @Column(name = "label_url")
    public String labelUrl;

    @SerialName("tracking_status")
    @Column(name = "tracking_status")
    public String trackingStatus;

    @SerialName("product_model")
    @Column(name = "product_model")
    public ProductModel productModel;

    @SerialName("carrier")
    @Column(name = "carrier")
    public Carrier carrier;

    @Override
    public void saveFromServer(BaseModel modelSrc) {
        // modelSrc must be a Shipment, or the cast throws ClassCastException.
        Shipment shipmentSrc = (Shipment) modelSrc;

        // These plain fields are overwritten even when the server sends null, which clears them
        // locally. The three linked objects below work differently.
        providerShipmentId = shipmentSrc.providerShipmentId;
        providerRateId = shipmentSrc.providerRateId;
        providerTransactionId = shipmentSrc.providerTransactionId;
        providerCost = shipmentSrc.providerCost;
        deliveredAt = shipmentSrc.deliveredAt;
        shippedAt = shipmentSrc.shippedAt;
        // Both dates come from the server, so any mail-by date set on this device is replaced.
        mailByDate = shipmentSrc.mailByDate;
        arriveByDate = shipmentSrc.arriveByDate;

        trackingNumber = shipmentSrc.trackingNumber;
        labelUrl = shipmentSrc.labelUrl;
        trackingStatus = shipmentSrc.trackingStatus;

        // The service level, product model and carrier are stored through their own sync. When
        // the server omits one, the current local reference is kept.
        if (shipmentSrc.serviceLevel != null) {
            serviceLevel = (ProductModelServiceLevel) shipmentSrc.serviceLevel.saveFromServer();
        }
        if (shipmentSrc.productModel != null) {
            productModel = (ProductModel) shipmentSrc.productModel.saveFromServer();
        }
        if (shipmentSrc.carrier != null) {
            carrier = (Carrier) shipmentSrc.carrier.saveFromServer();
        }

        // Called last so that the parent runs with all shipment fields and links already set.
        super.saveFromServer(modelSrc);
    }

}
