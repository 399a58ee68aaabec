/*
 * Lets the user pick how a photo is rendered (original, a felt look from a colour lookup table, or
 * greyscale) and which photo frame to put it in, and previews the photo inside the chosen frame.
 * onCreate loads a downscaled copy of the photo from the path in the intent on a background task,
 * then init wires the views and starts a second background task that builds the felt and greyscale
 * bitmaps. Frame choices come from a category, and the first frame is preselected. The source
 * bitmap is shared by the main preview, the original thumbnail and every frame card. The filtering
 * and destroyed flags decide whether onDestroy or the filter task releases the bitmaps.
 */
package com.sylelia.feltcards.ui.cards;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sylelia.feltcards.MainApplication;
import com.sylelia.feltcards.R;
import com.sylelia.feltcards.model.BaseCategory;
import com.sylelia.feltcards.model.BaseModel;
import com.sylelia.feltcards.model.PhotoFrameCategory;
import com.sylelia.feltcards.model.PhotoFrameFront;
import com.sylelia.feltcards.ui.activity.BaseActivity;
import com.sylelia.feltcards.util.AsyncTask;
import com.sylelia.feltcards.util.BitmapUtils;
import com.sylelia.feltcards.util.DPs;
import com.sylelia.feltcards.util.DrawableUtils;
import com.sylelia.feltcards.util.Utils;
import com.sylelia.feltcards.widgets.CardImageView;
import com.sylelia.feltcards.widgets.DisplayImageView;
import com.sylelia.feltcards.widgets.TouchImageView;
import com.sylelia.feltcards.widgets.iml.CardImageLoader;
import com.sylelia.feltcards.widgets.iml.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageLookupFilter;

public class FramedPrintTransformationActivity extends BaseActivity {
    public static final String PHOTO_URI = "PHOTO_URI";

    /**
     * Stays null until the filter task finishes, so tapping the felt or grey thumbnail before then
     * shows no image in the preview.
     */
    private Bitmap feltBitmap = null;
    private Bitmap greyScaleBitmap = null;
    public Bitmap bitmap = null;
    private ImageView ivFelt, ivGrey, ivOriginal;
    private CardImageView ivPhotoFrame;
    private TouchImageView ivGalleryPhoto;
    /**
     * Thumbnail side length, 15% of the screen width; for example 1080 px gives 162 px. Frame
     * cards use it as their width too.
     */
    private int imageSize = (int) (MainApplication.screenWidth * 0.15);
    private Long selectedFrameId;
    private RecyclerView rvFrameCard;
    private FrameCardAdapter frameCardAdapter;
    private int imgWidth, imgHeight;
    /**
     * filtering is true while the filter task runs and destroyed is set by onDestroy; together
     * they make the bitmaps be released exactly once, by whichever of the two runs last.
     */
    private boolean filtering, destroyed;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frame_trasnformation);
        // Preview height is 55% of the screen height on tablets and 63% elsewhere, and the width
        // keeps an 8:9 ratio; for example a 1920 px screen on a phone gives 1209 x 1074.
        imgHeight = (int) (MainApplication.screenHeight * (Utils.isTablet() ? 0.55f : 0.63f));
        imgWidth = (int) (imgHeight * 0.8888889f);
        // Without the extra, bitmap is normally still null here, so init finishes the activity.
        if (getIntent().hasExtra(PHOTO_URI)) {
            // getting thumbnail from original image in background
            new AsyncTask<Void>() {

                @Override
                protected Void doInBackground() {
                    // Runs off the main thread; the bitmap it loads is only read once init runs
                    // from onPostExecute.
                    String path = getIntent().getStringExtra(PHOTO_URI);
                    bitmap = ImageLoader.builder(path)
                            .centerInside()
                            .resize(800, 800)
                            .load();
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    // init runs only after the load has completed; a failed load leaves bitmap
                    // null and init closes the activity.
                    init();
                }
            }.execute();
        } else {
            init();
        }
    }

    public void init() {
        // Nothing can be shown or filtered without a usable source bitmap.
        if (bitmap == null || bitmap.isRecycled()) {
            finish();
            return;
        }

        ivFelt = findViewById(R.id.ivFelt);
        ivGalleryPhoto = findViewById(R.id.ivGalleryPhoto);
        rvFrameCard = findViewById(R.id.rvFrames);
        ivPhotoFrame = findViewById(R.id.ivPhotoFrame);
        View llImageContainer = findViewById(R.id.rlImageContainer);
        // The preview container takes the size computed in onCreate.
        llImageContainer.getLayoutParams().width = imgWidth;
        llImageContainer.getLayoutParams().height = imgHeight;

        ivFelt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selector values are 1 for felt, 2 for original and 3 for grey.
                transformationSelector(1);
                ivGalleryPhoto.setImageBitmap(feltBitmap);
            }
        });

        ivOriginal = findViewById(R.id.ivOriginal);
        ivOriginal.setImageBitmap(bitmap);
        ivOriginal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                transformationSelector(2);
                ivGalleryPhoto.setImageBitmap(bitmap);
            }
        });

        ivGrey = findViewById(R.id.ivGrey);
        ivGrey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                transformationSelector(3);
                ivGalleryPhoto.setImageBitmap(greyScaleBitmap);
            }
        });

        // The original photo is selected by default.
        transformationSelector(2);
        ivGalleryPhoto.setImageBitmap(bitmap);
        ivFelt.getLayoutParams().width = imageSize;
        ivFelt.getLayoutParams().height = imageSize;
        ivOriginal.getLayoutParams().width = imageSize;
        ivOriginal.getLayoutParams().height = imageSize;
        ivGrey.getLayoutParams().width = imageSize;
        ivGrey.getLayoutParams().height = imageSize;
        // Set before the task starts, so that an onDestroy arriving during filtering defers the
        // release to onPostExecute.
        filtering = true;
        new AsyncTask<Void>() {
            @Override
            protected Void doInBackground() {
                // Both filters read the same source bitmap. getBitmapWithFilterApplied returns a
                // new bitmap, so bitmap itself keeps the unfiltered photo.
                GPUImage gpuImage = new GPUImage(FramedPrintTransformationActivity.this);
                gpuImage.setImage(bitmap);
                GPUImageLookupFilter lut = new GPUImageLookupFilter();
                // The lookup filter remaps every colour through the table image decoded from this
                // drawable.
                lut.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.felt_filter_lut));
                gpuImage.setFilter(lut);
                feltBitmap = gpuImage.getBitmapWithFilterApplied();

                GPUImage greyScaleImage = new GPUImage(FramedPrintTransformationActivity.this);
                greyScaleImage.setImage(bitmap);
                greyScaleImage.setFilter(new GPUImageGrayscaleFilter());
                greyScaleBitmap = greyScaleImage.getBitmapWithFilterApplied();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // onPostExecute and onDestroy both run on the main thread, so these flag checks
                // cannot interleave.
                filtering = false;
                // onDestroy skipped the release because filtering was still true, so it is done
                // here, and the views of the destroyed activity are left untouched.
                if (destroyed) {
                    BitmapUtils.destroy(bitmap);
                    BitmapUtils.destroy(feltBitmap);
                    BitmapUtils.destroy(greyScaleBitmap);
                    return;
                }
                ivFelt.setImageBitmap(feltBitmap);
                ivGrey.setImageBitmap(greyScaleBitmap);

                findViewById(R.id.pbFelt).setVisibility(View.GONE);
                findViewById(R.id.pbGrey).setVisibility(View.GONE);
            }
        }.execute();

        Bundle bundle = getIntent().getExtras();

        findViewById(R.id.forwardButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Renders the framed preview container into a bitmap; a null result ends the
                // click.
                Bitmap finalBitmap = BitmapUtils.getBitmapFromView(findViewById(R.id.ivGalleryPhotoContainer));
                if (finalBitmap == null) {
                    return;
                }
            }
        });

        findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The default LinearLayoutManager lays out the frame cards vertically.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        rvFrameCard.setLayoutManager(layoutManager);
        frameCardAdapter = new FrameCardAdapter();
        rvFrameCard.setAdapter(frameCardAdapter);
    }

    /**
     * All three backgrounds are cleared first so that at most one thumbnail is highlighted; any
     * value other than 1 to 3 leaves none highlighted.
     */
    private void transformationSelector(int selector) {
        ivFelt.setBackground(null);
        ivOriginal.setBackground(null);
        ivGrey.setBackground(null);

        if (selector == 1) {
            ivFelt.setBackground(ContextCompat.getDrawable(this, R.drawable.transformation_selector));
        } else if (selector == 2) {
            ivOriginal.setBackground(ContextCompat.getDrawable(this, R.drawable.transformation_selector));
        } else if (selector == 3) {
            ivGrey.setBackground(ContextCompat.getDrawable(this, R.drawable.transformation_selector));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // These three bitmaps are released here, or when the filter task finishes if it is still
        // running. bitmap is also shown in every frame card, so none of them may be used after
        // this point.
        destroyed = true;
        // If the filter task is still running, it performs this release when it finishes.
        if (!filtering) {
            BitmapUtils.destroy(bitmap);
            BitmapUtils.destroy(feltBitmap);
            BitmapUtils.destroy(greyScaleBitmap);
        }
    }

    /**
     * Hides the photo until the frame image has loaded, so the photo never appears without its
     * frame. An empty URL returns before selectedFrameId changes.
     */
    private void selectFrame(PhotoFrameFront frameFront){
        final View ivGalleryPhotoContainer = findViewById(R.id.ivGalleryPhotoContainer);
        if(Utils.isEmpty(frameFront.imageUrl)){
            return;
        }
        selectedFrameId = frameFront.getId();
        ivGalleryPhotoContainer.setVisibility(View.GONE);
        ivPhotoFrame.displayCard(frameFront.imageUrl, new CardImageLoader.Callback() {
            @Override
            public void onSuccess() {
                ivGalleryPhotoContainer.setVisibility(View.VISIBLE);
            }
        });
    }

    private class FrameCardViewHolder extends RecyclerView.ViewHolder {
        private CardImageView cardFrame;
        private DisplayImageView cardPhoto;
        private View ivPhotCardContainer, frameContainer;
        private ProgressBar progressBar;

        public FrameCardViewHolder(View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(R.id.progressBar);
            cardFrame = itemView.findViewById(R.id.ivCardFrame);
            cardPhoto = itemView.findViewById(R.id.ivPhotoCard);
            frameContainer = itemView.findViewById(R.id.frameContainer);
            ivPhotCardContainer = itemView.findViewById(R.id.ivPhotCardContainer);

            int width = imageSize;
            // Cards have a 9:8 height-to-width ratio. With width 162: height is 182, padding is 5,
            // the bottom strip is 25, and the photo window is 152 x 152.
            int height = (int) (width * 1.125);
            cardFrame.getLayoutParams().width = width;
            cardFrame.getLayoutParams().height = height;
            int padding = (int) (height * 0.03125f);
            cardPhoto.getLayoutParams().width = width - padding * 2;
            cardPhoto.getLayoutParams().height = height - padding - (int) (0.1388889f * height);
            ivPhotCardContainer.setPadding(padding, padding, padding, (int) (0.1388889f * height));

            // Corner radius is 6% of the card height, about 10.9 px for a 182 px card.
            ivPhotCardContainer.setBackground(DrawableUtils.rounded(getColorRes(R.color.white),
                    (height * 0.06f)));
        }
    }

    private class FrameCardAdapter extends RecyclerView.Adapter<FrameCardViewHolder> {
        private List<Long> framesList;
        private int selectedPosition;
        private GradientDrawable gradientDrawable;

        public FrameCardAdapter() {
            this.framesList = new ArrayList<>();

            // Stable ids come from getItemId, which returns each frame's id, so the ids in the
            // list are expected to be distinct.
            setHasStableIds(true);

            // Position 0 is highlighted to match the frame that reload preselects.
            selectedPosition = 0;

            gradientDrawable = new GradientDrawable();
            gradientDrawable.setColor(Color.TRANSPARENT);
            gradientDrawable.setStroke(DPs.dp5, ContextCompat.getColor(FramedPrintTransformationActivity.this, R.color.photo_selector));
            // Runs inside the constructor and calls selectFrame, which works only because init
            // assigned ivPhotoFrame before creating the adapter.
            reload();
        }

        public void reload() {
            // Frames always come from the category with id 2. Its card ids are appended to
            // framesList, and the first one is shown in the preview.
            BaseCategory frameCategory = PhotoFrameCategory.load(PhotoFrameCategory.class, 2l);
            frameCategory.preLoadCardIds();
            if (Utils.isNotEmpty(frameCategory.cardIds)) {
                framesList.addAll(frameCategory.cardIds);
                selectFrame(BaseModel.load(PhotoFrameFront.class, frameCategory.cardIds.get(0)));
            }
            notifyDataSetChanged();
        }

        @Override
        public FrameCardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View v = inflater.inflate(R.layout.frame_card_view, parent, false);
            return new FrameCardViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final FrameCardViewHolder holder, final int position) {
            // The card stays unclickable until its frame image loads.
            holder.cardFrame.setEnabled(false);

            final PhotoFrameFront photoFrameFront = BaseModel.load(PhotoFrameFront.class, framesList.get(position));
            // Holders are recycled, so the loaded and highlighted state of the previous item is
            // reset before loading.
            holder.ivPhotCardContainer.setVisibility(View.GONE);
            holder.frameContainer.setBackground(null);
            holder.progressBar.setVisibility(View.VISIBLE);
            // With an empty URL the progress bar stays visible and the card stays disabled.
            if (Utils.isEmpty(photoFrameFront.imageUrl)) {
                holder.cardFrame.setImageBitmap(null);
                return;
            }
            holder.cardFrame.displayCard(photoFrameFront.imageUrl, new CardImageLoader.Callback() {
                @Override
                public void onSuccess() {
                    holder.progressBar.setVisibility(View.GONE);
                    holder.cardFrame.setEnabled(true);
                    holder.ivPhotCardContainer.setVisibility(View.VISIBLE);
                    // The highlight is applied only if this position is still the selected one
                    // when the load completes.
                    if (selectedPosition == position) {
                        holder.frameContainer.setBackground(gradientDrawable);
                    }
                }

                @Override
                public void onError() {
                    holder.progressBar.setVisibility(View.GONE);
                }
            });

            // Every card shows the same source bitmap inside its frame, which is why onDestroy
            // must be the last user of it.
            holder.cardPhoto.setImageBitmap(bitmap);

            holder.cardFrame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clears the highlight of the previously selected holder if it is on screen,
                    // then highlights this one. Off-screen holders pick up the right highlight
                    // when they are rebound.
                    selectedFrameId = photoFrameFront.getId();
                    FrameCardViewHolder viewHolder = (FrameCardViewHolder) rvFrameCard
                            .findViewHolderForLayoutPosition(selectedPosition);
                    if (viewHolder != null) {
                        viewHolder.frameContainer.setBackground(null);
                    }
                    selectedPosition = position;
                    viewHolder = (FrameCardViewHolder) rvFrameCard
                            .findViewHolderForLayoutPosition(selectedPosition);
                    if (viewHolder != null && viewHolder.frameContainer != null) {
                        viewHolder.frameContainer.setBackground(gradientDrawable);
                    }
                    // Unlike selectFrame, this does not hide the photo while the new frame image
                    // loads.
                    ivPhotoFrame.displayCard(photoFrameFront.imageUrl, false);
                }
            });
        }

        @Override
        public int getItemCount() {
            return framesList == null ? 0 : framesList.size();
        }

        @Override
        public long getItemId(int position) {
            // Unboxes the frame id stored at this position.
            return framesList.get(position);
        }
    }
}
