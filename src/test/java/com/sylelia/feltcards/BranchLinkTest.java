package com.sylelia.feltcards;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import com.sylelia.feltcards.api.service.AuthService;
import com.sylelia.feltcards.model.sync.ShoppingCart;
import com.sylelia.feltcards.ui.activity.OrderListingActivity;
import com.sylelia.feltcards.ui.activity.OrderSummaryActivity;
import com.sylelia.feltcards.util.AppSettings;

import io.branch.referral.Branch;
import io.branch.referral.network.BranchRemoteInterface;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Map;

import static com.sylelia.feltcards.TestSession.apiGet;
import static com.sylelia.feltcards.TestSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * A Branch link with a campaign and a promo, as the Branch SDK hands it to the app's listener. In
 * a class of its own (own JVM): the SDK keeps its session in statics across the tests of a JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class BranchLinkTest {

    private static final String LINK = "https://felt.app.link/summer";

    /** Branch's server as the SDK asks it at a session start: the clicked link's data (its custom metadata). */
    private static final BranchRemoteInterface BRANCH_SERVER = new BranchRemoteInterface() {
        @Override
        public BranchResponse doRestfulGet(String url) {
            return new BranchResponse("{}", 200);
        }

        @Override
        public BranchResponse doRestfulPost(String url, JSONObject post) {
            if (!url.endsWith("/install") && !url.endsWith("/open")) {
                return new BranchResponse("{}", 200);
            }
            JSONObject data = new JSONObject(Map.of("+clicked_branch_link", LINK.equals(post.optString("external_intent_uri")),
                    "campaignId", "summer", "promoCode", "welcome10"));
            return new BranchResponse(new JSONObject(Map.of("session_id", "1", "identity_id", "1", "device_fingerprint_id", "1",
                    "link", LINK, "data", data.toString())).toString(), 200);
        }
    };

    @Test
    public void campaignRegisteredAndPromoAppliedInTheOrderSummary() {
        waitFor(() -> AuthService.deviceServerId != null);
        String deviceId = AuthService.deviceServerId;
        Branch.getInstance().setBranchRemoteInterface(BRANCH_SERVER);

        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(LINK))).setup().get();
        // the SDK first waits 1.5 s for the Play Store's install referrer (there is none here)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        waitFor(() -> AppSettings.getCampaignId() == null && AppSettings.getPromoCode() != null);
        assertEquals("summer", apiGet("devices/" + deviceId).getAsJsonObject("data").getAsJsonObject("attributes").get("campaign_id").getAsString());
        assertEquals("welcome10", AppSettings.getPromoCode());

        TestSession.signUp(main);
        TestSession.cartItem();
        String cartId = ShoppingCart.getActive().id;
        OrderListingActivity listing = Robolectric.buildActivity(OrderListingActivity.class).setup().get();
        listing.findViewById(R.id.continueButton).performClick();
        waitFor(() -> shadowOf(listing).peekNextStartedActivity() != null);
        OrderSummaryActivity summary = Robolectric.buildActivity(OrderSummaryActivity.class, shadowOf(listing).getNextStartedActivity()).setup().get();
        EditText code = summary.findViewById(R.id.promoCode);
        waitFor(() -> !code.isEnabled());
        assertEquals("WELCOME10", code.getText().toString());
        assertEquals("WELCOME10", apiGet("shopping-carts/" + cartId).getAsJsonObject("data").getAsJsonObject("attributes").get("promo_code").getAsString());
    }
}
