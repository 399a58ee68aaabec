/*
 * Runs the writing screen's tool bar: choosing the eraser, scissors, fountain pen, marker or
 * typing mode, plus colour, width, guideline, undo/redo and step-scroll controls. Tool taps all go
 * through one click listener. It clears every tool's highlight, activates the tapped tool, and
 * queues the matching pen setup onto the GL texture view's thread with queueEvent, then
 * requestRender. Shared flags (isDown, isZoomedIn, isGridLinesVisible, selectedPen,
 * selectedCardGuideIndex) link the listeners, the slide animations and the zoom calls. The
 * constructor reads the builder config from the static WriteViewActivity.writeView and looks up
 * views at once, so both the config and the activity layout must already exist.
 */
package com.sylelia.writeview.components;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.sylelia.writeview.Config;
import com.sylelia.writeview.R;
import com.sylelia.writeview.models.CardGuide;
import com.sylelia.writeview.models.Pen;
import com.sylelia.writeview.models.PenSettings;
import com.sylelia.writeview.ui.colors.ColorPickerActivity;
import com.sylelia.writeview.ui.writing.WriteViewActivity;
import com.sylelia.writeview.utils.AppSettings;
import com.sylelia.writeview.utils.Utils;

/**
 * Holds no views of its own; it binds listeners to views found in the activity layout and calls
 * the activity's static renderer methods.
 */
public class ToolkitBar {

    /**
     * Pen ids passed to WriteViewActivity.setPen; PEN_ERASER equals selectedPen's reset value of
     * 0.
     */
    private static final int PEN_ERASER = 0;
    private static final int PEN_FINE = 1;
    private static final int PEN_MARKER = 2;
    private static final int PEN_SCISSORS = 3;

    private WriteViewActivity activity;
    /**
     * Offsets kept between auto-move taps; yLastPos builds up negative pan values while zoomed in.
     */
    private float yScrollPos = 0f, xLastPos = 0f, yLastPos = 0f;
    private View wholeToolkit;
    private ImageView imageButtonPen, imageButtonMarker,
        imageButtonColorPicker, imageButtonEraser, imageButtonScissors, imageButtonTyping;
    private ImageView markerSelector, penSelector, eraserSelector, scissorSelector, typingSelector;
    public ImageView imageButtonAutoMove, imageButtonMoveDown;
    public boolean isPenSelected, isTypingActive;
    /**
     * isDown is true while the tool kit is slid down; it blocks every tool tap except typing.
     */
    private boolean isDown = false, isGridLinesVisible;
    public boolean isZoomedIn = false;
    /**
     * The pen button's original top padding, captured in init and reapplied to each tool button
     * when selections are cleared.
     */
    private int paddingTop;
    private View frameTools, viewColorPickerBackground;
    private ViewGroup viewTools;
    private ImageView imageButtonGuideLines;
    private PenSettings penSettings;
    private SeekBar sliderPenWidth;
    /**
     * Picks the table the width slider reads: PEN_FINE uses fountain-pen settings, any other value
     * uses marker settings.
     */
    private int selectedPen = 0;
    private int selectedColor = Color.BLACK;
    private View viewPenWidth, imageSliderBackground;
    private View imageButtonUndo;
    private View imageButtonRedo;
    private ImageView imageGuidelines;
    private float densityScale;
    /**
     * Index into config.getCardGuides(), starting at 0; the guideline button cycles it, and it
     * also sets the auto-move step size.
     */
    private int selectedCardGuideIndex;
    private Config config;

    /**
     * Shared by the five tool buttons and viewTools. The touch listener ends with
     * viewTools.performClick(), which lands here and is ignored.
     */
    private View.OnClickListener actionListener = view -> {
        if (view.getId() == R.id.viewTools) {
            return;
        }

        // While the kit is down the tool buttons are also unclickable, but this check still blocks
        // programmatic clicks; only typing may toggle.
        if (isDown && view.getId() != R.id.imageButtonTyping) {
            return;
        }

        // Activation is read before the reset below clears it, so tapping an active tool turns it
        // off and tapping an inactive one turns it on.
        boolean isSelected = view.isActivated();
        selectedPen = 0;

        viewPenWidth.setVisibility(View.GONE);
        eraserSelector.setVisibility(View.GONE);
        imageButtonEraser.setActivated(false);
        imageButtonEraser.setPadding(0, paddingTop, 0, 0);
        scissorSelector.setVisibility(View.GONE);
        imageButtonScissors.setActivated(false);
        imageButtonScissors.setPadding(0, paddingTop, 0, 0);
        penSelector.setVisibility(View.GONE);
        imageButtonPen.setActivated(false);
        imageButtonPen.setPadding(0, paddingTop, 0, 0);
        markerSelector.setVisibility(View.GONE);
        imageButtonMarker.setActivated(false);
        imageButtonMarker.setPadding(0, paddingTop, 0, 0);
        typingSelector.setVisibility(View.GONE);
        imageButtonTyping.setActivated(false);
        WriteViewActivity.disablePenSettings();

        isSelected = !isSelected;

        if (isSelected) {
            view.setActivated(isSelected);
        }

        // Restores every unselected icon; each branch below then sets the tapped tool's selected
        // icon where it has one.
        resetImages();
        ImageView imageView = (ImageView) view;

        if (view.getId() == R.id.imageButtonEraser) {
            isPenSelected = isSelected;
            if (isSelected) {
                eraserSelector.setVisibility(View.VISIBLE);

                // The pen switch must run on the GL thread, so it is queued and followed by a
                // redraw request.
                activity.glTextureView.queueEvent(() -> {
                    WriteViewActivity.disablePenSettings();
                    WriteViewActivity.setPen(PEN_ERASER);
                    activity.glTextureView.requestRender();
                });
                activity.getToolTipBar().showEraserToolTip();
                imageView.setImageResource(R.drawable.icon_eraser);
            } else {
                imageView.setImageResource(R.drawable.icon_eraser);
            }
        } else if (view.getId() == R.id.imageButtonScissors) {
            // This is queued before the selection check, so it runs on every scissors tap, both
            // selecting and deselecting.
            activity.glTextureView.queueEvent(() -> {
                WriteViewActivity.disablePenSettings();
                WriteViewActivity.setPen(PEN_SCISSORS);
                activity.glTextureView.requestRender();
            });

            isPenSelected = isSelected;
            if (isSelected) {
                scissorSelector.setVisibility(View.VISIBLE);

                activity.getToolTipBar().showScissorsToolTip();
                imageView.setImageResource(R.drawable.icon_scissors_selected);
            } else {
                imageView.setImageResource(R.drawable.icon_scissors_unselected);
            }
        } else if (view.getId() == R.id.imageButtonMarker) {
            // The slider's current progress picks the marker entry. The static zoom limits are set
            // here on the UI thread so that zoomIn below sees the new default.
            Pen selectedSettings = penSettings.getMarkerSettings(sliderPenWidth.getProgress());
            Utils.DEFAULT_ZOOM = selectedSettings.defaultZoomScale;
            Utils.MAX_ZOOM = selectedSettings.maxZoomScale;

            activity.glTextureView.queueEvent(() -> {
                float v1 = selectedSettings.slideV1;
                float v2 = selectedSettings.slideV2;
                float v3 = selectedSettings.slideV3;
                float v4 = selectedSettings.slideV4;
                float v5 = selectedSettings.slideV5;
                float v6 = selectedSettings.slideV6;
                float minBalPTThick = selectedSettings.minBallPTThick;
                float maxBalPTThick = selectedSettings.maxBallPTThick;
                float ballPtCurveSense = selectedSettings.ballPointCurveSenseValue;
                float reverseFelt = selectedSettings.reverseFeltMaxValue;
                float endDotWidth = selectedSettings.endDotWidth;

                activity.scrollView.getEngine().setMaxZoom(Utils.MAX_ZOOM, 0);

                WriteViewActivity.enablePenSettings(v1, v2, v3, v4, v5, v6, minBalPTThick, maxBalPTThick, ballPtCurveSense, reverseFelt, endDotWidth);
                WriteViewActivity.setPen(PEN_MARKER);
                // selectedPen is assigned inside the queued task, so it changes only once the GL
                // thread runs it.
                selectedPen = PEN_MARKER;
                activity.glTextureView.requestRender();
            });

            isPenSelected = isSelected;
            if (isSelected) {
                viewPenWidth.setVisibility(View.VISIBLE);
                markerSelector.setVisibility(View.VISIBLE);
                if (isGridLinesVisible) {
                    imageGuidelines.setVisibility(View.VISIBLE);
                }
            }

            // Not for address cards: zoom to the last zoom, if the activity has one, or else the
            // pen's default, when not already zoomed and the pen asks for it. Once zoomed, the
            // grid follows config: isShowGuideLines true sets the flag false, which calls
            // turnOnGridLines; false turns the grid off.
            if (isSelected) {
                if (!activity.cardType.isAddress()) {
                    if (!isZoomedIn && selectedSettings.defaultZoomOn) {
                        zoomIn(activity.isLastZoomSet ? activity.lastZoomValue : Utils.DEFAULT_ZOOM);
                        activity.getToolButtons().imageButtonZoom.setVisibility(View.GONE);
                    }

                    if (isZoomedIn) {
                        isGridLinesVisible = !config.isShowGuideLines();
                        if (isGridLinesVisible) {
                            turnOffGridLines();
                        } else {
                            turnOnGridLines();
                        }
                    }
                }

                // The public variant slides down unless scissors are active, and scissors were
                // deactivated above.
                slideKitDown();
            } else {
                // Deselecting the marker hides the guidelines.
                turnOffGridLines();
            }
        } else if (view.getId() == R.id.imageButtonPen) {
            // Same flow as the marker branch, using the fountain-pen table and PEN_FINE.
            Pen fountainPenSettings = penSettings.getFountainPenSettings(sliderPenWidth.getProgress());
            Utils.DEFAULT_ZOOM = fountainPenSettings.defaultZoomScale;
            Utils.MAX_ZOOM = fountainPenSettings.maxZoomScale;

            activity.glTextureView.queueEvent(() -> {
                float v1 = fountainPenSettings.slideV1;
                float v2 = fountainPenSettings.slideV2;
                float v3 = fountainPenSettings.slideV3;
                float v4 = fountainPenSettings.slideV4;
                float v5 = fountainPenSettings.slideV5;
                float v6 = fountainPenSettings.slideV6;
                float minBalPTThick = fountainPenSettings.minBallPTThick;
                float maxBalPTThick = fountainPenSettings.maxBallPTThick;
                float ballPtCurveSense = fountainPenSettings.ballPointCurveSenseValue;
                float reverseFelt = fountainPenSettings.reverseFeltMaxValue;
                float endDotWidth = fountainPenSettings.endDotWidth;

                activity.scrollView.getEngine().setMaxZoom(Utils.MAX_ZOOM, 0);

                WriteViewActivity.enablePenSettings(v1, v2, v3, v4, v5, v6, minBalPTThick, maxBalPTThick, ballPtCurveSense, reverseFelt, endDotWidth);
                WriteViewActivity.setPen(PEN_FINE);
                selectedPen = PEN_FINE;
                activity.glTextureView.requestRender();
            });

            isPenSelected = isSelected;
            if (isSelected) {
                viewPenWidth.setVisibility(View.VISIBLE);
                penSelector.setVisibility(View.VISIBLE);
                if (isGridLinesVisible) {
                    imageGuidelines.setVisibility(View.VISIBLE);
                }
            }
            if (isSelected) {
                if (!activity.cardType.isAddress()) {
                    if (!isZoomedIn && fountainPenSettings.defaultZoomOn) {
                        zoomIn(activity.isLastZoomSet ? activity.lastZoomValue : Utils.DEFAULT_ZOOM);
                        activity.getToolButtons().imageButtonZoom.setVisibility(View.GONE);
                    }

                    if (isZoomedIn) {
                        isGridLinesVisible = !config.isShowGuideLines();
                        if (isGridLinesVisible) {
                            turnOffGridLines();
                        } else {
                            turnOnGridLines();
                        }
                    }
                }

                slideKitDown();
            } else {
                turnOffGridLines();
            }
        } else if (view.getId() == R.id.imageButtonTyping) {
            imageView.setImageResource(isSelected ? R.drawable.icon_text_selected : R.drawable.icon_text_unselected);
            if (isSelected) {
                typingSelector.setVisibility(View.VISIBLE);
                isTypingActive = true;
                if (isZoomedIn) {
                    activity.findViewById(R.id.imageButtonZoom).performClick();
                    new Handler().postDelayed(() -> activity.getSettingsBar().activeTyping(isTypingActive), 500);
                } else {
                    activity.getSettingsBar().activeTyping(isTypingActive);
                }

                // prepareToClose is queued on the GL thread, like the other renderer calls.
                activity.glTextureView.queueEvent(() -> {
                    WriteViewActivity.prepareToClose();
                    activity.glTextureView.requestRender();
                });

                // Photo cards scroll down by the writing layout's full height.
                if (config.isPhotoCard()) {
                    activity.scrollView.scrollTo(0, activity.writingLayout.getHeight());
                }
                activity.findViewById(R.id.toolButtons).setVisibility(View.GONE);
                activity.findViewById(R.id.llToolTipContainer).setVisibility(View.GONE);
                imageGuidelines.setVisibility(View.INVISIBLE);
                // Typing counts as no pen selected. The kit slides down without showing the
                // move-down button.
                isPenSelected = false;
                slideKitDown(false);
            } else {
                // Leaving typing restores the tool buttons and tooltip, and slides the kit back
                // up.
                isTypingActive = false;
                activity.findViewById(R.id.toolButtons).setVisibility(View.VISIBLE);

                activity.getToolTipBar().showToolTip();
                activity.getSettingsBar().activeTyping(isTypingActive);
                slideKitUp();
            }
        }
    };

    /**
     * Moves the view one writing step. The step is the background height divided by 4 for address
     * cards and by 10.5 otherwise; a current card guide with count > 0 overrides it. Example:
     * height 1050 gives 100, or 150 with a 7-line guide.
     */
    private View.OnClickListener autoMoveListener = view -> {
        float moveValue;

        if (config.getCardType().isAddress()) {
            moveValue = (float) activity.getImageBackground().getHeight() / 4;
        } else {
            moveValue = (float) activity.getImageBackground().getHeight() / 10.5f;
        }

        if (config.getCardGuides().size() > 0) {
            CardGuide cardGuide = config.getCardGuides().get(selectedCardGuideIndex);
            if (cardGuide.getCount() > 0) {
                moveValue = (float) activity.getImageBackground().getHeight() / cardGuide.getCount();
            }
        }
        // Scroll target when not zoomed: e.g. scrollY 200 plus step 100 gives 300.
        int scrollMoveValue = (int) (activity.scrollView.getScrollY() + moveValue);

        RectF contentRect = activity.scrollView.getEngine().getContentRect();
        float height = contentRect.height();
        float width = contentRect.width();
        float zoom = activity.scrollView.getEngine().getZoom();
        float xPos = activity.scrollView.getLastMotionX();
        float yPos = activity.scrollView.getLastMotionY();
        float panX = activity.scrollView.getEngine().getPanX();
        float panY = activity.scrollView.getEngine().getPanY();
        int pedding = activity.writingLayout.getPaddingBottom();

        // Zoomed in, with three cases. The first applies when the last touch x is 0, or the right
        // edge expression is also under 1, while contentRect.bottom minus height/zoom is under 1.
        // It wraps to the origin and resets yLastPos.
        if (activity.scrollView.getEngine().getZoom() > 1f) {
            if ((xPos == 0 && contentRect.bottom - height / zoom < 1) || (contentRect.bottom - height / zoom < 1 && contentRect.right - width / zoom < 1)) {
                activity.scrollView.getEngine().panTo(0, 0, true);
                activity.scrollView.smoothScrollTo(0, 0);
                yLastPos = 0;
            } else if (xPos > 0 && contentRect.right - width / zoom > 10) {

                // Pans horizontally to 30 px right of the negated last writing x, keeping panY.
                // yLastPos is lowered to panY − yPos/4 + 15 when it sits above that.
                xLastPos = -activity.autoScroll.getLastWritingPointX() + 30;
                float tmpYPos = panY - yPos / 4;

                if (yLastPos > tmpYPos) {
                    yLastPos = tmpYPos;
                    yLastPos += 15;
                }
                activity.scrollView.setLastMotionX(0);
                activity.scrollView.getEngine().panTo(xLastPos, panY, true);
            } else {
                // xLastPos of 0 means the previous tap did not pan sideways, so the view moves
                // down half a step. Example: step 100 takes yLastPos from 0 to −50 and scrolls to
                // 50.
                if (xLastPos == 0) {
                    yLastPos -= moveValue / 2;
                    activity.getToolTipBar().showMoveToolTip();
                }
                xLastPos = 0;
                activity.scrollView.getEngine().panTo(xLastPos, yLastPos, true);
                activity.scrollView.smoothScrollTo(0, (int) Math.abs(yLastPos));
            }
        } else {
            // Not zoomed: once the target reaches the content bottom minus half the writing
            // layout's bottom padding, the view returns to the top; otherwise it scrolls one step.
            if (scrollMoveValue >= contentRect.bottom - pedding / 2) {
                activity.scrollView.smoothScrollTo(0, 0);
            } else {
                yScrollPos = scrollMoveValue;
                activity.scrollView.smoothScrollTo(0, (int) yScrollPos);
                activity.getToolTipBar().showMoveToolTip();
            }
        }

        // Clears the last-motion coordinates that the next tap reads at its start, and resets
        // yScrollPos.
        activity.scrollView.setLastMotionX(0);
        activity.scrollView.setLastMotionY(0);
        yScrollPos = 0;
    };

    /**
     * PenSettings wraps the configured pens and serves width-indexed entries for both pen types.
     */
    public ToolkitBar(WriteViewActivity activity) {
        this.activity = activity;
        this.config = WriteViewActivity.writeView.getBuilder().config;
        this.penSettings = new PenSettings(config.getPens());

        init();
    }

    /**
     * Views are looked up first; paddingTop is read from the pen button before any setPadding call
     * changes it.
     */
    private void init() {
        imageButtonUndo = activity.findViewById(R.id.imageButtonUndo);
        imageButtonRedo = activity.findViewById(R.id.imageButtonRedo);
        imageButtonMoveDown = activity.findViewById(R.id.imageButtonMoveDown);
        viewPenWidth = activity.findViewById(R.id.viewPenWidth);
        imageSliderBackground = activity.findViewById(R.id.imageSliderBackground);
        sliderPenWidth = activity.findViewById(R.id.sliderPenWidth);
        imageButtonMoveDown.setVisibility(View.INVISIBLE);
        wholeToolkit = activity.findViewById(R.id.wholeToolkit);
        imageButtonScissors = activity.findViewById(R.id.imageButtonScissors);
        imageButtonEraser = activity.findViewById(R.id.imageButtonEraser);

        // Pen tools
        imageButtonPen = activity.findViewById(R.id.imageButtonPen);
        imageButtonMarker = activity.findViewById(R.id.imageButtonMarker);

        imageButtonTyping = activity.findViewById(R.id.imageButtonTyping);

        imageButtonGuideLines = activity.findViewById(R.id.imageButtonGuideLines);
        imageButtonAutoMove = activity.findViewById(R.id.imageButtonAutoMove);
        viewColorPickerBackground = activity.findViewById(R.id.viewColorPickerBackground);
        imageButtonColorPicker = activity.findViewById(R.id.imageButtonColorPicker);

        typingSelector = activity.findViewById(R.id.typing_selector);
        markerSelector = activity.findViewById(R.id.marker_selector);
        penSelector = activity.findViewById(R.id.pen_selector);
        eraserSelector = activity.findViewById(R.id.eraser_selector);
        scissorSelector = activity.findViewById(R.id.scissor_selector);

        paddingTop = imageButtonPen.getPaddingTop();
        frameTools = activity.findViewById(R.id.frameTools);
        viewTools = activity.findViewById(R.id.viewTools);

        activity.findViewById(R.id.rl_toolkit_bar).setVisibility(View.VISIBLE);

        densityScale = activity.getResources().getDisplayMetrics().density;
        // On tablets the tool row is set to 100 dp tall.
        if (Utils.isTablet(activity)) {
            viewTools.getLayoutParams().height = (int) (100.0f * densityScale);
        }

        // Address cards hide the colour palette, add 100 px side padding and give each tool a 0.14
        // weight. The cast needs every child of viewTools to use LinearLayout params.
        if (config.getCardType().isAddress()) {
            activity.findViewById(R.id.rlColorPalette).setVisibility(View.GONE);
            int padding = wholeToolkit.getPaddingLeft() + 100;
            wholeToolkit.setPadding(padding, 0, padding, 0);
            for (int i = 0; i < viewTools.getChildCount(); i++) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) viewTools.getChildAt(i).getLayoutParams();
                params.weight = 0.14f;
                viewTools.getChildAt(i).setLayoutParams(params);
            }
        }

        // Fires on user and programmatic changes, including setProgress at the end of init. The
        // GL-thread task picks the table by selectedPen, updates the static zoom limits and max
        // zoom, then pushes the settings.
        sliderPenWidth.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {

                activity.glTextureView.queueEvent(() -> {
                    Pen selectedSettings;
                    if (selectedPen == PEN_FINE) {
                        selectedSettings = penSettings.getFountainPenSettings(progress);
                    } else {
                        selectedSettings = penSettings.getMarkerSettings(progress);
                    }

                    Utils.DEFAULT_ZOOM = selectedSettings.defaultZoomScale;
                    Utils.MAX_ZOOM = selectedSettings.maxZoomScale;

                    activity.scrollView.getEngine().setMaxZoom(Utils.MAX_ZOOM, 0);

                    WriteViewActivity.enablePenSettings(
                        selectedSettings.slideV1,
                        selectedSettings.slideV2,
                        selectedSettings.slideV3,
                        selectedSettings.slideV4,
                        selectedSettings.slideV5,
                        selectedSettings.slideV6,
                        selectedSettings.minBallPTThick,
                        selectedSettings.maxBallPTThick,
                        selectedSettings.ballPointCurveSenseValue,
                        selectedSettings.reverseFeltMaxValue,
                        selectedSettings.endDotWidth
                    );

                    activity.glTextureView.requestRender();
                });
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        imageGuidelines = activity.findViewById(R.id.imageGuidelines);
        // Returning false leaves touches on the guideline overlay unconsumed.
        imageGuidelines.setOnTouchListener((view, motionEvent) -> false);

        imageButtonUndo.setVisibility(View.GONE);
        // runUndoAction returns the undo count left. After the GL-thread undo, the button hides at
        // 0 and redo is shown; redo is also shown right away on the UI thread.
        imageButtonUndo.setOnClickListener(v -> {
            activity.glTextureView.queueEvent(() -> {
                int undoActionCount = WriteViewActivity.runUndoAction(1);
                activity.glTextureView.requestRender();
                activity.runOnUiThread(() -> {
                    imageButtonUndo.setVisibility(undoActionCount < 1 ? View.GONE : View.VISIBLE);
                    imageButtonRedo.setVisibility(View.VISIBLE);
                });
            });

            imageButtonRedo.setVisibility(View.VISIBLE);
        });

        imageButtonRedo.setVisibility(View.GONE);
        // Mirrors undo: redo hides when runRedoAction returns less than 1, and undo becomes
        // visible.
        imageButtonRedo.setOnClickListener(v -> activity.glTextureView.queueEvent(() -> {
            int redoActionCount = WriteViewActivity.runRedoAction();
            activity.glTextureView.requestRender();

            activity.runOnUiThread(() -> {
                imageButtonRedo.setVisibility(redoActionCount < 1 ? View.GONE : View.VISIBLE);
                imageButtonUndo.setVisibility(View.VISIBLE);
            });
        }));

        imageButtonEraser.setActivated(false);
        imageButtonEraser.setPadding(0, paddingTop, 0, 0);

        // A long press asks for confirmation, then clears the drawing, typed text and auto-scroll
        // state. Returning true consumes the long press.
        imageButtonEraser.setOnLongClickListener(v -> {
            new AlertDialog.Builder(activity)
                .setCancelable(false)
                .setMessage(R.string.remove_all_msg)
                .setPositiveButton(R.string.action_yes, (dialogInterface, i) -> {
                    activity.glTextureView.queueEvent(() -> {
                        WriteViewActivity.clearDrawing();
                        activity.glTextureView.requestRender();
                    });

                    imageButtonUndo.setVisibility(View.GONE);
                    imageButtonRedo.setVisibility(View.GONE);

                    config.getTypeSettings().setText("");
                    activity.getWriteEditText().setText("");
                    activity.autoScroll.reset();

                    // An active pen is toggled off by performClick. The kit slides up first,
                    // because isDown would otherwise block the click.
                    if (imageButtonPen.isActivated()) {
                        slideKitUp();
                        imageButtonPen.performClick();
                    }
                })
                .setNeutralButton(R.string.action_cancel, (dialogInterface, i) -> {

                }).show();
            return true;
        });

        imageButtonColorPicker.setOnClickListener(v -> {
            Intent intent = new Intent(activity, ColorPickerActivity.class);
            // The current colour is sent as the picker's starting value.
            intent.putExtra("COLOR_VALUE", selectedColor);
            // The picked colour comes back to the activity's onActivityResult under request code
            // PICK_COLOR_REQUEST.
            activity.startActivityForResult(intent, WriteViewActivity.PICK_COLOR_REQUEST);
        });

        imageButtonEraser.setOnClickListener(actionListener);
        imageButtonScissors.setOnClickListener(actionListener);
        imageButtonPen.setOnClickListener(actionListener);
        imageButtonTyping.setOnClickListener(actionListener);
        imageButtonMarker.setOnClickListener(actionListener);

        // Clicks on viewTools reach actionListener and return at once; swipes and taps are handled
        // by the touch listener.
        viewTools.setOnClickListener(actionListener);
        viewTools.setOnTouchListener(toolKitTouchListener);
        frameTools.setOnTouchListener(toolKitTouchListener);

        // The local grid drawable shows at once. If a URL is set, Glide replaces it, sized 750×555
        // for envelopes or 800×899 for the current card guide, using the same drawable as
        // placeholder and fallback. turnOnGridLines repeats this.
        if (config.getCardType().isAddress()) {
            imageGuidelines.setImageResource(R.drawable.image_grid_envelope);
            String gridImageUrl = config.getEnvelopeGuidesUrl();
            if (!TextUtils.isEmpty(gridImageUrl)) {
                Glide.with(activity)
                    .load(gridImageUrl)
                    .apply(new RequestOptions()
                        .placeholder(R.drawable.image_grid_envelope)
                        .override(750, 555)
                        .fallback(R.drawable.image_grid_envelope))
                    .into(imageGuidelines);
            }
        } else {
            imageGuidelines.setImageResource(R.drawable.image_grid);
            if (config.getCardGuides().size() > 0) {
                CardGuide cardGuide = config.getCardGuides().get(selectedCardGuideIndex);
                String gridImageUrl = cardGuide.getUrl();
                if (!TextUtils.isEmpty(gridImageUrl)) {
                    Glide.with(activity)
                        .load(gridImageUrl)
                        .apply(new RequestOptions()
                            .placeholder(R.drawable.image_grid)
                            .override(800, 899)
                            .fallback(R.drawable.image_grid))
                        .into(imageGuidelines);
                }
            }
        }
        imageGuidelines.setAdjustViewBounds(true);

        // With the grid visible on a non-address card that has guides, each tap advances the
        // guide. Stepping past the last one wraps to 0 and hides the grid. Example: with 3 guides,
        // index 2 becomes 3, which resets to 0 and hides; the next tap shows guide 0.
        imageButtonGuideLines.setOnClickListener(v -> {
            if (isGridLinesVisible) {
                if (!config.getCardType().isAddress() && config.getCardGuides().size() > 0) {

                    selectedCardGuideIndex = (selectedCardGuideIndex + 1);
                    if (selectedCardGuideIndex >= config.getCardGuides().size()) {
                        selectedCardGuideIndex = 0;
                        imageButtonGuideLines.setImageResource(R.drawable.icon_grid_unselected);
                        imageGuidelines.setVisibility(View.INVISIBLE);
                        isGridLinesVisible = false;
                    } else {
                        imageButtonGuideLines.setImageResource(R.drawable.icon_grid_selected);
                        CardGuide cardGuide = config.getCardGuides().get(selectedCardGuideIndex);
                        String gridImageUrl = cardGuide.getUrl();
                        if (!TextUtils.isEmpty(gridImageUrl)) {
                            Glide.with(activity)
                                .load(gridImageUrl)
                                .apply(new RequestOptions()
                                    .placeholder(R.drawable.image_grid)
                                    .override(800, 899)
                                    .fallback(R.drawable.image_grid))
                                .into(imageGuidelines);
                        }
                    }
                } else {
                    // Address cards, or cards without guides, toggle the grid off.
                    turnOffGridLines();
                }

            } else {
                turnOnGridLines();
            }
        });

        // The starting grid state follows config.isShowGuideLines.
        if (!config.isShowGuideLines()) {
            imageButtonGuideLines.setImageResource(R.drawable.icon_grid_unselected);
            imageGuidelines.setVisibility(View.INVISIBLE);
            isGridLinesVisible = false;
        } else {
            imageButtonGuideLines.setImageResource(R.drawable.icon_grid_selected);
            turnOnGridLines();
        }

        // The move buttons point sideways (90°) unless the screen starts zoomed in; zoomIn and
        // zoomOut set 0° and 90° later.
        if (!WriteViewActivity.writeView.getBuilder().config.isInitialZoomIn()) {
            imageButtonMoveDown.setRotation(90);
            imageButtonAutoMove.setRotation(90);
        } else {
            imageButtonAutoMove.setRotation(0);
            imageButtonMoveDown.setRotation(0);
        }


        imageButtonMoveDown.setOnClickListener(autoMoveListener);
        imageButtonAutoMove.setOnClickListener(autoMoveListener);

        slideKitUp();
        isPenSelected = false;

        // The undo button stays hidden when the renderer reports no undo actions.
        if (WriteViewActivity.getUndoACount() < 1) {
            imageButtonUndo.setVisibility(View.GONE);
        }
        if (config.getCardType().isAddress()) {
            sliderPenWidth.setVisibility(View.GONE);
            imageSliderBackground.setVisibility(View.GONE);
        }
        // Non-address cards restore the last saved colour and push it to the renderer.
        if (!activity.cardType.isAddress()) {
            selectedColor = AppSettings.getLastColor();
            updateSelectedColor(selectedColor);
        }

        // Width index 1 is the starting width; setting it runs the slider listener whenever the
        // progress actually changes.
        sliderPenWidth.setProgress(1);
    }

    /**
     * The eraser uses the same icon whether selected or not.
     */
    private void resetImages() {
        imageButtonEraser.setImageResource(R.drawable.icon_eraser);
        imageButtonScissors.setImageResource(R.drawable.icon_scissors_unselected);

        imageButtonPen.setImageResource(R.drawable.icon_pen_fountain);
        imageButtonMarker.setImageResource(R.drawable.icon_pen_marker);
        imageButtonTyping.setImageResource(R.drawable.icon_text_unselected);
    }

    void selectLastUsedPen() {
    }

    /**
     * Returns the kit to y 0 over 500 ms, hides the move-down button and makes the tool buttons
     * clickable again.
     */
    private void slideKitUp() {
        if (!isDown) return;

        isDown = false;
        imageButtonMoveDown.setVisibility(View.INVISIBLE);

        wholeToolkit.setVisibility(View.VISIBLE);
        wholeToolkit.animate().y(0).setDuration(500);
        imageButtonScissors.setClickable(true);
        imageButtonPen.setClickable(true);
        imageButtonMarker.setClickable(true);
        imageButtonColorPicker.setClickable(true);
    }

    /**
     * Skipped while scissors are active.
     */
    public void slideKitDown() {
        if (!imageButtonScissors.isActivated()) {
            slideKitDown(true);
        }
    }

    /**
     * Slides the kit down by 80% of the tool row height, so 100 px moves 80 and leaves a strip
     * showing. The move-down button appears after 400 ms, only when isScrollView. The tool buttons
     * become unclickable; the eraser and typing buttons keep their clickability, but
     * actionListener lets only typing through.
     */
    private void slideKitDown(boolean isScrollView) {
        if (isDown) return;
        isDown = true;

        final int moveDownTo = (int) (viewTools.getHeight() * 0.8);

        wholeToolkit.animate().y(moveDownTo).setDuration(500);
        if (isScrollView) {
            new Handler().postDelayed(() -> imageButtonMoveDown.setVisibility(View.VISIBLE), 400);
        }
        viewTools.setClickable(true);
        imageButtonScissors.setClickable(false);
        imageButtonPen.setClickable(false);
        imageButtonMarker.setClickable(false);
        imageButtonColorPicker.setClickable(false);

    }

    /**
     * Touch y at ACTION_DOWN, in the touched view's coordinates.
     */
    float startY = 0f;

    /**
     * Swiping up (down at y 40, up at 10) slides the kit up, swiping down slides it down, and a
     * tap with equal y toggles it. All events are consumed.
     */
    private View.OnTouchListener toolKitTouchListener = (view, motionEvent) -> {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            startY = motionEvent.getY();
        }
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            if (startY > motionEvent.getY()) {
                slideKitUp();
            } else if (startY < motionEvent.getY()) {
                slideKitDown(true);
            } else {
                if (isDown) {
                    slideKitUp();
                } else {
                    slideKitDown(true);
                }
            }
            viewTools.performClick();
        }
        return true;
    };

    /**
     * Shows the overlay and reloads the image for the current guide index, or the envelope image
     * for address cards.
     */
    private void turnOnGridLines() {
        imageButtonGuideLines.setImageResource(R.drawable.icon_grid_selected);
        imageGuidelines.setAdjustViewBounds(true);
        imageGuidelines.setVisibility(View.VISIBLE);
        isGridLinesVisible = true;

        if (config.getCardType().isAddress()) {
            imageGuidelines.setImageResource(R.drawable.image_grid_envelope);
            String gridImageUrl = config.getEnvelopeGuidesUrl();
            if (!TextUtils.isEmpty(gridImageUrl)) {
                Glide.with(activity)
                    .load(gridImageUrl)
                    .apply(new RequestOptions()
                        .placeholder(R.drawable.image_grid_envelope)
                        .override(750, 555)
                        .fallback(R.drawable.image_grid_envelope))
                    .into(imageGuidelines);
            }
        } else {
            imageGuidelines.setImageResource(R.drawable.image_grid);
            if (config.getCardGuides().size() > 0) {
                CardGuide cardGuide = config.getCardGuides().get(selectedCardGuideIndex);
                String gridImageUrl = cardGuide.getUrl();
                if (!TextUtils.isEmpty(gridImageUrl)) {
                    Glide.with(activity)
                        .load(gridImageUrl)
                        .apply(new RequestOptions()
                            .placeholder(R.drawable.image_grid)
                            .override(800, 899)
                            .fallback(R.drawable.image_grid))
                        .into(imageGuidelines);
                }
            }
        }
    }

    private void turnOffGridLines() {
        imageButtonGuideLines.setImageResource(R.drawable.icon_grid_unselected);
        imageGuidelines.setVisibility(View.INVISIBLE);
        isGridLinesVisible = false;
    }

    /**
     * Called when a stroke ends: undo becomes available and redo is hidden.
     */
    public void actionUpCalled() {
        imageButtonUndo.setVisibility(View.VISIBLE);
        imageButtonRedo.setVisibility(View.GONE);
    }

    /**
     * Saves the colour, scales each 0–255 channel to 0–1 for the renderer (0xFF8000 gives 1.0,
     * about 0.502 and 0) and tints the swatch; alpha is not passed on. The swatch background must
     * be a GradientDrawable.
     */
    public void updateSelectedColor(int color) {
        AppSettings.saveLastColor(color);

        float r = (float) Color.red(color) / 255.0f;
        float g = (float) Color.green(color) / 255.0f;
        float b = (float) Color.blue(color) / 255.0f;
        WriteViewActivity.setPenColor(r, g, b);
        this.selectedColor = color;
        GradientDrawable backgroundShape = (GradientDrawable) viewColorPickerBackground.getBackground();
        backgroundShape.setColor(color);
    }

    /**
     * With no argument the target is Utils.DEFAULT_ZOOM. The zoom is posted to the scroll view:
     * when it is already scrolled, it centres on half its size and zooms; otherwise it moves to
     * the target at the origin.
     */
    public void zoomIn(float... scaleVal) {
        isZoomedIn = true;

        float targetZoom = scaleVal.length == 0 ? Utils.DEFAULT_ZOOM : scaleVal[0];

        activity.getToolTipBar().showMoveToolTip();
        imageButtonMoveDown.setRotation(0);
        imageButtonAutoMove.setRotation(0);
        activity.scrollView.post(() -> {
            if (activity.scrollView.getScrollX() > 0 || activity.scrollView.getScrollY() > 0) {
                int x = activity.scrollView.getWidth() / 2;
                int y = activity.scrollView.getHeight() / 2;
                activity.scrollView.scrollTo(x, y);
                activity.scrollView.getEngine().zoomTo(targetZoom, true);
            } else {
                activity.scrollView.scrollTo(0, 0);
                activity.scrollView.getEngine().moveTo(targetZoom, 0f, 0f, true);
            }
        });
    }

    /**
     * Stops scrolling, returns to zoom 1, scrolls back to the auto-scroll's last y and hides the
     * grid.
     */
    public void zoomOut() {
        activity.scrollView.stopScrolling();
        isZoomedIn = false;
        imageButtonMoveDown.setRotation(90);
        imageButtonAutoMove.setRotation(90);
        activity.scrollView.post(() -> {
            activity.scrollView.getEngine().zoomTo(1f, true);
            activity.scrollView.scrollTo(0, (int) activity.autoScroll.getLastScrollPointY());
        });
        turnOffGridLines();
    }

    private void resetCurrentSelection() {
        viewPenWidth.setVisibility(View.GONE);
        eraserSelector.setVisibility(View.GONE);
        imageButtonEraser.setActivated(false);
        imageButtonEraser.setPadding(0, paddingTop, 0, 0);
        scissorSelector.setVisibility(View.GONE);
        imageButtonScissors.setActivated(false);
        imageButtonScissors.setPadding(0, paddingTop, 0, 0);
        penSelector.setVisibility(View.GONE);
        imageButtonPen.setActivated(false);
        imageButtonPen.setPadding(0, paddingTop, 0, 0);
        markerSelector.setVisibility(View.GONE);
        imageButtonMarker.setActivated(false);
        imageButtonMarker.setPadding(0, paddingTop, 0, 0);
        typingSelector.setVisibility(View.GONE);
        imageButtonTyping.setActivated(false);
        WriteViewActivity.disablePenSettings();
        isPenSelected = false;
    }

    /**
     * Sets typing as activated so that performClick takes the deselecting path and leaves typing
     * mode.
     */
    void typingDone() {
        if (imageButtonTyping != null) {
            imageButtonTyping.setActivated(true);
            imageButtonTyping.performClick();
        }
    }
}
