/*
 * Wires the tool strip's accept, zoom and contact buttons to the writing activity, and turns
 * "accept" into a captured result. While zoomed in, accept only zooms out. Otherwise, for an
 * envelope recipient, a one-time notice dialog may come first. Then close hides the strip and
 * tooltip, queues prepareToClose on the GL thread and posts captureImageData. That capture stores
 * the touch points in the shared config and reads the GL drawing back as a bitmap. It scales a
 * snapshot of the typed text and lines to the same size, merges and saves both images, and reports
 * an ImageData to the builder's listener and the callback. The zoom state lives in the toolkit
 * bar's isZoomedIn flag.
 */
package com.sylelia.writeview.components;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.sylelia.writeview.Callback;
import com.sylelia.writeview.Config;
import com.sylelia.writeview.R;
import com.sylelia.writeview.models.CardType;
import com.sylelia.writeview.models.ImageData;
import com.sylelia.writeview.ui.writing.WriteViewActivity;
import com.sylelia.writeview.utils.BitmapUtils;
import com.sylelia.writeview.utils.FileUtils;
import com.sylelia.writeview.utils.Utils;

public class ToolButtons {

    /**
     * Called with true only after the saved images have been reported to the builder's listener.
     */
    private Callback<Boolean> callback;

    public ImageView imageButtonAccept;
    public ImageView imageButtonZoom;
    public ImageView imageButtonAutoMove;
    public ImageView imageButtonMoveDown;
    public ImageView imageButtonShowContacts;
    private WriteViewActivity activity;
    private boolean doNotCallZoom;
    private CardType cardType;
    private Config config;
    private View toolButtons;
    private ToolButtonsActionsListener toolButtonsActionsListener;

    public ToolButtons(WriteViewActivity activity, Callback<Boolean> callback, ToolButtonsActionsListener toolButtonsActionsListener) {
        this.activity = activity;
        // Config is read from the static writeView builder, so that builder must exist before this
        // object is constructed.
        this.config = WriteViewActivity.writeView.getBuilder().config;
        this.cardType = this.config.getCardType();
        this.callback = callback;
        this.toolButtonsActionsListener = toolButtonsActionsListener;
        init();
    }

    /**
     * The views found here are dereferenced without null checks, so the activity's layout must
     * already hold these ids.
     */
    public void init() {

        imageButtonAccept = activity.findViewById(R.id.imageButtonAccept);
        imageButtonZoom = activity.findViewById(R.id.imageButtonZoom);
        imageButtonAutoMove = activity.findViewById(R.id.imageButtonAutoMove);
        imageButtonMoveDown = activity.findViewById(R.id.imageButtonMoveDown);
        imageButtonShowContacts = activity.findViewById(R.id.imageButtonShowContacts);

        toolButtons = activity.findViewById(R.id.toolButtons);
        toolButtons.setVisibility(View.VISIBLE);

        imageButtonAccept.setOnClickListener(v -> save());
        imageButtonZoom.setOnClickListener(v -> toggleZoom());

        // The initial zoom runs after the click listeners are attached, so the zoom button is
        // already wired when it is hidden.
        if(config.isInitialZoomIn()) {
            zoomIn();
        }

        if(config.isShowSelectContactAddressButtonVisible()) {
            imageButtonShowContacts.setOnClickListener(v ->
            {
                // The listener may be null; a tap then does nothing.
                if (toolButtonsActionsListener != null) {
                    toolButtonsActionsListener.onButtonTapped(ButtonType.SelectContactAddress);
                }
            });
        }
        else {
            imageButtonShowContacts.setVisibility(View.GONE);
        }
    }

    /**
     * The toolkit bar's flag decides the direction, so repeated taps alternate between zooming in
     * and zooming out.
     */
    private void toggleZoom() {
        if (activity.getToolkitBar().isZoomedIn) {
            zoomOut();
        } else {
            zoomIn();
        }
        doNotCallZoom = false;
    }

    /**
     * Accept doubles as zoom-out while zoomed in; the screen closes only from the zoomed-out
     * state.
     */
    private void save() {
        if (!activity.getToolkitBar().isZoomedIn) {
            if (config.isEnvelopeRecipient()){
                SharedPreferences prefs = activity.getSharedPreferences("WRITE_VIEW_PREFERENCES", Context.MODE_PRIVATE);

                // The flag is read and then set to true before the dialog is built, so the notice
                // appears at most once per preferences store, even if the user leaves it with the
                // back button.
                boolean isMessageShown = prefs.getBoolean("ADDRESS_VALIDATION_MESSAGE_SHOWN", false);
                prefs.edit().putBoolean("ADDRESS_VALIDATION_MESSAGE_SHOWN", true).apply();

                if (!isMessageShown)
                {
                    // Only the positive button has a handler, so only it goes on to close().
                    new MaterialDialog.Builder(activity)
                            .positiveText(R.string.envelope_recipient_validation_action_continue)
                            .negativeText(R.string.envelope_recipient_validation_action_back)
                            .customView(R.layout.dialog_envelope_recipient_validation, false)
                            .onPositive((MaterialDialog dialog, DialogAction which) -> close())
                            .show();
                }
                else{
                    close();
                }
            }
            else {
                close();
            }
        } else {
            zoomOut();
        }
    }

    public void zoomIn() {
        // Uses the activity's remembered zoom when one is set, else Utils.MAX_ZOOM.
        float lastZoom = (activity.isLastZoomSet ? activity.lastZoomValue : Utils.MAX_ZOOM);
        activity.getToolkitBar().zoomIn(lastZoom);
        // The move icons sit at 0 degrees while zoomed in; zoomOut turns them to 90.
        imageButtonAutoMove.setRotation(0);
        imageButtonMoveDown.setRotation(0);

        activity.getToolTipBar().showMoveToolTip();
        imageButtonZoom.setVisibility(View.GONE);
        activity.getToolkitBar().selectLastUsedPen();
    }

    public void zoomOut() {
        imageButtonAutoMove.setRotation(90);
        imageButtonMoveDown.setRotation(90);
        activity.getToolkitBar().zoomOut();
        imageButtonZoom.setImageResource(R.drawable.icon_zoom_in);
    }

    public void captureImageData() {
        // Keeps the GL view redrawing while its pixels are read back.
        activity.glTextureView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        toolButtons.setVisibility(View.GONE);
        activity.findViewById(R.id.llToolTipContainer).setVisibility(View.GONE);

        // The same array is stored in the config and passed into ImageData.
        byte[] touchPoints = WriteViewActivity.getTouchPoints();
        config.setPointsData(touchPoints);

        captureWriteViewImage((b) -> {
            // Boolean.TRUE.equals treats both false and null as "no result", so nothing is
            // reported in either case.
            if (Boolean.TRUE.equals(b)) {
                ImageData imageData = new ImageData(touchPoints, config.getWriteImagePath(), config.getOnlyWriteImagePath(), activity.getSettingsBar().getTypeSettings());
                WriteViewActivity.writeView.getBuilder().getListener().onResult(imageData);
                callback.call(true);
            }
        });
    }

    private void close() {
        toolButtons.setVisibility(View.GONE);
        activity.findViewById(R.id.llToolTipContainer).setVisibility(View.GONE);
        // prepareToClose runs on the GL thread through queueEvent, and requestRender asks for a
        // frame in which it can take effect.
        activity.glTextureView.queueEvent(() -> WriteViewActivity.prepareToClose());
        activity.glTextureView.requestRender();
        // A zero-delay post defers the capture until the current UI message ends, so the
        // visibility changes above apply first.
        new Handler().postDelayed(this::captureImageData, 0);
    }

    private void captureWriteViewImage(Callback<Boolean> b) {
        // INVISIBLE keeps the layout size but leaves the guidelines out of the snapshot.
        activity.findViewById(R.id.imageGuidelines).setVisibility(View.INVISIBLE);

        Bitmap typeAndLines = BitmapUtils.getBitmapFromView(activity.findViewById(R.id.rlWriteAndType));

        // With no snapshot, the method returns without calling b, so no result is delivered.
        if (typeAndLines == null) {
            return;
        }

        captureWritingBitmap(
                (writeImage) -> {
                    // A null GL bitmap still reports success, without saving any image.
                    if (writeImage == null) {
                        b.call(true);
                        return;
                    }

                    // These sizes match the target widths in captureWritingBitmap: 800 by 900 by
                    // default, or 750 by 555 for address cards, so both bitmaps share a width
                    // before merging.
                    int finalWidth = 800;
                    int finalHeight = 900;

                    if (cardType.isAddress()) {
                        finalWidth = 750;
                        finalHeight = 555;
                    }

                    Bitmap lines = Bitmap.createScaledBitmap(typeAndLines, finalWidth, finalHeight, true);
                    Bitmap stitchedImage = BitmapUtils.merge(writeImage, lines);

                    if (WriteViewActivity.writeView != null && WriteViewActivity.writeView.getBuilder() != null) {
                        // Saves the writing alone and the merged image, and stores the paths that
                        // saveImage returns back on the builder.
                        WriteViewActivity.writeView.getBuilder().onlyWriteImagePath(FileUtils.saveImage(activity, config.getOnlyWriteImagePath(), writeImage));
                        WriteViewActivity.writeView.getBuilder().writeImagePath(FileUtils.saveImage(activity, config.getWriteImagePath(), stitchedImage));

                        // The bitmaps are destroyed only after both saves have finished with them.
                        BitmapUtils.destroy(lines);
                        BitmapUtils.destroy(stitchedImage);
                        BitmapUtils.destroy(writeImage);
                        BitmapUtils.destroy(typeAndLines);

                        b.call(true);
                    } else if (activity != null) {
                        activity.finish();
                    }
                }
        );
    }

    private void captureWritingBitmap(final BitmapReadyCallbacks bitmapReadyCallbacks) {

        // The readback runs on the GL thread through queueEvent, and the bitmap is handed back on
        // the UI thread.
        activity.glTextureView.queueEvent(() ->
        {
            // Same scale factor for both dimensions, based on the target width
            float widthScaleFactor = (float) activity.glTextureView.getWidth() / 800f;

            if (cardType.isAddress()) {
                widthScaleFactor = (float) activity.glTextureView.getWidth() / 750f;
            }

            Bitmap writeImage = activity.glTextureView.getRenderer()
                    .getBitmapFromGlSurface((int) Math.round(activity.glTextureView.getWidth() / widthScaleFactor),
                            (int) Math.round(activity.glTextureView.getHeight() / widthScaleFactor));

            activity.runOnUiThread(() -> {
                bitmapReadyCallbacks.onBitmapReady(writeImage);
            });
        });
    }

    private interface BitmapReadyCallbacks {
        void onBitmapReady(Bitmap bitmap);
    }

    /**
     * This class sends only SelectContactAddress, from the contacts button.
     */
    public interface ToolButtonsActionsListener {
        void onButtonTapped(ButtonType buttonType);
    }

    public enum ButtonType {
        Done,
        Zoom,
        SelectContactAddress
    }

    /**
     * Sets the flag and swaps the icons without calling the toolkit bar's zoom methods. The accept
     * icon shows zoom-out while zoomed in, matching save(), which zooms out on accept in that
     * state.
     */
    public void zoomIn(boolean zoomedIn) {
        if (zoomedIn) {
            activity.getToolkitBar().isZoomedIn = true;
            activity.getToolButtons().imageButtonZoom.setVisibility(View.GONE);
            activity.getToolButtons().imageButtonAccept.setImageResource(R.drawable.icon_zoom_out);
            activity.getToolkitBar().selectLastUsedPen();
        } else {
            activity.getToolkitBar().isZoomedIn = false;
            activity.getToolButtons().imageButtonZoom.setVisibility(View.VISIBLE);
            activity.getToolButtons().imageButtonAccept.setImageResource(R.drawable.icon_accept);
        }
    }

}
