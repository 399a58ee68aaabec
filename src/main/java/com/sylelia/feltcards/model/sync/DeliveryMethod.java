/*
 * Ties a delivery to a contact, with arrive-by and mail-by dates. saveFromServer saves the
 * server's contact before the superclass saves this row, and getDependents reports that contact.
 */
package com.sylelia.feltcards.model.sync;

import com.activeandroid.annotation.Column;
import com.sylelia.feltcards.model.BaseModel;
import com.sylelia.feltcards.model.sync.orders.Order;
import com.gustavofao.jsonapi.Annotations.SerialName;

import org.joda.time.DateTime;

public class DeliveryMethod extends SyncAccountModel {

	public static final String INCLUDE_GET = "contacts";

	@Column(name = "contact")
	@SerialName("contact")
	public Contact contact;

    @Column(name = "arrive_by_date")
    @SerialName("arrive_by_date")
    public DateTime arriveByDate;

    @Column(name = "mail_by_date")
    @SerialName("mail_by_date")
    public DateTime mailByDate;

    @Override
	public void saveFromServer(BaseModel serverModel) {
		DeliveryMethod server = (DeliveryMethod) serverModel;

		if (server.contact != null) {
			contact = (Contact) server.contact.saveFromServer();
		}

		super.saveFromServer(serverModel);
	}

	@Override
	public DependentList getDependents() {
		return super.getDependents().put(contact);
	}

	@Override
	public boolean syncable() {
		// Syncable only if the base check passes, an Order is found for this method and that order
		// is itself syncable; with no order, it never syncs.
		Order order = Order.get(this);
		return super.syncable() && order != null && order.syncable();
	}
}
