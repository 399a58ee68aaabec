/*
 * Lets the user choose a filter and a card frame for a photo, then hands the framed result to
 * CardDetailActivity. create decodes the photo named in the intent on a background thread. init
 * then sizes the preview, builds felt and greyscale thumbnails with GPUImage filters and wires the
 * toolbar buttons. loadLocal reads the frame categories from the local store, flattens their card
 * ids into one string list for the frame list and picks the starting frame; loadRemote runs it
 * again from the callback of a remote fetch. The decoded bitmap field, the disposables and the
 * selection fields are shared across these steps, and EventBus events either reload categories or
 * close the screen.
 */
package com.sylelia.feltcards.ui.cards;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.sylelia.feltcards.MainApplication;
import com.sylelia.feltcards.R;
import com.sylelia.feltcards.api.service.AuthService;
import com.sylelia.feltcards.api.service.DesignService;
import com.sylelia.feltcards.events.PhotoFrameCategoryEvent;
import com.sylelia.feltcards.events.RemoveSelectionActivities;
import com.sylelia.feltcards.model.BaseCategory;
import com.sylelia.feltcards.model.BaseModel;
import com.sylelia.feltcards.model.PhotoFrameCategory;
import com.sylelia.feltcards.model.PhotoFrameFront;
import com.sylelia.feltcards.ui.activity.BaseActivity;
import com.sylelia.feltcards.ui.common.CardDetailHelper;
import com.sylelia.feltcards.util.BitmapUtils;
import com.sylelia.feltcards.util.DPs;
import com.sylelia.feltcards.util.DrawableUtils;
import com.sylelia.feltcards.util.Utils;
import com.sylelia.feltcards.widgets.CardImageView;
import com.sylelia.feltcards.widgets.DisplayImageView;
import com.sylelia.feltcards.widgets.TouchImageView;
import com.sylelia.feltcards.widgets.iml.CardImageLoader;
import com.sylelia.feltcards.widgets.iml.ImageLoader;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageLookupFilter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

/**
 * Each Rx chain below does its work off the main thread, delivers its result on the main thread
 * where views are touched, and is added to disposables so it can be cancelled in onDestroy.
 */
public class PhotoTransformationActivity extends BaseActivity {

    private ImageView ivOriginal, ivGrey, ivFelt, ivGrid;
    private RecyclerView rvPhotoCard, rvFrameCategory;
    private TextView tvDesignerName;
    private View ivGalleryPhotoContainer;
    private TouchImageView ivGalleryPhoto;
    private CardImageView ivPhotoFrame, ivPhotoFrameBack;
    private ImageButton buttonScale, buttonOptions, buttonCrop, buttonBack, buttonForward;

    /**
     * Shown in init before the categories load and dismissed when loadLocal delivers its result.
     */
    ProgressDialog progressDialog;

    private CardFramesCategoryAdapter cardFramesCategoryAdapter;

    public static final String CATEGORY = "CATEGORY";
    public static final String PHOTO_STYLE = "PHOTO_STYLE";
    public static final String PHOTO_URI = "PHOTO_URI";
    public static final String PHOTO_DESIGN_ID = "PHOTO_DESIGN_ID";
    public static final String DELAY_VIEW = "PHOTO_DELAY_VIEW";
    public static final String BACK_TO_SELECTION = "BACK_TO_SELECTION";

    /**
     * Taken from the CATEGORY extra; when set, loadLocal scrolls the card list to that category
     * and selects its first card.
     */
    private String categoryId;

    String photoUri;

    /**
     * Id of the frame that is currently chosen, set by selectFrame and by taps in the card list;
     * it is passed on as GIFT_CARD_ID.
     */
    private Long selectedCardId;

    /**
     * Read from PHOTO_DESIGN_ID only when a photo uri is present; loadLocal uses it to choose the
     * starting frame when no category was requested.
     */
    private Long selectedDesignId;

    private PhotoCardAdapter photoCardAdapter;

    private String photoCategoryId;

    /**
     * Size of the framed preview, with width to height kept at 8:9.
     */
    private int imgHeight, imgWidth;

    /**
     * True means the photo is fitted inside the frame (FIT_CENTER); false means it is cropped to
     * fill it (CENTER_CROP).
     */
    boolean scaleSelected = false;
    boolean cropSelected = false;

    /**
     * The decoded source photo, at most MAX_BITMAP_SIZE on each side. It is set on a computation
     * thread in create, read by the filter jobs and the card previews, and released in onDestroy.
     */
    private Bitmap bitmap = null;

    /**
     * Pixel limit for each side of the decoded photo and the target size for the Glide loads.
     */
    private final int MAX_BITMAP_SIZE = 2048;

    /**
     * Side length of each thumbnail and frame preview: 15% of the screen width, so a
     * 1080-pixel-wide screen gives 162.
     */
    private int imageSize = (int) (MainApplication.screenWidth * 0.15);
    CompositeDisposable disposables = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With DELAY_VIEW the layout is built 500 ms later, so until then no view field is set;
        // the PhotoFrameCategoryEvent handler tolerates this through its null check on the
        // adapter.
        if (getIntent().hasExtra(DELAY_VIEW)) {
            new Handler().postDelayed(this::create, 500);
        } else {
            create();
        }

        // Registration happens at once even when create is delayed, so events can arrive before
        // init has run.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        // Disposing the pending chains first keeps filter and load results from reaching the views
        // of a destroyed activity.
        disposables.clear();
        super.onDestroy();

        EventBus.getDefault().unregister(this);

        // The source photo is released only after the pending chains have been disposed.
        BitmapUtils.destroy(bitmap);
    }

    @Override
    public void finish() {
        // Every close goes through here, including the one in init when the photo failed to
        // decode. With BACK_TO_SELECTION the selection screen is reopened with the same extras
        // minus that flag, plus TYPE 2.
        if (getIntent().hasExtra(BACK_TO_SELECTION)) {
            Intent intent = new Intent(this, CardSelectionActivity.class);
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                bundle.remove(BACK_TO_SELECTION);
                intent.putExtras(bundle);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra("TYPE", 2);
            startActivity(intent);
        }
        super.finish();
        // Must run after super.finish so the exit slides this screen down while the next one does
        // not animate.
        overridePendingTransition(R.anim.nothing, R.anim.slide_out_to_bottom);

    }

    /**
     * Runs either directly from onCreate or after the DELAY_VIEW delay; the views must exist
     * before init, so init only runs once the photo decode has finished.
     */
    private void create() {
        setContentView(R.layout.activity_photo_transformation);

        // The preview takes 90% of the screen height on phones and 80% on tablets; for example, a
        // 2000-pixel-tall phone screen gives 1800.
        imgHeight = (int) (MainApplication.screenHeight * (Utils.isTablet() ? 0.80f : 0.90f));
        // 0.8888889 is 8/9, so the example height of 1800 gives a width of 1600.
        imgWidth = (int) (imgHeight * 0.8888889f);

        ivGalleryPhotoContainer = findViewById(R.id.ivGalleryPhotoContainer);
        ivGalleryPhoto = findViewById(R.id.ivGalleryPhoto);
        ivPhotoFrame = findViewById(R.id.ivPhotoFrame);
        ivPhotoFrameBack = findViewById(R.id.ivPhotoFrameBack);
        ivGrid = findViewById(R.id.ivGrid);
        tvDesignerName = findViewById(R.id.tvDesignerName);
        rvPhotoCard = findViewById(R.id.recyclerPhotoCards);
        rvFrameCategory = findViewById(R.id.recyclerPhotoCategories);
        ivFelt = findViewById(R.id.ivFelt);
        ivOriginal = findViewById(R.id.ivOriginal);
        ivGrey = findViewById(R.id.ivGrey);

        buttonScale = findViewById(R.id.btnScale);
        buttonOptions = findViewById(R.id.btnOptions);
        buttonCrop = findViewById(R.id.btnCrop);
        buttonBack = findViewById(R.id.backButton);
        buttonForward = findViewById(R.id.forwardButton);

        if (getIntent().hasExtra(CATEGORY)) {
            categoryId = getIntent().getStringExtra(CATEGORY);
        }

        if (getIntent().hasExtra(PHOTO_STYLE)) {
            photoCategoryId = getIntent().getStringExtra(PHOTO_STYLE);
        }

        if (getIntent().hasExtra(PHOTO_URI)) {
            // The photo is decoded on a computation thread because it can be large; init runs only
            // when the decode has finished, on the main thread.
            disposables.add(
                    Observable.just("")
                            .subscribeOn(Schedulers.computation())
                            .map(s -> {
                                        // photoUri is assigned here, before init, because
                                        // loadDefaultImage in init loads the photo from it.
                                        photoUri = getIntent().getStringExtra(PHOTO_URI);
                                        bitmap = ImageLoader.builder(photoUri)
                                                .resize(MAX_BITMAP_SIZE, MAX_BITMAP_SIZE)
                                                .load();


                                        if (getIntent().hasExtra(PHOTO_DESIGN_ID)) {
                                            // Falls back to -1 when the extra holds no long value.
                                            selectedDesignId = getIntent().getLongExtra(PHOTO_DESIGN_ID, -1);
                                        }
                                        return "";
                                    }
                            )
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                    s -> init()
                            )
            );
        } else {
            // Without PHOTO_URI, bitmap stays null, so init closes the screen at once.
            init();
        }
    }

    private void init() {

        // A failed decode leaves nothing to filter or frame, so the screen closes instead of
        // showing an empty preview.
        if (bitmap == null || bitmap.isRecycled()) {
            finish();
            return;
        }


        // The container that holds the frame and the photo gets the 8:9 size computed in create.
        View rlImageContainer = findViewById(R.id.rlImageContainer);
        rlImageContainer.getLayoutParams().width = imgWidth;
        rlImageContainer.getLayoutParams().height = imgHeight;

        // The border is 1/32 of the width minus one dp; for a width of 1600 that is 50 pixels
        // minus dp1.
        int padding = (int) (imgWidth * 0.03125f) - DPs.dp1;

        // For a height of 1800 the corner radius is 108 pixels.
        float cornerRadius = (float) imgHeight * 0.06f;

        // The white rounded background, together with the padding, forms the border around the
        // photo inside the frame.
        ivGalleryPhotoContainer.setBackground(DrawableUtils.rounded(getColorRes(R.color.white), cornerRadius));
        ivGalleryPhotoContainer.setPadding(padding, padding, padding, padding);

        ivFelt.getLayoutParams().width = imageSize;
        ivFelt.getLayoutParams().height = imageSize;

        ivOriginal.getLayoutParams().width = imageSize;
        ivOriginal.getLayoutParams().height = imageSize;

        ivGrey.getLayoutParams().width = imageSize;
        ivGrey.getLayoutParams().height = imageSize;

        // Tapping the felt thumbnail filters the full source photo again and shows the result in
        // the main preview; the thumbnail built in init is not reused.
        ivFelt.setOnClickListener(v -> {
            transformationSelector(TransformationOption.Felt);

            disposables.add(
                    Observable.just("")
                            .subscribeOn(Schedulers.computation())
                            .map(s -> {
                                GPUImage felt = new GPUImage(PhotoTransformationActivity.this);
                                GPUImageLookupFilter lookupFilter = new GPUImageLookupFilter();
                                // The lookup table image is decoded from resources on every tap.
                                lookupFilter.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.felt_filter_lut));
                                felt.setFilter(lookupFilter);

                                Bitmap filteredImage = null;
                                try {
                                    // Here the source bitmap is passed directly to the filter,
                                    // while the thumbnail jobs in init set it with setImage first.
                                    filteredImage = felt.getBitmapWithFilterApplied(bitmap);
                                } catch (Exception e) {
                                    Timber.e(e);
                                }
                                // A null result, left when the filter throws, is not a valid value
                                // for an RxJava 2 map, so it ends the chain through the Timber::e
                                // error handler.
                                return filteredImage;
                            })
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                    bitmap -> setBitmapToImageView(bitmap, ivGalleryPhoto),
                                    Timber::e,
                                    () -> {
                                        // Hides the spinner over the felt thumbnail once the chain
                                        // completes.
                                        findViewById(R.id.pbFelt).setVisibility(View.GONE);
                                    }
                            )
            );
        });

        // The Original thumbnail shows the decoded source bitmap without any filter.
        ivOriginal.setImageBitmap(bitmap);
        ivOriginal.setOnClickListener(v -> {
            transformationSelector(TransformationOption.Original);
            // Choosing Original reloads the photo from its uri through Glide rather than reusing
            // the bitmap field.
            loadDefaultImage();
        });

        ivGrey.setOnClickListener(v -> {
            transformationSelector(TransformationOption.Grey);
            disposables.add(
                    Observable.just("")
                            .subscribeOn(Schedulers.computation())
                            .map(s -> {
                                // The variable is named felt, but it holds the greyscale filter.
                                GPUImage felt = new GPUImage(PhotoTransformationActivity.this);
                                felt.setFilter(new GPUImageGrayscaleFilter());

                                Bitmap filteredImage = null;
                                try {
                                    filteredImage = felt.getBitmapWithFilterApplied(bitmap);
                                } catch (Exception e) {
                                    Timber.e(e);
                                }
                                return filteredImage;
                            })
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                    bitmap -> setBitmapToImageView(bitmap, ivGalleryPhoto),
                                    Timber::e,
                                    () -> {
                                        findViewById(R.id.pbGrey).setVisibility(View.GONE);
                                    }
                            )
            );
        });

        // The icon is chosen from the old flag value before the flag flips, so it shows the active
        // icon once scaling is turned on.
        buttonScale.setOnClickListener(view -> {
            buttonScale.setImageResource(scaleSelected ? R.drawable.btn_scale : R.drawable.btn_scale_active);
            scaleSelected = !scaleSelected;
            // The zoom is reset so that a pinch zoom does not carry over into the new scale type.
            ivGalleryPhoto.resetZoom();
            ivGalleryPhoto.setScaleType(scaleSelected ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP);
        });

        buttonOptions.setOnClickListener(view -> {
            // The two lists share one slot; this button swaps between the card list and the
            // category list.
            if (rvPhotoCard.getVisibility() == View.VISIBLE) {
                rvPhotoCard.setVisibility(View.GONE);
                rvFrameCategory.setVisibility(View.VISIBLE);
            } else {
                rvPhotoCard.setVisibility(View.VISIBLE);
                rvFrameCategory.setVisibility(View.GONE);
            }
        });

        buttonCrop.setOnClickListener(v -> {
            buttonCrop.setImageResource(cropSelected ? R.drawable.btn_crop : R.drawable.btn_crop_active);
            cropSelected = !cropSelected;

            // The grid is made INVISIBLE rather than GONE so the layout does not shift when it is
            // toggled.
            if (cropSelected) {
                ivGrid.setVisibility(View.VISIBLE);
            } else {
                ivGrid.setVisibility(View.INVISIBLE);
            }
        });

        buttonBack.setOnClickListener(view -> {
            onBackPressed();
        });

        buttonForward.setOnClickListener(view -> {
            // The photo container is visible only after selectFrame has loaded a frame image, so
            // this button does nothing until a frame is showing.
            if (ivGalleryPhotoContainer.getVisibility() == View.VISIBLE) {
                // Crop mode is turned off and the grid hidden before the snapshot is taken.
                ivGrid.setVisibility(View.INVISIBLE);
                ((ImageButton) findViewById(R.id.btnCrop)).setImageResource(R.drawable.btn_crop);
                cropSelected = false;

                // These static fields hand the data to CardDetailActivity before it starts. The
                // views are read here, on the main thread.
                CardDetailActivity.animatedPoints = CardDetailHelper.getAnimatePoints(rlImageContainer);
                CardDetailActivity.callingActivity = PhotoTransformationActivity.this;
                // The snapshot of the framed photo is taken here on the main thread, before the
                // background step, because it reads the views.
                Bitmap bitmapFromView = BitmapUtils.getBitmapFromView(ivGalleryPhotoContainer);

                disposables.add(
                        Observable.just("")
                                .subscribeOn(Schedulers.io())
                                .map(s -> {
                                    // The photo is decoded again without the size cap, so the
                                    // thumbnail is cut from full resolution; extractThumbnail
                                    // centre-crops it to 800 by 800.
                                    Bitmap b = ImageLoader.builder(getIntent().getStringExtra(PHOTO_URI)).load();
                                    CardDetailActivity.fullPhotoBitmap = ThumbnailUtils.extractThumbnail(b, 800, 800);
                                    if (b != null) {
                                        // The full-size decode is recycled as soon as the
                                        // thumbnail exists.
                                        b.recycle();
                                    }

                                    if (bitmapFromView != null) {
                                        // 800 by 900 keeps the 8:9 shape of the preview container.
                                        CardDetailActivity.photoBitmap = Bitmap.createScaledBitmap(bitmapFromView, 800, 900, true);
                                    }
                                    return "";
                                })
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(
                                        s -> {
                                            // All of this screen's extras are passed on, so the
                                            // next screen also sees keys such as PHOTO_URI and
                                            // CATEGORY.
                                            Intent nextIntent = new Intent(PhotoTransformationActivity.this, CardDetailActivity.class)
                                                    .putExtra("GIFT_CARD_ID", selectedCardId)
                                                    .putExtra("CARD_CLASS", PhotoFrameFront.class)
                                                    .putExtras(getIntent().getExtras());
                                            startActivity(nextIntent);

                                        },
                                        Timber::e
                                )
                );
            }
        });



        // The frame spinner is hidden here; selectFrame instead keeps the photo hidden until its
        // frame has loaded.
        findViewById(R.id.pbPhotoFrame).setVisibility(View.GONE);

        // The screen starts with Original highlighted and the unfiltered photo in the preview.
        transformationSelector(TransformationOption.Original);

        loadDefaultImage();

        // Builds the felt thumbnail from the source photo in the background; its result goes to
        // ivFelt, not to the main preview.
        disposables.add(
            Observable.just("")
                    .subscribeOn(Schedulers.computation())
                    .map(s -> {
                                GPUImage felt = new GPUImage(PhotoTransformationActivity.this);
                                felt.setImage(bitmap);
                                GPUImageLookupFilter lookupFilter = new GPUImageLookupFilter();
                                lookupFilter.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.felt_filter_lut));
                                felt.setFilter(lookupFilter);

                                Bitmap filteredImage = null;
                                try {
                                    filteredImage = felt.getBitmapWithFilterApplied();
                                } catch (Exception e) {
                                    Timber.e(e);
                                }
                                return filteredImage;
                            }
                    )
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            bitmap -> {
                                setBitmapToImageView(bitmap, ivFelt);
                            },
                            Timber::e,
                            () -> {
                                findViewById(R.id.pbFelt).setVisibility(View.GONE);
                            }
                    )
        );


        // Builds the greyscale thumbnail the same way, showing it in ivGrey and then hiding
        // pbGrey.
        disposables.add(
                Observable.just("")
                        .subscribeOn(Schedulers.computation())
                        .map(
                                s -> {
                                    GPUImage grey = new GPUImage(PhotoTransformationActivity.this);
                                    grey.setImage(bitmap);
                                    grey.setFilter(new GPUImageGrayscaleFilter());

                                    Bitmap filteredImage = null;
                                    try {
                                        filteredImage = grey.getBitmapWithFilterApplied();
                                    } catch (Exception e) {
                                        Timber.e(e);
                                    }
                                    return filteredImage;
                                }
                        )
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                bitmap -> {
                                    setBitmapToImageView(bitmap, ivGrey);
                                },
                                Timber::e,
                                () -> {
                                    findViewById(R.id.pbGrey).setVisibility(View.GONE);
                                }
                        )
        );

        // loadLocal fills the lists from stored data straight away, and loadRemote calls it again
        // once its fetch reports back, so the lists are built twice.
        progressDialog = showProgressDialog();
        loadLocal();
        loadRemote();
    }

    /**
     * Shows an in-memory bitmap through Glide, capped at MAX_BITMAP_SIZE, using a CustomTarget
     * that only sets the drawable on the given view.
     */
    private void setBitmapToImageView(Bitmap bitmap, ImageView imageView) {

        Glide.with(this)
                .load(bitmap)
                .apply(new RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .priority(Priority.HIGH)
                        .dontAnimate()
                        .override(MAX_BITMAP_SIZE, MAX_BITMAP_SIZE))
                .into(new CustomTarget<Drawable>() {
                    @Override
                    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                        imageView.setImageDrawable(resource);
                    }

                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                    }
                });
    }

    /**
     * Loads the unfiltered photo from photoUri into the main preview with the same size cap and
     * options as setBitmapToImageView.
     */
    private void loadDefaultImage() {

        Glide.with(this)
                .load(photoUri)
                .apply(new RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .priority(Priority.HIGH)
                        .dontAnimate()
                        .override(MAX_BITMAP_SIZE, MAX_BITMAP_SIZE))
                .into(new CustomTarget<Drawable>() {
                    @Override
                    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                        ivGalleryPhoto.setImageDrawable(resource);
                    }

                    @Override
                    public void onLoadCleared(Drawable placeholder) {

                    }
                });
    }

    /**
     * Builds the frame categories on an io thread and then rebuilds both adapters and the initial
     * selection on the main thread. It runs again from loadRemote, and each run replaces the
     * adapters.
     */
    private void loadLocal() {
        Disposable mainLoader = Observable.just("")
                .subscribeOn(Schedulers.io())
                .map(s -> {
                    List<PhotoFrameCategory> categoryList = (List<PhotoFrameCategory>) PhotoFrameCategory.fetchCategories();

                    // The Pro category exists only for logged-in users and is added at the front
                    // only when it has cards, so an empty Pro category never appears.
                    if (AuthService.isLoggedIn()) {
                        // insert pro category at first position if user is logged in
                        PhotoFrameCategory proCategory = new PhotoFrameCategory();
                        proCategory.name = "Pro";
                        proCategory.id = "-1"; // -1 as pro category id
                        proCategory.useAsDto = false;
                        proCategory.setId(-1L);
                        proCategory.preLoadCardIds();
                        if (Utils.isNotEmpty(proCategory.cardIds)) {
                            categoryList.add(0, proCategory);
                        }
                    }

                    // The Pro category is skipped because its card ids were already loaded above.
                    for (BaseCategory category : categoryList) {
                        if ("-1".equals(category.id)) {
                            continue;
                        }
                        category.preLoadCardIds();
                    }

                    List<PhotoFrameCategory> result;

                    // Only with PHOTO_STYLE present is the list filtered. A null style keeps only
                    // categories with no style, and any other value keeps categories whose
                    // non-empty style matches ignoring case: for "Felt", a "felt" category is kept
                    // and one with an empty style is not.
                    if (getIntent().hasExtra(PHOTO_STYLE)) {
                        String photoStyle = getIntent().getStringExtra(PHOTO_STYLE);
                        result = new ArrayList<>();
                        for (PhotoFrameCategory category : categoryList) {

                            if (photoStyle == null && category.style == null) {
                                result.add(category);
                            } else if (!TextUtils.isEmpty(category.style) && category.style.equalsIgnoreCase(photoStyle)) {
                                result.add(category);
                            }
                        }
                    } else {
                        result = categoryList;
                    }

                    return result;
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        photoCategories -> {
                            // The flat list marks the first card of each category as
                            // "cardId-categoryId" and leaves the rest as bare "cardId"; for
                            // example, Pro with cards 5 and 6 and category 3 with cards 10 and 11
                            // give "5--1", "6", "10-3", "11". Categories without cards add
                            // nothing.
                            List<String> cardList = new ArrayList<>();
                            for (BaseCategory category : photoCategories) {
                                if (category.cardIds.size() > 0) {
                                    if ("-1".equals(category.id)) {
                                        cardList.add(category.cardIds.get(0) + "--1");
                                    } else {
                                        cardList.add(category.cardIds.get(0) + "-" + category.getId());
                                    }
                                    for (int i = 1; i < category.cardIds.size(); i++) {
                                        cardList.add("" + category.cardIds.get(i));
                                    }
                                }
                            }

                            // New adapters are created on every run, so the selection state of the
                            // previous run does not carry over.
                            rvPhotoCard.setLayoutManager(new LinearLayoutManager(PhotoTransformationActivity.this));
                            photoCardAdapter = new PhotoCardAdapter(cardList);
                            rvPhotoCard.setAdapter(photoCardAdapter);

                            rvFrameCategory.setHasFixedSize(true);
                            rvFrameCategory.setLayoutManager(new LinearLayoutManager(PhotoTransformationActivity.this));
                            cardFramesCategoryAdapter = new CardFramesCategoryAdapter(photoCategories);
                            rvFrameCategory.setAdapter(cardFramesCategoryAdapter);

                            // Three ways to pick the starting frame, in order: the requested
                            // category, then the requested design, then the first card in the
                            // list.
                            if (Utils.isNotEmpty(categoryId)) {
                                int categoryPos = -1;
                                int pos = 0;
                                for (BaseCategory category : photoCategories) {
                                    if (category.id.equals(categoryId)) {
                                        categoryPos = pos;
                                        break;
                                    }
                                    pos++;
                                }
                                if (categoryPos != -1) {
                                    // The category's header entry is found by rebuilding its
                                    // "cardId-categoryId" text; for Pro this becomes "cardId--1",
                                    // the same form used when the list was built.
                                    int dataPos = cardList.indexOf(photoCategories.get(categoryPos).cardIds.get(0) + "-" + photoCategories.get(categoryPos).getId());
                                    LinearLayoutManager layoutManager = (LinearLayoutManager) rvPhotoCard.getLayoutManager();
                                    layoutManager.scrollToPositionWithOffset(dataPos, 0);
                                    // The requested category's first card becomes the selected
                                    // frame; the card list highlight stays at its default position
                                    // 0.
                                    selectFrame(BaseModel.load(PhotoFrameFront.class, photoCategories.get(categoryPos).cardIds.get(0)));
                                }
                            } else if (selectedDesignId != null) {
                                // The saved design is selected first; then its row is searched for
                                // in the list.
                                PhotoFrameFront front = PhotoFrameFront.load(PhotoFrameFront.class, selectedDesignId);
                                selectFrame(front);

                                String frontId = front.getId() + "";
                                int dataPos = cardList.indexOf(frontId);
                                // A card can be listed bare or as a header, so after the bare id
                                // the header forms are tried: "--1" for a card with no category
                                // and "-categoryId" otherwise.
                                if (dataPos < 0) {
                                    if (front.getCategory() == null) {
                                        dataPos = cardList.indexOf(frontId + "--1");
                                    } else {
                                        if (dataPos < 0) {
                                            dataPos = cardList.indexOf(frontId + "-" + front.getCategory().getId());
                                        }
                                    }
                                }
                                // A card that is not found leaves selectedPosition at -1, which
                                // highlights nothing.
                                photoCardAdapter.selectedPosition = dataPos;
                                photoCardAdapter.notifyDataSetChanged();
                                // Negative or zero positions both scroll to the top.
                                rvPhotoCard.scrollToPosition(dataPos < 1 ? 0 : dataPos);
                            } else {
                                if (photoCategories.size() > 0 && Utils.isNotEmpty(cardList)) {
                                    // Only the part before the first dash is the card id, so
                                    // "10-3" gives 10.
                                    long cardId = Utils.parseLong(cardList.get(0).split("-")[0]);
                                    selectFrame(BaseModel.load(PhotoFrameFront.class, cardId));
                                }
                            }

                            // The animation points are recomputed from the laid-out container when
                            // the CURRENT_PANEL_ID extra is present.
                            if (getIntent().hasExtra("CURRENT_PANEL_ID")) {
                                CardDetailActivity.animatedPoints = CardDetailHelper.getAnimatePoints(findViewById(R.id.rlImageContainer));
                            }

                            // Dismissed only once the lists and the starting frame are in place.
                            Utils.dismiss(progressDialog);
                        },
                        Timber::e

                );

        disposables.add(mainLoader);
    }

    private void loadRemote() {
        // The callback reruns loadLocal, which reads the categories from the store again and
        // rebuilds both lists.
        DesignService.fetchPhotoFrameFronts(this, false, b -> loadLocal());
    }

    private enum TransformationOption {
        Felt, Original, Grey
    }

    /**
     * All three highlights are cleared first, so exactly one thumbnail ends up marked.
     */
    private void transformationSelector(TransformationOption option) {
        ivFelt.setBackground(null);
        ivOriginal.setBackground(null);
        ivGrey.setBackground(null);

        switch (option) {
            case Felt:
                ivFelt.setBackground(ContextCompat.getDrawable(this, R.drawable.transformation_selector));
                break;

            case Original:
                ivOriginal.setBackground(ContextCompat.getDrawable(this, R.drawable.transformation_selector));
                break;

            case Grey:
                ivGrey.setBackground(ContextCompat.getDrawable(this, R.drawable.transformation_selector));
                break;
        }
    }

    /**
     * Set by selectFrame; addCardItem uses it to choose a frame automatically only while none has
     * been chosen yet.
     */
    boolean frameSelected = false;

    /**
     * A front with no image url is ignored, so the previous frame and selection stay in place.
     */
    private void selectFrame(PhotoFrameFront front) {
        if (front == null || Utils.isEmpty(front.imageUrl)) {
            return;
        }

        frameSelected = true;

        selectedCardId = front.getId();
        setDesignerName(front);

        // The photo stays hidden until the frame image reports success, so the photo is never
        // shown without its frame and the forward button stays inert until then.
        ivGalleryPhotoContainer.setVisibility(View.GONE);

        ivPhotoFrame.displayCard(front.imageUrl, new CardImageLoader.Callback() {
            @Override
            public void onSuccess() {
                ivGalleryPhotoContainer.setVisibility(View.VISIBLE);
            }
        });
        // The back side is shown only when the front has one; otherwise ivPhotoFrameBack keeps
        // whatever it showed before.
        if (front.getBack() != null) {
            ivPhotoFrameBack.displayCard(front.getBack().imageUrl);
        }
    }

    /**
     * INVISIBLE keeps the label's space in the layout when there is no designer to show.
     */
    private void setDesignerName(PhotoFrameFront front) {
        if(front.designer != null){
            tvDesignerName.setText("Designed by " + front.designer.name);
            tvDesignerName.setVisibility(View.VISIBLE);
        }else{
            tvDesignerName.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Removing the flag first stops finish from reopening the selection screen, and this close
     * runs with no animation.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RemoveSelectionActivities event) {
        getIntent().removeExtra(BACK_TO_SELECTION);
        finish();
        overridePendingTransition(R.anim.nothing, R.anim.nothing);
    }

    // Update photo frames list on changes
    @Subscribe
    public void onMessageEvent(PhotoFrameCategoryEvent event) {
        // The adapter is null until the first loadLocal result arrives, so events before that are
        // ignored.
        if (cardFramesCategoryAdapter != null) {
            cardFramesCategoryAdapter.reloadFrames(event.photoFrameId);
        }
    }

    /**
     * Entries are strings: "cardId-categoryId" marks the first card of a category and shows its
     * name as a header, "cardId--1" is the Pro header, and a bare "cardId" is any other card.
     */
    private class PhotoCardAdapter extends RecyclerView.Adapter<PhotoCardViewHolder> {

        private List<String> photoCardList;

        /**
         * A transparent drawable with a 5 dp stroke, used as the highlight border around the
         * selected card.
         */
        private GradientDrawable gradientDrawable;

        /**
         * Layout position of the highlighted card; it starts at 0, so the first card is
         * highlighted until another is chosen.
         */
        private int selectedPosition;

        PhotoCardAdapter(List<String> list) {
            setHasStableIds(true);

            this.photoCardList = list;
            this.selectedPosition = 0;

            gradientDrawable = new GradientDrawable();
            gradientDrawable.setColor(Color.TRANSPARENT);
            gradientDrawable.setStroke(DPs.dp5, ContextCompat.getColor(PhotoTransformationActivity.this, R.color.photo_selector));
            gradientDrawable.setCornerRadius(DPs.dp5);
        }

        /**
         * Does nothing when the category has no cards, so its old rows, if any, stay in the list.
         */
        void addCardItem(PhotoFrameCategory photoCategory) {
            if (photoCategory.cardIds.size() > 0) {
                // Can be called from a background event thread, so the list update, the refresh
                // and the frame selection run on the UI thread.
                runOnUiThread(() -> {
                    List<String> items = new ArrayList<>();
                    // The replacement rows use the same header format as loadLocal.
                    items.add(photoCategory.cardIds.get(0) + "-" + photoCategory.getId());
                    for (int i = 1; i < photoCategory.cardIds.size(); i++) {
                        items.add("" + photoCategory.cardIds.get(i));
                    }
                    // The rows are replaced in place rather than appended, so a category that is
                    // reloaded is not listed twice.
                    replaceCategoryItems(photoCategory.getId(), items);

                    notifyDataSetChanged();

                    // When nothing has been chosen yet, the category's first card becomes the
                    // shown frame.
                    if (!frameSelected) {
                        selectFrame(BaseModel.load(PhotoFrameFront.class, photoCategory.cardIds.get(0)));
                    }
                });
            }
        }

        /**
         * Finds the category's header, then removes it and every following entry up to the next
         * header, and inserts the new rows there. For example, with ["10-3","11","12","20-5"],
         * category 3 and rows ["10-3","13"], start is 0, end is 3 and the list becomes
         * ["10-3","13","20-5"].
         */
        private void replaceCategoryItems(long categoryId, List<String> items) {
            String tag = "-" + categoryId;
            int start = -1;
            int end = photoCardList.size();
            for (int i = 0; i < photoCardList.size(); i++) {
                String entry = photoCardList.get(i);
                int dash = entry.indexOf('-');
                if (dash < 0) {
                    continue;
                }
                if (start >= 0) {
                    end = i;
                    break;
                }
                // The text from the first dash is compared, so "42--1" gives "--1", which matches
                // the Pro tag "-" + -1.
                if (entry.substring(dash).equals(tag)) {
                    start = i;
                }
            }
            // An unlisted category is appended at the end of the list.
            if (start < 0) {
                photoCardList.addAll(items);
                return;
            }
            // Clearing the subList view removes that range from the backing list itself.
            photoCardList.subList(start, end).clear();
            photoCardList.addAll(start, items);
        }

        @NonNull
        @Override
        public PhotoCardViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
            return new PhotoCardViewHolder(inflater.inflate(R.layout.photo_card_view, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(@NonNull PhotoCardViewHolder holder, int position) {
            // Holders are recycled, so the state set by a previous entry is reset before this
            // entry is bound.
            holder.cardFrame.setEnabled(false);
            holder.tvFrameCategory.setVisibility(View.GONE);
            holder.divider.setVisibility(View.GONE);

            // The card id is the part before the first dash, for headers and plain entries alike.
            PhotoFrameFront front = BaseModel.load(PhotoFrameFront.class, Utils.parseLong(photoCardList.get(position).split("-")[0]));
            holder.ivPhotoCardContainer.setVisibility(View.GONE);
            holder.frameContainer.setBackground(null);

            holder.progressBar.setVisibility(View.VISIBLE);

            if (photoCardList.get(position).contains("-")) {
                holder.tvFrameCategory.setVisibility(View.VISIBLE);
                // "5--1" splits into "5", "" and "1", so the Pro header has to be recognised by
                // its suffix before the category id is parsed from the second part.
                if (position == 0 && photoCardList.get(position).endsWith("--1")) {
                    holder.tvFrameCategory.setText("Pro");
                    holder.tvFrameCategory.setTextColor(ContextCompat.getColor(PhotoTransformationActivity.this, R.color.redColor));
                } else {
                    PhotoFrameCategory category = BaseModel.load(PhotoFrameCategory.class, Utils.parseLong(photoCardList.get(position).split("-")[1]));
                    if (category != null) {
                        holder.tvFrameCategory.setText(category.name);
                        if(category.color != null){
                            holder.tvFrameCategory.setTextColor(Color.parseColor(category.color));
                        } else {
                            holder.tvFrameCategory.setTextColor(ContextCompat.getColor(PhotoTransformationActivity.this, R.color.white));
                        }

                    }
                }
            }

            // A divider is shown under the last card of a category, that is, when the next entry
            // is a header.
            if (position + 1 < photoCardList.size()) {
                if (photoCardList.get(position + 1).contains("-")) {
                    holder.divider.setVisibility(View.VISIBLE);
                }
            }

            // Without an image url the card stays disabled and gets no click listener, so it
            // cannot be chosen.
            if (Utils.isEmpty(front.imageUrl)) {
                holder.cardFrame.setImageBitmap(null);
                holder.progressBar.setVisibility(View.GONE);
                return;
            } else {
                Glide.with(PhotoTransformationActivity.this)
                        .load(front.imageUrl)
                        .listener(
                                new RequestListener<Drawable>() {
                                    @Override
                                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                        holder.progressBar.setVisibility(View.GONE);
                                        Timber.e(e);
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                        holder.progressBar.setVisibility(View.GONE);
                                        // The card becomes tappable only after its frame image has
                                        // loaded.
                                        holder.cardFrame.setEnabled(true);
                                        holder.ivPhotoCardContainer.setVisibility(View.VISIBLE);

                                        // The highlight is redrawn when the image loads, so a
                                        // recycled holder at the selected position shows its
                                        // border again.
                                        if (selectedPosition == position) {
                                            holder.frameContainer.setBackground(gradientDrawable);
                                        }

                                        return false;
                                    }
                                }
                        )
                        .into(holder.cardFrame);
                // Every preview shows the same source photo inside its own frame.
                holder.cardPhoto.setImageBitmap(bitmap);
            }

            holder.cardFrame.setOnClickListener(view -> {
                selectedCardId = front.getId();

                // Only holders that are laid out can be found, so an off-screen old selection
                // simply keeps no border once it is rebound.
                PhotoCardViewHolder outViewHolder = (PhotoCardViewHolder) rvPhotoCard.findViewHolderForLayoutPosition(selectedPosition);
                if (outViewHolder != null) {
                    outViewHolder.frameContainer.setBackground(null);
                }
                // The position captured when this entry was bound becomes the selection.
                selectedPosition = position;
                PhotoCardViewHolder photoCardViewHolder = (PhotoCardViewHolder) rvPhotoCard.findViewHolderForLayoutPosition(selectedPosition);
                if (photoCardViewHolder != null && photoCardViewHolder.frameContainer != null) {
                    photoCardViewHolder.frameContainer.setBackground(gradientDrawable);
                }
                ivPhotoFrame.displayCard(front.imageUrl, false);

                setDesignerName(front);

            });
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty.
            return photoCardList == null ? 0 : photoCardList.size();
        }

        @Override
        public long getItemId(int position) {
            // The stable id is the card id for plain entries and minus one minus the card id for
            // header entries: "42-7" and "42--1" give -43 and "42" stays 42.
            String entry = photoCardList.get(position);
            long cardId = Utils.parseLong(entry.split("-")[0]);
            return entry.contains("-") ? -cardId - 1 : cardId;
        }
    }

    private class PhotoCardViewHolder extends RecyclerView.ViewHolder {
        private ProgressBar progressBar;
        private CardImageView cardFrame;
        private DisplayImageView cardPhoto;
        private TextView tvFrameCategory;
        private View divider, frameContainer, ivPhotoCardContainer;

        PhotoCardViewHolder(View itemView) {
            super(itemView);

            progressBar = itemView.findViewById(R.id.pbCardFrame);
            cardFrame = itemView.findViewById(R.id.ivCardFrame);
            cardPhoto = itemView.findViewById(R.id.ivPhotoCard);
            tvFrameCategory = itemView.findViewById(R.id.tvFrameCategory);
            divider = itemView.findViewById(R.id.divider);
            frameContainer = itemView.findViewById(R.id.frameContainer);
            ivPhotoCardContainer = itemView.findViewById(R.id.ivPhotCardContainer);

            // Previews use the 8:9 shape of the main preview: a 162-pixel width gives a height of
            // 182.
            int imgWidth = imageSize;
            int imgHeight = (int) (imageSize * 1.125);

            cardFrame.getLayoutParams().width = imgWidth;
            cardFrame.getLayoutParams().height = imgHeight;


            // The border is 1/32 of the height; 182 gives 5 pixels, so the photo area is 152 by
            // 172.
            int padding = (int) (imgHeight * 0.03125f);
            cardPhoto.getLayoutParams().width = imgWidth - (padding * 2);
            cardPhoto.getLayoutParams().height = imgHeight - (padding * 2);

            ivPhotoCardContainer.setPadding(padding, padding, padding, padding);
            ivPhotoCardContainer.setBackground(DrawableUtils.rounded(getColorRes(R.color.white), ((float) imgHeight * 0.06f)));
        }
    }

    /**
     * Lists the frame categories as coloured tiles; tapping one scrolls the card list to that
     * category. It shares its category objects with loadLocal and passes reloads on to
     * photoCardAdapter.
     */
    private class CardFramesCategoryAdapter extends RecyclerView.Adapter<PhotoCategoryViewHolder> {
        private List<PhotoFrameCategory> categoryList;

        CardFramesCategoryAdapter(List<PhotoFrameCategory> list) {
            setHasStableIds(true);

            categoryList = list;
        }

        /**
         * A null id reloads every category. Otherwise only the matching category reloads, and its
         * cards replace its rows in the card list, or are added to the end when it is not listed.
         */
        void reloadFrames(String cardId) {
            // Each reloaded category reloads its card ids first, so addCardItem rebuilds its rows
            // from current data.
            for (PhotoFrameCategory category : categoryList) {
                if (cardId == null || category.id.equals(cardId)) {
                    category.preLoadCardIds();
                    photoCardAdapter.addCardItem(category);
                }
            }
        }

        @NonNull
        @Override
        public PhotoCategoryViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.card_frame_category_item_view, viewGroup, false);
            return new PhotoCategoryViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull PhotoCategoryViewHolder photoCategoryViewHolder, int i) {
            photoCategoryViewHolder.itemView.getLayoutParams().width = imageSize;

            GradientDrawable drawable = new GradientDrawable();
            drawable.setCornerRadius(DPs.dp5);

            PhotoFrameCategory category = categoryList.get(i);
            // A category without a colour gets the default blue shade.
            if(category.color != null){
                drawable.setColor(Color.parseColor(category.color));
            }else{
                drawable.setColor(ContextCompat.getColor(PhotoTransformationActivity.this, R.color.blueShade));
            }
            photoCategoryViewHolder.rlContainer.setBackground(drawable);
            photoCategoryViewHolder.tvCategoryName.setText(category.name);
            // The target row is the sum of the card counts of all earlier categories; with counts
            // 3 and 2, tapping the third category scrolls to row 5. Categories with no cards add
            // 0, matching the card list, which skips them.
            photoCategoryViewHolder.rlContainer.setOnClickListener(view -> {
                int position = 0;
                for (int index = 0; index < photoCategoryViewHolder.getAdapterPosition(); index++) {
                    position = position + categoryList.get(index).cardIds.size();
                }
                LinearLayoutManager layoutManager = (LinearLayoutManager) rvPhotoCard.getLayoutManager();
                layoutManager.scrollToPositionWithOffset(position, 0);
                // After a tap the view switches back to the card list, as the options button
                // would.
                rvFrameCategory.setVisibility(View.GONE);
                rvPhotoCard.setVisibility(View.VISIBLE);
            });
        }

        @Override
        public int getItemCount() {
            return categoryList == null ? 0 : categoryList.size();
        }

        @Override
        public long getItemId(int position) {
            // The database id of the category is its stable id, so Pro gives -1.
            return categoryList.get(position).getId();
        }
    }

    private class PhotoCategoryViewHolder extends RecyclerView.ViewHolder {
        private TextView tvCategoryName;
        private RelativeLayout rlContainer;
        PhotoCategoryViewHolder(@NonNull View itemView) {
            super(itemView);
            rlContainer = itemView.findViewById(R.id.rlContainer);
            tvCategoryName = itemView.findViewById(R.id.tvCategoryName);


            // The tiles use the same 8:9 size as the card previews.
            int width = imageSize;
            int height = (int) (imageSize * 1.125);

            rlContainer.getLayoutParams().width = width;
            rlContainer.getLayoutParams().height =  height;
        }
    }
}
