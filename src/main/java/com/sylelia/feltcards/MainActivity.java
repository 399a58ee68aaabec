/*
 * Shows the app's home screen: three advertisement images, an upcoming-holiday countdown and a
 * cart badge, and routes taps to deep links, login-gated screens or the cart. Content comes from
 * the last HomeScreen row. On every resume, bindData first shows the stored rows, then loadData
 * asks the server and calls bindData again when it succeeds. populateViews remembers the URL it
 * last loaded for each slot, so repeated binds and redraws only reload images whose URL changed.
 * Campaign and promo codes from Branch and Facebook app links are written to AppSettings on each
 * start and on each new intent. Smart Lock and Google sign-in results arrive through
 * onActivityResult and end in a server login that tags the user in Crashlytics and Amplitude.
 */
package com.sylelia.feltcards;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amplitude.api.Amplitude;
import com.amplitude.api.Identify;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.crashlytics.android.Crashlytics;
import com.facebook.applinks.AppLinkData;
import com.sylelia.feltcards.api.ApiCallback;
import com.sylelia.feltcards.api.service.AuthService;
import com.sylelia.feltcards.api.service.BaseService;
import com.sylelia.feltcards.api.service.Services;
import com.sylelia.feltcards.api.service.SyncService;
import com.sylelia.feltcards.events.DeleteOrderEvent;
import com.sylelia.feltcards.events.HomeScreenLoaded;
import com.sylelia.feltcards.events.NewOrderAdded;
import com.sylelia.feltcards.events.RefreshHomeScreenEvent;
import com.sylelia.feltcards.model.Account;
import com.sylelia.feltcards.model.Advertisement;
import com.sylelia.feltcards.model.BaseModel;
import com.sylelia.feltcards.model.HomeScreen;
import com.sylelia.feltcards.model.sync.CartItem;
import com.sylelia.feltcards.model.sync.ShoppingCart;
import com.sylelia.feltcards.ui.activity.BaseMenuActivity;
import com.sylelia.feltcards.ui.activity.HomeActivity;
import com.sylelia.feltcards.ui.activity.OrderListingActivity;
import com.sylelia.feltcards.util.AppSettings;
import com.sylelia.feltcards.util.Callback;
import com.sylelia.feltcards.util.DateUtils;
import com.sylelia.feltcards.util.DeepLinkUtils;
import com.sylelia.feltcards.util.Utils;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialRequest;
import com.google.android.gms.auth.api.credentials.CredentialRequestResponse;
import com.google.android.gms.auth.api.credentials.Credentials;
import com.google.android.gms.auth.api.credentials.IdentityProviders;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.branch.referral.Branch;

import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

/**
 * doAfterLogin and isValidContext are not defined here and are inherited. doAfterLogin runs its
 * callback only once a user is logged in, which gates several actions below.
 */
public class MainActivity extends BaseMenuActivity {

    private ImageView ivTop, ivLeft, ivRight, ivClock;
    private ProgressBar progressBarTop, progressBarLeft, progressBarRight;
    private TextView tvCartCount, tvEventTime;
    private View llCartButton;
    private ImageButton cartIconImage;

    private Button btnGetStarted;

    /**
     * Last image URL handed to Glide for each slot. They start as null, and equalsIgnoreCase(null)
     * is false, so the first populateViews always loads every slot that has an image.
     */
    String currentTopUrl, currentLeftUrl, currentRightUrl;
    /**
     * Set by bindData to the newest row. It stays null until the first bind delivers, which is why
     * every click listener checks it.
     */
    private HomeScreen homeScreen;

    private FirebaseAnalytics firebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setContentView(R.layout.activity_main);

        super.onCreate(savedInstanceState);

        // Launched from the launcher while the task already exists: resume the existing task instead
        if (!isTaskRoot()) {
            Intent intent = getIntent();
            String action = intent.getAction();
            // Returning before the view lookups means this duplicate instance sets no listeners
            // and starts no sync; it just closes so the existing task comes back to the front.
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && action != null && action.equals(Intent.ACTION_MAIN)) {
                finish();
                return;
            }
        }

        llCartButton = findViewById(R.id.llCartButton);
        ivClock = findViewById(R.id.ic_clock);
        tvEventTime = findViewById(R.id.tvEventTime);
        tvCartCount = findViewById(R.id.tvCartCount);
        btnGetStarted = findViewById(R.id.btnGetStarted);
        cartIconImage = findViewById(R.id.cartIconImage);


        ivTop = findViewById(R.id.ivTop);
        ivLeft = findViewById(R.id.ivLeft);
        ivRight = findViewById(R.id.ivRight);
        progressBarTop = findViewById(R.id.progressBarTop);
        progressBarLeft = findViewById(R.id.progressBarLeft);
        progressBarRight = findViewById(R.id.progressBarRight);


        ivClock.setVisibility(View.GONE);
        tvEventTime.setVisibility(View.GONE);

        // HomeActivity is started only from inside the doAfterLogin callback, so a user who is not
        // logged in goes through login first.
        btnGetStarted.setOnClickListener (v -> {
            MainActivity.this.doAfterLogin( o -> {
                startActivity(new Intent(MainActivity.this, HomeActivity.class));
            });
        });

        cartIconImage.setOnClickListener (v -> {
            // The icon only reacts when CartItem.countByShoppingCart() is above zero, so a tap on
            // an empty cart does nothing. The badge itself is driven separately by setOrderCount.
            if (CartItem.countByShoppingCart() > 0) {
                openShoppingCart();
            }
        });


        // Each image passes its own advertisement to processDeepLink. Taps before bindData has
        // delivered a row are ignored.
        ivTop.setOnClickListener (v -> {
            if(homeScreen != null) {
                processDeepLink(homeScreen.topAdvertisement);
            }
        });

        ivLeft.setOnClickListener (v -> {
            if(homeScreen != null) {
                processDeepLink(homeScreen.leftAdvertisement);
            }
        });

        ivRight.setOnClickListener (v -> {
            if(homeScreen != null) {
                processDeepLink(homeScreen.rightAdvertisement);
            }
        });

        Utils.isNetworkAvailable(this, false, true);


        findViewById(R.id.btnGetStarted).setVisibility(View.VISIBLE);

        // Sync data
        SyncService.syncAll();
        // This and the sync above run once per activity creation, unlike loadData, which runs on
        // every resume.
        BaseService.fetchData(this);

        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }


    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, not only the first, so a link that brings an existing instance back
        // to the front is also read.
        processExternalDeepLinks();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Stored rows are bound first so the screen fills at once; loadData then refreshes from
        // the server and binds again. The badge is recounted on each resume because the cart can
        // change on other screens.
        bindData();
        loadData();
        setOrderCount();
        redrawImages();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // processExternalDeepLinks reads getIntent().getData(). Without replacing the intent, it
        // would keep reading the link from the original launch.
        setIntent(intent);
        processExternalDeepLinks();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        AppSettings.resetSmartLock();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // populateViews skips slots whose URL matches the remembered one, so this mostly refreshes
        // the countdown unless an advertisement changed.
        redrawImages();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed resolutions are ignored, so no sign-in attempt follows them.
        if (resultCode == Activity.RESULT_OK) {
            // 1011: Google sign-in resolution, 1012: Smart Lock resolution
            if (requestCode == 1011) {
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                processGoogleSignIn(task);
            } else if (requestCode == 1012) {
                Credential credential = data.getParcelableExtra(Credential.EXTRA_KEY);
                processSmartLockCredentials(credential);
            }
        }
    }

    /**
     * Reads campaignId and promoCode from three places in order: Branch session metadata, the
     * Facebook app link on the current intent, and a deferred Facebook link that arrives
     * asynchronously. Each source writes to AppSettings whenever it finds a value, so a later
     * source overwrites an earlier one. Every campaign id found also triggers registerCampaign.
     */
    private void processExternalDeepLinks () {

        // Branch link
        Branch.getInstance().initSession((branchUniversalObject, linkProperties, error) -> {
            if (error == null) {
                // the universal object carries the custom metadata specified when the link was created
                if (branchUniversalObject != null && branchUniversalObject.getContentMetadata() != null) {
                    HashMap<String, String> customMetadata = branchUniversalObject.getContentMetadata().getCustomMetadata();
                    if (customMetadata != null) {

                        // Keys are checked one by one, so a link can carry a campaign, a promo
                        // code, both or neither.
                        if (customMetadata.containsKey("campaignId")) {
                            String campaignId = customMetadata.get("campaignId");
                            AppSettings.setCampaignId(campaignId);
                            // The id is stored before registerCampaign is called, and
                            // registerCampaign takes no id of its own.
                            Services.getDeviceService().registerCampaign();
                        }

                        if(customMetadata.containsKey("promoCode")) {
                            String promoCode = customMetadata.get("promoCode");
                            AppSettings.setPromoCode(promoCode);
                        }
                    }
                }
            } else {
                // A failed Branch session is only logged. The Facebook checks below still run.
                Timber.i(error.getMessage());
            }
        }, this.getIntent().getData(), this);


        // Facebook link
        try {
            AppLinkData appLinkData = AppLinkData.createFromActivity (this);

            if (appLinkData != null) {
                Uri appLinkVirtual = Uri.parse("felt://app?" +appLinkData.getTargetUri().toString());

                String campaignId = appLinkVirtual.getQueryParameter("campaignId");
                if(campaignId != null) {
                    AppSettings.setCampaignId(campaignId);
                    Services.getDeviceService().registerCampaign();
                }

                String promoCode = appLinkVirtual.getQueryParameter("promoCode");
                // A promoCode query parameter wins; the link's own promotion code is used only
                // when the URI has none.
                if (promoCode == null) {
                    promoCode = appLinkData.getPromotionCode ();
                }

                if(promoCode != null) {
                    AppSettings.setPromoCode(promoCode);
                }

            }


            // The deferred link is delivered later on a callback. It has its own try/catch because
            // the outer catch no longer surrounds it when the callback runs.
            AppLinkData.fetchDeferredAppLinkData(this, appLinkData1 -> {
                if (appLinkData1 != null) {

                    try {
                        // get campaign id
                        Uri appLinkVirtual = Uri.parse("felt://app?" +appLinkData1.getTargetUri().toString());

                        String campaignId = appLinkVirtual.getQueryParameter("campaignId");
                        if(campaignId != null) {
                            AppSettings.setCampaignId(campaignId);
                            Services.getDeviceService().registerCampaign();
                        }

                        String promoCode = appLinkVirtual.getQueryParameter("promoCode");
                        if (promoCode == null) {
                            promoCode = appLinkData1.getPromotionCode ();
                        }

                        if(promoCode != null) {
                            AppSettings.setPromoCode(promoCode);
                        }
                    } catch (Exception e) {
                        Timber.e(e);
                    }
                }
            });

        } catch (Exception e) {
            // Facebook Error
            Timber.e(e);
        }
    }



    /**
     * The list returned on success is ignored; bindData runs again, so the screen always shows
     * whatever BaseModel.fetchAll now returns as its last row.
     */
    private void loadData() {
        Services.get(HomeScreen.class).fetchAll(this, true, false, new ApiCallback<List<HomeScreen>>() {
            @Override
            public void success(List<HomeScreen> entity) {
                MainActivity.this.bindData();
            }
        });
    }

    /**
     * Chooses which row to show and decides whether the countdown views are hidden.
     */
    private void bindData () {
        BaseModel.fetchAll(HomeScreen.class, new Callback<List<HomeScreen>>() {
            @Override
            public void call(List<HomeScreen> items) {
                // ivTop is null when onCreate returned early for a duplicate launch. In that case
                // nothing is bound, even if an event reaches this instance.
                if (items.size() > 0 && ivTop != null) {
                    // The last element is taken as current. With three rows, index 2 is shown.
                    homeScreen = items.get(items.size() - 1);
                    populateViews();
                } else {
                    // With no rows the countdown is hidden. Images already loaded stay as they
                    // are.
                    if (ivClock != null) {
                        ivClock.setVisibility(View.GONE);
                        tvEventTime.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    private void populateViews () {

        if (homeScreen == null) {
            return;
        }

        // Can be null
        if(homeScreen.upcomingHolidayDate != null && homeScreen.upcomingHolidayName != null) {
            // Only a positive day count shows the countdown. For 5 days and a holiday named
            // "Holiday" the text is "5 Holiday". Zero or negative counts leave the views as they
            // were, so a countdown shown earlier is not hidden here.
            int daysDifference = DateUtils.days(homeScreen.upcomingHolidayDate);
            if(daysDifference > 0 && ivClock != null) {
                ivClock.setVisibility(View.VISIBLE);
                tvEventTime.setVisibility(View.VISIBLE);
                tvEventTime.setText(daysDifference + " " + homeScreen.upcomingHolidayName);
            }
        }


        // Reloads only when the new URL differs from the remembered one, ignoring case. A re-bind
        // with the same image therefore causes no flicker and no network request.
        if (homeScreen.topAdvertisement != null && homeScreen.topAdvertisement.image != null && !homeScreen.topAdvertisement.image.equalsIgnoreCase(currentTopUrl)) {
            // The bar is shown before the request. Both listener callbacks hide it, and returning
            // false lets Glide still put the result or placeholder into the view.
            progressBarTop.setVisibility(View.VISIBLE);

            if(isValidContext(this)) {
                // DiskCacheStrategy.NONE means each reload fetches the image again rather than
                // reading a disk copy. dontAnimate stops a cross-fade over the placeholder.
                Glide.with(this)
                        .load(this.homeScreen.topAdvertisement.image)
                        .apply(new RequestOptions()
                                .placeholder(R.drawable.background_home_placeholder)
                                .priority(Priority.IMMEDIATE)
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .dontAnimate()
                        ).listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        progressBarTop.setVisibility(View.GONE);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                                                   DataSource dataSource, boolean isFirstResource) {
                        progressBarTop.setVisibility(View.GONE);
                        return false;
                    }
                }).into(ivTop);
            }
        }

        // Same rule as the top slot, using currentLeftUrl and ivLeft.
        if (homeScreen.leftAdvertisement != null && homeScreen.leftAdvertisement.image != null && !homeScreen.leftAdvertisement.image.equalsIgnoreCase(currentLeftUrl)) {
            progressBarLeft.setVisibility(View.VISIBLE);

            if(isValidContext(this)) {
                Glide.with(this)
                        .load(this.homeScreen.leftAdvertisement.image)
                        .apply(new RequestOptions()
                                .placeholder(R.drawable.background_home_placeholder)
                                .priority(Priority.IMMEDIATE)
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .dontAnimate()
                        ).listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        progressBarLeft.setVisibility(View.GONE);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                                                   DataSource dataSource, boolean isFirstResource) {
                        progressBarLeft.setVisibility(View.GONE);
                        return false;
                    }
                }).into(ivLeft);
            }
        }

        // Same rule as the top slot, using currentRightUrl and ivRight.
        if (homeScreen.rightAdvertisement != null && homeScreen.rightAdvertisement.image != null && !homeScreen.rightAdvertisement.image.equalsIgnoreCase(currentRightUrl)) {
            progressBarRight.setVisibility(View.VISIBLE);

            if(isValidContext(this)) {
                Glide.with(this)
                        .load(this.homeScreen.rightAdvertisement.image)
                        .apply(new RequestOptions()
                                .placeholder(R.drawable.background_home_placeholder)
                                .priority(Priority.IMMEDIATE)
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .dontAnimate()
                        ).listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        progressBarRight.setVisibility(View.GONE);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                                                   DataSource dataSource, boolean isFirstResource) {
                        progressBarRight.setVisibility(View.GONE);
                        return false;
                    }
                }).into(ivRight);
            }
        }

        // URLs are recorded as soon as the loads start, whatever their outcome, so a failed image
        // is not retried until its URL changes. A missing advertisement records "", so any later
        // URL counts as new.
        currentTopUrl = this.homeScreen.topAdvertisement != null ? this.homeScreen.topAdvertisement.image : "";
        currentLeftUrl = this.homeScreen.leftAdvertisement != null ? this.homeScreen.leftAdvertisement.image : "";
        currentRightUrl = this.homeScreen.rightAdvertisement != null ? this.homeScreen.rightAdvertisement.image : "";
    }

    /**
     * Acts only when the advertisement has a deepLinkInfo map with a "page" entry. The page's
     * string form and the whole map go to DeepLinkUtils.checkDeepLink, behind login when
     * forceLogin is set.
     */
    private void processDeepLink (Advertisement advertisement) {
        if(advertisement != null && advertisement.deepLinkInfo != null && advertisement.deepLinkInfo.get("page") != null) {
            if(advertisement.forceLogin) {
                MainActivity.this.doAfterLogin(o -> {
                    DeepLinkUtils.checkDeepLink(this, advertisement.deepLinkInfo.get("page").toString(), advertisement.deepLinkInfo);
                });
            } else {
                DeepLinkUtils.checkDeepLink(this, advertisement.deepLinkInfo.get("page").toString(), advertisement.deepLinkInfo);
            }
        }
    }

    private void setOrderCount() {
        // The badge counts the active cart's items and is hidden when there is no active cart, no
        // item list or zero items. For three items it shows "3".
        final int[] count = {0};
        ShoppingCart activeCart = ShoppingCart.getActive();
        // get order's data
        if (activeCart != null && activeCart.getCartItems() != null) {
            count[0] = activeCart.getCartItems().size();
        }
        if (count[0] > 0) {
            tvCartCount.setText(String.valueOf(count[0]));
            llCartButton.setVisibility(View.VISIBLE);
        } else {
            llCartButton.setVisibility(View.GONE);
        }
    }

    /**
     * Open shopping cart. Logic: Login
     */
    private void openShoppingCart() {
        // Login comes first, then the active cart is updated on the server. OrderListingActivity
        // opens only when that update succeeds.
        this.doAfterLogin(new Callback() {
            @Override
            public void call(Object entity) {
                Services.getShoppingCartService().updateActive(
                    MainActivity.this,
                    new ApiCallback<ShoppingCart>() {
                        @Override
                        public void success(ShoppingCart cart) {
                            startActivity(new Intent(MainActivity.this, OrderListingActivity.class));
                        }
                    });
            }
        });
    }

    private void redrawImages() {
        populateViews();
    }

    /**
     * Asks for a saved password or Google credential. A direct result goes to
     * processSmartLockCredentials. A resolvable failure opens the system picker under request code
     * 1012, and its result comes back through onActivityResult. Other failures are dropped.
     */
    private void initSmartLock() {
        CredentialRequest request = new CredentialRequest.Builder().setPasswordLoginSupported(true).setAccountTypes(IdentityProviders.GOOGLE).build();
        Credentials.getClient(this)
            .request(request)
            .addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    CredentialRequestResponse credentialRequestResponse = task.getResult();
                    Credential credential = credentialRequestResponse.getCredential();
                    processSmartLockCredentials(credential);
                } else {
                    Exception e = task.getException();
                    if (e instanceof ResolvableApiException) {
                        ResolvableApiException rae = (ResolvableApiException)e;
                        try {
                            rae.startResolutionForResult(this, 1012);
                        } catch (Exception ex) {
                            Timber.e(ex);
                        }
                    }
                }
            });
    }

    private void processSmartLockCredentials(Credential credential) {
        // A credential with no account type is a password credential and goes to email login. A
        // Google type starts a silent Google sign-in. Any other type is ignored.
        String type = credential.getAccountType();
        if (type == null) {
            processEmailSignIn(credential);
        } else if (type.equalsIgnoreCase(IdentityProviders.GOOGLE)) {
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com")
                .build();
            // If silent sign-in needs the user, the resolution runs under request code 1011, and
            // onActivityResult passes the returned account to processGoogleSignIn.
            GoogleSignIn.getClient(this, gso)
                .silentSignIn()
                .addOnCompleteListener(
                    this,
                    task -> {
                        if (task.isSuccessful()) {
                            processGoogleSignIn(task);
                        } else {
                            Exception e = task.getException();
                            if (e instanceof ResolvableApiException) {
                                ResolvableApiException rae = (ResolvableApiException)e;
                                try {
                                    rae.startResolutionForResult(this, 1011);
                                } catch (Exception ex) {
                                    Timber.e(ex);
                                }
                            }
                        }
                    });
        }
    }

    private void processEmailSignIn(Credential credential) {

        // Logs in with the credential's id and password. The credential is saved and the user is
        // identified in analytics only after the server accepts. A failure changes nothing.
        AuthService.login(
                MainActivity.this,
                credential.getId(),
                credential.getPassword(),
                new ApiCallback<Account>() {
                    @Override
                    public void success(Account entity) {
                        AppSettings.saveCredential(credential);

                        //crashlytics user
                        Crashlytics.setUserIdentifier(entity.id);

                        //amplitude user
                        Identify identify = new Identify();
                        // Crashlytics and Amplitude both use the account id from the server, so
                        // crash reports and events can be matched to the same user.
                        identify.set ("id", entity.id);

                        identify.set ("email", entity.email);
                        Amplitude.getInstance().identify(identify);

                        //amplitude events
                        Amplitude.getInstance().logEvent ("User Login");
                    }

                    @Override
                    public void failure (Throwable error) {
                    }
                });
    }

    private void processGoogleSignIn(Task<GoogleSignInAccount> task) {
        try {
            // getResult(ApiException.class) throws ApiException when sign-in failed, which the
            // catch below only logs. Once it has passed, the plain getResult returns the same
            // account.
            String idToken = task.getResult(ApiException.class).getIdToken();
            GoogleSignInAccount account = task.getResult();
            // The credential is built from the Google account's email, name and photo, with no
            // password, and is saved only after googleLogin succeeds.
            Credential credential =
                new Credential.Builder(account.getEmail())
                    .setAccountType(IdentityProviders.GOOGLE)
                    .setName(account.getDisplayName())
                    .setProfilePictureUri(account.getPhotoUrl())
                    .build();
            AuthService.googleLogin(
                    MainActivity.this,
                    idToken,
                    new ApiCallback<Account>() {
                        @Override
                        public void success(Account entity) {
                            AppSettings.saveCredential(credential);

                            //crashlytics user
                            Crashlytics.setUserIdentifier(entity.id);

                            //amplitude user
                            Identify identify = new Identify();
                            identify.set ("id", entity.id);
                            identify.set ("email", entity.email);
                            Amplitude.getInstance().identify(identify);

                            //amplitude events
                            Amplitude.getInstance().logEvent ("User Login");
                        }

                        @Override
                        public void failure (Throwable error) {
                        }
                    });
        } catch (ApiException e) {
            Timber.e(e);
        }
    }

    /**
     * Handlers run on the main thread because they touch views. Order added, order deleted and
     * home-refresh events recount the badge.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent (NewOrderAdded event) {
        setOrderCount();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent (DeleteOrderEvent event) {
        setOrderCount();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent (RefreshHomeScreenEvent event) {
        setOrderCount();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent (HomeScreenLoaded event) {
        // A home-screen load reported elsewhere is shown by reading the rows again and rebinding.
        bindData();
    }
}
