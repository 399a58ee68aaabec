/*
 * Lets the user pick a card design or a device photo, grouped by category, and opens the chosen
 * item in the next screen. An outer RecyclerView shows one snapping page per category, and each
 * page holds an inner grid of cards, where negative ids in a category's cardIds stand for
 * sub-category header cells. The category spinner and the sub-category spinner follow the scroll
 * positions, and choosing from them scrolls the lists. Data is read off the main thread, design
 * categories from the local store and photo buckets from MediaStore, then bound on the main
 * thread; an empty design result triggers one server fetch and a reload. The adapters read the
 * shared fields categories, cardsPerRow, itemHeight and recentSelected on every bind, so each
 * change to them is followed by notifyDataSetChanged.
 */
package com.sylelia.feltcards.ui.cards;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.sylelia.feltcards.MainApplication;
import com.sylelia.feltcards.R;
import com.sylelia.feltcards.api.service.AuthService;
import com.sylelia.feltcards.api.service.DesignService;
import com.sylelia.feltcards.events.GreetingCategoriesLoaded;
import com.sylelia.feltcards.events.GreetingLoadedEvent;
import com.sylelia.feltcards.events.RemoveSelectionActivities;
import com.sylelia.feltcards.model.BaseCategory;
import com.sylelia.feltcards.model.BaseModel;
import com.sylelia.feltcards.model.DesignFront;
import com.sylelia.feltcards.model.GreetingCategory;
import com.sylelia.feltcards.model.PhotoFrameCategory;
import com.sylelia.feltcards.model.sync.AccordionPanel;
import com.sylelia.feltcards.ui.activity.BaseActivity;
import com.sylelia.feltcards.ui.common.CardDetailHelper;
import com.sylelia.feltcards.ui.common.PermissionsCallback;
import com.sylelia.feltcards.ui.common.PermissionsRequest;
import com.sylelia.feltcards.util.AppSettings;
import com.sylelia.feltcards.util.Callback;
import com.sylelia.feltcards.util.DPs;
import com.sylelia.feltcards.util.FileUtils;
import com.sylelia.feltcards.util.Utils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CardSelectionActivity extends BaseActivity {

    /**
     * Intent extra that picks the mode: the value 1, or a missing extra, gives Design, and any
     * other int gives Photo.
     */
    public static final String TYPE = "TYPE";
    /**
     * Intent extra holding a category id. The matching category is preselected after loading, and
     * the same id is passed on when a photo is opened.
     */
    public static final String CATEGORY = "CATEGORY";
    public static final String PHOTO_STYLE = "PHOTO_STYLE";
    /**
     * The presence of this extra, whatever its value, delays setContentView and init by 1000 ms.
     */
    public static final String DELAY_VIEW = "SELECTION_DELAY_VIEW";
    /**
     * Request code for the camera intent, checked in the result listener set by
     * dispatchTakePictureIntent.
     */
    private static final int REQUEST_TAKE_PHOTO = 1;

    /**
     * Decides the data source, the starting column count, which toolbar buttons are shown and what
     * a card tap opens.
     */
    private enum CardType {
        Design,
        Photo
    }

    private CardType type = CardType.Design;
    /**
     * Column count of each inner grid and the divisor for the card image size: 1 in standard view,
     * 2 or 3 in grid view, 3 at the start for Photo.
     */
    private int cardsPerRow;
    private String categoryId;
    private Spinner categorySpinner;
    private Spinner subCategorySpinner;
    private View ivSubCategoryDropDownArrow;
    RecyclerView categoryCardsRecyclerView;
    /**
     * Null until the first load finishes. Spinner positions and outer page positions both index
     * into this list, so the two stay in the same order.
     */
    private List<? extends BaseCategory> categories;
    private PhotoFrameCategory recentPhotoCategory;
    /**
     * While true, the outer adapter shows a single page built from recentPhotoCategory instead of
     * the loaded categories.
     */
    private boolean recentSelected = false;
    /**
     * Height budget for one category page, set in init and raised by the grid toggle. Card sizes
     * are derived from it on each bind.
     */
    private int itemHeight;
    private String photoCategoryId;
    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the view setup waits. EventBus registration below happens at once, so events can
        // arrive before init has run.
        if (getIntent().hasExtra(DELAY_VIEW)) {
            final Handler handler = new Handler();
            handler.postDelayed(() -> {
                setTheme(R.style.AppTheme);
                setContentView(R.layout.activity_card_selection);
                init();
            }, 1000);
        } else {
            setTheme(R.style.AppTheme);
            setContentView(R.layout.activity_card_selection);
            init();
        }
        EventBus.getDefault().register(this);
    }

    /**
     * Four values for CardDetailActivity, filled by updateAnimatedPoints: item margin, vertical
     * offset under the top bar, card image width and card image height. They are only recomputed
     * when init runs.
     */
    int[] animatedPoints;

    private void init() {
        Intent intent = getIntent();
        // intent.getIntExtra defaults to 1, so an intent without TYPE opens in Design mode.
        this.type = intent.getIntExtra(TYPE, 1) == 1 ? CardType.Design : CardType.Photo;
        this.categoryId = intent.getStringExtra(CATEGORY);
        this.photoCategoryId = intent.getStringExtra(PHOTO_STYLE);

        int itemHeight;
        // In portrait a page is one screen width wide and the card keeps a 0.89 width-to-height
        // ratio, e.g. width 1080 gives (int)(1080 / 0.89) = 1213. In landscape the height left
        // under the top bar, the selection padding and 10 dp is used.
        if (isPortrait()) {
            itemHeight = (int) (MainApplication.screenWidth / 0.89);
        } else {
            itemHeight = MainApplication.screenHeight
                         - DPs.dimen(R.dimen.top_bar_height)
                         - DPs.dimen(R.dimen.card_selection_padding)
                         - DPs.dp10;
        }
        this.itemHeight = itemHeight;
        // Photo starts with three thumbnails per row. Design starts with one card and its designer
        // name.
        this.setCardsPerRow(this.type == CardType.Design ? 1 : 3);
        updateAnimatedPoints();
        subCategorySpinner = findViewById(R.id.subCatergoryDropDown);
        // The R.id.pos tag holds the sub-category position last applied. Its listener compares
        // against it to tell a user choice from a selection made by code, and only a user choice
        // scrolls the grid.
        subCategorySpinner.setTag(R.id.pos, 0);
        ivSubCategoryDropDownArrow = findViewById(R.id.ivSubCategoryDropDownArrow);
        View ivGridView = findViewById(R.id.ivGridView);
        View ivStandardView = findViewById(R.id.ivStandardView);
        View ibCamera = findViewById(R.id.ibCamera);
        TextView tvAllButton = findViewById(R.id.tvAllButton);
        TextView tvCategoryTransparentView = findViewById(R.id.tvCategoryTransparentView);
        categoryCardsRecyclerView = findViewById(R.id.rvCardList);
        categoryCardsRecyclerView.setHasFixedSize(true);
        CardCategoryAdapter categoryAdapter = new CardCategoryAdapter();
        categoryCardsRecyclerView.setAdapter(categoryAdapter);

        SnapHelper snapHelper = new PagerSnapHelper();
        // attachToRecyclerView throws IllegalStateException if a fling listener is already set, so
        // any existing one is cleared first. PagerSnapHelper then makes the outer list settle on
        // one category page at a time.
        categoryCardsRecyclerView.setOnFlingListener(null);
        snapHelper.attachToRecyclerView(categoryCardsRecyclerView);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        // The outer pager runs across the screen in portrait and down it in landscape. Each inner
        // grid uses the opposite direction.
        mLayoutManager.setOrientation(isLandscape() ? LinearLayoutManager.VERTICAL
                                                    : LinearLayoutManager.HORIZONTAL);
        categoryCardsRecyclerView.setLayoutManager(mLayoutManager);

        this.categorySpinner = findViewById(R.id.categoryDropDown);

        this.categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Spinner positions match page indexes because the spinner adapter is built from
                // categories in the same order.
                categoryCardsRecyclerView.smoothScrollToPosition(position);
                onCategorySelected(categories.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // When a scroll settles, the first visible page sets the category spinner. The first
        // visible card of that page's inner grid is then passed to subCategoriesMapping.floor, and
        // the second value of the pair found is stored as selectedSubCategory. onCategorySelected
        // restores it later.
        this.categoryCardsRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    int position = mLayoutManager.findFirstVisibleItemPosition();

                    try {
                        // Selecting with animate true fires the spinner listener, which calls
                        // onCategorySelected and smooth-scrolls to the same page. Any exception
                        // from setSelection is ignored so the sub-category update below still
                        // runs.
                        if (CardSelectionActivity.this.categorySpinner != null) {
                            CardSelectionActivity.this.categorySpinner.setSelection(position, true);
                        }
                    } catch (Exception ignored) {
                    }

                    CardCategoryViewHolder holder = (CardCategoryViewHolder) recyclerView
                                                                                     .findViewHolderForLayoutPosition(
                                                                                             position);
                    if (holder != null) {
                        LinearLayoutManager subMLayoutManager = (LinearLayoutManager) holder
                                                                                              .recyclerView
                                                                                              .getLayoutManager();
                        int subPosition = subMLayoutManager.findFirstVisibleItemPosition();
                        if (categories != null) {
                            BaseCategory category = categories.get(position);
                            Pair pair = category.subCategoriesMapping
                                                        .floor(new Pair<>(subPosition, 0));
                            if (pair != null) {
                                category.selectedSubCategory = (int) pair.second;
                            }
                        }

                    }
                }
            }
        });


        // Photo mode shows the camera button and hides the grid toggle, since it already starts at
        // three columns. The "All" button becomes a Recent button.
        if (type == CardType.Photo) {
            ibCamera.setVisibility(View.VISIBLE);
            ivGridView.setVisibility(View.GONE);
            tvAllButton.setText("Recent");
        }

        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        // Clears both stored category tables and both loaded flags, then calls
        // DesignService.fetch. The spinner stops at once rather than when the fetch ends. The list
        // is rebuilt later by the GreetingCategoriesLoaded handler.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            PhotoFrameCategory.deleteAll(PhotoFrameCategory.class);
            GreetingCategory.deleteAll(GreetingCategory.class);
            AppSettings.setGreetingCardsLoaded(false);
            AppSettings.setPhotoCardsLoaded(false);
            DesignService.fetch(this);
            swipeRefreshLayout.setRefreshing(false);
        });

        // Keeps the height computed in init, so the standard-view toggle can return to it and grid
        // view can add the padding to it.
        int finalItemHeight = itemHeight;
        ivGridView.setOnClickListener(view -> {
            // Grid view adds the selection padding to the page height and shows 2 columns, or 3 on
            // tablets. notifyDataSetChanged rebinds every page, and each bind builds a new
            // GridLayoutManager with the new span count.
            this.itemHeight = finalItemHeight + DPs.dimen(R.dimen.card_selection_padding);
            this.setCardsPerRow(Utils.isTablet() ? 3 : 2);

            ivGridView.setVisibility(View.GONE);
            ivStandardView.setVisibility(View.VISIBLE);

            if (this.categoryCardsRecyclerView != null) {
                this.categoryCardsRecyclerView.getAdapter().notifyDataSetChanged();
            }
        });

        ivStandardView.setOnClickListener(view -> {
            this.itemHeight = finalItemHeight;
            this.setCardsPerRow(1);

            ivStandardView.setVisibility(View.GONE);
            ivGridView.setVisibility(View.VISIBLE);

            if (this.categoryCardsRecyclerView != null) {
                this.categoryCardsRecyclerView.getAdapter().notifyDataSetChanged();
            }
        });

        ibCamera.setOnClickListener(view -> {

            // The picture is taken only when both results, for CAMERA and for
            // WRITE_EXTERNAL_STORAGE, are true. Otherwise nothing happens.
            PermissionsRequest
                    .request(this, R.string.permissions_camera_storage, true, new PermissionsCallback() {
                        @Override
                        public void onResult(Boolean... results) {
                            if (results[0] && results[1]) {
                                dispatchTakePictureIntent();
                            }
                        }
                    }, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        });

        // Has an effect only in Photo mode. It rebuilds the Recent category from the stored recent
        // paths on every tap, switches the outer adapter to that one page, and shows the overlay
        // that covers the category spinner. The spinner is reset to its first entry.
        tvAllButton.setOnClickListener(view -> {
            if (type == CardType.Photo) {
                recentPhotoCategory = new PhotoFrameCategory();
                recentPhotoCategory.useAsDto = true;

                for (String path : AppSettings.getRecentPhotos()) {
                    recentPhotoCategory.addPhoto(path, null);
                }

                recentSelected = true;
                tvCategoryTransparentView.setVisibility(View.VISIBLE);
                if (this.categoryCardsRecyclerView != null) {
                    this.categoryCardsRecyclerView.getAdapter().notifyDataSetChanged();
                }
                categorySpinner.setSelection(0);
            }
        });

        // Tapping the overlay leaves Recent mode and rebinds the pages from categories.
        tvCategoryTransparentView.setOnClickListener(view -> {
            tvCategoryTransparentView.setVisibility(View.GONE);
            recentSelected = false;
            categorySpinner.setVisibility(View.VISIBLE);
            if (this.categoryCardsRecyclerView != null) {
                this.categoryCardsRecyclerView.getAdapter().notifyDataSetChanged();
            }
        });

        findViewById(R.id.backButton).setOnClickListener(view -> this.finish());

        // Only Design mode may fall back to the server when the local store is empty. Photo data
        // comes from the device.
        boolean fetchFromServer = true;
        if (type != CardType.Design) {
            fetchFromServer = false;
        }

        getDataFromDb(fetchFromServer);
    }

    private void updateAnimatedPoints() {
        // Uses the same formula as the card image in CardItemAdapter. With itemHeight 1213, one
        // column, a 40 px text height and an 8 px margin: 1213 - 40 - 16 = 1157, so the height is
        // 1157 and the width is (int)(1157 * 0.89) = 1029. With three columns there is no text
        // height, and _itemHeight / cardsPerRow is integer division before the 0.89 factor.
        int _itemHeight = this.itemHeight - (this.cardsPerRow == 1 ? DPs.dimen(
                R.dimen.card_selection_item_text_height) : 0) - DPs.dimen(
                R.dimen.card_selection_item_margin) * 2 * this.cardsPerRow;

        this.animatedPoints = new int[4];
        this.animatedPoints[0] = DPs.dimen(R.dimen.card_selection_item_margin);
        this.animatedPoints[1] = DPs.dimen(R.dimen.top_bar_height)
                                 + DPs.dimen(R.dimen.card_selection_padding) / 2 + DPs.dp10 - (DPs.dimen(
                R.dimen.card_selection_item_margin) / 4);
        this.animatedPoints[2] = (int) (_itemHeight
                                        / this.cardsPerRow * 0.89);
        this.animatedPoints[3] = _itemHeight / this.cardsPerRow;
    }

    /**
     * Holds the most recent load. Each call to getDataFromDbAfterPermissions replaces it, and
     * onDestroy disposes whichever one it holds then.
     */
    private Disposable disposable;

    private void getDataFromDb(Boolean fetchFromServer) {
        // Photo mode reads MediaStore, so READ_EXTERNAL_STORAGE must be granted first. If it is
        // refused, nothing is loaded and no progress dialog appears.
        if (type == CardType.Photo) {
            PermissionsRequest.request(this, R.string.permissions_read_images, true,
                    new PermissionsCallback() {
                        @Override
                        public void onResult(Boolean... results) {
                            if (results[0]) {
                                getDataFromDbAfterPermissions(fetchFromServer);
                            }
                        }
                    }, Manifest.permission.READ_EXTERNAL_STORAGE);
        } else {
            getDataFromDbAfterPermissions(fetchFromServer);
        }
    }

    /**
     * Builds the category list on an io thread and binds it on the main thread. It can run again
     * from the server-fetch callback, from the GreetingCategoriesLoaded event and from init after
     * a configuration change.
     */
    void getDataFromDbAfterPermissions(Boolean fetchFromServer) {
        // One-element array so the io-thread lambda can hand the design it finds to the
        // main-thread subscriber. A lambda can only capture effectively final locals.
        DesignFront[] design = {null};
        Dialog progressModal = showProgressDialog();
        if (progressModal != null) {
            progressModal.setCancelable(true);
        }
        // The just("") item only starts the chain. All database and MediaStore reads happen inside
        // map on Schedulers.io().
        disposable = Observable.just("")
                               .subscribeOn(Schedulers.io())
                               .map(o -> {
                                   List categories;
                                   if (type == CardType.Design) {
                                       categories = GreetingCategory.fetchCategories();

                                       // A logged-in user gets an extra "Pro" category with id
                                       // "-1" at the front, but only if its preloaded cardIds are
                                       // not empty. Its ids are already loaded, which is why the
                                       // loop below skips "-1".
                                       if (AuthService.isLoggedIn()) {
                                           GreetingCategory proCategory = new GreetingCategory();
                                           proCategory.name = "Pro";
                                           proCategory.id = "-1";
                                           proCategory.preLoadCardIds();

                                           if (Utils.isNotEmpty(proCategory.cardIds)) {
                                               categories.add(0, proCategory);
                                           }
                                       }
                                   } else {
                                       // Groups device images by bucket name and also adds every
                                       // image to "All Photos". The query sorts by DATE_TAKEN
                                       // descending, so each category lists the newest first.
                                       Map<String, PhotoFrameCategory> photoMap = new HashMap<>();
                                       PhotoFrameCategory allPhotos = new PhotoFrameCategory();
                                       allPhotos.name = "All Photos";
                                       allPhotos.useAsDto = true;
                                       String[] projection = new String[]{
                                               MediaStore.Images.ImageColumns._ID,
                                               MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                                               MediaStore.Images.ImageColumns.DATA};

                                       // A null cursor leaves only the empty "All Photos"
                                       // category, so the list is never empty in Photo mode.
                                       Cursor cursor = getContentResolver()
                                                               .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null,
                                                                      MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC");
                                       if (cursor != null) {
                                           while (cursor.moveToNext()) {
                                               String imageId = cursor.getString(cursor.getColumnIndex(
                                                       MediaStore.Images.ImageColumns._ID));
                                               String bucketDisplayName = cursor.getString(
                                                       cursor.getColumnIndex(
                                                               MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME));
                                               String path = cursor.getString(cursor.getColumnIndex(
                                                       MediaStore.Images.ImageColumns.DATA));
                                               // A content Uri is built from the row's _ID under
                                               // the external images Uri. It is stored beside the
                                               // DATA file path, and CardItemAdapter loads by Uri
                                               // when one is present.
                                               Uri imageUri = Uri
                                                                      .withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                                                                        imageId);
                                               PhotoFrameCategory temp = photoMap
                                                                                 .get(bucketDisplayName);
                                               // The first image of a bucket creates its category.
                                               // Later images with the same bucket name reuse it.
                                               if (temp == null) {
                                                   temp = new PhotoFrameCategory();
                                                   temp.name = bucketDisplayName;
                                                   temp.useAsDto = true;
                                                   photoMap.put(bucketDisplayName, temp);
                                               }
                                               temp.addPhoto(path, imageUri);
                                               allPhotos.addPhoto(path, imageUri);
                                           }
                                           cursor.close();
                                       }
                                       // The bucket order follows HashMap iteration and is not
                                       // defined, but "All Photos" is always put first.
                                       categories = new ArrayList<>(photoMap.values());
                                       categories.add(0, allPhotos);
                                       categories = new ArrayList<>(categories);
                                   }

                                   for (Object category : categories) {
                                       if ("-1".equals(((BaseCategory) category).id)) {
                                           continue;
                                       }
                                       ((BaseCategory) category).preLoadCardIds();
                                   }

                                   // A non-zero CURRENT_PANEL_ID in Design mode loads that panel's
                                   // front design, so the screen can open scrolled to it once the
                                   // data is bound.
                                   Long panelId = getIntent()
                                                          .getLongExtra("CURRENT_PANEL_ID", 0L);
                                   if (panelId != 0 && type == CardType.Design) {
                                       AccordionPanel associatedPanel = AccordionPanel
                                                                                .load(AccordionPanel.class, panelId);
                                       if (associatedPanel != null) {
                                           design[0] = (DesignFront) associatedPanel
                                                                             .getFront().design;
                                       }
                                   }

                                   return categories;
                               })
                               .observeOn(AndroidSchedulers.mainThread())
                               .subscribe(categories -> {
                                   // An empty Design result closes the dialog and fetches greeting
                                   // fronts from the server. The callback reloads with
                                   // fetchFromServer false, so a second empty result is bound as
                                   // it is instead of fetching again. The categories field and
                                   // spinner are left untouched on this path.
                                   if (categories.size() == 0 && fetchFromServer) {
                                       Utils.dismiss((ProgressDialog) progressModal);
                                       DesignService
                                               .fetchGreetingFronts(this, true, new Callback<Boolean>() {
                                                   @Override
                                                   public void call(Boolean param) {
                                                       getDataFromDbAfterPermissions(false);
                                                   }
                                               });
                                       return;
                                   }
                                   // Spinner entries are the category names in list order, which
                                   // keeps spinner positions equal to page indexes.
                                   List<String> adapter = new ArrayList<>();
                                   for (Object f : categories) {
                                       adapter.add(((BaseCategory) f).name);
                                   }

                                   ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(
                                           this, R.layout.center_spinner_item,
                                           adapter);
                                   spinnerAdapter.setDropDownViewResource(
                                           R.layout.center_spinner_dropdown_item);
                                   categorySpinner.setAdapter(spinnerAdapter);

                                   // The first category whose id equals the CATEGORY extra is
                                   // preselected. No match leaves the spinner at its default
                                   // position.
                                   if (Utils.isNotEmpty(categoryId)) {
                                       int i = 0;
                                       for (Object c : categories) {
                                           BaseCategory category = (BaseCategory) c;
                                           if (categoryId.equals(category.id)) {
                                               categorySpinner.setSelection(i);
                                               break;
                                           }
                                           i++;
                                       }
                                   }

                                   // Published before the rebind, because CardCategoryAdapter
                                   // reads this field in getItemCount and onBindViewHolder.
                                   this.categories = categories;
                                   categoryCardsRecyclerView.getAdapter().notifyDataSetChanged();

                                   // For a preselected design, finds its category with indexOf and
                                   // its card id in that category's cardIds. The inner scroll
                                   // waits 1000 ms so the page's view holder has a chance to
                                   // exist, and does nothing if it still does not. The shared
                                   // animation points are handed over only in that case.
                                   if (design[0] != null) {
                                       BaseCategory associatedCategory = design[0]
                                                                                 .getCategory();
                                       if (associatedCategory != null) {
                                           int categoryIndex = this.categories
                                                                       .indexOf(associatedCategory);
                                           if (categoryIndex >= 0) {
                                               categorySpinner
                                                       .setSelection(categoryIndex, false);
                                               int cardIndex = this.categories
                                                                       .get(categoryIndex)
                                                                       .cardIds
                                                                       .indexOf(design[0].getId());
                                               if (cardIndex >= 0) {
                                                   int finalCardIndex = cardIndex;
                                                   int finalCategoryIndex = categoryIndex;
                                                   Handler handler = new Handler();
                                                   handler.postDelayed(
                                                           new Runnable() {
                                                               @Override
                                                               public void run() {
                                                                   CardCategoryViewHolder holder = (CardCategoryViewHolder) categoryCardsRecyclerView
                                                                                                                                    .findViewHolderForLayoutPosition(
                                                                                                                                            finalCategoryIndex);
                                                                   if (holder != null) {
                                                                       LinearLayoutManager mLayoutManager1 = (LinearLayoutManager) holder.recyclerView
                                                                                                                                           .getLayoutManager();
                                                                       mLayoutManager1
                                                                               .scrollToPositionWithOffset(
                                                                                       finalCardIndex,
                                                                                       0);

                                                                       CardDetailActivity.animatedPoints = animatedPoints;
                                                                   }
                                                               }
                                                           }, 1000);
                                               }
                                           }
                                       }
                                   }

                                   // The dialog is closed on success and on error. The
                                   // server-fetch path above closes it before returning.
                                   Utils.dismiss((ProgressDialog) progressModal);
                               }, ex -> {
                                   Utils.dismiss((ProgressDialog) progressModal);
                                   showError(ex);
                               });
    }

    /**
     * Only stores the value. Callers must rebind the pages themselves, and animatedPoints is not
     * recomputed here.
     */
    private void setCardsPerRow(int cardsPerRow) {
        this.cardsPerRow = cardsPerRow;
    }

    /**
     * Rebuilds the sub-category spinner for the selected category: "All" followed by each
     * sub-category name, with the spinner and its arrow hidden when "All" is the only entry. The
     * tag is set before setSelection, so restoring selectedSubCategory does not itself scroll the
     * grid.
     */
    private void onCategorySelected(BaseCategory category) {
        List<String> adapter = new ArrayList<>();
        adapter.add("All");

        List<? extends BaseCategory> subCategories = category.getSubCategories();
        if (subCategories != null) {
            for (BaseCategory subCategory : subCategories) {
                adapter.add(subCategory.name);
            }
        }

        if (adapter.size() == 1) {
            ivSubCategoryDropDownArrow.setVisibility(View.GONE);
            subCategorySpinner.setVisibility(View.GONE);
        } else {
            ivSubCategoryDropDownArrow.setVisibility(View.VISIBLE);
            subCategorySpinner.setVisibility(View.VISIBLE);
        }

        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(this, R.layout.center_spinner_item,
                adapter);
        spinnerAdapter.setDropDownViewResource(R.layout.center_spinner_dropdown_item);
        subCategorySpinner.setAdapter(spinnerAdapter);

        subCategorySpinner.setTag(R.id.pos, category.selectedSubCategory);
        subCategorySpinner.setSelection(category.selectedSubCategory, true);

        // The listener is replaced on each category change and captures that category and its
        // sub-category list.
        subCategorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if ((int) subCategorySpinner.getTag(R.id.pos) != position) {

                    int currPos = ((LinearLayoutManager) categoryCardsRecyclerView
                                                                  .getLayoutManager())
                                          .findFirstVisibleItemPosition();
                    CardCategoryViewHolder holder = (CardCategoryViewHolder) categoryCardsRecyclerView
                                                                                     .findViewHolderForLayoutPosition(
                                                                                             currPos);
                    // The "All" entry scrolls to the top. Any other entry looks up the negated
                    // sub-category id, which is how headers are stored in cardIds. For example,
                    // spinner position 2 takes subCategories.get(1); if its id is 12 and -12 sits
                    // at index 7, the grid puts position 7, the header, at the top.
                    int subCatId = position == 0 ? 0 : category.cardIds
                                                               .indexOf(-subCategories
                                                                                .get(position - 1)
                                                                                .getId());

                    LinearLayoutManager mLayoutManager = (LinearLayoutManager) holder.recyclerView
                                                                                          .getLayoutManager();
                    mLayoutManager.scrollToPositionWithOffset(subCatId, 0);
                }
                // Updated on every call, so the next comparison uses the latest position whether
                // or not a scroll happened.
                subCategorySpinner.setTag(R.id.pos, position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void finish() {
        // Runs for the back button and for the RemoveSelectionActivities event alike, so
        // CardDetailActivity.reset() follows every close of this screen that goes through finish.
        super.finish();
        CardDetailActivity.reset();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A load still running when the activity is destroyed is dropped.
        if (disposable != null) {
            disposable.dispose();
        }
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void startAnimation() {
        // Compares the whole flag set, so only an intent whose flags are exactly
        // FLAG_ACTIVITY_NO_ANIMATION skips the animation. NO_ANIMATION combined with NEW_TASK
        // still animates.
        if (getIntent().getFlags() != Intent.FLAG_ACTIVITY_NO_ANIMATION) {
            super.startAnimation();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds the whole screen. Recent view is turned off here, and init re-reads the intent, so
        // grid mode returns to its default and the data is loaded again.
        recentSelected = false;
        setContentView(R.layout.activity_card_selection);
        init();
    }

    /**
     * One outer page, holding the category title and its inner card grid.
     */
    class CardCategoryViewHolder extends RecyclerView.ViewHolder {
        TextView tvCategoryName;
        RecyclerView recyclerView;

        CardCategoryViewHolder(View view) {
            super(view);
            recyclerView = view.findViewById(R.id.rvCategoryCardList);
            tvCategoryName = view.findViewById(R.id.tvCategoryName);
        }
    }

    /**
     * Header cell shown where cardIds holds a negative entry, naming the category and the
     * sub-category.
     */
    private class SubCategoryItemViewHolder extends RecyclerView.ViewHolder {
        TextView tvCategoryName;
        TextView tvSubCategoryName;

        SubCategoryItemViewHolder(View view) {
            super(view);
            tvCategoryName = view.findViewById(R.id.tvCategoryName);
            tvSubCategoryName = view.findViewById(R.id.tvSubCategoryName);
        }
    }

    /**
     * Inner grid for one category. Non-negative cardIds entries are card ids and become image
     * cells; a negative entry is the negated id of a sub-category and becomes a header cell.
     */
    private class CardItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private BaseCategory category;

        CardItemAdapter(BaseCategory category) {
            this.category = category;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int position) {
            View view;
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
            // The int parameter is the view type from getItemViewType, not a position: 1 gives a
            // header and 0 gives a card.
            if (position == 1) {
                view = inflater.inflate(R.layout.card_selection_sub_category_view, viewGroup, false);
                return new SubCategoryItemViewHolder(view);
            } else {
                view = inflater.inflate(R.layout.card_selection_item_view, viewGroup, false);
                return new CardItemViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder vh, int i) {
            if (vh instanceof SubCategoryItemViewHolder) {
                SubCategoryItemViewHolder holder = (SubCategoryItemViewHolder) vh;
                // The sub-category record is loaded from the parent category's own model class,
                // using the header's id with its sign flipped. A missing record leaves the
                // header's sub-category text unchanged.
                BaseCategory subCategory = (BaseCategory) BaseModel
                                                                  .load(category.getClass(),
                                                                        -category.cardIds.get(i));

                // A header is as wide as one card in standard view, itemHeight * 0.89.
                int width = (int) (itemHeight * 0.89);
                holder.itemView.getLayoutParams().width = width;
                holder.tvCategoryName.setText(category.name);
                if (subCategory != null) {
                    holder.tvSubCategoryName.setText(subCategory.name);
                }
            } else {
                Long cardId = (Long) category.cardIds.get(i);
                CardItemViewHolder holder = (CardItemViewHolder) vh;
                // Card cells wrap their content in landscape and fill the grid column in portrait.
                holder.itemView.getLayoutParams().width = isLandscape() ? ViewGroup.LayoutParams.WRAP_CONTENT
                                                                        : ViewGroup.LayoutParams.MATCH_PARENT;
                DesignFront card = category.getCard(cardId);
                // Same sizing as updateAnimatedPoints. One column gives room for the name text,
                // and each column loses two margins. With 1213, 3 columns and an 8 px margin:
                // (1213 - 48) / 3 = 388 px high and (int)(388 * 0.89) = 345 px wide.
                int _itemHeight = itemHeight - (cardsPerRow == 1 ? DPs.dimen(
                        R.dimen.card_selection_item_text_height) : 0) - DPs.dimen(
                        R.dimen.card_selection_item_margin) * 2 * cardsPerRow;
                holder.imageView.getLayoutParams().height = _itemHeight / cardsPerRow;
                holder.imageView.getLayoutParams().width = (int) (_itemHeight
                                                                  / cardsPerRow * 0.89);
                // With no card for the id, the cell keeps its size but gets no image, no name and
                // no click listener.
                if (card == null) {
                    return;
                }

                // An empty image url clears the image and returns before the name and the click
                // listener are set.
                if (Utils.isEmpty(card.imageUrl)) {
                    holder.imageView.setImageBitmap(null);
                    return;
                } else {
                    // A card without a Uri is loaded from its url at high priority, while photos
                    // from MediaStore are loaded by content Uri. Both listeners hide the spinner
                    // when loading ends either way and return false, so Glide still sets the
                    // result or error on the view.
                    if (card.uri == null) {
                        Glide
                                .with(CardSelectionActivity.this)
                                .load(card.imageUrl)
                                .apply(new RequestOptions()
                                               .diskCacheStrategy(DiskCacheStrategy.ALL)
                                               .priority(Priority.HIGH)
                                               .dontAnimate()
                                )
                                .listener(new RequestListener<Drawable>() {
                                    @Override
                                    public boolean onLoadFailed(@Nullable GlideException e,
                                            Object model,
                                            Target<Drawable> target,
                                            boolean isFirstResource) {
                                        holder.progressBar.setVisibility(View.GONE);
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(Drawable resource, Object model,
                                            Target<Drawable> target, DataSource dataSource,
                                            boolean isFirstResource) {
                                        holder.progressBar.setVisibility(View.GONE);
                                        return false;
                                    }
                                })
                                .into(holder.imageView);
                    } else {
                        Glide.with(CardSelectionActivity.this).load(card.uri)
                             .apply(new RequestOptions()
                                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                                            .dontAnimate()).listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model,
                                    Target<Drawable> target, boolean isFirstResource) {
                                holder.progressBar.setVisibility(View.GONE);
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model,
                                    Target<Drawable> target, DataSource dataSource,
                                    boolean isFirstResource) {
                                holder.progressBar.setVisibility(View.GONE);
                                return false;
                            }
                        }).into(holder.imageView);
                    }
                }

                // Grid view hides the card name. Standard view makes it as wide as the image and
                // shows "Designed by" only when a designer name exists.
                if (cardsPerRow > 1) {
                    holder.tvCardName.setVisibility(View.GONE);
                } else {
                    holder.tvCardName.getLayoutParams().width = holder.imageView.getLayoutParams().width;
                    holder.tvCardName.setVisibility(View.VISIBLE);

                    if (card.designer != null && card.designer.name != null) {
                        holder.tvCardName.setText(
                                String.format(Locale.getDefault(), "Designed by %s",
                                        card.designer.name));
                    }
                }

                // Design opens the card detail screen with this screen's extras and the tapped
                // image view. Photo opens PhotoTransformationActivity with the same extras plus
                // the image url, the category and the photo style, and records the url as a recent
                // photo.
                holder.imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (type == CardType.Design) {
                            CardDetailHelper
                                    .startActivity(CardSelectionActivity.this, getIntent()
                                                                                       .getExtras(), card,
                                                   holder.imageView);
                        } else if (type == CardType.Photo) {
                            Intent intent;
                            intent = new Intent(CardSelectionActivity.this,
                                    PhotoTransformationActivity.class);
                            if (getIntent().getExtras() != null) {
                                intent.putExtras(getIntent().getExtras());
                            }
                            intent.putExtra("PHOTO_URI", card.imageUrl);
                            intent.putExtra(CATEGORY, categoryId);
                            intent.putExtra(PHOTO_STYLE, photoCategoryId);
                            AppSettings.addRecentPhoto(card.imageUrl);

                            startActivity(intent);
                        }
                    }
                });

            }
        }

        /**
         * Clearing the Glide request stops a load that is still running from landing in a holder
         * reused for another card.
         */
        @Override
        public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
            super.onViewRecycled(holder);
            if (holder instanceof CardItemViewHolder) {
                CardItemViewHolder holder1 = (CardItemViewHolder) holder;
                Glide.with(CardSelectionActivity.this).clear(holder1.imageView);
            }
        }

        @Override
        public int getItemCount() {
            // Zero cells when there is no category or no id list, so getItemViewType is never
            // asked about such a category.
            return category == null || category.cardIds == null ? 0 : category.cardIds.size();
        }

        // Negative ids mark sub-category headers
        @Override
        public int getItemViewType(int position) {
            return category != null && category.cardIds != null && category.cardIds
                                                                             .get(position) >= 0 ? 0 : 1;
        }
    }

    private class CardItemViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        TextView tvCardName;
        ProgressBar progressBar;

        CardItemViewHolder(View view) {
            super(view);
            progressBar = view.findViewById(R.id.progress);
            imageView = view.findViewById(R.id.ivCardImage);
            tvCardName = view.findViewById(R.id.tvCardName);
        }
    }

    /**
     * Supplies one page per loaded category, or a single Recent page while recentSelected is true.
     */
    private class CardCategoryAdapter extends RecyclerView.Adapter<CardCategoryViewHolder> {
        @Override
        public CardCategoryViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext())
                                      .inflate(R.layout.card_selection_category_view, viewGroup,
                                               false);
            return new CardCategoryViewHolder(view);
        }

        @Override
        public void onBindViewHolder(CardCategoryViewHolder holder, int position) {
            // A new GridLayoutManager is made on every bind, so a changed cardsPerRow takes effect
            // after notifyDataSetChanged.
            holder.recyclerView.setHasFixedSize(true);
            final GridLayoutManager mLayoutManager = new GridLayoutManager(CardSelectionActivity.this,
                    cardsPerRow);
            mLayoutManager.setOrientation(!isLandscape() ? LinearLayoutManager.VERTICAL
                                                         : LinearLayoutManager.HORIZONTAL);
            holder.recyclerView.setLayoutManager(mLayoutManager);

            BaseCategory category;
            if (recentSelected) {
                category = recentPhotoCategory;
            } else {
                category = categories.get(position);
            }

            CardItemAdapter adapter = new CardItemAdapter(category);
            holder.recyclerView.setAdapter(adapter);

            // In grid view a header cell spans the whole row, and each card takes one column.
            if (cardsPerRow > 1) {
                BaseCategory finalCategory = category;
                mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        return finalCategory.cardIds.get(position) < 0 ? cardsPerRow : 1;
                    }
                });
            }

            // Holders are reused across categories, so the inner list goes back to its first cell
            // and loses the previous category's scroll listener.
            holder.recyclerView.scrollToPosition(0);
            holder.recyclerView.clearOnScrollListeners();
            // Only when more than one entry exists in subCategoriesMapping does the inner scroll
            // drive the sub-category spinner. Setting the tag before setSelection keeps the
            // spinner listener from scrolling the grid back.
            if (category.subCategoriesMapping.size() > 1) {
                BaseCategory finalCategory1 = category;
                holder.recyclerView
                        .addOnScrollListener(new RecyclerView.OnScrollListener() {
                            @Override
                            public void onScrollStateChanged(
                                    @NonNull RecyclerView recyclerView,
                                    int newState) {
                                super.onScrollStateChanged(recyclerView, newState);
                                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                                    int position = mLayoutManager.findFirstVisibleItemPosition();
                                    int subCategorySelected = (int) finalCategory1.subCategoriesMapping
                                                                                          .floor(new Pair<>(position, 0)).second;
                                    subCategorySpinner.setTag(R.id.pos, subCategorySelected);
                                    subCategorySpinner.setSelection(subCategorySelected, true);
                                }
                            }
                        });
            }

            holder.tvCategoryName.setText(category.name);
        }

        @Override
        public int getItemCount() {
            if (recentSelected) {
                return 1;
            }
            return categories == null ? 0 : categories.size();
        }
    }


    /**
     * Closes this screen with no transition animation. The event can come from elsewhere in the
     * app.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RemoveSelectionActivities event) {
        this.finish();
        this.overridePendingTransition(R.anim.nothing, R.anim.nothing);
    }

    /**
     * Reloads from the local store without a server fetch, which also rebuilds the spinner and the
     * pages.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(GreetingCategoriesLoaded event) {
        getDataFromDbAfterPermissions(false);
    }

    /**
     * Design mode only. With a greetingId, rebinds the inner grid of the first category whose id
     * equals event.categoryId, if that page's holder currently exists. Without one, it rebinds
     * every page.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(GreetingLoadedEvent event) {
        if (type == CardType.Design) {
            if (Utils.isNotEmpty(categories)) {
                for (int i = 0; i < categories.size(); i++) {
                    BaseCategory category = categories.get(i);
                    if (event.greetingId != null && category.id.equals(event.categoryId)) {
                        CardCategoryViewHolder holder = (CardCategoryViewHolder) categoryCardsRecyclerView
                                                                                         .findViewHolderForLayoutPosition(
                                                                                                 i);
                        if (holder != null && holder.recyclerView != null && holder.recyclerView
                                                                                     .getAdapter() != null) {
                            holder.recyclerView.getAdapter().notifyDataSetChanged();
                        }
                        break;
                    }
                }
            }

            if (event.greetingId == null) {
                categoryCardsRecyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Runs only if an app can handle the capture intent and an output file can be created. The
     * file is shared through FileProvider as EXTRA_OUTPUT, and every app matching the intent gets
     * read and write grants on that Uri so it can write the picture.
     */
    final void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            File photoFile = FileUtils.getOutputMediaFile();
            if (photoFile != null) {
                Uri photoURI = FileProvider
                                       .getUriForFile(this, getString(R.string.file_provider_authorities),
                                                      photoFile);

                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                List<ResolveInfo> resInfoList = MainApplication.getContext()
                                                               .getPackageManager()
                                                               .queryIntentActivities(takePictureIntent,
                                                                                      PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    MainApplication.getContext().grantUriPermission(packageName, photoURI,
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }

                // On RESULT_OK, the saved file path opens PhotoTransformationActivity with this
                // screen's extras and becomes a recent photo. Any other result deletes the file,
                // so cancelled shots leave nothing behind.
                setOnActivityResultListener((requestCode, resultCode, intent) -> {
                    if (requestCode == REQUEST_TAKE_PHOTO) {
                        if (resultCode == RESULT_OK) {
                            Intent intent1 = new Intent(CardSelectionActivity.this,
                                    PhotoTransformationActivity.class);
                            intent1.putExtra("PHOTO_URI", photoFile.toString());
                            intent1.putExtras(getIntent().getExtras());
                            AppSettings.addRecentPhoto(photoFile.toString());
                            startActivity(intent1);
                        } else {
                            FileUtils.delete(photoFile.getAbsolutePath());
                        }
                    }

                    return false;
                });
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
            }
        }
    }
}
