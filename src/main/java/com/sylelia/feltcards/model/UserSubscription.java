/*
 * Stores a user's subscription as a local table row and as a JSON:API resource: its status, linked
 * subscription, cancellation time and expiry time. A row is refreshed from a model parsed from the
 * server.
 */
package com.sylelia.feltcards.model;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.gustavofao.jsonapi.Annotations.SerialName;
import com.gustavofao.jsonapi.Annotations.Type;

import org.joda.time.DateTime;

@Type("user-subscriptions")
@Table(id = "_id", name = "user_subscriptions")
public class UserSubscription extends BaseModel {
	public static final String TYPE = "user-subscriptions";

	@SerialName("status")
	@Column(name = "status")
	public String status;
	
	@SerialName("subscription")
	@Column(name = "subscription")
	public Subscription subscription;
	
	@SerialName("cancelled_at")
	@Column(name = "cancelled_at")
	public DateTime cancelledAt;
	
	@SerialName("valid_until")
	@Column(name = "valid_until")
	public DateTime validUntil;
	
	@Override
	public void saveFromServer(BaseModel model) {
		// The cast is unchecked, so the argument must be a UserSubscription. The plain fields are
		// copied first and the parent call runs last, once every field here is set.
		UserSubscription userSubscription = (UserSubscription) model;

		cancelledAt = userSubscription.cancelledAt;
		validUntil = userSubscription.validUntil;
		status = userSubscription.status;
		
		// The linked subscription becomes whatever its own no-argument saveFromServer returns. If
		// the server sent none, the local link is cleared.
		if(userSubscription.subscription != null){
			subscription = (Subscription) userSubscription.subscription.saveFromServer();
		} else {
			subscription = null;
		}
		
		super.saveFromServer(model);
	}

}
