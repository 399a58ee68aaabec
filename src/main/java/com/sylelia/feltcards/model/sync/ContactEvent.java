/*
 * Models a dated event of a contact, such as a birthday or an anniversary, stored locally and
 * exchanged with the server. saveFromServer copies the event fields and saves the linked contact
 * before the superclass saves the event. setEventType derives the name and annual flag from the
 * type. The two static lookups find a contact's birthday or anniversary event by the contact's row
 * id, which lets Contact reuse those events instead of duplicating them.
 */
package com.sylelia.feltcards.model.sync;

import android.provider.BaseColumns;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.sylelia.feltcards.enums.EventType;
import com.sylelia.feltcards.model.BaseModel;
import com.gustavofao.jsonapi.Annotations.SerialName;
import com.gustavofao.jsonapi.Annotations.Type;

import org.joda.time.LocalDate;

@Type(ContactEvent.TYPE)
@Table(name = ContactEvent.TABLE, id = BaseColumns._ID)
public class ContactEvent extends SyncModel {

    /**
     * The local table name uses an underscore, while the server type uses a hyphen.
     */
    public static final String TABLE = "contact_events";
    public static final String TYPE = "contact-events";

    ///////////////////////////////
    // Columns
    ///////////////////////////////
    @Column(name = "contact")
    @SerialName("contact")
    public Contact contact;

    @Column(name = "name")
    @SerialName("name")
    public String name;

    @Column(name = "annual")
    @SerialName("annual")
    public boolean annual;

    @Column(name = "event_type")
    @SerialName("event_type")
    public EventType eventType;

    @Column(name = "event_date")
    @SerialName("event_date")
    public LocalDate eventDate;

    @Column(name = "month")
    @SerialName("month")
    public Integer month;

    @Column(name = "day")
    @SerialName("day")
    public Integer day;

    //////////////////////////////
    // Constructors
    //////////////////////////////
    public ContactEvent() {
		super();
    }

	////////////////////////////////////
	// Parent Methods
	////////////////////////////////////

	@Override
	public void saveFromServer(BaseModel serverModel) {
		ContactEvent server = (ContactEvent) serverModel;

		name = server.name;
		annual = server.annual;
		eventType = server.eventType;
		eventDate = server.eventDate;
		month = server.month;
		day = server.day;

		// A null contact from the server keeps the current link.
		if (server.contact != null) {
			contact = (Contact) server.contact.saveFromServer();
		}

		super.saveFromServer(serverModel);
	}

    //////////////////////////
    // Dynamic Methods
    //////////////////////////

    public void setEventType(EventType eventType) {
		this.eventType = eventType;
		// Overwrites name and annual, so any custom name set before this call is replaced.
		name = eventType.getName();
		annual = eventType.getAnnual();
    }

	public static ContactEvent getFirstBirthdayEvent(Long contactId) {
		// Compares against the stored enum name; if several birthday events exist, executeSingle
		// still returns just one.
		return from(ContactEvent.class).where("contact = ?", contactId).and("event_type = 'BIRTHDAY'").executeSingle();
	}

    public static ContactEvent getAnniversaryEvent(Long contactId) {
        return from(ContactEvent.class).where("contact = ?", contactId).and("event_type = 'ANNIVERSARY'").executeSingle();
    }

    @Override
    public DependentList getDependents() {
        // Reports the linked contact as a dependent, alongside the superclass's own dependents.
        return super.getDependents().put(contact);
    }
}
