package com.sylelia.feltcards.model;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.amplitude.api.Amplitude;
import com.sylelia.feltcards.api.ApiCallback;
import com.sylelia.feltcards.api.service.AuthService;
import com.sylelia.feltcards.api.service.FirebaseTokenService;
import com.sylelia.feltcards.api.service.Services;
import com.sylelia.feltcards.model.sync.CartItem;
import com.sylelia.feltcards.model.sync.SyncModel;
import com.sylelia.feltcards.util.UserAgent;
import com.sylelia.feltcards.util.Utils;
import com.gustavofao.jsonapi.Annotations.SerialName;
import com.gustavofao.jsonapi.Annotations.Type;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents device in app. Only the first stored device is used in application.
 * Check {@link #checkActiveDevice()}
 */
@Table(name = "devices", id = "_id")
@Type("devices")
public class Device extends SyncModel {

    public static final String TYPE = "devices";

    /**
     * Application version
     */
    @Column(name = "app_version")
    @SerialName("app_version")
    public String appVersion;
    /**
     * Version of operation system running on device
     */
    @Column(name = "os_version")
    @SerialName("os_version")
    public String osVersion;
    /**
     * Platform of operation system
     */
    @Column(name = "platform")
    @SerialName("platform")
    public String platform;
    /**
     * Hardware name
     */
    @Column(name = "hardware")
    @SerialName("hardware")
    public String hardware;
    /**
     * Push notification token
     */
    @Column(name = "push_notification_token")
    @SerialName("push_notification_token")
    public String pushNotificationToken;
    @SerialName("shown_advertisements")
    public List<Advertisement> shownAdvertisements = new ArrayList<>();
    /**
     * Items that are in cart.
     */
    @SerialName("pending_cart_items")
    public List<CartItem> pendingCartItems;

    /**
     * Save all objects to database from given model
     *
     * @param item model to be saved
     */
    @Override
    public void saveFromServer(BaseModel item) {
        // Only these five fields are copied from the server model. The advertisement and cart
        // lists are left as they are on this object.
        Device device = (Device) item;
        this.osVersion = device.osVersion;
        this.platform = device.platform;
        this.appVersion = device.appVersion;
        this.hardware = device.hardware;
        this.pushNotificationToken = device.pushNotificationToken;

        // Called after the fields are copied, so the base save sees the new values.
        super.saveFromServer(item);
    }

    /**
     * Loads stored device. If there is no device, new one is created and saved online,
     * otherwise the stored device is updated online when app or os version changed.
     * The device id is then registered at Amplitude.
     */
    public static void checkActiveDevice() {
        // Only the first stored row is used, even if more than one device is stored.
        Device device = fetchDevice();
        UserAgent userAgent = UserAgent.getInstance();
        if (device == null) { //device not saved
            device = new Device();
            device.appVersion = userAgent.appVersion;
            device.osVersion = String.valueOf(userAgent.osVersion);
            device.platform = "Android";
            device.hardware = userAgent.manufacturer + " " + userAgent.model;

            // An empty or null token is never sent, and the column stays null.
            if (Utils.isNotEmpty(FirebaseTokenService.notificationToken)) {
                device.pushNotificationToken = FirebaseTokenService.notificationToken;
            }
            // The server id exists only in the success callback. That is why deviceServerId and
            // campaign registration wait for it here.
            device.saveOnline(true, new ApiCallback<Device>() {
                @Override
                public void success(Device device) {
                    Amplitude.getInstance().logEvent("New Device");
                    AuthService.deviceServerId = device.id;

                    Services.getDeviceService().registerCampaign();
                }
            });

        } else {
            // Expects both stored versions to be set, as they are for devices created above. The
            // device is updated online only when one of them differs.
            if (!device.appVersion.equals(userAgent.appVersion)
                    || !device.osVersion.equals(String.valueOf(userAgent.osVersion))) {
                device.appVersion = userAgent.appVersion;
                device.osVersion = String.valueOf(userAgent.osVersion);

                if (Utils.isNotEmpty(FirebaseTokenService.notificationToken)) {
                    device.pushNotificationToken = FirebaseTokenService.notificationToken;
                    // Cleared once copied, so the same token is not sent again on a later version
                    // change. The new-device branch does not clear it.
                    FirebaseTokenService.notificationToken = null;
                }
                device.saveOnline();
            }
            // For an existing device, the campaign is registered on every call, whether or not
            // anything changed.
            Services.getDeviceService().registerCampaign();
        }

        // For a new device this runs straight after saveOnline is called, not from its callback.
        Amplitude.getInstance().setDeviceId(device.id);
    }

    /**
     * @return Device object used in application
     */
    public static Device fetchDevice() {
        // first stored device
        return new Select().from(Device.class).limit(1).executeSingle();
    }
}
