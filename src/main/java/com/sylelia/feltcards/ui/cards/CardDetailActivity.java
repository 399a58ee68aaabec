/*
 * Shows one card's front and back designs and lets the user write on either side, pick a back
 * design, then save both sides as an accordion panel or delete that panel. onCreate loads the
 * card, any existing panel, the back designs and the bitmaps on an io thread, then init on the
 * main thread shows them and wires the click handlers once the entry animation ends. Writing
 * results come back from WriteView as ImageData, which savePanel turns into stored panel sides
 * through setImageData. Static fields carry state between instances and callers (image data, photo
 * bitmaps, animation points, fromActivity), and finish(boolean) uses fromActivity to pick where to
 * return before clearing that state.
 */
package com.sylelia.feltcards.ui.cards;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amplitude.api.Amplitude;
import com.sylelia.feltcards.R;
import com.sylelia.feltcards.events.CardSelectedEvent;
import com.sylelia.feltcards.events.DeleteOrderEvent;
import com.sylelia.feltcards.events.RemoveSelectionActivities;
import com.sylelia.feltcards.model.AppConfig;
import com.sylelia.feltcards.model.BaseModel;
import com.sylelia.feltcards.model.DesignBack;
import com.sylelia.feltcards.model.DesignFront;
import com.sylelia.feltcards.model.GreetingBack;
import com.sylelia.feltcards.model.GreetingFront;
import com.sylelia.feltcards.model.Pen;
import com.sylelia.feltcards.model.PhotoFrameBack;
import com.sylelia.feltcards.model.PhotoFrameFront;
import com.sylelia.feltcards.model.WritingPoints;
import com.sylelia.feltcards.model.sync.Accordion;
import com.sylelia.feltcards.model.sync.AccordionPanel;
import com.sylelia.feltcards.model.sync.AccordionPanelSide;
import com.sylelia.feltcards.model.sync.AccordionPhotoPanelSide;
import com.sylelia.feltcards.model.sync.CartItem;
import com.sylelia.feltcards.model.sync.orders.InsertOrder;
import com.sylelia.feltcards.model.sync.orders.MailOrder;
import com.sylelia.feltcards.ui.activity.BaseActivity;
import com.sylelia.feltcards.ui.activity.GifPlayerActivity;
import com.sylelia.feltcards.ui.activity.HomeActivity;
import com.sylelia.feltcards.ui.activity.OrderListingActivity;
import com.sylelia.feltcards.ui.activity.PastOrderDetailActivity;
import com.sylelia.feltcards.ui.common.CardDetailHelper;
import com.sylelia.feltcards.util.AppSettings;
import com.sylelia.feltcards.util.BitmapUtils;
import com.sylelia.feltcards.util.Callback;
import com.sylelia.feltcards.util.DPs;
import com.sylelia.feltcards.util.FileUtils;
import com.sylelia.feltcards.util.Utils;
import com.sylelia.feltcards.widgets.CardImageView;
import com.sylelia.feltcards.widgets.iml.CardImageLoader;
import com.sylelia.feltcards.widgets.iml.ImageLoader;
import com.sylelia.writeview.SimpleResultListener;
import com.sylelia.writeview.WriteView;
import com.sylelia.writeview.models.CardType;
import com.sylelia.writeview.models.ImageData;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTime;

import timber.log.Timber;

public class CardDetailActivity extends BaseActivity {
    /**
     * Holds the subscription of the latest reset job; it is reassigned on every reset call.
     */
    private static Disposable resetDisposable;
    /**
     * Cleared only in endActivity.
     */
    public static Activity callingActivity;
    /**
     * Set outside this class; a non-null photoBitmap makes the front a photo card, and a non-null
     * fullPhotoBitmap makes savePanel build a new front side as an AccordionPhotoPanelSide.
     */
    public static Bitmap photoBitmap, fullPhotoBitmap;
    /**
     * Passed to CardDetailHelper for the entry and exit animations; when null, endAnimation falls
     * back to the base transition.
     */
    public static int[] animatedPoints;
    /**
     * Selects the exit route in finish(boolean): 1 always returns to OrderListingActivity, 2 hides
     * the trash button and, like 1, marks cart items deleted, and 0 logs "Card Created".
     * reset(true) sets it back to 0.
     */
    public static int fromActivity;
    public static final String PHOTO_URI = "CARD_DETAIL_PHOTO_URI";
    public static final String START_ANIMATION = "START_ANIMATION";
    /**
     * Read with a default of -1 when the extra is absent.
     */
    public static final String CARD_ID = "GIFT_CARD_ID";
    /**
     * Read with a default of -1, which savePanel and deletePanel treat as a panel that does not
     * exist yet.
     */
    public static final String CURRENT_PANEL_ID = "CURRENT_PANEL_ID";
    public static final String CART_ITEM_ID = "CART_ITEM_ID";
    /**
     * Carries a serialized Class; when missing, the card is loaded as a GreetingFront.
     */
    public static final String CARD_CLASS = "CARD_CLASS";
    /**
     * Set on the load thread when a photo bitmap or PHOTO_URI is present; only the front editor
     * receives it.
     */
    private boolean photoCard = false;
    private CardImageView ivCardBackImage;
    private Disposable loadDesignsDisposable, updateBackDisposable;
    /**
     * Replaced on the load thread by the fetched backs for the card's type, with the card's own
     * back moved to index 0.
     */
    private List<DesignBack> designBacks = new ArrayList<>();
    /**
     * Chosen in this order: the design stored on the panel's back side, the card's own back, then
     * the first fetched back.
     */
    private DesignBack selectedBackDesign;
    private RecyclerView rvCustomBacks;
    /**
     * Created only when there is more than one back design, so it can stay null.
     */
    CustomBacksAdapter customBacksAdapter;

    /**
     * Registers for EventBus before anything else, which onDestroy undoes, and nulls the static
     * image data so this open builds fresh ImageData.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_detail);
        EventBus.getDefault().register(this);

        frontImageData = null;
        backImageData = null;
        final long cardId = getIntent().getLongExtra(CARD_ID, -1);
        accordionPanelId = getIntent().getLongExtra(CURRENT_PANEL_ID, -1);
        // RxJava 2 rejects null items, so the map wraps the card in a singleton list; that lets a
        // null card reach the subscriber, which then closes the screen.
        loadDesignsDisposable = Observable.just("")
                .subscribeOn(Schedulers.io())
                .map(values -> {
                    Class cardClass = (Class) getIntent().getSerializableExtra(CARD_CLASS);
                    // The raw Class from the intent is loaded by id and cast to DesignFront,
                    // falling back to GreetingFront.class when no class was passed.
                    DesignFront card = (DesignFront) BaseModel.load(cardClass == null ? GreetingFront.class : cardClass, cardId);
                    AccordionPanel panel = BaseModel.load(AccordionPanel.class, accordionPanelId);
                    AccordionPanelSide panelSide;

                    // panelSide is the front side here; it is reassigned to the back side further
                    // down and still holds the back side when the back design is chosen.
                    panelSide = panel == null ? null : panel.getFront();
                    if (frontImageData == null) {
                        // Paths are built from the base path and the current millis, for example
                        // millis 1000 gives ".../1000_front.png" and
                        // ".../1000_only_writing_front.png".
                        frontImageData = new ImageData(FileUtils.getFileBasePath() + "/" + DateTime.now().getMillis() + "_front.png");
                        frontImageData.setOnlyWriteImagePath(FileUtils.getFileBasePath() + "/" + DateTime.now().getMillis() + "_only_writing_front.png");
                        if (panelSide != null) {
                            frontImage = panelSide.writingImage;
                            if (panelSide.onlyWritingImage != null)
                                frontImageData.setOnlyWriteImagePath(FileUtils.duplicateFile(panelSide.onlyWritingImage, frontImageData.getOnlyWriteImagePath()));
                            frontImageData.setTypeSettings(panelSide.getTypeSettings());

                            // Restores the stored stroke points; a missing record leaves the
                            // points null.
                            if (panelSide.writingPointsId != null) {
                                WritingPoints points = WritingPoints.load(WritingPoints.class, panelSide.writingPointsId.longValue());
                                frontImageData.setPointsData(points == null ? null : points.points);
                            }
                        }
                    } else if (FileUtils.exists(frontImageData.getWriteImagePath())) {
                        frontImage = frontImageData.getWriteImagePath();
                    } else if (panelSide != null) {
                        frontImage = panelSide.writingImage;
                    }

                    panelSide = panel == null ? null : panel.getBack();
                    if (backImageData == null) {
                        backImageData = new ImageData(FileUtils.getFileBasePath() + "/" + DateTime.now().getMillis() + "_back.png");
                        backImageData.setOnlyWriteImagePath(FileUtils.getFileBasePath() + "/" + DateTime.now().getMillis() + "_only_writing_back.png");
                        if (panelSide != null) {
                            backImage = panelSide.writingImage;
                            if (panelSide.onlyWritingImage != null)
                                backImageData.setOnlyWriteImagePath(FileUtils.duplicateFile(panelSide.onlyWritingImage, backImageData.getOnlyWriteImagePath()));
                            backImageData.setTypeSettings(panelSide.getTypeSettings());
                            if (panelSide.writingPointsId != null) {
                                WritingPoints points = WritingPoints.load(WritingPoints.class, panelSide.writingPointsId.longValue());
                                backImageData.setPointsData(points == null ? null : points.points);
                            }
                        }
                    } else if (FileUtils.exists(backImageData.getWriteImagePath())) {
                        backImage = backImageData.getWriteImagePath();
                    } else if (panelSide != null) {
                        backImage = panelSide.writingImage;
                    }

                    // A missing card stops here with no bitmaps loaded; the subscriber sees null
                    // and leaves.
                    if (card == null) {
                        return Collections.singletonList(card);
                    }
                    // Other DesignFront subtypes keep the current list, which is empty after a
                    // fresh start.
                    if(card instanceof GreetingFront){
                        designBacks = GreetingBack.fetchBacks();
                    }else if(card instanceof PhotoFrameFront){
                        designBacks = PhotoFrameBack.fetchBacks();
                    }

                    if (panelSide != null && panelSide.design != null) {
                        selectedBackDesign = (DesignBack) panelSide.design;
                    } else if (card.getBack() != null) {
                        selectedBackDesign = card.getBack();
                    } else if (Utils.isEmpty(designBacks)) {
                        return Collections.singletonList(card);
                    } else {
                        selectedBackDesign = designBacks.get(0);
                    }

                    // Removing before inserting keeps the card's default back from appearing
                    // twice; it relies on the model's equals to find the existing entry.
                    DesignBack front = card.getBack();
                    if (front != null) {
                        designBacks.remove(front);
                        designBacks.add(0, front);
                    }

                    frontBitmap = CardImageLoader.loadDesign(card);
                    backBitmap = CardImageLoader.loadDesign(selectedBackDesign);

                    // A photo supplied in memory is combined with the design, while a PHOTO_URI
                    // image replaces the design bitmap entirely; both mark the card as a photo
                    // card.
                    if (photoBitmap != null) {
                        photoCard = true;
                        frontBitmap = BitmapUtils.merge(photoBitmap, frontBitmap);
                    } else if (getIntent().hasExtra(PHOTO_URI)) {
                        photoCard = true;
                        frontBitmap = ImageLoader.builder(getIntent().getStringExtra(PHOTO_URI)).load();
                    }

                    return Collections.singletonList(card);
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(cards -> {
                    DesignFront card = cards.get(0);
                    // Runs on the main thread; a null card, or a card with no back and no back
                    // list, cannot be shown.
                    if (card == null || (card.getBack() == null && Utils.isEmpty(designBacks))) {
                        onBackPressed();
                        return;
                    }
                    shouldShowGuides = card.shouldShowGuides();
                    CardDetailActivity.this.init(card);
                }, CardDetailActivity.this::showError);
    }

    /**
     * Click handlers are attached only inside the animateToFront callback, so taps during the
     * entry animation do nothing.
     */
    private void init(final DesignFront card) {
        rvCustomBacks = findViewById(R.id.rvCustomBacks);
        // The back picker is filled only when there is a choice to make, and it scrolls to the
        // currently selected back.
        if (!Utils.isEmpty(designBacks) && designBacks.size() > 1) {
            customBacksAdapter = new CustomBacksAdapter();
            rvCustomBacks.setLayoutManager(new LinearLayoutManager(this));
            rvCustomBacks.setAdapter(customBacksAdapter);

            rvCustomBacks.scrollToPosition(designBacks.indexOf(selectedBackDesign));
        }
        ViewGroup imagesContainer = findViewById(R.id.imagesContainer);
        ImageButton trashButton = findViewById(R.id.trashButton);
        // Fills the four image views from the bitmaps and writing paths loaded in onCreate.
        setImages(imagesContainer);

        CardImageView ivCardFrontImage = imagesContainer.findViewById(R.id.ivCardFrontImage);
        final CardImageView ivCardFrontImageWrite = imagesContainer.findViewById(R.id.ivCardFrontImageWrite);
        ivCardBackImage = imagesContainer.findViewById(R.id.ivCardBackImage);
        final CardImageView ivCardBackImageWrite = imagesContainer.findViewById(R.id.ivCardBackImageWrite);

        // Callers that set fromActivity to 2 get no delete option.
        trashButton.setVisibility(fromActivity == 2 ? View.GONE : View.VISIBLE);
        CardDetailHelper.animateToFront(this, animatedPoints, animated -> {
            View cardViewContainer = findViewById(R.id.cardFrontImageContainer);
            ivCardFrontImage.setOnClickListener(view -> {
                // Ignored until the design bitmap has loaded, and while any side's editor is open;
                // sideClicked is shared by both sides and cleared only in onResult.
                if (ivCardFrontImage.getDrawable() == null || sideClicked)
                    return;

                sideClicked = true;
                frontImageData.setPointsData(null);
                // Opens the editor over the front design at a returned width of 800; photoCard is
                // passed only for this side.
                WriteView.builder(CardDetailActivity.this)
                        .with(frontImageData)
                        .withPens(Pen.getPens("square_card"))
                        .animatedView(cardViewContainer)
                        .background(frontBitmap)
                        .cardType(CardType.Front)
                        .photoCard(photoCard)
                        .showGuideLines(card.shouldShowGuides())
                        .withCardGuides(AppConfig.get().buildCardGuides())
                        .returnImageWidth(800.0F)
                        .listener(new SimpleResultListener() {
                            @Override
                            public void onResult(ImageData imageData) {
                                sideClicked = false;
                                // Replacing the static field lets savePanel and reset work with
                                // the paths the editor just wrote.
                                frontImageData = imageData;
                                ivCardFrontImageWrite.setImageBitmap(BitmapUtils.getBitmap(imageData.getWriteImagePath()));
                            }
                        })
                        .show();
            });

            View cardBackIamgeContainer = findViewById(R.id.cardBackImageContainer);
            ivCardBackImage.setOnClickListener(view -> {
                if (ivCardBackImage.getDrawable() == null || sideClicked)
                    return;

                sideClicked = true;
                backImageData.setPointsData(null);
                WriteView.builder(CardDetailActivity.this)
                        .with(backImageData)
                        .withPens(Pen.getPens("square_card"))
                        .animatedView(cardBackIamgeContainer)
                        .background(backBitmap)
                        .cardType(CardType.Back)
                        .showGuideLines(selectedBackDesign.shouldShowGuides())
                        .withCardGuides(AppConfig.get().buildCardGuides())
                        .returnImageWidth(800.0F)
                        .listener(new SimpleResultListener() {
                            @Override
                            public void onResult(ImageData imageData) {
                                sideClicked = false;
                                backImageData = imageData;
                                ivCardBackImageWrite.setImageBitmap(BitmapUtils.getBitmap(imageData.getWriteImagePath()));
                            }
                        })
                        .show();
                startWritingVideo();
            });

            ImageView tickMarkButton = findViewById(R.id.tickMarkButton);
            tickMarkButton.setOnClickListener(view -> {
                // A card whose design has not loaded cannot be saved.
                if (ivCardFrontImage.getDrawable() == null) {
                    showError(getResources().getString(R.string.card_not_loaded_error));
                    return;
                }
                savePanel(card);
            });

            findViewById(R.id.backButton).setOnClickListener(view -> finish());
            findViewById(R.id.tipButton).setOnClickListener(view -> startActivity(new Intent(this, CardWritingTourActivity.class)));
            trashButton.setOnClickListener(v -> {
                showConfirmationDeleteFrame((Callback<Boolean>) offerExistingDialog -> {
                    // Only an explicit TRUE deletes; null or false leaves the panel alone.
                    if (Boolean.TRUE.equals(offerExistingDialog)) {
                        deletePanel(accordionPanelId);
                    }
                });
            });
        });
    }

    /**
     * Deletes the panel and, when it is the accordion's last one, the whole order built on it,
     * then leaves as if saved.
     */
    private void deletePanel(Long panelId) {
        // No stored panel: reset(false) drops the image data but keeps animatedPoints and
        // fromActivity, so finish() can still animate back with them.
        if (panelId == null || panelId == -1) {
            reset(false);
            finish();
            return;
        }

        AccordionPanel panel = BaseModel.load(AccordionPanel.class, panelId);
        if (panel == null) {
            finish();
            return;
        }

        // With exactly one panel left, deleting it empties the accordion, so every mail order on
        // it is removed as well.
        int originalCount = AccordionPanel.getPanelQuery(panel.accordion.getId()).count();
        if (originalCount == 1) {
            final List<MailOrder> orders = MailOrder.getOrdersByProductEntity(panel.accordion);
            for (MailOrder order : orders) {
                // Cart items are marked deleted only for fromActivity 1 or 2; insert orders and
                // the order itself are removed in every case.
                if (fromActivity == 1 || fromActivity == 2) {
                    // Each markDelete has its own try block, so one failure is logged and the
                    // remaining records are still deleted.
                    try {
                        order.cartItem.markDelete();
                    } catch (Exception e) {
                        Timber.e(e);
                    }
                }

                final List<InsertOrder> insertOrders = InsertOrder.getByParentOrder(order);
                for (InsertOrder insertOrder : insertOrders) {
                    try {
                        insertOrder.markDelete();
                    } catch (Exception e) {
                        Timber.e(e);
                    }
                }
                try {
                    order.markDelete();
                } catch (Exception e) {
                    Timber.e(e);
                }
            }

            // The accordion stored in AppSettings as the current one is kept even when it has no
            // panels left.
            if(!panel.accordion.getId().equals(AppSettings.getAccordionId())){
                panel.accordion.markDelete();
            }
            EventBus.getDefault().post(new DeleteOrderEvent());
        }

        // Runs whether or not it was the last panel, followed by finish(true), which routes as
        // after a save.
        panel.markDelete();

        finish(true);
    }

    private void savePanel(final DesignFront card) {
        savePanel(card, accordionPanelId);
    }

    private void savePanel(final DesignFront card, final Long panelId) {
        // The four-card cap is checked only for a new panel (null, or the intent default -1).
        if ((panelId == null || panelId == -1) && AccordionPanel.getActivePanelsCount() >= 4) {
            showError("You can not add more than 4 cards to a single order");
            return;
        }

        // The dialog is dismissed in the success handler, just before finish(true) leaves the
        // screen.
        final ProgressDialog dialog = showProgressDialog();
        savePanelDisposable = Observable.just("")
                .subscribeOn(Schedulers.io())
                .map(s -> {
                    AccordionPanel panel = BaseModel.load(AccordionPanel.class, panelId);
                    // A new panel joins the active mail order's accordion at the end; with panels
                    // 0 and 1 already there it gets sortOrder 2. The product entity is cast to
                    // Accordion.
                    if (panel == null) {
                        MailOrder mailOrder = MailOrder.getActive();
                        panel = new AccordionPanel();
                        panel.accordion = (Accordion) mailOrder.productEntity;
                        panel.sortOrder = AccordionPanel.getPanelsCount(panel.accordion.getId());
                    }

                    // A pending insert order left in CardTypeActivity is attached to the active
                    // order and cart once, then its id is cleared so a later save does not attach
                    // it again.
                    if (CardTypeActivity.INSERT_ORDER_ID != null) {
                        final InsertOrder insertOrder = InsertOrder.load(InsertOrder.class, CardTypeActivity.INSERT_ORDER_ID);
                        if (insertOrder != null) {
                            insertOrder.parentOrder = MailOrder.getActive();
                            insertOrder.cartItem = CartItem.getActive();
                            insertOrder.saveOnline();
                        }
                        CardTypeActivity.INSERT_ORDER_ID = null;
                    }

                    AccordionPanelSide frontPanel = panel == null ? null : panel.getFront();

                    // An existing front side keeps its type; a new one becomes a photo side only
                    // when a full photo bitmap is present.
                    if (frontPanel == null) {
                        if (fullPhotoBitmap != null) {
                            frontPanel = new AccordionPhotoPanelSide();
                        } else {
                            frontPanel = new AccordionPanelSide();
                        }
                    }

                    // Each side gets its design saved, its writing copied from the editor data and
                    // resetS3 called before it is stored.
                    frontPanel.design = card;
                    CardImageLoader.saveDesign(card);
                    setImageData(frontPanel, frontImageData);
                    frontPanel.resetS3();

                    AccordionPanelSide backPanel = panel == null ? null : panel.getBack();
                    if (backPanel == null) {
                        backPanel = new AccordionPanelSide();
                    }
                    backPanel.design = selectedBackDesign;
                    CardImageLoader.saveDesign(selectedBackDesign);
                    setImageData(backPanel, backImageData);
                    backPanel.resetS3();

                    // The panel is saved first; each side is then linked to it and saved.
                    panel.saveOnline();
                    frontPanel.frontSidePanel = panel;
                    frontPanel.saveOnline();
                    backPanel.backSidePanel = panel;
                    backPanel.saveOnline();

                    // Photo files are written only for a photo side whose full bitmap is still
                    // usable: the full photo, photoBitmap, and the front bitmap.
                    if (frontPanel instanceof AccordionPhotoPanelSide && fullPhotoBitmap != null && !fullPhotoBitmap.isRecycled()) {
                        AccordionPhotoPanelSide photoPanel = (AccordionPhotoPanelSide) frontPanel;
                        FileUtils.saveImage(photoPanel.getLocalPhotoFullPath(), fullPhotoBitmap);
                        FileUtils.saveImage(photoPanel.getLocalPhotoPath(), photoBitmap);
                        FileUtils.saveImage(photoPanel.getLocalPhotoCardPath(), frontBitmap);
                    }
                    return "";
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(s -> {
                    Utils.dismiss(dialog);
                    finish(true);
                }, CardDetailActivity.this::showError);
    }

    /**
     * Copies the editor's result into a panel side: strokes or an only-writing image, the written
     * image, the blank flag and type settings. A null side or data changes nothing.
     */
    private void setImageData(AccordionPanelSide accordionPanelSide, ImageData imageData) {
        if (imageData == null || accordionPanelSide == null)
            return;

        // An existing only-writing image replaces stroke points, so the side's points reference is
        // dropped.
        if (FileUtils.exists(imageData.getOnlyWriteImagePath())) {
            accordionPanelSide.writingPointsId = null;
            //delete points ref
        } else {
            WritingPoints writingPoints = new WritingPoints();
            if (accordionPanelSide.writingPointsId != null) {
                writingPoints = WritingPoints.load(WritingPoints.class, accordionPanelSide.writingPointsId.longValue());
            }
            // A stored id whose record no longer loads falls back to a new record.
            if (writingPoints == null)
                writingPoints = new WritingPoints();

            // Empty or null points remove any saved record; otherwise the record is saved and its
            // returned id is stored on the side.
            if (imageData.getPointsData() == null || imageData.getPointsData().length == 0) {
                if (writingPoints.getId() != null) {
                    writingPoints.delete();
                }
                accordionPanelSide.writingPointsId = null;
            } else {
                writingPoints.points = imageData.getPointsData();
                accordionPanelSide.writingPointsId = writingPoints.save();
            }
        }

        // The side's previous image file is deleted before copying, and the per-instance counter
        // keeps front and back names apart within one millisecond: millis 5000 gives "5000_1.png"
        // then "5000_2.png".
        if (FileUtils.exists(imageData.getWriteImagePath())) {
            FileUtils.delete(accordionPanelSide.writingImage);
            accordionPanelSide.writingImage = FileUtils.duplicateFile(imageData.getWriteImagePath(), DateTime.now().getMillis() + "_" + (++counter) + ".png");
        }

        // The only-writing path is stored as is, without a copy.
        if (FileUtils.exists(imageData.getOnlyWriteImagePath()))
            accordionPanelSide.onlyWritingImage = imageData.getOnlyWriteImagePath();
        // A side is blank when its writing image is missing or is exactly 2887 bytes; any other
        // existing file marks it not blank.
        accordionPanelSide.blank = !(FileUtils.exists(accordionPanelSide.writingImage) && FileUtils.getFileSize(accordionPanelSide.writingImage) != 2887);
        accordionPanelSide.setTypeSettings(imageData.getTypeSettings());
    }

    /**
     * Calls the base finish directly, skipping the routing, bitmap release and reset done by
     * finish(boolean).
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RemoveSelectionActivities o) {
        super.finish();
    }

    /**
     * Every plain finish, including the back button, is treated as leaving without saving.
     */
    @Override
    public void finish() {
        finish(false);
    }

    /**
     * saved picks the exit path: a saved card returns to the caller's screen with its stack
     * cleared above it, an unsaved one animates back to where it came from.
     */
    public void finish(boolean saved) {
        if (fromActivity == 1) {
            // With animatedPoints cleared here, endAnimation takes its base-transition branch
            // further down.
            animatedPoints = null;
            EventBus.getDefault().post(new CardSelectedEvent());
            Intent intent = new Intent(this, OrderListingActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            // The add-card GIF plays only once, as the flag stored in AppSettings is set after the
            // first showing.
            if (!AppSettings.isAddCardGifShown()) {
                startActivity(new Intent(this, GifPlayerActivity.class));
                AppSettings.setAddCardGifShown(true);
            }
            endActivity();
            endAnimation();
            // reset() clears the image files, animatedPoints and fromActivity on a background
            // thread.
            reset();
            return;
        }
        if (saved) {
            animatedPoints = null;
            EventBus.getDefault().post(new CardSelectedEvent());
            Intent intent;
            switch (fromActivity) {
                case 0:
                    Amplitude.getInstance().logEvent("Card Created");
                    intent = new Intent(this, HomeActivity.class);
                    break;
                case 1:
                    intent = new Intent(this, OrderListingActivity.class);
                    break;
                case 2:
                    intent = new Intent(this, PastOrderDetailActivity.class);
                    break;
                default:
                    intent = new Intent(this, HomeActivity.class);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

            if (!AppSettings.isAddCardGifShown()) {
                startActivity(new Intent(this, GifPlayerActivity.class));
                AppSettings.setAddCardGifShown(true);
            }
            endActivity();
            endAnimation();
            reset();
        } else {
            // The exit animation runs first; the bitmaps are released and the activity closes in
            // its callback, with a slide-out only when no animation ran.
            CardDetailHelper.animateToBack(this, animatedPoints, animated -> {
                endActivity();
                super.finish();
                if (!animated) {
                    animation(R.anim.nothing, R.anim.slide_out_to_bottom);
                }
            });
        }
    }

    /**
     * Only photoBitmap is passed to BitmapUtils.destroy; the other bitmaps are just dereferenced.
     */
    private void endActivity() {
        callingActivity = null;
        BitmapUtils.destroy(photoBitmap);
        backBitmap = null;
        frontBitmap = null;
        photoBitmap = null;
        fullPhotoBitmap = null;
    }

    @Override
    protected void endAnimation() {
        // Without points the base exit transition runs; with points a do-nothing transition is
        // used and the card animation is left to CardDetailHelper. The points are cleared either
        // way.
        if (animatedPoints == null) {
            super.endAnimation();
        } else {
            animation(R.anim.nothing, R.anim.nothing);
        }
        animatedPoints = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        setContentView(R.layout.activity_card_detail);
        // Unregistering here pairs with the register call in onCreate; the load and back-design
        // jobs are disposed so their callbacks do not reach a destroyed activity.
        EventBus.getDefault().unregister(this);
        if (loadDesignsDisposable != null) loadDesignsDisposable.dispose();
        if (updateBackDisposable != null) updateBackDisposable.dispose();
    }

    /**
     * Recycled bitmaps are skipped; writing overlays are shown from their file paths.
     */
    public void setImages(ViewGroup imagesContainer) {
        CardImageView ivCardFrontImage = imagesContainer.findViewById(R.id.ivCardFrontImage);
        if (frontBitmap != null && !frontBitmap.isRecycled())
            ivCardFrontImage.setImageBitmap(frontBitmap);

        CardImageView ivCardFrontImageWrite = imagesContainer.findViewById(R.id.ivCardFrontImageWrite);
        if (frontImage != null) {
            ivCardFrontImageWrite.display(frontImage);
        }

        CardImageView ivCardBackImage = imagesContainer.findViewById(R.id.ivCardBackImage);
        if (backBitmap != null && !backBitmap.isRecycled())
            ivCardBackImage.setImageBitmap(backBitmap);

        CardImageView ivCardBackImageWrite = imagesContainer.findViewById(R.id.ivCardBackImageWrite);
        if (backImage != null)
            ivCardBackImageWrite.display(backImage);
    }

    /**
     * Static so the editor results outlive this instance until reset deletes their written image
     * files.
     */
    static ImageData frontImageData, backImageData;
    private Bitmap frontBitmap, backBitmap;
    boolean sideClicked = false;
    private String frontImage, backImage;
    /**
     * Per instance, so names stay unique only within one screen session.
     */
    private int counter = 0;
    /**
     * Holds -1 when the card has no stored panel yet.
     */
    private Long accordionPanelId;

    public static void reset() {
        reset(true);
    }

    /**
     * Runs on an io thread with no observer thread, so the static fields change off the main
     * thread. Only the written images are deleted, not the only-writing files; errors are logged.
     */
    public static void reset(final boolean resetAnimated) {
        resetDisposable = Observable.just("")
                .subscribeOn(Schedulers.io())
                .map(new Function<String, String>() {
                    @Override
                    public String apply(String s) throws Exception {
                        if (frontImageData != null)
                            FileUtils.delete(frontImageData.getWriteImagePath());
                        if (backImageData != null)
                            FileUtils.delete(backImageData.getWriteImagePath());
                        frontImageData = backImageData = null;
                        // With false, animatedPoints and fromActivity survive for the exit
                        // animation and routing.
                        if (resetAnimated) {
                            animatedPoints = null;
                            fromActivity = 0;
                        }
                        return "";
                    }
                })
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) throws Exception {

                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Timber.e(throwable);
                    }
                });
    }

    private Disposable savePanelDisposable;

    /**
     * Set from the card after the load; the front editor reads card.shouldShowGuides() directly.
     */
    boolean shouldShowGuides = false;

    /**
     * Lists the back designs and outlines the selected one with a 5dp stroke and 2dp corners.
     */
    private class CustomBacksAdapter extends RecyclerView.Adapter<CustomBackViewHolder> {

        private GradientDrawable gradientDrawable;

        public CustomBacksAdapter() {
            // Stable ids come from design ids, so every design in the list needs a non-null,
            // unique id.
            setHasStableIds(true);

            gradientDrawable = new GradientDrawable();
            gradientDrawable.setColor(Color.TRANSPARENT);
            gradientDrawable.setStroke(DPs.dp5, ContextCompat.getColor(CardDetailActivity.this, R.color.photo_selector));
            gradientDrawable.setCornerRadius(DPs.dp2);
        }

        @NonNull
        @Override
        public CustomBackViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new CustomBackViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.custom_back_view, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull CustomBackViewHolder holder, int position) {
            // Recycled holders may still show another item's outline or a hidden spinner, so both
            // are reset before each bind.
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.customBackContainer.setBackground(null);

            final DesignBack designBack = designBacks.get(position);
            holder.ivCustomBack.displayCard(designBack.imageUrl, new CardImageLoader.Callback() {
                @Override
                public void onSuccess() {
                    holder.progressBar.setVisibility(View.GONE);
                    // The outline is drawn only after the image loads and only for the design
                    // whose id matches the selection.
                    if (selectedBackDesign.getId().equals(designBack.getId()))
                        holder.customBackContainer.setBackground(gradientDrawable);
                }

                @Override
                public void onError() {
                    holder.progressBar.setVisibility(View.GONE);
                }
            });

            holder.ivCustomBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Outlines the tapped item at once; the full rebind that follows removes the
                    // outline from the previously selected item.
                    CustomBackViewHolder customBackViewHolder = (CustomBackViewHolder) rvCustomBacks.findViewHolderForLayoutPosition(position);
                    if (customBackViewHolder != null && customBackViewHolder.customBackContainer != null) {
                        customBackViewHolder.customBackContainer.setBackground(gradientDrawable);
                    }

                    selectedBackDesign = designBack;
                    // The large back view switches to the new design by URL right away, while the
                    // bitmap used by the back editor reloads in the background.
                    ivCardBackImage.displayCard(designBack.imageUrl, false);
                    updateBackBitmap(designBack);
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
            return designBacks.size();
        }

        @Override
        public long getItemId(int position) {
            return designBacks.get(position).getId();
        }
    }

    private class CustomBackViewHolder extends RecyclerView.ViewHolder {

        private CardImageView ivCustomBack;
        private ProgressBar progressBar;
        private RelativeLayout customBackContainer;

        public CustomBackViewHolder(@NonNull View itemView) {
            super(itemView);
            ivCustomBack = itemView.findViewById(R.id.ivCustomBack);
            progressBar = itemView.findViewById(R.id.progressBar);
            customBackContainer = itemView.findViewById(R.id.customBackContainer);
        }
    }

    /**
     * Until this job finishes, backBitmap still holds the previous design, so the back editor
     * would open over it.
     */
    private void updateBackBitmap(final DesignBack designBack) {
        updateBackDisposable = Observable.just("")
                .subscribeOn(Schedulers.io())
                .map(new Function<String, String>() {
                    @Override
                    public String apply(String s) throws Exception {
                        backBitmap = CardImageLoader.loadDesign(designBack);
                        return "";
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) throws Exception {
                        // The adapter may be null when the list was never set up, hence the check.
                        if (customBacksAdapter != null) {
                            customBacksAdapter.notifyDataSetChanged();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Timber.e(throwable);
                    }
                });

    }

    private void startWritingVideo() {
    }
}
