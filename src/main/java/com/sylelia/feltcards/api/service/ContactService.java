/*
 * Loads the signed-in account's contacts, with their events and addresses, through the shared
 * fetchAll path, then posts an AddressBookRefreshEvent so address book screens reload. Both
 * methods do nothing without a stored account id and ask the server to leave out contacts named
 * Unnamed.
 */
package com.sylelia.feltcards.api.service;

import android.content.Context;

import com.sylelia.feltcards.api.ApiCallback;
import com.sylelia.feltcards.events.AddressBookRefreshEvent;
import com.sylelia.feltcards.model.BaseAccountModel;
import com.sylelia.feltcards.model.sync.Contact;
import com.sylelia.feltcards.util.AppSettings;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class ContactService extends SyncService<Contact> {

    public ContactService() {
        super(Contact.class);
    }

    /**
     * Rows are stored by fetchAll, and listeners learn of them through the posted event. A failure
     * reaches only the plain callback given here.
     */
    public void fetchContacts(Context context) {
        Long accountId = AppSettings.getAccountId();
        if (accountId == null) {
            return;
        }

        Map<String, Object> options = new HashMap<>();
        BaseAccountModel.lastUpdated(clazz, "account = " + accountId);
        options.put("filter[name__ne]", "Unnamed");
        // This entry replaces the Contact default includes, because fetchAll merges options after
        // its own include entry.
        options.put("include", "events,addresses,default_address");
        fetchAll(context, BaseService.poolExecutor, options, false, false, new ApiCallback<List<Contact>>() {
            @Override
            public void success(List<Contact> objects) {
                EventBus.getDefault().post(new AddressBookRefreshEvent());
            }
        });
    }

    /**
     * Works like fetchContacts but also forwards success and failure to the caller. With no
     * account id it returns before calling the callback.
     */
    public void fetchForceContacts(Context context, final ApiCallback<List<Contact>> callback) {
        Long accountId = AppSettings.getAccountId();
        if (accountId == null) {
            return;
        }

        Map<String, Object> options = new HashMap<>();
        BaseAccountModel.lastUpdated(clazz, "account = " + accountId);
        options.put("filter[name__ne]", "Unnamed");
        options.put("include", "events,addresses,default_address");
        fetchAll(context, BaseService.poolExecutor, options, false, false, new ApiCallback<List<Contact>>() {
            @Override
            public void success(List<Contact> objects) {
                // The caller is told first and the refresh event is posted after, both on the
                // reply's IO thread.
                callback.success(objects);
                EventBus.getDefault().post(new AddressBookRefreshEvent());
            }

            @Override
            public void failure(Throwable throwable) {
                callback.failure(throwable);
            }
        });
    }
}
