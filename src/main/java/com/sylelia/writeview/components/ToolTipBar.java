/*
 * Shows one-line bold hints in a dismissible banner, choosing the first hint from the config's
 * label or the card type. Every hint goes through showToolTip. It sets the text, hides the banner,
 * and shows it again with a slide-down animation only when stored settings allow. For non-address
 * cards this depends on the hint's own flag in AppSettings or the eraser state; for address cards
 * it depends on the recipient and return shown flags. Closing the banner stores false under the
 * current text, so that hint stays hidden later.
 */
package com.sylelia.writeview.components;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.sylelia.writeview.Config;
import com.sylelia.writeview.R;
import com.sylelia.writeview.models.CardType;
import com.sylelia.writeview.ui.writing.WriteViewActivity;
import com.sylelia.writeview.utils.AppSettings;
import com.sylelia.writeview.utils.DrawableUtils;

public class ToolTipBar {

    private View llToolTipContainer;
    private TextView tvToolTip;
    private WriteViewActivity activity;
    private Config config;

    public ToolTipBar(WriteViewActivity activity) {
        this.activity = activity;
        this.config = WriteViewActivity.writeView.getBuilder().config;
        init();
    }

    public void init() {
        tvToolTip = activity.findViewById(R.id.tvToolTip);
        ImageView ivClose = activity.findViewById(R.id.ivCloseToolTip);
        llToolTipContainer = activity.findViewById(R.id.llToolTipContainer);
        llToolTipContainer.setVisibility(View.VISIBLE);
        ivClose.setOnClickListener(v -> {
            // The key is the displayed text, the same key that AppSettings.getToolTip(text) reads
            // in showToolTip.
            AppSettings.setToolTip(tvToolTip.getText().toString(), false);
            llToolTipContainer.setVisibility(View.GONE);
        });

        llToolTipContainer.setBackground(DrawableUtils.rounded(activity.getResources().getColor(R.color.lightgrey), 10));

        // A non-empty label from the config overrides the defaults chosen by card type.
        if (TextUtils.isEmpty(config.getToolTipLabel())) {
            if (config.getCardType() == CardType.ReturnAddress) {
                showReturnToolTip();
            } else if (config.getCardType() == CardType.RecipientAddress) {
                showRecipientToolTip();
            } else
                showSelectTypingToolToBegin();
        } else {
            showToolTip(config.getToolTipLabel());
        }
    }

    private void showSelectTypingToolToBegin() {
        showToolTip(activity.getString(R.string.tool_tip_select_typing_tool));
    }

    private void showRecipientToolTip() {
        // These two texts contain "mailing address", which showToolTip checks to apply the
        // per-type shown flags.
        showToolTip("Add the To mailing address here.");
    }

    private void showReturnToolTip() {
        showToolTip("Add the From mailing address here.");
    }

    private void showZoomInToolTip() {
        showToolTip("Zoom In " + activity.getString(R.string.icon_zoom_in) + " to write better.");
    }

    public void showAutoMoveToolTip() {
        showToolTip(activity.getString(R.string.auto_move_tooltip) + " " + activity.getString(R.string.icon_double_right));
    }

    public void showMoveToolTip() {
        showToolTip(activity.getString(R.string.move_tooltip));
    }

    public void showEraserToolTip() {
        showToolTip(activity.getString(R.string.eraser_tooltip));
    }

    public void showScissorsToolTip() {
        showToolTip(activity.getString(R.string.scissors_tooltip));
    }

    /**
     * Runs the current text through the visibility rules again.
     */
    public void showToolTip() {
        if (tvToolTip.getText() != null) {
            showToolTip(tvToolTip.getText().toString());
        }
    }

    private void showToolTip(String text) {
        if (!TextUtils.isEmpty(text) || !text.equals(tvToolTip.getText().toString())) {
            SpannableString spannable = new SpannableString(text);
            spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            tvToolTip.setText(spannable);
            // The banner is hidden first, so only the checks below bring it back, each time with
            // the animation.
            if (llToolTipContainer.getVisibility() == View.VISIBLE) {
                llToolTipContainer.setVisibility(View.GONE);
            }
            // For non-address cards the two checks are independent; either can show the banner.
            // Photo cards skip the per-hint flag.
            if (!config.getCardType().isAddress()) {
                if (!config.isPhotoCard() && AppSettings.getToolTip(text)) {
                    llToolTipContainer.setVisibility(View.VISIBLE);
                    slideDownBanner();
                }
                if (AppSettings.getShowEraser() && activity.findViewById(R.id.rlEraser).isActivated()) {
                    llToolTipContainer.setVisibility(View.VISIBLE);
                    slideDownBanner();
                }
            } else {
                // On address cards, mailing-address hints are gated by their per-type shown flag;
                // any other hint is always shown.
                if (text.contains("mailing address")) {
                    if (config.getCardType() == CardType.RecipientAddress) {
                        if (!AppSettings.isRecipientTipShown()) {
                            llToolTipContainer.setVisibility(View.VISIBLE);
                            slideDownBanner();
                        }
                    } else {
                        if (!AppSettings.isReturnTipShown()) {
                            llToolTipContainer.setVisibility(View.VISIBLE);
                            slideDownBanner();
                        }
                    }
                } else {
                    llToolTipContainer.setVisibility(View.VISIBLE);
                    slideDownBanner();
                }
            }
        }
    }

    private void slideDownBanner() {
        Animation slideDown = AnimationUtils.loadAnimation(activity, R.anim.slide_from_top);

        llToolTipContainer.startAnimation(slideDown);
    }
}
