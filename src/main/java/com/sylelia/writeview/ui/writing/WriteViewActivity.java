/*
 * Runs a full-screen card-writing screen that sizes a card from the display width and stored
 * margins and reveals it once the shared static writeView has animated forward. The animation
 * callback sets animated, and initCalled then builds the toolbars only if animated is already
 * true. Back presses first have ToolButtons capture the drawing, whose callback marks saved and
 * re-enters onBackPressed to hide the chrome, animate back and finish. A contact-picker path fills
 * the editor with a postal address, and static native methods declare the drawing engine's entry
 * points. The font scale is pinned to 1.0 on creation and on every configuration change.
 */
package com.sylelia.writeview.ui.writing;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.sylelia.writeview.Config;
import com.sylelia.writeview.R;
import com.sylelia.writeview.WriteView;
import com.sylelia.writeview.components.ToolButtons;
import com.sylelia.writeview.components.ToolTipBar;
import com.sylelia.writeview.components.ToolkitBar;
import com.sylelia.writeview.components.TypeSettingsBar;
import com.sylelia.writeview.components.WriteViewEditText;
import com.sylelia.writeview.models.CardType;
import com.sylelia.writeview.ui.widgets.scroll.AutoScroll;
import com.sylelia.writeview.ui.widgets.scroll.TwoDScrollView;
import com.sylelia.writeview.utils.AppSettings;
import com.sylelia.writeview.utils.BitmapUtils;
import com.sylelia.writeview.utils.Utils;

public class WriteViewActivity extends Activity implements TwoDScrollView.SizeAndZoomListener {

    /**
     * Height-to-width ratio for address cards; with a 720 px wide card, 0.74 * 720 = 532.8,
     * truncated to 532 px.
     */
    public static final float ADDRESS_HEIGHT_FACTOR = 0.74f;
    /**
     * Ratio for non-address cards, read only when onCreate computes size; it is not final, so
     * other code can change it before the screen opens.
     */
    public static float CARD_HEIGHT_FACTOR = 1.125f;
    /**
     * Compared only in onActivityResult, while the permission code below is compared only in
     * onRequestPermissionsResult, so the two callbacks keep them apart despite the equal value.
     */
    private final int PICK_CONTACT_REQUEST = 1000;
    private final int PERMISSION_ACCESS_CONTACT_REQUEST = 1000;
    public static final int PICK_COLOR_REQUEST = 1001;
    public WriteGLTextureView glTextureView;
    public AutoScroll autoScroll;
    /**
     * Set by the ToolButtons save callback; while false, a back press captures the drawing instead
     * of leaving.
     */
    public boolean saved;
    public FrameLayout writingLayout;
    public TwoDScrollView scrollView;
    /**
     * While true, onBackPressed returns at once; the save callback resets it to false before
     * re-entering onBackPressed.
     */
    public boolean saving = false;
    public CardType cardType;
    public float lastZoomValue;
    public boolean isLastZoomSet = false;
    private ToolkitBar toolkitBar;
    private WriteViewEditText editorView;
    private ToolButtons toolButtons;
    private ToolTipBar toolTipBar;
    private TypeSettingsBar settingsBar;
    private TwoDScrollView.Size size;
    private ImageView backgroundImageView;
    private ImageView imageGuideLines;
    private ImageView imageView;
    private boolean animated = false;
    private View viewNavigation;
    boolean isInitCalled = false;
    /**
     * Shared across launches: onCreate finishes immediately when it is null, and endActivity
     * clears it, so each launch needs it set again beforehand.
     */
    public static WriteView writeView;
    WriteViewEditText test;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_write_view);

        // Every later step reads the builder config, so without a WriteView there is nothing to
        // show.
        if (writeView == null) {
            finish();
            return;
        }

        autoScroll = new AutoScroll(this);
        cardType = writeView.getBuilder().config.getCardType();
        writingLayout = findViewById(R.id.writingLayout);
        glTextureView = findViewById(R.id.handWriteView);
        scrollView = findViewById(R.id.scrollView);
        editorView = findViewById(R.id.editor);
        backgroundImageView = findViewById(R.id.backgroundImageView);
        imageGuideLines = findViewById(R.id.imageGuidelines);
        viewNavigation = findViewById(R.id.viewNavigation);

        // Preferences hold these margins as strings; a missing or unparsable value keeps the
        // default through the ignored exception.
        int marginHorizontalPixel = 90;
        int marginTopPixel = 30;
        try {
            marginHorizontalPixel = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString(
                    "key_card_margin_sides", "90"));
        } catch (Exception ignored) {
        }
        try {
            marginTopPixel = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString(
                    "key_card_margin_top", "30"));
        } catch (Exception ignored) {
        }
        // Address cards fill the whole display width with no top gap.
        if (cardType == CardType.RecipientAddress || cardType == CardType.ReturnAddress) {
            marginHorizontalPixel = 0;
            marginTopPixel = 0;
        }
        marginHorizontalPixel = Utils.toPixel(this, marginHorizontalPixel);
        marginTopPixel = Utils.toPixel(this, marginTopPixel);

        // Example: a 1080 px display and a Utils.toPixel result of 180 give width 1080 - 2*180 =
        // 720, and a non-address height of (int)(1.125 * 720) = 810.
        int deviceWidth = getApplicationContext().getResources().getDisplayMetrics().widthPixels;
        int width = deviceWidth - (2 * marginHorizontalPixel);

        size = new TwoDScrollView.Size(
                width, (int) ((cardType.isAddress() ? ADDRESS_HEIGHT_FACTOR : CARD_HEIGHT_FACTOR) * width));
        // Kept hidden until the animateToFront callback below makes it visible.
        glTextureView.setVisibility(View.INVISIBLE);
        glTextureView.getLayoutParams().width = size.getWidth();
        glTextureView.getLayoutParams().height = size.getHeight();
        writingLayout.getLayoutParams().width = size.getWidth();
        writingLayout.getLayoutParams().height = size.getHeight();
        ((ViewGroup.MarginLayoutParams)writingLayout.getLayoutParams()).leftMargin = marginHorizontalPixel;
        ((ViewGroup.MarginLayoutParams)writingLayout.getLayoutParams()).rightMargin = marginHorizontalPixel;
        ((ViewGroup.MarginLayoutParams)writingLayout.getLayoutParams()).topMargin = marginTopPixel;

        // The editor ignores touches and focus here; text reaches it from processContact through
        // setText.
        editorView.setClickable(false);
        editorView.setFocusable(false);
        int guideLinesHorizontalMargin = (int) getResources().getDimension(R.dimen._30sdp);
        // Address cards start their guidelines lower, using a larger top padding.
        int guideLineTopMargin = (int) getResources().getDimension(cardType.isAddress() ? R.dimen._85sdp : R.dimen._25sdp);
        imageGuideLines.setPadding(guideLinesHorizontalMargin, guideLineTopMargin, guideLinesHorizontalMargin, 0);

        backgroundImageView.getLayoutParams().width = size.getWidth();
        backgroundImageView.getLayoutParams().height = size.getHeight();
        Bitmap background = writeView.getBuilder().config.getBackground();
        if (background != null) {
            backgroundImageView.setImageBitmap(background);

            // Photo cards turn the editor into a single-line, vertically centred strip whose
            // height and padding differ between tablets and phones.
            if (writeView.getBuilder().config.isPhotoCard()) {

                int editorViewHorizontalMargin = getResources().getDimensionPixelSize(Utils.isTablet(this) ? R.dimen._15sdp : R.dimen._24sdp);
                int editorViewBottomMargin = getResources().getDimensionPixelSize(Utils.isTablet(this) ? R.dimen._10sdp : R.dimen._12sdp);

                editorView.setGravity(Gravity.CENTER_VERTICAL);
                editorView.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                editorView.setMaxLines(1);
                editorView.getLayoutParams().height = getResources().getDimensionPixelSize(Utils.isTablet(this) ? R.dimen._57sdp : R.dimen._80sdp);
                editorView.setPadding(editorViewHorizontalMargin, 0, editorViewHorizontalMargin, editorViewBottomMargin);

                // Posted so the scroll runs after layout has applied the new sizes, bringing the
                // bottom of the card into view.
                scrollView.post(() -> scrollView.scrollTo(0, size.getHeight()));
            }
        } else {
            // Without a supplied background the drawable follows the card type; any type other
            // than RecipientAddress gets return_cut.
            if (cardType == CardType.RecipientAddress) {
                backgroundImageView.setImageResource(R.drawable.recipient_cut);
            } else {
                backgroundImageView.setImageResource(R.drawable.return_cut);
            }
        }
        if (writeView.getBuilder().config.getCardType().isAddress()) {
            editorView.setTextColor(ContextCompat.getColor(this, android.R.color.black));
        }


        if (writeView != null) {
            // The callback marks the entry animation finished; animated gates both onBackPressed
            // and initCalled.
            writeView.animateToFront(writeView.getActivity(), b -> {
                glTextureView.setVisibility(View.VISIBLE);
                animated = true;
            });
            // This view belongs to the host activity, not this layout; the save callback in
            // initComponents later sets the card snapshot on it.
            imageView = writeView.getActivity().findViewById(R.id.writeViewAnimatedImageView);
        }
        adjustFontScale();
    }

    @Override
    public void onBackPressed() {
        // Back presses do nothing until the animation has ended and initComponents has created
        // toolTipBar.
        if (animated && toolTipBar != null) {
            if (writeView == null || writeView.getActivity() == null) {
                endActivity();
            } else {
                if (saving) return;

                // First press with unsaved work only starts a capture; the ToolButtons callback
                // marks saved and calls this method again to take the exit path.
                if (!saved && toolButtons != null) {
                    toolButtons.captureImageData();
                    return;
                }

                // Hides the table background, toolbars, editor and drawing surface so the reverse
                // animation shows only the animated image.
                findViewById(R.id.rlWriteViewRoot).setBackgroundResource(0);
                findViewById(R.id.rl_toolkit_bar).setVisibility(View.GONE);
                findViewById(R.id.llToolTipContainer).setVisibility(View.GONE);
                editorView.setVisibility(View.GONE);
                glTextureView.setVisibility(View.GONE);

                if (writeView == null || writeView.getActivity() == null) {
                    endActivity();
                } else {
                    findViewById(R.id.backgroundImageView).setVisibility(View.GONE);
                    writeView.animateToBack(writeView.getActivity(), b -> endActivity());
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled picks are ignored; only RESULT_OK results are routed by request code.
        if (resultCode == RESULT_OK) {
            if (requestCode == PICK_CONTACT_REQUEST) {
                processContact(data.getData());
            } else if (requestCode == PICK_COLOR_REQUEST) {
                // A colour can come back before initComponents has run, so the bar is created on
                // demand to receive it.
                if (toolkitBar == null) {
                    toolkitBar = new ToolkitBar(this);
                }
                // Falls back to black when the result carries no COLOR_VALUE extra.
                toolkitBar.updateSelectedColor(data.getIntExtra("COLOR_VALUE", Color.BLACK));
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // grantResults is empty when the permission dialog is interrupted, hence the length check
        // before index 0.
        if (requestCode == PERMISSION_ACCESS_CONTACT_REQUEST && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            getContact();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A configuration change can carry the system font scale again, so it is pinned back to
        // 1.0.
        adjustFontScale();
    }

    private void initComponents() {
        toolkitBar = new ToolkitBar(this);
        // First callback runs after a capture: it snapshots the builder's animatedView into the
        // host image, clears saving, sets saved and retries the back press.
        toolButtons = new ToolButtons(this, b -> {
            if (writeView != null && writeView.getBuilder().animatedView != null) {
                View frameLayout = writeView.getBuilder().animatedView;
                Bitmap temp = WriteView.getBitmapFromView(frameLayout);
                imageView.setImageBitmap(temp);
                BitmapUtils.destroy(temp);
            }

            saving = false;
            saved = true;
            onBackPressed();
        }, type -> {
            // Second callback receives tool actions; only SelectContactAddress is handled, which
            // starts the contacts permission check.
            switch (type) {
                case SelectContactAddress:
                    validateContactsPermission();
                    break;
            }
        });
        settingsBar = new TypeSettingsBar(this);
        toolTipBar = new ToolTipBar(this);
    }

    public TypeSettingsBar getSettingsBar() {
        return settingsBar;
    }

    public ToolkitBar getToolkitBar() {
        return toolkitBar;
    }

    public ToolTipBar getToolTipBar() {
        return toolTipBar;
    }

    public ToolButtons getToolButtons() {
        return toolButtons;
    }

    public WriteViewEditText getWriteEditText() {
        return editorView;
    }

    public ImageView getImageBackground() {
        return backgroundImageView;
    }

    /**
     * super.onBackPressed finishes through the default Activity behaviour; the empty transitions
     * avoid a window animation on top of animateToBack, and clearing writeView makes a later
     * launch without a new instance finish at once.
     */
    private void endActivity() {
        try {
            super.onBackPressed();
            overridePendingTransition(R.anim.nothing, R.anim.nothing);
            writeView = null;
        } catch (Exception ignored) {
        }
    }

    @Override
    public TwoDScrollView.Size getSize() {
        return size;
    }

    @Override
    public void onZoomChanged(float scaleFactor) {
        // Zooming past 1 after initialisation may show the one-time tablet hint.
        if (isInitCalled && scaleFactor > 1) {
            showFirstZoomPopUp();
            boolean isPenSelected = getToolkitBar().isPenSelected;
        }

        if (toolButtons != null) {
            // Above 1 the tool buttons switch to zoomed mode and the move arrows point at 0
            // degrees; exactly 1 restores them to 90 degrees; factors below 1 leave the state as
            // it was.
            if (scaleFactor > 1) {
                toolButtons.zoomIn(true);
                getToolkitBar().imageButtonAutoMove.setRotation((0));
                getToolkitBar().imageButtonMoveDown.setRotation(0);
            } else if (scaleFactor == 1) {
                toolButtons.zoomIn(false);
                getToolkitBar().imageButtonAutoMove.setRotation((90));
                getToolkitBar().imageButtonMoveDown.setRotation(90);
            }
        }
    }

    /**
     * Components are built only if the entry animation has already finished, but isInitCalled is
     * set either way, which enables the zoom hint.
     */
    public void initCalled() {
        if (animated) {
            initComponents();
            backgroundImageView.setVisibility(View.VISIBLE);
            findViewById(R.id.rlWriteViewRoot).setBackgroundResource(R.drawable.table_bg_dark);
        }
        isInitCalled = true;
    }

    /**
     * Looks up the hidden calculation editor on first use and reuses the cached reference
     * afterwards.
     */
    public WriteViewEditText getTestWriteView() {
        if (test == null) {
            test = findViewById(R.id.calculationWriteCardEt);
        }
        return test;
    }

    private void processContact(Uri contactUri) {
        if (contactUri != null) {
            // The picked URI points at one contact row; its _ID is read from the first row and
            // then used to filter the postal data.
            Cursor phones = this.getContentResolver().query(contactUri, null, null, null, null);
            String contactId = null;
            if (phones != null) {
                if (phones.moveToFirst())
                    contactId = phones.getString(phones.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
                phones.close();
            }

            Uri postalUri = ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI;
            // Selects postal-address rows belonging to that contact; only the first row's
            // formatted address is used.
            Cursor addressCur = this.getContentResolver().query(postalUri, null, "contact_id=" + contactId, null, null);

            String address = null;
            if (addressCur != null) {
                if (addressCur.moveToFirst()) {
                    address = addressCur.getString(addressCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS));
                }
                addressCur.close();
            }

            // A contact with no address clears the editor; otherwise the cursor is placed after
            // the inserted text.
            getWriteEditText().setText(address);
            if (address != null) {
                getWriteEditText().setSelection(address.length());
            }
        }
    }

    private void validateContactsPermission() {
        // Without READ_CONTACTS the request is made and onRequestPermissionsResult opens the
        // picker on grant; with it the picker opens directly.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, PERMISSION_ACCESS_CONTACT_REQUEST);
        } else {
            getContact();
        }
    }

    private void getContact() {
        // The picker's result comes back through onActivityResult under PICK_CONTACT_REQUEST.
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(intent, PICK_CONTACT_REQUEST);
    }

    private void showFirstZoomPopUp() {
        // Shown on tablets only, and only once, since the shown flag is stored before the dialog
        // opens.
        if (Utils.isTablet(this)) {
            if (!AppSettings.isFirstZoomPopUpShown()) {
                AppSettings.setFirstZoomPopupShown();
                // Full-screen dialog with a transparent window background, closed through the
                // frameClose view.
                final Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_first_zoom);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

                View frameClose = dialog.findViewById(R.id.frameClose);

                frameClose.setOnClickListener(view -> dialog.dismiss());

                dialog.show();
            }
        }
    }


    /**
     * These are declared native, so their bodies live in a library registered through JNI; calling
     * any of them before that library is loaded throws UnsatisfiedLinkError.
     */
    @SuppressWarnings("SameParameterValue")
    public static native void prepareToClose();

    @SuppressWarnings("SameParameterValue")
    public static native void initLineDrawer(Config config, int cardWidth, int cardHeight, int initDataSize, byte[] initData, boolean erase);

    public static native void callLineDrawerDraw();

    public static native void handlePanGesture(float x, float y, int penUpState);

    public static native void setPen(int width);

    public static native void setPenColor(float r, float g, float b);

    public static native void enablePenSettings(float tapering, float shadingUpStrokes, float shadingDownStrokes, float curviness, float randomness, float inkDepletion, float waterySettings, float lightDependentWaterySettingAscender, float waterySettingDescender, float inkSplatterTipSize, float smudgy);

    public static native void disablePenSettings();

    public static native byte[] getSnapshot();

    @SuppressWarnings("unused")
    public static native void setTouchPoints(byte[] touchPointsJson);

    @SuppressWarnings("unused")
    public static native byte[] getTouchPoints();

    @SuppressWarnings("unused")
    public static native int runUndoAction(int undoCount);

    @SuppressWarnings("unused")
    public static native int getUndoACount();

    @SuppressWarnings("unused")
    public static native int getRedoACount();

    @SuppressWarnings("unused")
    public static native void clearDrawing();

    @SuppressWarnings("unused")
    public static native int runRedoAction();

    /**
     * Forces fontScale to 1.0 and sets scaledDensity equal to density, so sp-sized text ignores
     * the user's system font size setting.
     */
    protected void adjustFontScale() {
        Configuration configuration = getResources().getConfiguration();
        configuration.fontScale = 1.0f;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        displayMetrics.scaledDensity = configuration.fontScale * displayMetrics.density;
        getBaseContext().getResources().updateConfiguration(configuration, displayMetrics);
    }
}
