/*
 * Binds a side navigation drawer inside a BaseMenuActivity: it looks up the menu views, wires
 * their clicks to deep links, login/logout and the address book, and fills in the current
 * account's name, credits and subscription state. Construction runs init, which caches the views,
 * registers the listeners and ends with updateView. The drawer listener refreshes on each open and
 * toggles the drawer trigger's visibility, while onResume refreshes only if the drawer is already
 * open. The activity's layout must be set before construction, because every lookup happens in the
 * constructor.
 */
package com.sylelia.feltcards.ui

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.drawerlayout.widget.DrawerLayout.DrawerListener
import com.sylelia.feltcards.R
import com.sylelia.feltcards.api.service.AuthService
import com.sylelia.feltcards.model.Account
import com.sylelia.feltcards.ui.activity.BaseMenuActivity
import com.sylelia.feltcards.ui.addresses.AddressBookActivity
import com.sylelia.feltcards.ui.authentication.LoginActivity
import com.sylelia.feltcards.util.AppSettings
import com.sylelia.feltcards.util.Callback
import com.sylelia.feltcards.util.DeepLinkUtils
import com.sylelia.feltcards.util.DrawableUtils
import com.sylelia.feltcards.util.Utils
import com.google.android.gms.auth.api.credentials.Credentials
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import java.util.Locale

class MainMenu(val activity: BaseMenuActivity) {
    private var drawerLayout: DrawerLayout? = null
    private var textUserName: TextView? = null
    private var textRemainingCredits: TextView? = null
    private var loginLogoutButton: Button? = null

    private lateinit var viewSubscription: View
    private lateinit var textSubscriptionCardsLeft: TextView
    private lateinit var viewSubscriptionWithCardDiscount: View
    private lateinit var textSubscriptionType: TextView
    private lateinit var textSubscribe: TextView

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so this block must
     * stay below the fields; if it were moved above them, the `= null` initializers would run
     * after init() and wipe the looked-up views.
     */
    init {
        init()
    }

    /**
     * init is public; calling it again replaces the click listeners but registers another drawer
     * listener on top of the existing one.
     */
    fun init() {

        // Menu Items UI Elements
        drawerLayout = activity.findViewById(R.id.drawerLayout)
        textUserName = activity.findViewById(R.id.tvUsername)
        textRemainingCredits = activity.findViewById(R.id.credit_counter)

        viewSubscription = activity.findViewById(R.id.viewSubscription)
        textSubscribe = activity.findViewById(R.id.subscribeFelt)
        textSubscriptionCardsLeft = activity.findViewById(R.id.tvMenuCardsLeft)
        textSubscriptionCardsLeft.background = DrawableUtils.roundedRaw(R.color.colorAccent, 20f)
        viewSubscriptionWithCardDiscount = activity.findViewById(R.id.viewSubscriptionWithCardDiscount)
        textSubscriptionType = activity.findViewById(R.id.textSubscriptionType)

        // The menu icon closes the drawer and moreOptionMenu opens it; any failure is logged
        // instead of crashing the click.
        activity.findViewById<View>(R.id.menuIcon).setOnClickListener {
            try {
                drawerLayout!!.closeDrawer(GravityCompat.START)
            } catch (e: Exception) {
                Utils.logException(e)
            }
        }
        activity.findViewById<View>(R.id.moreOptionMenu).setOnClickListener {
            try {
                drawerLayout!!.openDrawer(GravityCompat.START)
            } catch (e: Exception) {
                Utils.logException(e)
            }
        }

        val moreOptionMenu = activity.findViewById<View>(R.id.moreOptionMenu)
        // The listener keeps the opening trigger hidden while the drawer is open, and refreshes
        // the account data each time the drawer opens.
        drawerLayout!!.addDrawerListener(object : DrawerListener {
            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {

            }

            override fun onDrawerOpened(drawerView: View) {
                updateView()
                moreOptionMenu.visibility = View.INVISIBLE
            }

            override fun onDrawerClosed(drawerView: View) {
                moreOptionMenu.visibility = View.VISIBLE
            }

            override fun onDrawerStateChanged(newState: Int) {
                // Settling while the drawer still counts as open usually means it is starting to
                // close, so the trigger reappears as the drawer slides away instead of after
                // onDrawerClosed.
                if (newState == DrawerLayout.STATE_SETTLING) {
                    if (drawerLayout!!.isDrawerOpen(GravityCompat.START)) {
                        moreOptionMenu.visibility = View.VISIBLE
                    }
                }
            }
        })

        // Side Menu Items UI Elements
        loginLogoutButton = activity.findViewById(R.id.btnLoginLogout)
        loginLogoutButton!!.setOnClickListener {
            // The button's mode is read from its own label, which updateView sets, so the label
            // string is the login state; changing that resource or how the label is set changes
            // this branch.
            if (loginLogoutButton!!.text == activity.resources.getString(R.string.login_button_text)) {
                activity.startActivity(Intent(activity, LoginActivity::class.java))
            } else {
                // Google sign-out and access revocation run only when a Google account is signed
                // in; neither task is awaited.
                if (GoogleSignIn.getLastSignedInAccount(activity) != null) {
                    val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).build()
                    val mGoogleSignInClient = GoogleSignIn.getClient(activity, gso)
                    mGoogleSignInClient.signOut()
                    mGoogleSignInClient.revokeAccess()
                }
                // Auto sign-in is turned off in the credentials client. The stored credential is
                // removed from AppSettings only after the delete task completes, whether it
                // succeeds or fails, and the listener is scoped to the activity.
                val credentialsClient = Credentials.getClient(activity)
                credentialsClient.disableAutoSignIn()
                val credential = AppSettings.getCredential()
                if (credential != null) {
                    credentialsClient
                            .delete(credential)
                            .addOnCompleteListener(activity) {
                                AppSettings.removeCredential()
                            }
                }
                // This runs right away, without waiting for the tasks above, so the menu switches
                // to the logged-out view at once.
                AuthService.logout()
                updateView()
            }
        }

        activity.findViewById<View>(R.id.take_tour).setOnClickListener {
            DeepLinkUtils.openTakeTour(activity)
        }

        activity.findViewById<View>(R.id.llFeltCredits).setOnClickListener {
            DeepLinkUtils.openCredits(activity)
        }

        activity.findViewById<View>(R.id.viewSubscription).setOnClickListener {
            DeepLinkUtils.openSubscription(activity)
        }

        activity.findViewById<View>(R.id.viewSubscriptionWithCardDiscount).setOnClickListener {
            DeepLinkUtils.openSubscription(activity)
        }

        activity.findViewById<View>(R.id.textAddressBook).setOnClickListener {
            // Opening the address book goes through doAfterLogin; the callback ignores its result.
            activity.doAfterLogin(object : Callback<Any> {
                override fun call(result: Any) {
                    AddressBookActivity.open(activity)
                }
            })
        }

        activity.findViewById<View>(R.id.pricing).setOnClickListener {
            DeepLinkUtils.openPricing(activity)
        }

        activity.findViewById<View>(R.id.myFelt).setOnClickListener {
            DeepLinkUtils.openAccountSettings(activity)
        }

        activity.findViewById<View>(R.id.tvFaqs).setOnClickListener {
            DeepLinkUtils.openFAQ(activity)
        }
        updateView()
    }

    fun onResume() {
        //Update Menu View
        try {
            // A closed drawer refreshes itself on its next open, so only an open one needs
            // updating here; exceptions are silently ignored.
            if (drawerLayout!!.isDrawerOpen(GravityCompat.START)) {
                updateView()
            }
        } catch (e: Exception) {
        }
    }

    private fun updateView() {
        // This resets the label on every refresh, because one subscribed case below overwrites it
        // with "Subscription".
        textSubscribe.text = activity.getString(R.string.subscribe_to_felt)
        val account = Account.getAccount()
        if (account != null) {
            loginLogoutButton!!.text = activity.resources
                    .getString(R.string.logout_button_text)
            textRemainingCredits!!.text = account.credits.toString()
            // The name is split on single spaces, with trailing empty parts dropped, and the first
            // part is used, e.g. "Ana Lopez" gives "Hi Ana!".
            val firstname = account.name.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            textUserName!!.text = "Hi " + firstname[0] + "!"

            // Set up Subscription View
            var isSubscribed = false
            // With no userSubscription the account is treated as not subscribed.
            if (account.userSubscription != null) {
                isSubscribed = account.userSubscription.active
            }

            if (!isSubscribed) {
                viewSubscriptionWithCardDiscount.visibility = View.GONE
                viewSubscription.visibility = View.VISIBLE
                textSubscriptionCardsLeft.visibility = View.GONE
            } else {

                // Remaining cards, or a positive discount together with positive free cards, show
                // the plain view with a badge: 1 card gives "1 Card Left", and 3 give "3 Cards
                // Left". With 0 cards, a discount of 10 and 2 free cards, it shows "0 Cards Left".
                if (account.subscriptionCards > 0 ||
                        (account.cardDiscount != null && account.cardDiscount > 0 &&
                                account.subscription.freeCards != null && account.subscription.freeCards > 0)) {
                    viewSubscriptionWithCardDiscount.visibility = View.GONE
                    viewSubscription.visibility = View.VISIBLE
                    textSubscriptionCardsLeft.visibility = View.VISIBLE

                    textSubscriptionCardsLeft.text = account.subscriptionCards.toString() + " Card" + (if (account.subscriptionCards > 1) "s" else "") + " Left"
                    textSubscribe.text = "Subscription"

                } else if (account.cardDiscount != null && account.cardDiscount > 0) {
                    viewSubscription.visibility = View.GONE
                    viewSubscriptionWithCardDiscount.visibility = View.VISIBLE
                    textSubscriptionType.text =
                            if (account.userSubscription.subscription.name.lowercase(Locale.getDefault()).contains("pro")) "PRO"
                            else "PLUS"
                } else {
                    // An active subscription with no cards and no discount shows the plain view
                    // without the badge.
                    viewSubscriptionWithCardDiscount.visibility = View.GONE
                    viewSubscription.visibility = View.VISIBLE
                    textSubscriptionCardsLeft.visibility = View.GONE
                }
            }
        } else {
            // When logged out, the menu goes back to the default view, and the login label set
            // here is what the click handler checks to start LoginActivity.
            viewSubscriptionWithCardDiscount.visibility = View.GONE
            viewSubscription.visibility = View.VISIBLE
            textSubscriptionCardsLeft.visibility = View.GONE
            textUserName!!.text = "Welcome"
            textRemainingCredits!!.text = "0"
            loginLogoutButton!!.text = activity.resources.getString(R.string.login_button_text)
        }
    }

    fun hideMenu() {
        drawerLayout!!.closeDrawer(GravityCompat.START)
    }
}
