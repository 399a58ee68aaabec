/*
 * Registry that lazily creates one service per model class and caches it in a static map shared by
 * both lookup methods. getSyncService serves SyncModel types. get serves any BaseModel and hands
 * SyncModel types to getSyncService, so both methods return the same cached instance for a given
 * class. The typed getters cast the result of get to the concrete service class.
 */
package com.sylelia.feltcards.api.service;

import com.sylelia.feltcards.model.Account;
import com.sylelia.feltcards.model.BaseModel;
import com.sylelia.feltcards.model.Device;
import com.sylelia.feltcards.model.sync.Accordion;
import com.sylelia.feltcards.model.sync.Contact;
import com.sylelia.feltcards.model.sync.ShoppingCart;
import com.sylelia.feltcards.model.sync.SyncModel;
import com.sylelia.feltcards.model.sync.orders.MailOrder;

import java.util.HashMap;
import java.util.Map;

public class Services {
    /**
     * Keyed by the exact Class requested. A service is created once per key and reused afterwards.
     */
    private static Map<Class<? extends BaseModel>, BaseService<? extends BaseModel>> serviceMap = new HashMap<>();

    @SuppressWarnings({"unchecked"})
    public static <T extends SyncModel> SyncService getSyncService(Class<T> clazz) {
        // An entry is built only when the key is missing or maps to null.
        if (!serviceMap.containsKey(clazz) || serviceMap.get(clazz) == null) {
            // The checks run in order. A class matches a branch when it is the named type or one
            // of its supertypes, so the first matching branch wins. For example, MailOrder.class
            // fails the ShoppingCart check and matches the second branch, which gives it an
            // AccordionOrderService.
            if (clazz.isAssignableFrom(ShoppingCart.class)) {
                serviceMap.put(clazz, new ShoppingCartService());
            } else if (clazz.isAssignableFrom(MailOrder.class)) {
                serviceMap.put(clazz, new AccordionOrderService());
            } else if (clazz.isAssignableFrom(Account.class)) {
                serviceMap.put(clazz, new AccountService());
            } else if (clazz.isAssignableFrom(Accordion.class)) {
                serviceMap.put(clazz, new AccordionService());
            } else if (clazz.isAssignableFrom(Contact.class)) {
                serviceMap.put(clazz, new ContactService());
            } else if (clazz.isAssignableFrom(Device.class)) {
                serviceMap.put(clazz, new DeviceService());
            } else {
                // Any other sync model gets a generic SyncService bound to its class.
                serviceMap.put(clazz, new SyncService<>(clazz));
            }
        }
        SyncService service = (SyncService) serviceMap.get(clazz);
        // If the entry is still null, a fresh service is returned without being cached.
        return service != null ? service : new SyncService<>(clazz);
    }

    @SuppressWarnings({"unchecked"})
    public static <T extends BaseModel> BaseService<T> get(Class<T> clazz) {
        // SyncModel subclasses are routed here, so their cache entries are always SyncService
        // instances.
        if (SyncModel.class.isAssignableFrom(clazz)) {
            return (BaseService<T>) getSyncService((Class<? extends SyncModel>) clazz);
        } else if (!serviceMap.containsKey(clazz) || serviceMap.get(clazz) == null) {
            if (clazz.isAssignableFrom(ShoppingCart.class)) {
                serviceMap.put(clazz, new ShoppingCartService());
            } else if (clazz.isAssignableFrom(MailOrder.class)) {
                serviceMap.put(clazz, new AccordionOrderService());
            } else if (clazz.isAssignableFrom(Account.class)) {
                serviceMap.put(clazz, new AccountService());
            } else if (clazz.isAssignableFrom(Accordion.class)) {
                serviceMap.put(clazz, new AccordionService());
            } else if (clazz.isAssignableFrom(Contact.class)) {
                serviceMap.put(clazz, new ContactService());
            } else if (clazz.isAssignableFrom(Device.class)) {
                serviceMap.put(clazz, new DeviceService());
            } else {
                // Non-sync models without a dedicated service get a plain BaseService.
                serviceMap.put(clazz, new BaseService<>(clazz));
            }
        }
        BaseService<T> service = (BaseService<T>) serviceMap.get(clazz);
        return service != null ? service : new BaseService<>(clazz);
    }

    /**
     * The typed getters rely on the branches above having stored that subclass for the key. If a
     * different service type were stored, the cast would throw ClassCastException.
     */
    public static ShoppingCartService getShoppingCartService() {
        return (ShoppingCartService) get(ShoppingCart.class);
    }

    public static AccordionOrderService getAccordionOrderService() {
        return (AccordionOrderService) get(MailOrder.class);
    }

    public static AccountService getAccountService() {
        return (AccountService) get(Account.class);
    }

    public static AccordionService getAccordionService() {
        return (AccordionService) get(Accordion.class);
    }

    public static DeviceService getDeviceService() {
        return (DeviceService) get(Device.class);
    }

    public static ContactService getContactService() {
        return (ContactService) get(Contact.class);
    }

}
