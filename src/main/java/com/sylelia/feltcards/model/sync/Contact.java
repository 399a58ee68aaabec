/*
 * Stores a contact both as a local ActiveAndroid row and as a JSON:API resource exchanged with the
 * server. saveFromServer copies the server fields onto the local row and saves the nested country
 * and default address. After the superclass has saved the row, it links the addresses, saves the
 * events and keeps one birthday and one anniversary event in step with those dates. beforeUpdate
 * refreshes the serialized point data and address list from local storage. Two image sync statuses
 * drive S3 uploads: resetS3 flags them, fetchNeedsS3Sync finds pending rows and resetS3SyncStatus
 * returns InProgress rows to NeedSync.
 */
package com.sylelia.feltcards.model.sync;

import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Base64;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.sylelia.feltcards.api.service.S3Service;
import com.sylelia.feltcards.enums.EventType;
import com.sylelia.feltcards.enums.SyncStatus;
import com.sylelia.feltcards.model.BaseModel;
import com.sylelia.feltcards.model.Country;
import com.sylelia.feltcards.model.WritingPoints;
import com.sylelia.feltcards.model.dto.EditSettings;
import com.sylelia.feltcards.util.Utils;
import com.gustavofao.jsonapi.Annotations.SerialName;
import com.gustavofao.jsonapi.Annotations.Type;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

import timber.log.Timber;

@Type(Contact.TYPE)
@Table(name = "contacts", id = BaseColumns._ID)
public class Contact extends SyncAccountModel {

	public final static String TYPE = "contacts";
	/**
	 * Comma-separated related resources, naming the events, addresses and default_address fields
	 * below.
	 */
	public final static String INCLUDE_GET = "events,addresses,default_address";

	///////////////////////////
	// Columns
	///////////////////////////
	@Column(name = "name")
	@SerialName("name")
	public String name;

	@Column(name = "first_name")
	@SerialName("first_name")
	public String firstName;

	@Column(name = "middle_name")
	@SerialName("middle_name")
	public String middleName;

	@Column(name = "last_name")
	@SerialName("last_name")
	public String lastName;

	@Column(name = "title")
	@SerialName("title")
	public String title;

	@Column(name = "address_1")
	@SerialName("address1")
	public String address_1;

	@Column(name = "address_2")
	@SerialName("address2")
	public String address_2;

	@Column(name = "address_3")
	@SerialName("address3")
	public String address_3;

	@Column(name = "company_name")
	@SerialName("company_name")
	public String companyName;

	@Column(name = "city")
	@SerialName("city")
	public String city;

	@Column(name = "zipcode")
	@SerialName("zipcode")
	public String zipcode;

	@Column(name = "state")
	@SerialName("state")
	public String state;

	@Column(name = "country")
	@SerialName("country")
	public Country country;

	@Column(name = "groups")
	@SerialName("groups")
	public List<String> groups = new ArrayList<>();

	@Column(name = "birthday")
	@SerialName("birthday")
	public DateTime birthday;

	@Column(name = "writing_image", index = false)
	public String writingImage; // client side

	@Column(name = "only_writing_image", index = false)
	public String onlyWritingImage; // client side

	@Column(name = "image_loading", index = false)
	public boolean imageLoading = false;

	@Column(name = "bucket")
	@SerialName("bucket")
	public String bucket;

	@Column(name = "raw_image_filename")
	@SerialName("raw_image_filename")
	public String rawImageFilename;

	@Column(name = "image_filename")
	@SerialName("handwriting_image_filename")
	public String imageFilename;

	@Column(name = "is_public")
	@SerialName("public")
	public boolean isPublic;

	/**
	 * Row id of the local WritingPoints record; it has no SerialName, so the server sees the
	 * points only through pointData.
	 */
	@Column(name = "writing_points_id")
	public Long writingPointsId;

	/**
	 * Has no Column, so it is never stored locally; it carries the points as NO_WRAP Base64,
	 * filled by beforeUpdate and read by saveFromServer.
	 */
	@SerialName("point_data")
	public String pointData;

	/**
	 * Both statuses start as Synced, and isS3Synced needs both Synced; the queries below compare
	 * them against names such as 'NeedSync' and 'InProgress'.
	 */
	@Column(name = "writing_image_sync_status", index = true)
	public SyncStatus writingImageSyncStatus = SyncStatus.Synced;

	@Column(name = "only_writing_image_sync_status", index = true)
	public SyncStatus onlyWritingImageSyncStatus = SyncStatus.Synced;

	/**
	 * Not a column; beforeUpdate rebuilds it from the address table each time.
	 */
	@SerialName("addresses")
	public List<Address> addresses = new ArrayList<>();

	@Column(name = "default_address")
	@SerialName("default_address")
	public Address defaultAddress;

	@SerialName("events")
	public List<ContactEvent> events = new ArrayList<>();

	@Column(name = "email_addresses")
	@SerialName("email_addresses")
	public List<String> emailAddresses = new ArrayList<>();

	@Column(name = "phone_numbers")
	@SerialName("phone_numbers")
	public List<String> phoneNumbers = new ArrayList<>();

	@Column(name = "anniversary")
	@SerialName("anniversary")
	public DateTime anniversary;

	@Column(name = "relations")
	@SerialName("relations")
	public List<String> relations = new ArrayList<>();

	@Column(name = "sources")
	@SerialName("sources")
	public Map<String, String> sources = new HashMap<>();

	/**
	 * Stored under the writing_text column but exchanged as edit_settings.
	 */
	@Column(name = "writing_text")
	@SerialName("edit_settings")
	public EditSettings editSettings;

	@SerialName("old_id")
	public String oldId;

	@SerialName("old_uuid")
	public String oldUUId;

	///////////////////////////
	// Constructors
	///////////////////////////
	public Contact() {
		super();
	}

	@Override
	public void saveFromServer(BaseModel serverModel) {
		// The argument must be a Contact; any other model throws ClassCastException here.
		Contact server = (Contact) serverModel;

		name = server.name;
		firstName = server.firstName;
		middleName = server.middleName;
		lastName = server.lastName;
		city = server.city;
		zipcode = server.zipcode;
		state = server.state;
		imageFilename = server.imageFilename;
		rawImageFilename = server.rawImageFilename;
        bucket = server.bucket;
        editSettings = server.editSettings;

		address_1 = server.address_1;
		address_2 = server.address_2;
		address_3 = server.address_3;
		companyName = server.companyName;

		// Lists and maps are assigned by reference, so this contact holds the same collection
		// objects as the server model.
		groups = server.groups;
		birthday = server.birthday;
		anniversary = server.anniversary;
		emailAddresses = server.emailAddresses;
        relations = server.relations;
        sources = server.sources;
		phoneNumbers = server.phoneNumbers;
		isPublic = server.isPublic;

		// A null country from the server leaves the local country as it was instead of clearing
		// it; the default address below is handled the same way.
		if (server.country != null) {
			country = (Country) server.country.saveFromServer();
		}

		if (server.defaultAddress != null) {
			// A blank name, or the literal text "null", falls back to the contact name that was
			// just copied from the server.
			if (TextUtils.isEmpty(server.defaultAddress.name) || server.defaultAddress.name.equalsIgnoreCase("null")) {
				server.defaultAddress.name = this.name;
			}
            defaultAddress = (Address) server.defaultAddress.saveFromServer();
		}

        // Points are imported only when no local WritingPoints row is linked yet, so server data
        // never replaces points already held locally.
        if (writingPointsId == null && Utils.isNotEmpty(server.pointData)) {
            WritingPoints points = WritingPoints.load(writingPointsId);
            if (points == null) {
                points = new WritingPoints();
            }

            points.points = Base64.decode(server.pointData, Base64.NO_WRAP);
            // save returns the new row id, which becomes the link that beforeUpdate later reads.
            writingPointsId = points.save();
        }

		// The address and event work below reads getId(), so it runs only after the superclass has
		// saved this row.
		super.saveFromServer(serverModel);

        // This needs to be called after super.saveFromServer(serverModel)
        if (server.defaultAddress != null) {
            // defaultAddress is non-null here because it was assigned from the server's address
            // above under the same condition.
            defaultAddress.contact_id = getId();
            defaultAddress.save();
        }

		if (server.addresses != null) {
			for (Address address : server.addresses) {
				// The saved model is cast back to Address and then tied to this contact by its row
				// id.
				address = (Address) address.saveFromServer();

				address.contact_id = getId();
				address.save();
			}
		}

		// Events are saved as they come; each event's own saveFromServer resolves its contact.
		if (Utils.isNotEmpty(server.events)) {
			for (ContactEvent event : server.events) {
				event.saveFromServer();
			}
		}

        // One birthday event is kept per contact: an existing BIRTHDAY event is reused, otherwise
        // a new one is made, and setEventType fills its name and annual flag before saveOnline.
        if (this.birthday != null && getId() != null) {
            Timber.d("Birthday: %s, Deleted: %s", this.birthday, this.deleted);
            ContactEvent contactEvent = ContactEvent.getFirstBirthdayEvent(getId());
            if (contactEvent == null) {
                contactEvent = new ContactEvent();
            }
            contactEvent.setEventType(EventType.BIRTHDAY);
            // birthday was just copied from server.birthday, so the server value is non-null here;
            // only its date part is kept.
            contactEvent.eventDate = server.birthday.toLocalDate();
            contactEvent.contact = this;
            contactEvent.saveOnline();
        }

        // Same pattern as the birthday, using the anniversary lookup and type.
        if (this.anniversary != null && getId() != null) {
            Timber.d("Anniversary: %s, Deleted: %s", this.anniversary, this.deleted);
            ContactEvent contactEvent = ContactEvent.getAnniversaryEvent(getId());
            if (contactEvent == null) {
                contactEvent = new ContactEvent();
            }
            contactEvent.setEventType(EventType.ANNIVERSARY);
            contactEvent.eventDate = server.anniversary.toLocalDate();
            contactEvent.contact = this;
            contactEvent.saveOnline();
        }

        // Images still flagged NeedSync are handed to S3Service only after the row and its events
        // are saved.
        if (this.onlyWritingImageSyncStatus == SyncStatus.NeedSync || this.writingImageSyncStatus == SyncStatus.NeedSync) {
			S3Service.uploadContact(this);
		}
	}

	@Override
	public void beforeUpdate() {
		// With no linked points row, pointData is cleared, so the serialized contact carries no
		// stale points.
		WritingPoints points = WritingPoints.load(writingPointsId);
		if (points != null) {
			pointData = Base64.encodeToString(points.points, Base64.NO_WRAP);
		} else {
			pointData = null;
		}
        // A default address marked deleted is dropped, and the contact is saved again so the
        // stored column no longer refers to it.
        if (defaultAddress != null && defaultAddress.deleted) {
            defaultAddress = null;
            save();
        }

        // The list is replaced with the non-deleted rows from the table, discarding whatever it
        // held before.
        addresses.clear();
        addresses.addAll(getAddresses());

		// The superclass step runs only after pointData and addresses are up to date.
		super.beforeUpdate();
	}

	@Override
	public DependentList getDependents() {
		// Adds the default address to the dependents that the superclass reports.
		return super.getDependents().put(defaultAddress);
	}

	public boolean isS3Synced() {
		return writingImageSyncStatus == SyncStatus.Synced && onlyWritingImageSyncStatus == SyncStatus.Synced;
	}

	/**
	 * Joins the non-empty first, middle and last names with single spaces. For example, "Ann", an
	 * empty middle name and "Lee" give "Ann Lee". When all three are empty, the name field is
	 * returned instead, and that may be null.
	 */
	public String getFullName() {
		StringBuilder name = new StringBuilder();
		if (!TextUtils.isEmpty(firstName)) {
			name.append(firstName);
		}

		if (!TextUtils.isEmpty(middleName)) {
			if (name.length() > 0) {
				name.append(' ');
			}

			name.append(middleName);
		}

		if (!TextUtils.isEmpty(lastName)) {
			if (name.length() > 0) {
				name.append(' ');
			}

			name.append(lastName);
		}

		if (name.length() == 0) {
			return this.name;
		}

		return name.toString();
	}

	public List<ContactEvent> getContactEvents() {
		// An unsaved contact has no id, so it gets an empty list and no query is run.
		if (getId() == null) return new ArrayList<>();

		return from(ContactEvent.class).where("contact = ?", getId()).execute();
	}

	public List<Address> getAddresses() {
        if (getId() == null) return new ArrayList<>();

		// Only rows with deleted = 0 are returned.
		return from(Address.class)
				.where("contact_id = ?", getId())
				.and("deleted = ?", 0)
				.execute();
	}

	/**
	 * An optional company line and then the name line come before the address's own formatting.
	 * Without a default address, the result is an empty string.
	 */
	public String getDefaultAddressFormatted() {
		if (defaultAddress != null) {
			StringBuilder address = new StringBuilder();
			if (!TextUtils.isEmpty(companyName)) {
				address.append(companyName).append("\n");
			}
			address.append(name).append("\n");
			address.append(defaultAddress.getFormatted());
			return address.toString();
		}
		return "";
	}

	/**
	 * Only changes the fields; the caller must save the contact before fetchNeedsS3Sync can find
	 * it.
	 */
	public void resetS3() {
		writingImageSyncStatus = SyncStatus.NeedSync;
		onlyWritingImageSyncStatus = SyncStatus.NeedSync;
	}

	public static List<Contact> fetchNeedsS3Sync() {
		// Matches non-deleted contacts with either image pending and a non-null id column.
		return from(Contact.class).where(
				"deleted = 0 AND (writing_image_sync_status = 'NeedSync' OR " + "only_writing_image_sync_status = 'NeedSync') AND id is not null ").execute();
	}

	public static void resetS3SyncStatus() {
		// Each non-deleted contact with an image left InProgress gets both statuses set back to
		// NeedSync and is saved, so fetchNeedsS3Sync picks it up again.
		List<Contact> contacts = from(Contact.class).where(
				"deleted = 0 AND (writing_image_sync_status = 'InProgress' OR " + "only_writing_image_sync_status = 'InProgress') AND id is not null ").execute();
		if (contacts != null) {
			for (Contact contact : contacts) {
				contact.resetS3();
				contact.save();
			}
		}
	}

	public static Contact fetchByClientId(String clientId) {
		// executeSingle yields one matching row, or null when none matches.
		return new Select().from(Contact.class).where("client_id = ?", clientId)
				.executeSingle();
	}
}
