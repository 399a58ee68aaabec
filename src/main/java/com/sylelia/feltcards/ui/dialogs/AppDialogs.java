/*
 * Builds and shows the app's modal alert dialogs and passes each button press back to the caller
 * through a Callback, so callers never hold the dialog. Most methods show the dialog at once, and
 * their Cancel or neutral buttons get a null listener: they close the dialog without calling back.
 * The accordion-duplicate dialog also changes data. It can copy a shared product entity, save it
 * locally and send it to the server. The no-internet dialog keeps one static reference, so
 * repeated failures on the same activity show only one copy.
 */
package com.sylelia.feltcards.ui.dialogs;

import android.app.Dialog;
import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.sylelia.feltcards.R;
import com.sylelia.feltcards.api.service.AccordionOrderService;
import com.sylelia.feltcards.model.sync.orders.MailOrder;
import com.sylelia.feltcards.ui.activity.BaseActivity;
import com.sylelia.feltcards.util.AppSettings;
import com.sylelia.feltcards.util.Callback;

import java.util.ArrayList;

public class AppDialogs {
    /**
     * The no-internet dialog now on screen, or null. Its OK button and its dismiss listener both
     * clear it so that a later failure can show a new one.
     */
    private static Dialog noInternetDialog;

    /**
     * Asks whether the mail order for this cart item should keep sharing its product entity with
     * other orders. With no order, or an entity used by only one order, callback gets null at once
     * and no dialog appears. "Yes" also returns null and keeps the sharing. "No" gives this order
     * its own copy and returns the copy's id. Cancel never calls back.
     */
    public static void showAccordionDuplicate(Context context, Long cartItemId, Callback<Long> callback) {
        MailOrder accordion = MailOrder.getByCartItem(cartItemId);
        if (accordion != null) {
            int count = MailOrder.getOrdersCountByProductEntity(accordion.productEntity);
            // Example: two orders that point at the same entity give a count of 2, so the question
            // is asked. A count of 1 means there is nothing to separate.
            if (count > 1) {
                new AlertDialog.Builder(context)
                        .setMessage(context.getString(R.string.accordion_already_added))
                        .setPositiveButton("Yes", (dialog, which) -> {
                            callback.call(null);
                        })
                        .setNegativeButton("No", (dialog, which) -> {
                    // The copy is assigned before save, so both the local record and the server
                    // request refer to the new entity instead of the shared one.
                    accordion.productEntity = accordion.productEntity.copy();
                    accordion.save();
                    AccordionOrderService.saveOrderToServer(accordion, new ArrayList<>());
                    // The stored accordion id moves to the copy only when the order belongs to the
                    // cart item in progress. Later editing then works on this order's own entity.
                    if (cartItemId == AppSettings.getCartItemId())
                        AppSettings.setAccordionId(accordion.productEntity.getId());
                    callback.call(accordion.productEntity.getId());
                })
                .setNeutralButton("Cancel", null)
                .show();
            } else {
                callback.call(null);
            }
        } else {
            callback.call(null);
        }
    }

    /**
     * Labels the positive button "Ok". Cancel reports false.
     */
    public static void showConfirmation(Context context, String title, String message, Callback<Boolean> callback) {
        showConfirmation(context, title, message, "Ok", callback);
    }

    /**
     * Both buttons only close the dialog, and nothing is reported back.
     */
    public static void showError(Context context, String message) {
        new AlertDialog.Builder(context)
                .setTitle("Error!")
                .setMessage(message)
                .setPositiveButton("Ok", null)
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * The positive button reports true and Cancel reports false. Closing the dialog any other way,
     * such as tapping outside it, calls nothing.
     */
    public static void showConfirmation(Context context, String title, String message, String positiveBtnText, Callback<Boolean> callback) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveBtnText, (dialog, which) -> {
                    callback.call(true);
                })
                .setNegativeButton("Cancel", (dialog, which) -> {
                    callback.call(false);
                })
                .show();
    }

    /**
     * Yes reports true and No reports false. The neutral Cancel only closes the dialog, so the
     * caller can tell a refusal apart from a dismissal.
     */
    public static void showRating(Context context, Callback<Boolean> callback) {

        new AlertDialog.Builder(context)
                .setMessage("Want to show Felt some love and rate us in the Play Store?")
                .setPositiveButton("Yes, of course!", (dialog, which) -> {
                    callback.call(true);
                })
                .setNegativeButton("No, thanks.", (dialog, which) -> {
                    callback.call(false);
                })
                .setNeutralButton("Cancel", null)
                .show();
    }

    /**
     * Not cancelable: the back key and outside taps cannot dismiss it. Only Cancel closes it
     * without a callback.
     */
    public static void showSaveConfirmation(Context context, String message, Callback<Boolean> callback) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Save", (dialog, which) -> {
                    callback.call(true);
                })
                .setNegativeButton("Don't Save", (dialog, which) -> {
                    callback.call(false);
                })
                .setNeutralButton("Cancel", null)
                .show();
    }

    /**
     * Shows at most one no-internet dialog per activity. If one is already showing and this
     * activity owns it, the call does nothing. If another activity owns it, a new dialog replaces
     * the static reference.
     */
    public static void showNoInternet(BaseActivity context) {

        if (noInternetDialog != null && noInternetDialog.isShowing()
                && noInternetDialog.getOwnerActivity() == context){
            return;
        }

        noInternetDialog = new AlertDialog.Builder(context)
                .setTitle("No Internet Connection")
                .setMessage("The app can't connect to internet.\nPlease check your connection.")
                .setCancelable(false)
                .setPositiveButton("Ok", (dialog, which) -> {
                    noInternetDialog = null;
                })
                .setOnDismissListener(dialog -> {
                    // The identity check stops the dismissal of an older dialog from clearing the
                    // reference to a newer one that replaced it.
                    if (noInternetDialog == dialog) noInternetDialog = null;
                })
                .show();
        // The owner is set after show(), and the duplicate check above compares against it.
        noInternetDialog.setOwnerActivity(context);
    }
}
