/*
 * Renders one image per address off the main thread, one at a time, and announces finished ones on
 * the EventBus. A single shared instance keeps a queue of address row ids. add marks the row as
 * not generated, queues its id and pushes the queue into a BehaviorSubject. Each push drives one
 * pass that loads the head of the queue, draws its text and photo into a 750×555 PNG and stores
 * the file paths. The subscriber then removes that id and either posts AddressImageGenerated or,
 * if the reloaded row is still unmarked, queues it again. stop empties the queue and ends the
 * subscription.
 */
package com.sylelia.feltcards.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import com.activeandroid.query.Update;
import com.sylelia.feltcards.MainApplication;
import com.sylelia.feltcards.events.AddressImageGenerated;
import com.sylelia.feltcards.model.sync.Address;
import com.sylelia.feltcards.util.BitmapUtils;
import com.sylelia.feltcards.util.FileUtils;
import com.sylelia.feltcards.util.Utils;
import com.sylelia.writeview.models.CustomFont;
import com.sylelia.writeview.utils.FontUtils;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.io.FileOutputStream;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

public class AddressImageGenerator {

    private static AddressImageGenerator addressImageGenerator;

    /**
     * Creates the one shared instance on first use. All queue state lives in that instance.
     */
    public static AddressImageGenerator getInstance() {
        if (addressImageGenerator == null) {
            addressImageGenerator = new AddressImageGenerator();
        }
        return addressImageGenerator;
    }

    /**
     * The head id stays queued while its render runs and is removed only by the subscriber
     * afterwards, so add treats it as still pending.
     */
    private Queue<Long> addresses;
    private Disposable disposable;
    private BehaviorSubject<Queue<Long>> subject;
    private Observable<Boolean> observable;

    private AddressImageGenerator() {
        addresses = new ConcurrentLinkedQueue<>();
        subject = BehaviorSubject.create();

        // observeOn a single-thread scheduler runs renders and the subscriber's bookkeeping one at
        // a time. retry(1) resubscribes once after an error, and the BehaviorSubject then replays
        // its latest queue so the pass is tried again.
        observable = subject.observeOn(Schedulers.single())
                .retry(1)
                .map(addresses -> {
                    // The head is only peeked here so the subscriber can remove the same id. A
                    // null head or a missing row yields false without drawing anything.
                    Long address_id = AddressImageGenerator.this.addresses.peek();
                    Boolean isGenerated = false;
                    if (address_id != null) {
                        Address address = Address.load(Address.class, address_id);
                        if (address != null) {
                            generateFullImage(address);
                            isGenerated = true;
                        }
                    }
                    return isGenerated;
                });
    }

    public void add(Address address) {
        if (address != null && address.getId() != null) {
            address.isImageGenerated = false;
            address.save();

            // A duplicate id is not queued twice, but the emission below still happens and runs
            // one extra pass over whatever is at the head.
            if (!addresses.contains(address.getId())) {
                addresses.add(address.getId());
            }

            // Emitting before start matters on the first call. A BehaviorSubject replays its
            // latest value to a new subscriber, so the subscription made in start still receives
            // this queue.
            subject.onNext(addresses);
        }
        start();
    }

    private void start() {
        // Subscribes only when nothing is listening, as on the first add or after stop or an error
        // ended the last subscription. This keeps repeated adds from stacking subscribers.
        if(!subject.hasObservers() || subject.hasComplete()) {
            // A second error, once the retry is used up, ends the stream quietly. The subject is
            // then left without observers, so the next add subscribes again.
            disposable = observable.onErrorResumeNext(Observable.empty())
                    .subscribe(success -> {
                        if (addresses.peek() != null) {
                            // The row is reloaded from the database, so its flag reflects the
                            // column written by generateFullImage's update, not the in-memory
                            // object used for drawing.
                            Address address = Address.load(Address.class, addresses.remove());
                            if (address != null) {
                                if (success && address.isImageGenerated) {
                                    Timber.d("Image Generated for Contact Id: %s", address.contact_id);
                                    EventBus.getDefault().post(new AddressImageGenerated(address.contact_id));
                                } else {
                                    // Re-adding resets the flag, appends the id to the tail and
                                    // emits again, so a failed render is retried after the rest of
                                    // the queue.
                                    add(address);
                                }
                            }
                        }
                    }, e -> Timber.e(e));
        }
    }

    public void stop() {
        addresses.clear();
        if (disposable != null) {
            disposable.dispose();
        }
    }

    private void generateTextImage(Address address) {
        Bitmap txtBmp = null;
        try {
            String fontName = "idealist_sans";
            if (address.editSettings != null && address.editSettings.has("font_name")) {
                fontName = address.editSettings.getString("font_name");
            }
            // The size defaults to 17 and is never allowed below it: a stored 12 becomes 17, while
            // 20 stays 20. A non-numeric value makes parseInt throw, and the outer catch logs it
            // without writing any file.
            int fontSize = 17;
            if (address.editSettings != null && address.editSettings.has("font_size")) {
                fontSize = Integer.parseInt(address.editSettings.getString("font_size"));
            }
            fontSize = fontSize > 17 ? fontSize : 17;

            String fontsPath = ((CustomFont) FontUtils.fontValuesAddress().get(fontName)).getFontPath();
            String path = String.format("fonts/%s", fontsPath);
            Typeface ltr = Typeface.createFromAsset(MainApplication.getContext().getAssets(), path);
            ltr = Typeface.create(ltr, Typeface.NORMAL);
            TextPaint textPaint = new TextPaint(
                    Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setColor(Color.BLACK);
            textPaint.setTextSize((float) FontUtils.dimenValueForSize(fontSize, MainApplication.getContext()));
            textPaint.setTypeface(ltr);


            String text = "";
            if (!TextUtils.isEmpty(address.text)) {
                text = address.text;
            }
            Timber.d("Address Printed: %s", text);

            // The layout is 700 px wide and centred. It is drawn from x=25 on a 750 px bitmap,
            // leaving 25 px on each side, and text below 510 px of layout height falls past the
            // bitmap's bottom edge.
            StaticLayout blueprint = new StaticLayout(text, textPaint, 700, Layout.Alignment.ALIGN_CENTER, 1, 0, false);

            txtBmp = Bitmap.createBitmap(750, 555, Bitmap.Config.ARGB_8888);
            Canvas txtCanvas = new Canvas(txtBmp);
            float txtX = 25;
            float txtY = 45;

            txtCanvas.save();
            txtCanvas.translate(txtX, txtY);
            blueprint.draw(txtCanvas);
            txtCanvas.restore();

            if (TextUtils.isEmpty(address.textAddressImage)) {
                address.textAddressImage = FileUtils.createAddressFile(FileUtils.FileType.Writing);
            }

            try (FileOutputStream out = new FileOutputStream(address.textAddressImage)) {
                txtBmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                // PNG is a lossless format, the compression factor (100) is ignored
            } catch (Exception ex) {
                Utils.logException(ex);
            }

            BitmapUtils.destroy(txtBmp);
        } catch (Exception ex) {
            Utils.logException(ex);
        }
    }

    public void generateFullImage(Address address) {
        Bitmap bigBmp = null;
        try {
            // Writes the text PNG first so it can be read back below as the bottom layer. If that
            // step failed, the layer is skipped when no file exists.
            generateTextImage(address);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;

            bigBmp = Bitmap.createBitmap(750, 555, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bigBmp);

            if (FileUtils.exists(address.textAddressImage)) {
                Bitmap portraitImage = BitmapFactory.decodeFile(address.textAddressImage, options);
                if (portraitImage != null) {
                    canvas.drawBitmap(portraitImage, new Matrix(), null);
                    BitmapUtils.destroy(portraitImage);
                }
            }

            // The photo is drawn over the text layer and stretched to fill the whole canvas
            // regardless of aspect ratio. For example, a 1500×1000 image is scaled by 0.5 across
            // and 0.555 down.
            if (FileUtils.exists(address.localImage)) {
                Bitmap landscapeImage = BitmapFactory.decodeFile(address.localImage, options);
                if (landscapeImage != null) {
                    int w = landscapeImage.getWidth();
                    int h = landscapeImage.getHeight();
                    canvas.drawBitmap(landscapeImage, new Rect(0, 0, w, h), new Rect(0, 0, 750, 555), null);
                    BitmapUtils.destroy(landscapeImage);
                }
            }

            if (TextUtils.isEmpty(address.fullImage)) {
                address.fullImage = FileUtils.createAddressFile(FileUtils.FileType.Writing);
            }
            try (FileOutputStream out = new FileOutputStream(address.fullImage)) {
                bigBmp.compress(Bitmap.CompressFormat.PNG, 80, out);
            } catch (Exception ex) {
                Utils.logException(ex);
                BitmapUtils.destroy(bigBmp);
                // Returning before the flag is set leaves the row unmarked, so the subscriber
                // queues the address again.
                return;
            }

            BitmapUtils.destroy(bigBmp);
            address.isImageGenerated = true;
            // Only the image columns are written, so a render does not put back the rest of a row
            // read before it began (such as the server id its create got meanwhile).
            new Update(Address.class).set("text_address_image = ?, full_image = ?, is_image_generated = ?", address.textAddressImage, address.fullImage, 1)
                    .where("_id = ?", address.getId()).execute();
        } catch (Exception ex) {
            // Any other failure also skips the update, so the address is queued again in the same
            // way.
            Utils.logException(ex);
        }
    }
}
