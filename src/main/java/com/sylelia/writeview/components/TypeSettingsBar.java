/*
 * Drives the typing toolbar of the write screen: it loads the card's TypeSettings from the shared
 * config, fixes up the font name, size and alignment, and wires the alignment, size and font
 * controls to the write edit text. The bar is shown above the soft keyboard by a global layout
 * listener that reacts to changes in the visible window height. Size and font changes are first
 * rendered in the test write view and checked with isTextChangeInvalid against the pinned
 * writeViewHeight, or against line width on photo cards, before they reach the edit text. Typed
 * text that would overflow is reverted. getTypeSettings copies the current text back before
 * handing out the settings object.
 */
package com.sylelia.writeview.components;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sylelia.writeview.Config;
import com.sylelia.writeview.R;
import com.sylelia.writeview.models.CardType;
import com.sylelia.writeview.models.CustomFont;
import com.sylelia.writeview.models.TypeSettings;
import com.sylelia.writeview.ui.writing.WriteViewActivity;
import com.sylelia.writeview.utils.AppSettings;
import com.sylelia.writeview.utils.FontUtils;
import com.sylelia.writeview.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TypeSettingsBar {
    /**
     * Set by the layout listener: true while the keyboard change happened with typing active,
     * false when it happened without.
     */
    private boolean isKeyboardVisible;
    /**
     * Shared with config, so every setter call here also changes the settings the config holds.
     */
    private TypeSettings typeSettings;
    private Config config;
    /**
     * Once initFontSizeView has matched the stored size, this is 0, 1 or 2, an index into the
     * current font's sizes array; a font row click reuses it so the new font keeps the same small,
     * regular or large slot.
     */
    private int selectedSizeIndex = 0;
    private CardType cardType;
    /**
     * Zero means not captured yet; the first text change, size click or font click reads the
     * measured edit text height and fixes the view to it, so line-count checks compare against a
     * height that doesn't change.
     */
    private int writeViewHeight = 0;
    private WriteViewActivity writeViewActivity;
    private View mRootView;
    private Window window;
    private Rect originalRect = new Rect();
    /**
     * Last visible display frame seen; the layout listener acts only when the new frame's height
     * differs from this one.
     */
    private Rect lastRect = new Rect();
    private DisplayMetrics displayMetrics;

    /**
     * initTypeSettings must run before init, because the alignment, size and font setup all read
     * typeSettings and cardType.
     */
    public TypeSettingsBar(WriteViewActivity writeViewActivity) {
        this.writeViewActivity = writeViewActivity;
        config = WriteViewActivity.writeView.getBuilder().config;
        displayMetrics = writeViewActivity.getResources().getDisplayMetrics();
        initTypeSettings();
        init(this.writeViewActivity);
        addWriteCardListener();
    }

    private void addWriteCardListener() {
        // The IME done action ends typing through the toolkit bar; returning true consumes the
        // action, and any other action is left to the default handling.
        writeViewActivity.getWriteEditText().setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                writeViewActivity.getToolkitBar().typingDone();
                return true;
            }
            return false;
        });

        writeViewActivity.getWriteEditText().addTextChangedListener(new TextWatcher() {
            // Snapshot of the text before each edit, used to restore it when the edit makes the
            // text overflow.
            private String text;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                text = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Photo cards scroll to the bottom of the writing layout; other cards scroll to
                // the cursor line.
                if (config.isPhotoCard()) {
                    writeViewActivity.scrollView.scrollTo(0, writeViewActivity.writingLayout.getHeight());
                } else {
                    setWriteViewScroll();
                }

                // The watcher removes itself before it may call setText below, so restoring the
                // old text doesn't fire this watcher again; it is added back at the end.
                writeViewActivity.getWriteEditText().removeTextChangedListener(this);

                if (writeViewHeight == 0) {
                    writeViewHeight = writeViewActivity.getWriteEditText().getMeasuredHeight();
                    writeViewActivity.getWriteEditText().setHeight(writeViewHeight);
                }

                // A font name not found for this card type falls back to idealist_sans, as in the
                // other font lookups here.
                Map<String, CustomFont> fontValuesFor = FontUtils.getFontValuesFor(cardType);
                CustomFont currentFont = fontValuesFor.get(typeSettings.getFontName());
                if (currentFont == null) {
                    currentFont = fontValuesFor.get("idealist_sans");
                }
                Typeface typeface = Typeface.createFromAsset(writeViewActivity.getAssets(),
                        "fonts/" + currentFont.getFontPath());

                // Only edits that keep or grow the length are checked, so deletions always stand;
                // an overflowing insert puts back the old text and moves the cursor to its end.
                if (s.length() >= text.length() && isTextChangeInvalid(TypeSettings.TextChangeType.TEXT_CHANGED.value(), s.toString(), typeface, 2)) {
                    writeViewActivity.getWriteEditText().setText(text);
                    writeViewActivity.getWriteEditText().setSelection(writeViewActivity.getWriteEditText().length());
                }

                writeViewActivity.getWriteEditText().addTextChangedListener(this);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Measures with the edit text's current text size, which is the case for ordinary typing.
     */
    private boolean isTextChangeInvalid(int changeType, String text, Typeface currentFontTypeFace, int margin) {
        float topTextSize = writeViewActivity.getWriteEditText().getTextSize();
        return isTextChangeInvalid(changeType, text, currentFontTypeFace, topTextSize, margin);
    }

    /**
     * Returns true when the text would not fit. Non-photo cards compare the line count to the
     * lines that fit in writeViewHeight less the padding: with height 600, padding 40 and line
     * height 56, floor(560 / 56) = 10 lines fit, so 11 lines is invalid. Photo cards compare the
     * text's measured width to the width of the test view's first line.
     */
    private boolean isTextChangeInvalid(int changeType, String text, Typeface currentFontTypeFace, float topTextSize, int margin) {
        Rect bounds = new Rect();
        // getTextBounds measures ink, which spaces lack; swapping them for underscores makes
        // leading and trailing spaces count toward the width.
        text = text.replace(" ", "_");
        int textWidth = 0;
        // Empty text keeps a width of 0, so on a photo card it always fits.
        if (!TextUtils.isEmpty(text)) {
            TextPaint textPaint = new TextPaint();
            textPaint.setAntiAlias(true);
            textPaint.setTextSize(topTextSize);
            textPaint.setTypeface(currentFontTypeFace);
            textPaint.getTextBounds(text, 0, text.length(), bounds);
            textWidth = bounds.width();
        }

        Rect stickerEditLineBound = new Rect();
        writeViewActivity.getTestWriteView().getLineBounds(0, stickerEditLineBound);

        float padding = writeViewActivity.getWriteEditText().getPaddingLeft() + writeViewActivity.getWriteEditText().getPaddingRight();
        // Font family and size changes count lines in the test view, which already holds the
        // candidate font and size; plain typing falls through and counts lines in the edit text
        // itself.
        if (changeType == TypeSettings.TextChangeType.FONT_FAMILY_CHANGED.value()) {

            return (!config.isPhotoCard() && writeViewActivity.getTestWriteView().getLineCount() > (int) Math.floor((writeViewHeight - padding) / writeViewActivity.getTestWriteView().getLineHeight())) ||
                    (config.isPhotoCard() && textWidth > stickerEditLineBound.width());


        } else if (changeType == TypeSettings.TextChangeType.FONT_SIZE_CHANGED.value()) {

            return (!config.isPhotoCard() && writeViewActivity.getTestWriteView().getLineCount() > (int) Math.floor((writeViewHeight - padding) / writeViewActivity.getTestWriteView().getLineHeight())) ||
                    (config.isPhotoCard() && textWidth > stickerEditLineBound.width());
        }

        Rect stickerLineBound = new Rect();
        writeViewActivity.getWriteEditText().getLineBounds(0, stickerLineBound);
        return (!config.isPhotoCard() && writeViewActivity.getWriteEditText().getLineCount() > (int) Math.floor((writeViewHeight - padding) / writeViewActivity.getWriteEditText().getLineHeight())) ||
                (config.isPhotoCard() && textWidth > stickerEditLineBound.width());
    }


    private void initTypeSettings() {
        // Without a write view nothing is loaded, and cardType and typeSettings stay null.
        if (WriteViewActivity.writeView == null) return;
        this.cardType = config.getCardType();
        this.typeSettings = config.getTypeSettings();
        if (typeSettings != null) {
            // Restores the saved text and puts the cursor at its end, or at 0 when there is no
            // text.
            writeViewActivity.getWriteEditText().setText(typeSettings.getText());
            writeViewActivity.getWriteEditText().setSelection(typeSettings.getText() == null ? 0 : typeSettings.getText().length());
            String fontName = typeSettings.getFontName();
            if (!TextUtils.isEmpty(fontName)) {
                // Maps two font keys onto the keys now used for those fonts, so older saved
                // settings still find a font.
                if (fontName.equals("naive_inline")) {
                    typeSettings.setFontName("naive_inline_bold");
                } else if (fontName.equals("little_cecily")) {
                    typeSettings.setFontName("lpscript_casual");
                }
            }
        } else {
            // New settings are stored back into config so both refer to the same object.
            typeSettings = new TypeSettings();
            config.setTypeSettings(typeSettings);
        }

        if (typeSettings.getTextAlignment() == null) {
            // Missing alignment takes the per-card-type default that the alignment buttons save
            // through AppSettings.
            typeSettings.setTextAlignment(AppSettings.getTextAlignmentFor(cardType));
        }
        if (TextUtils.isEmpty(typeSettings.getFontName())) {
            typeSettings.setFontName("idealist_sans");
        }

        Map<String, CustomFont> fontValuesFor = FontUtils.getFontValuesFor(cardType);
        CustomFont currentFont = fontValuesFor.get(typeSettings.getFontName());
        // A missing size takes the font's second size, the regular slot.
        if (typeSettings.getFontSize() == null) {
            //Default Text Size regular
            selectedSizeIndex = currentFont.getSizes()[1];
            typeSettings.setFontSize(selectedSizeIndex);
        } else {
            List<Integer> fontSizes = new ArrayList<>();
            for (Integer fontSize : currentFont.getSizes()) {
                fontSizes.add(fontSize);
            }

            // A stored size not in the font's sizes is looked up in getOldSizes and replaced by
            // the size at the same position. For example, with old sizes {14, 18, 22} and sizes
            // {16, 20, 26}, a stored 18 becomes 20. A size found in neither array becomes the
            // regular size.
            if (!fontSizes.contains(typeSettings.getFontSize())) {//Case old Type settings
                boolean found = false;
                for (int index = 0; index < currentFont.getOldSizes().length; index++) {
                    int oldFontSize = currentFont.getOldSizes()[index];
                    if (oldFontSize == typeSettings.getFontSize()) {
                        found = true;
                        selectedSizeIndex = currentFont.getSizes()[index];
                        typeSettings.setFontSize(selectedSizeIndex);
                        break;
                    }
                }
                //Default Text Size regular
                if (!found) {
                    selectedSizeIndex = currentFont.getSizes()[1];
                    typeSettings.setFontSize(selectedSizeIndex);
                }

            } else {
                // At this point selectedSizeIndex holds a size value, not an index;
                // initFontSizeView later replaces it with the matching index.
                selectedSizeIndex = typeSettings.getFontSize();
                typeSettings.setFontSize(selectedSizeIndex);
            }
        }

    }

    private void init(WriteViewActivity writeViewActivity) {
        // Visibility comes first, then alignment, size and font, each reading the already
        // normalized typeSettings.
        initBarVisibility(writeViewActivity);
        initAlignmentView(writeViewActivity);
        initFontSizeView(writeViewActivity);
        initFontView(writeViewActivity);
        // The done icon ends typing the same way as the IME done action.
        writeViewActivity.findViewById(R.id.ivDone).setOnClickListener(v -> writeViewActivity.getToolkitBar().typingDone());
    }

    private void initBarVisibility(WriteViewActivity writeViewActivity) {
        window = writeViewActivity.getWindow();
        mRootView = window.getDecorView().findViewById(android.R.id.content);
        // The bar starts hidden and is only shown by the layout listener below.
        writeViewActivity.findViewById(R.id.typeSettingsBar).setVisibility(View.GONE);


        mRootView.getWindowVisibleDisplayFrame(originalRect);
        lastRect.set(originalRect);

        final Window window = writeViewActivity.getWindow();
        final View mRootView = window.getDecorView().findViewById(android.R.id.content);
        mRootView.getWindowVisibleDisplayFrame(originalRect);
        lastRect.set(originalRect);

        final LinearLayout typeSettingsBar = writeViewActivity.findViewById(R.id.typeSettingsBar);
        // Runs on every global layout of the content view. When the visible frame height changes
        // and typing is active, the bar is shown with a bottom margin equal to the decor height
        // (held in statusBarHeight) minus the visible height. With a decor height of 2000 and a
        // visible frame of 1200, the margin is 800, so the bar sits on top of the keyboard.
        // Without active typing the bar is hidden.
        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            Rect rect = new Rect();
            final View decorView = window.getDecorView();
            decorView.getWindowVisibleDisplayFrame(rect);

            int statusBarHeight = decorView.getHeight();
            // Frames of zero width or height are ignored and don't update lastRect.
            if (rect.height() != 0 && rect.width() != 0) {
                if (lastRect.height() != rect.height()) {
                    int keyboardHeight = statusBarHeight - rect.height();
                    if (writeViewActivity.getToolkitBar().isTypingActive) {
                        isKeyboardVisible = true;
                        typeSettingsBar.setVisibility(View.VISIBLE);
                        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)
                                typeSettingsBar.getLayoutParams();
                        layoutParams.setMargins(0, 0, 0, keyboardHeight);
                        typeSettingsBar.requestLayout();
                    } else {
                        isKeyboardVisible = false;
                        typeSettingsBar.setVisibility(View.GONE);
                    }

                    // Only after handling a height change is lastRect moved, so the next change is
                    // measured against this frame.
                    lastRect.set(rect);
                }
            }
        });

    }

    private void initAlignmentView(WriteViewActivity writeViewActivity) {
        final ImageView ivLeftAlign = writeViewActivity.findViewById(R.id.ivLeftAlign);
        final ImageView ivCenterAlign = writeViewActivity.findViewById(R.id.ivCenterAlign);
        final ImageView ivRightAlign = writeViewActivity.findViewById(R.id.ivRightAlign);
        // Every click first clears all three icons and their activated state, so toggling the
        // clicked view always leaves it activated and shows its selected icon. Alignment 0 is
        // left, 1 centre, 2 right. Photo cards also centre the text vertically.
        View.OnClickListener listener = v -> {
            ivLeftAlign.setImageResource(R.drawable.align_left);
            ivCenterAlign.setImageResource(R.drawable.align_center);
            ivRightAlign.setImageResource(R.drawable.align_right);
            ivLeftAlign.setActivated(false);
            ivCenterAlign.setActivated(false);
            ivRightAlign.setActivated(false);

            v.setActivated(!v.isActivated());

            int alignment = 0;

            if (v.getId() == R.id.ivLeftAlign) {
                if (config.isPhotoCard()) {
                    writeViewActivity.getWriteEditText().setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                } else {
                    writeViewActivity.getWriteEditText().setGravity(Gravity.START);
                }

                ivLeftAlign.setImageResource(v.isActivated() ? R.drawable.align_left_selected : R.drawable.align_left);
            } else if (v.getId() == R.id.ivCenterAlign) {
                alignment = 1;
                ivCenterAlign.setImageResource(v.isActivated() ? R.drawable.align_center_selected : R.drawable.align_center);

                if (config.isPhotoCard()) {
                    writeViewActivity.getWriteEditText().setGravity(Gravity.CENTER);
                } else {
                    writeViewActivity.getWriteEditText().setGravity(Gravity.CENTER_HORIZONTAL);
                }
            } else if (v.getId() == R.id.ivRightAlign) {
                alignment = 2;
                ivRightAlign.setImageResource(v.isActivated() ? R.drawable.align_right_selected : R.drawable.align_right);

                if (config.isPhotoCard()) {
                    writeViewActivity.getWriteEditText().setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                } else {
                    writeViewActivity.getWriteEditText().setGravity(Gravity.END);
                }
            }

            // Saved both as the default for this card type and in the current settings.
            AppSettings.setTextAlignmentFor(cardType, alignment);
            typeSettings.setTextAlignment(alignment);
        };
        ivLeftAlign.setOnClickListener(listener);
        ivCenterAlign.setOnClickListener(listener);
        ivRightAlign.setOnClickListener(listener);

        // Unboxing is safe here because initTypeSettings always sets an alignment; values other
        // than 0, 1 or 2 leave the icons and gravity unchanged.
        int textAlign = typeSettings.getTextAlignment();
        switch (textAlign) {
            case 0:
                ivLeftAlign.setImageResource(R.drawable.align_left_selected);
                if (config.isPhotoCard()) {
                    writeViewActivity.getWriteEditText().setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                } else {
                    writeViewActivity.getWriteEditText().setGravity(Gravity.START);
                }
                break;
            case 1:
                ivCenterAlign.setImageResource(R.drawable.align_center_selected);
                if (config.isPhotoCard()) {
                    writeViewActivity.getWriteEditText().setGravity(Gravity.CENTER);
                } else {
                    writeViewActivity.getWriteEditText().setGravity(Gravity.CENTER_HORIZONTAL);
                }
                break;
            case 2:
                ivRightAlign.setImageResource(R.drawable.align_right_selected);
                if (config.isPhotoCard()) {
                    writeViewActivity.getWriteEditText().setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                } else {
                    writeViewActivity.getWriteEditText().setGravity(Gravity.END);
                }
                break;
        }
    }

    private void initFontSizeView(WriteViewActivity writeViewActivity) {
        Map<String, CustomFont> fontValuesFor = FontUtils.getFontValuesFor(cardType);
        final ImageView ivSmallerText = writeViewActivity.findViewById(R.id.ivSmallerText);
        final ImageView ivRegularText = writeViewActivity.findViewById(R.id.ivRegularText);
        final ImageView ivLargerText = writeViewActivity.findViewById(R.id.ivLargerText);

        // Address cards hide the smaller button and move a stored smallest size up to the regular
        // size; an exception during this is logged and setup continues.
        if (cardType.isAddress()) {
            ivSmallerText.setVisibility(View.GONE);
            try {
                if (typeSettings != null && typeSettings.getFontSize() != null) {
                    int fontSize = typeSettings.getFontSize();

                    CustomFont currentFont = fontValuesFor.get(typeSettings.getFontName());
                    if (currentFont == null) {
                        currentFont = fontValuesFor.get("idealist_sans");
                    }
                    int[] sizes = currentFont.getSizes();

                    //Change from smaller to regular font size for address cards
                    if (fontSize == sizes[0]) {
                        typeSettings.setFontSize(sizes[1]);
                    }
                }
            } catch (Exception e) {
                Log.e("FONT", "Error gettint default font", e);
            }
        }

        // A click on the size that is already active does nothing. Otherwise the chosen size is
        // tried in the test view first and applied only if the text still fits.
        View.OnClickListener clickListener = v -> {
            if (v.isActivated()) {
                return;
            }
            CustomFont currentFont = fontValuesFor.get(typeSettings.getFontName());
            if (currentFont == null) {
                currentFont = fontValuesFor.get("idealist_sans");
            }
            int[] sizes = currentFont.getSizes();
            int newSizeIndex = 0;
            if (v.getId() == R.id.ivSmallerText) {
                newSizeIndex = 0;
            } else if (v.getId() == R.id.ivRegularText) {
                newSizeIndex = 1;
            } else if (v.getId() == R.id.ivLargerText) {
                newSizeIndex = 2;
            }

            // Pins the edit text height before the first measurement, so the fit check has a fixed
            // height to compare against.
            if (writeViewHeight == 0) {
                writeViewHeight = writeViewActivity.getWriteEditText().getMeasuredHeight();
                writeViewActivity.getWriteEditText().setHeight(writeViewHeight);
            }

            int margin = config.isPhotoCard() ? 1 : 2;
            // The test view copies the text, the candidate size and the current font, so the check
            // below sees the layout the edit text would get.
            writeViewActivity.getTestWriteView().setText(writeViewActivity.getWriteEditText().getText());
            writeViewActivity.getTestWriteView().setTextSize(
                    FontUtils.dimenValueForSize(sizes[newSizeIndex], writeViewActivity));
            writeViewActivity.getTestWriteView().setTypeface(
                    Typeface.createFromAsset(writeViewActivity.getAssets(), "fonts/" + currentFont.getFontPath()));

            CustomFont finalCurrentFont = currentFont;
            int finalMargin = margin;
            int finalNewSizeIndex = newSizeIndex;
            // Posting defers the check until the test view has laid out with the new size; before
            // that its line count would still reflect the old one.
            writeViewActivity.getTestWriteView().post(() -> {
                if (isTextChangeInvalid(TypeSettings.TextChangeType.FONT_SIZE_CHANGED.value(), writeViewActivity.getWriteEditText().getText().toString(),
                        Typeface.createFromAsset(writeViewActivity.getAssets(), "fonts/" + finalCurrentFont.getFontPath()),
                        writeViewActivity.getTestWriteView().getTextSize(), finalMargin)) {
                    // On failure the edit text, the icons and typeSettings are all left unchanged.
                    Toast.makeText(writeViewActivity, "Sorry, your message won't fit with a larger font size", Toast.LENGTH_SHORT).show();
                } else {
                    if (config.isPhotoCard()) {
                        writeViewActivity.scrollView.scrollTo(0, writeViewActivity.writingLayout.getHeight());
                    } else {
                        setWriteViewScroll();
                    }
                    writeViewActivity.getWriteEditText().setTextSize(FontUtils.dimenValueForSize(
                            sizes[finalNewSizeIndex], writeViewActivity));
                    ivSmallerText.setImageResource(R.drawable.text_smaller);
                    ivRegularText.setImageResource(R.drawable.text_regular);
                    ivLargerText.setImageResource(R.drawable.text_larger);
                    ivSmallerText.setActivated(false);
                    ivRegularText.setActivated(false);
                    ivLargerText.setActivated(false);
                    // All three were just deactivated, so this always activates the clicked button
                    // and shows its selected icon.
                    v.setActivated(!v.isActivated());
                    if (v.getId() == R.id.ivSmallerText) {
                        selectedSizeIndex = 0;
                        ivSmallerText.setImageResource(v.isActivated() ? R.drawable.text_smaller_selected : R.drawable.text_smaller);
                    } else if (v.getId() == R.id.ivRegularText) {
                        selectedSizeIndex = 1;
                        ivRegularText.setImageResource(v.isActivated() ? R.drawable.text_regular_selected : R.drawable.text_regular);
                    } else if (v.getId() == R.id.ivLargerText) {
                        selectedSizeIndex = 2;
                        ivLargerText.setImageResource(v.isActivated() ? R.drawable.text_larger_selected : R.drawable.text_larger);
                    }
                    // Stores the size value itself, not the index.
                    typeSettings.setFontSize(sizes[selectedSizeIndex]);
                }
            });
        };
        ivSmallerText.setOnClickListener(clickListener);
        ivRegularText.setOnClickListener(clickListener);
        ivLargerText.setOnClickListener(clickListener);

        // Highlights the button whose size equals the stored size and sets selectedSizeIndex to
        // that position. If no size matches, the index keeps its earlier value and no button is
        // highlighted.
        CustomFont currentFont = fontValuesFor.get(typeSettings.getFontName());
        if (currentFont == null) {
            currentFont = fontValuesFor.get("idealist_sans");
        }
        int[] sizes = currentFont.getSizes();
        if (typeSettings.getFontSize() == sizes[0]) {
            selectedSizeIndex = 0;
            ivSmallerText.setImageResource(R.drawable.text_smaller_selected);
            ivSmallerText.setActivated(true);
        } else if (typeSettings.getFontSize() == sizes[1]) {
            selectedSizeIndex = 1;
            ivRegularText.setImageResource(R.drawable.text_regular_selected);
            ivRegularText.setActivated(true);
        } else if (typeSettings.getFontSize() == sizes[2]) {
            selectedSizeIndex = 2;
            ivLargerText.setImageResource(R.drawable.text_larger_selected);
            ivLargerText.setActivated(true);
        }

        // Applies the stored size to the edit text at startup, with no fit check.
        writeViewActivity.getWriteEditText().setTextSize(FontUtils.dimenValueForSize(sizes[selectedSizeIndex], writeViewActivity));
    }

    private void initFontView(WriteViewActivity writeViewActivity) {
        final TextView tvFont = writeViewActivity.findViewById(R.id.tvFont);
        final ViewGroup llFonts = writeViewActivity.findViewById(R.id.llFonts);
        // The clickable flag serves as the open state of the font list: a tap toggles both
        // visibility and clickable.
        tvFont.setOnClickListener(v -> {
            if (llFonts.isClickable()) {
                llFonts.setVisibility(View.GONE);
                llFonts.setClickable(false);
            } else {
                llFonts.setVisibility(View.VISIBLE);
                llFonts.setClickable(true);
            }
        });

        Map<String, CustomFont> fontValuesFor = FontUtils.getFontValuesFor(cardType);
        int index = 0;
        // Fills the existing children of llFonts in the map's iteration order, one font per child,
        // so the list needs at least as many children as there are fonts for this card type.
        for (Map.Entry<String, CustomFont> entry : fontValuesFor.entrySet()) {
            TextView textView = (TextView) llFonts.getChildAt(index++);
            if (Utils.isTablet(writeViewActivity)) {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 37f);
            }
            CustomFont customFont = entry.getValue();
            String fontName = customFont.getName();
            if (!TextUtils.isEmpty(fontName)) {
                SpannableString text = new SpannableString(fontName);
                // Each row shows the font's display name in bold, set in that font's own typeface.
                text.setSpan(new StyleSpan(Typeface.BOLD), 0, fontName.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                textView.setText(text);
            }

            textView.setTypeface(Typeface.createFromAsset(writeViewActivity.getAssets(), "fonts/" + customFont.getFontPath()));
            // The font label shows the name of the font whose key matches the stored font name.
            if (entry.getKey().equals(typeSettings.getFontName())) {
                tvFont.setText(customFont.getName());
            }
            // Each row's click goes through TypeSettingsBarFontClickListener to onFontRowClicked
            // with that row's entry and font.
            textView.setOnClickListener(new TypeSettingsBarFontClickListener(this, writeViewActivity, entry, customFont, tvFont, llFonts));
        }

        // Both address card types hide the fifth font row; every other card type shows it.
        if (cardType == CardType.RecipientAddress || cardType == CardType.ReturnAddress) {
            llFonts.getChildAt(4).setVisibility(View.GONE);
        } else {
            llFonts.getChildAt(4).setVisibility(View.VISIBLE);
        }

        // Applies the stored font to the edit text at startup, falling back to idealist_sans.
        CustomFont currentFont = fontValuesFor.get(typeSettings.getFontName());
        if (currentFont == null) {
            currentFont = fontValuesFor.get("idealist_sans");
        }
        writeViewActivity.getWriteEditText().setTypeface(Typeface.createFromAsset(writeViewActivity.getAssets(), "fonts/" + currentFont.getFontPath()));
    }

    /**
     * The click on one font row of llFonts; TypeSettingsBarFontClickListener calls it with that row's
     * entry and font.
     */
    void onFontRowClicked(WriteViewActivity writeViewActivity, Map.Entry<String, CustomFont> entry,
                          CustomFont customFont, TextView tvFont, ViewGroup llFonts, View v) {
        // Pins the edit text height, as the size buttons and the text watcher also do, before the
        // first fit check.
        if (writeViewHeight == 0) {
            writeViewHeight = writeViewActivity.getWriteEditText().getMeasuredHeight();
            writeViewActivity.getWriteEditText().setHeight(writeViewHeight);
        }

        // Tries the new font in the test view at the current size slot of that font, for example
        // its regular size when selectedSizeIndex is 1.
        writeViewActivity.getTestWriteView().setText(writeViewActivity.getWriteEditText().getText());
        writeViewActivity.getTestWriteView().setTextSize(FontUtils.dimenValueForSize(
                entry.getValue().getSizes()[selectedSizeIndex], writeViewActivity));

        writeViewActivity.getTestWriteView().setTypeface(
                Typeface.createFromAsset(writeViewActivity.getAssets(), "fonts/" + customFont.getFontPath()));

        // The check runs after the test view lays out with the new font; on success the font, size
        // and label are applied and the key and size saved, otherwise only a toast is shown.
        writeViewActivity.getTestWriteView().post(() -> {

            if (isTextChangeInvalid(TypeSettings.TextChangeType.FONT_FAMILY_CHANGED.value(), writeViewActivity.getWriteEditText().getText().toString(),
                    Typeface.createFromAsset(writeViewActivity.getAssets(), "fonts/" + customFont.getFontPath()),
                    writeViewActivity.getTestWriteView().getTextSize(),
                    1)) {
                Toast.makeText(writeViewActivity, "Sorry, your message won't fit with this font type", Toast.LENGTH_SHORT).show();
            } else {
                writeViewActivity.getWriteEditText().setTypeface(
                        Typeface.createFromAsset(writeViewActivity.getAssets(), "fonts/" + customFont.getFontPath()));
                writeViewActivity.getWriteEditText().setTextSize(FontUtils.dimenValueForSize(
                        entry.getValue().getSizes()[selectedSizeIndex], writeViewActivity));

                tvFont.setText(((TextView) v).getText());
                typeSettings.setFontName(entry.getKey());
                typeSettings.setFontSize(entry.getValue().getSizes()[selectedSizeIndex]);
            }
        });

        // The list closes right away, before the posted check runs, whatever its outcome.
        llFonts.setVisibility(View.GONE);
        llFonts.setClickable(false);
    }

    /**
     * Enabling focuses the edit text and asks for the keyboard, whose appearance then triggers the
     * layout listener that shows the bar; non-photo cards also scroll to the cursor. Disabling
     * makes the text not focusable and hides the keyboard.
     */
    public void activeTyping(boolean active) {
        if (active) {
            writeViewActivity.getWriteEditText().setClickable(true);
            writeViewActivity.getWriteEditText().setFocusableInTouchMode(true);
            writeViewActivity.getWriteEditText().setFocusable(true);
            writeViewActivity.getWriteEditText().requestFocus();
            InputMethodManager imm = (InputMethodManager) writeViewActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(writeViewActivity.getWriteEditText(), InputMethodManager.SHOW_IMPLICIT);
            if (!config.isPhotoCard()) {
                setWriteViewScroll();
            }
        } else {
            writeViewActivity.getWriteEditText().setClickable(false);
            writeViewActivity.getWriteEditText().setFocusable(false);
            Utils.hideSoftKeyboard(writeViewActivity.getWriteEditText());
        }
    }

    /**
     * Copies the edit text's current text into the settings first, so callers get the text as it
     * is now.
     */
    public TypeSettings getTypeSettings() {
        typeSettings.setText(writeViewActivity.getWriteEditText().getText().toString());
        return typeSettings;
    }

    /**
     * Scrolls the scroll view to the cursor: x is the cursor's horizontal offset, and y is the
     * cursor line's baseline plus its ascent, which is negative. A baseline of 300 with an ascent
     * of -40 scrolls to y 260, the top of the line. With no layout yet, nothing scrolls.
     */
    private void setWriteViewScroll() {
        int cursorPosition = writeViewActivity.getWriteEditText().getSelectionStart();
        Layout layout = writeViewActivity.getWriteEditText().getLayout();
        if (layout != null) {
            int cursorLine = layout.getLineForOffset(cursorPosition);
            int local_cursor_bottom = layout.getLineBaseline(cursorLine);

            if (config.isPhotoCard()) {
                // Photo cards use a baseline one pixel higher.
                local_cursor_bottom--;
            }
            int local_cursor_top = layout.getLineAscent(cursorLine);
            int local_cursor_left = (int) layout.getPrimaryHorizontal(cursorPosition);
            writeViewActivity.scrollView.scrollTo(local_cursor_left, local_cursor_bottom
                    + local_cursor_top);
        }
    }
}
