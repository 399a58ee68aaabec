/*
 * Sync service for the Device model. It adds one server action that registers the stored campaign
 * id for this device and clears the stored id once registration succeeds.
 */
package com.sylelia.feltcards.api.service;

import com.sylelia.feltcards.MainApplication;
import com.sylelia.feltcards.api.ApiCallback;
import com.sylelia.feltcards.json.JSONObject;
import com.sylelia.feltcards.model.Device;
import com.sylelia.feltcards.util.AppSettings;
import com.sylelia.feltcards.util.Utils;

public class DeviceService extends SyncService<Device> {

    public DeviceService() {
        super(Device.class);
    }

    public void registerCampaign() {
        // With no stored campaign id, no request is made.
        if (Utils.isEmpty(AppSettings.getCampaignId())) {
            return;
        }

        JSONObject extras = new JSONObject();
        extras.put("campaign_id", AppSettings.getCampaignId());

        // Targets the device id held in AuthService. Because the id is cleared only in success(),
        // a failed registration is attempted again on the next call.
        Services.get(Device.class).performAction(MainApplication.getContext(), null,
                "register_campaign", AuthService.deviceServerId, extras, false, new ApiCallback<Device>() {
                    @Override
                    public void success(Device data) {
                        AppSettings.removeCampaignId();
                    }
                });
    }

}
