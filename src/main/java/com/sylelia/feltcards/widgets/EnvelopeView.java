/*
 * A compound view that shows the return and recipient address images of one stored envelope. It
 * finds the envelope either by the id given to setEnvelope or, after useActive, by the active
 * envelope id in AppSettings. When the view is writable, tapping an address opens a WriteView
 * editor filled with that side's saved image paths, edit settings and writing points. The editor
 * result is written back to the envelope; for the recipient side of the active envelope, it is
 * also copied into its contact. A background task then builds the combined envelope image, sets
 * the blank flag, saves online and reloads the images on the main thread. Taps do nothing until
 * setEnvelope or useActive has been called.
 */
package com.sylelia.feltcards.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.sylelia.feltcards.R;
import com.sylelia.feltcards.model.AppConfig;
import com.sylelia.feltcards.model.Pen;
import com.sylelia.feltcards.model.WritingPoints;
import com.sylelia.feltcards.model.dto.EditSettings;
import com.sylelia.feltcards.model.sync.Contact;
import com.sylelia.feltcards.model.sync.Envelope;
import com.sylelia.feltcards.util.AppSettings;
import com.sylelia.feltcards.util.BitmapUtils;
import com.sylelia.feltcards.util.FileUtils;
import com.sylelia.feltcards.util.Utils;
import com.sylelia.feltcards.widgets.iml.ImageLoader;
import com.sylelia.writeview.SimpleResultListener;
import com.sylelia.writeview.WriteView;
import com.sylelia.writeview.WriteViewBuilder;
import com.sylelia.writeview.models.CardType;
import com.sylelia.writeview.models.ImageData;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import org.joda.time.DateTime;

import timber.log.Timber;

public class EnvelopeView extends RelativeLayout {

    /**
     * An address image whose file is exactly this many bytes counts as empty: it gets the dashed
     * placeholder and does not count toward the blank flag.
     */
    public static final int EMPTY_IMG_SIZE = 1710;

    private ImageView ivReturnAddress;
    private ImageView ivRecipientAddress;
    /**
     * Once true, loading and editing use the active envelope, and the stored id only tracks the
     * record last saved.
     */
    private boolean useActive = false;
    private boolean isWritable = true;
    /**
     * Null until setEnvelope is called or an edit saves a record; taps are ignored while it is
     * null and useActive is false.
     */
    private Long envelopId;
    private ChangeListener changeListener;

    public EnvelopeView(Context context) {
        super(context);
        init(context, null);
    }

    public EnvelopeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public EnvelopeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public EnvelopeView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    /**
     * Index 1 of the EnvelopeView styleable array gives the writable flag; it stays true when
     * there are no attributes or the value is absent.
     */
    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.EnvelopeView);
            isWritable = typedArray.getBoolean(1, isWritable);
            typedArray.recycle();
        }
        // Inflating has to come before findViewById, or both image fields would be null.
        inflate(context, R.layout.view_envelope, this);

        ivReturnAddress = findViewById(R.id.ivReturnAddress);
        ivRecipientAddress = findViewById(R.id.ivRecipientAddress);

        // Click handlers are attached only here, so a view built as read-only never opens the
        // editor.
        if (isWritable) {
            setListener(context, true);
            setListener(context, false);
        }
    }

    /**
     * Has no visible effect after useActive, because resetImages then reads the id from
     * AppSettings.
     */
    public void setEnvelope(Long cardId){
        this.envelopId = cardId;
        resetImages();
    }

    public void useActive(){
        this.useActive = true;
        resetImages();
    }

    private void resetImages(){
        Long envelopId = useActive ? AppSettings.getEnvelopeId() : this.envelopId;
        // Passes the loaded record, possibly null, to the overload below through the method
        // reference.
        Envelope.<Envelope>load(Envelope.class, envelopId, this::resetImages);
    }

    /**
     * A null envelope leaves both views as they were.
     */
    private void resetImages(Envelope envelope) {

        if (envelope != null) {

            // A path is drawn only if its file size differs from EMPTY_IMG_SIZE; otherwise the
            // image is cleared and the dashed border marks the slot as empty.
            if (envelope.returnImage != null && FileUtils.getFileSize(envelope.returnImage) != EMPTY_IMG_SIZE){
                // Removes any placeholder border left from an earlier empty state before the real
                // image loads.
                ivReturnAddress.setBackgroundResource(0);

                // Both caches are skipped because edits write back to the same file path, so a
                // cached copy would show the old drawing.
                Glide.with(getContext())
                        .load(envelope.returnImage)
                        .apply(new RequestOptions().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE))
                        .into(ivReturnAddress);
            } else {
                ivReturnAddress.setImageDrawable(null);
                ivReturnAddress.setBackgroundResource(R.drawable.background_dashed_border_transparent);
            }

            if (envelope.recipientImage != null && FileUtils.getFileSize(envelope.recipientImage) != EMPTY_IMG_SIZE){
                ivRecipientAddress.setBackgroundResource(0);

                Glide.with(getContext())
                        .load(envelope.recipientImage)
                        .apply(new RequestOptions().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE))
                        .into(ivRecipientAddress);
            } else {
                ivRecipientAddress.setImageDrawable(null);
                ivRecipientAddress.setBackgroundResource(R.drawable.background_dashed_border_transparent);
            }

        }

    }

    private void setListener(Context context, boolean isReturnAddress) {
        ImageView button = isReturnAddress ? ivReturnAddress : ivRecipientAddress;
        button.setOnClickListener(v -> {

            // Ignores taps until there is an envelope source, either an id or active mode.
            if (envelopId == null && !useActive) return;

            if (!isReturnAddress) {

                // The flag is written before it is checked, so only the very first recipient tap
                // shows the information dialog. The editor then opens when that dialog is
                // dismissed, whichever way it closes.
                SharedPreferences sharedPreferences = context.getSharedPreferences("feltPreferences", Context.MODE_PRIVATE);
                boolean showedOnce = sharedPreferences.getBoolean("ADDRESS_INFORMATION_MESSAGE_SHOWN", false);
                sharedPreferences.edit().putBoolean("ADDRESS_INFORMATION_MESSAGE_SHOWN", true).apply();

                if (!showedOnce) {
                    new MaterialDialog.Builder(context)
                            .positiveText(android.R.string.ok)
                            .customView(R.layout.dialog_recipient_information, false)
                            .dismissListener(dialog -> showEnvelopeEditor(context, false))
                            .show();
                } else {
                    showEnvelopeEditor(context, false);
                }

            } else {

                showEnvelopeEditor(context, true);
            }

        });
    }

    /**
     * Fills the editor with whatever the chosen side already holds, then saves the editor's result
     * back to the envelope.
     */
    private void showEnvelopeEditor(Context context, boolean isReturnAddress) {
        Envelope envelope = useActive ? Envelope.getActive(false) : Envelope.load(Envelope.class, envelopId);

        // The cast requires the view's context to be an Activity; any other context throws
        // ClassCastException.
        WriteViewBuilder writeViewBuilder = WriteView.builder((Activity) context)
                .withEnvelopeGuidesUrl(AppConfig.get().envelopeGuidesUrl)
                .showGuideLines(true)
                .withPens(Pen.getPens("envelope"));

        String imagePath = null;
        String handWritingImagePath = null;
        WritingPoints writingPoints = null;
        // With no envelope, the builder keeps its own defaults for type settings and zoom, and the
        // new file paths below are used.
        if (envelope != null) {
            imagePath = isReturnAddress ? envelope.returnImage : envelope.recipientImage;
            handWritingImagePath = isReturnAddress ? envelope.returnHandWritingImage : envelope.recipientHandWritingImage;
            EditSettings editSettings = isReturnAddress ? envelope.returnEditSettings : envelope.recipientEditSettings;
            writeViewBuilder.typeSettings(EditSettings.to(editSettings));
            writeViewBuilder.initialZoomIn(false);
            writingPoints = WritingPoints.load(isReturnAddress ? envelope.returnWritingPointsId : envelope.recipientWritingPointsId);
        }

        // An empty WritingPoints object keeps the points check below free of nulls when nothing
        // was saved.
        if (writingPoints == null) writingPoints = new WritingPoints();
        if (writingPoints.points != null) writeViewBuilder.pointsData(writingPoints.points);

        // New files are named from the current time. For example, at millis 1000 they become
        // base/1000.png and base/1000_handwriting.png. Because now() is called twice, the two
        // numbers can differ.
        if (Utils.isEmpty(imagePath)) imagePath = FileUtils.getFileBasePath() + "/" + DateTime.now().getMillis() + ".png";
        if (Utils.isEmpty(handWritingImagePath)) handWritingImagePath = FileUtils.getFileBasePath() + "/" + DateTime.now().getMillis() + "_handwriting.png";

        writeViewBuilder.writeImagePath(imagePath);
        writeViewBuilder.onlyWriteImagePath(handWritingImagePath);

        if (isReturnAddress) {
            writeViewBuilder.cardType(CardType.ReturnAddress);
        } else {
            writeViewBuilder.cardType(CardType.RecipientAddress);
        }

        writeViewBuilder.showSelectContactAddressButton(true);
        if(!isReturnAddress){
            writeViewBuilder.setEnvelopeRecipient(true);
        }

        // This copy is captured by the anonymous listener, which needs an effectively final
        // variable.
        String finalImagePath = imagePath;
        writeViewBuilder.listener(new SimpleResultListener() {

            @Override
            public void onResult(ImageData imageData) {

                // The envelope is looked up again when the editor returns. If it is missing,
                // nothing is saved and the change listener is not called.
                Envelope envel;

                if(useActive) {
                    envel = Envelope.getActive(true);
                } else {
                    envel = Envelope.load(Envelope.class, envelopId);
                }

                if (envel == null) return;

                // Keeps the id in step with the saved record, so the background task and later
                // taps load this same envelope even in active mode.
                envelopId = envel.getId();

                if (isReturnAddress) {
                    // The full image keeps the path given to the editor; only the handwriting path
                    // and type settings come from the result.
                    envel.returnImage = finalImagePath;
                    envel.returnHandWritingImage = imageData.getOnlyWriteImagePath();
                    envel.returnEditSettings = EditSettings.from(imageData.getTypeSettings());
                } else {
                    envel.recipientImage = finalImagePath;
                    envel.recipientHandWritingImage = imageData.getOnlyWriteImagePath();
                    envel.recipientEditSettings = EditSettings.from(imageData.getTypeSettings());

                    // For the active envelope, the recipient drawing is also copied to its
                    // contact: the old writing file is deleted, new contact files are made from
                    // the envelope images, the settings are copied and the stored writing points
                    // are deleted and unlinked.
                    if(useActive && envel.contact != null){
                        Contact contact = envel.contact;
                        if(Utils.isNotEmpty(contact.writingImage)) FileUtils.delete(contact.writingImage);

                        contact.writingImage = FileUtils.createContactFile(FileUtils.ContactFileType.Writing, envel.recipientImage);
                        contact.onlyWritingImage = FileUtils.createContactFile(FileUtils.ContactFileType.OnlyWriting, envel.recipientHandWritingImage);
                        contact.editSettings = envel.recipientEditSettings;
                        if(contact.writingPointsId != null) WritingPoints.load(contact.writingPointsId).delete();
                        contact.writingPointsId = null;
                        contact.save();
                    }
                }

                envel.resetS3();
                envel.save();

                // The preview is built on an io thread because it decodes, scales and writes
                // bitmaps. The task reloads by envelopId so it works on the record just saved.
                Observable
                        .just("")
                        .subscribeOn(Schedulers.io())
                        .map(s -> {
                            Envelope envelope = Envelope.load(Envelope.class, envelopId);
                            envelope.envelopeImage = createEnvelopeImage(envelope);
                            // The envelope is blank only when neither side has an image file whose
                            // size differs from EMPTY_IMG_SIZE.
                            boolean hasRecipient = envelope.recipientImage != null && FileUtils.getFileSize(envelope.recipientImage) != EMPTY_IMG_SIZE;
                            boolean hasReturn = envelope.returnImage != null && FileUtils.getFileSize(envelope.returnImage) != EMPTY_IMG_SIZE;
                            envelope.blank = !hasRecipient && !hasReturn;
                            envelope.resetS3();
                            envelope.saveOnline();
                            return "";
                        })
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(s -> {
                            EnvelopeView.this.resetImages();
                        }, e -> Timber.e(e));

                // This fires right away, before the background composition and online save have
                // finished.
                if(changeListener != null) changeListener.onChanged();
            }

        });
        writeViewBuilder.show();

    }

    public void setChangeListener(ChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    /**
     * Reloads both images from storage using the current mode and id.
     */
    public void refresh() {
        resetImages();
    }

    /**
     * Draws both addresses onto a blank 1150x875 bitmap and saves it under the envelope id. The
     * return image is scaled to 500 px wide at (5,5); for example, a 1000x400 source becomes
     * 500x200. The recipient image is scaled to 700 px wide at (225,300); for example, 1400x600
     * becomes 700x300 and ends at y=600. A side whose file is missing or won't decode is left
     * empty.
     */
    public static String createEnvelopeImage(Envelope e){
        Bitmap bitmap = BitmapUtils.getEmptyBitmap(1150, 875);
        Canvas canvas = new Canvas(bitmap);

        if (FileUtils.exists(e.returnImage)) {
            Bitmap b = ImageLoader.builder(e.returnImage).noCache().clear().load();
            if (b != null) {
                int dstWidth = 500;
                // The height keeps the source aspect ratio; the 1.0 forces floating-point division
                // so ratios below 1 are not truncated to 0.
                int dstHeight= (int) ((b.getHeight() / (b.getWidth() * 1.0)) * dstWidth);
                b = Bitmap.createScaledBitmap(b, dstWidth, dstHeight, true);
                canvas.drawBitmap(b, 5, 5, null);
                // Once drawn, the scaled copy is no longer needed by the canvas, so it is freed.
                b.recycle();
            }
        }

        if (FileUtils.exists(e.recipientImage)) {
            Bitmap b = ImageLoader.builder(e.recipientImage).noCache().clear().load();
            if (b != null) {
                int dstWidth = 700;
                int dstHeight= (int) ((b.getHeight() / (b.getWidth() * 1.0)) * dstWidth);
                b = Bitmap.createScaledBitmap(b, dstWidth, dstHeight, true);
                canvas.drawBitmap(b, 225, 300, null);
                b.recycle();
            }
        }

        // The composed bitmap is freed after it is written, and the saved path is returned.
        String path = FileUtils.saveImage(e.getId() + "_envelope_final.png", bitmap);
        bitmap.recycle();

        return path;
    }

    /**
     * Called after each editor result is saved to the envelope.
     */
    public interface ChangeListener {

        void onChanged();

    }
}
