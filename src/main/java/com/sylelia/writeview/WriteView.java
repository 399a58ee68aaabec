/*
 * Opens the writing screen and runs the card animations around it. builder() ties a new WriteView
 * to an Activity, records the screen size and returns its WriteViewBuilder. show() publishes the
 * instance through a static field of WriteViewActivity and starts that activity. animateToFront
 * and animateToBack share one overlay FrameLayout, holding an ImageView, in the activity's content
 * root: the first grows a snapshot of the builder's animated view toward screen width, the second
 * shrinks it back onto the view.
 */
package com.sylelia.writeview;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.sylelia.writeview.ui.writing.WriteViewActivity;
import com.sylelia.writeview.utils.AppSettings;

public class WriteView {

    private WriteViewBuilder builder;
    private Activity activity;
    private int screenWidth;
    private int screenHeight;
    /**
     * Duration in milliseconds used by both animations.
     */
    private final int animationTime = 500;

    public WriteView(){

    }

    public static void init(Context context){
        // init settings
        AppSettings.init(context);

        // load library
        new LoadLibAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Loads the native library off the main thread; a load failure is only printed, and no caller
     * is told the outcome.
     */
    private static class LoadLibAsync extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                System.loadLibrary("native-lib");
            }catch (Exception | UnsatisfiedLinkError e){
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Paints the background drawable first and then lets the view draw over it. The view must
     * already be laid out, since a zero width or height makes Bitmap.createBitmap throw.
     */
    public static Bitmap getBitmapFromView(View view){
        //Define a bitmap with the same size as the view and create a canvas
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(),view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        //Get the view's background
        Drawable bgDrawable =view.getBackground();
        if (bgDrawable!=null) {
            //has background draw it on the canvas
            bgDrawable.draw(canvas);
        } else {
            //does not have background draw transparent
            canvas.drawColor(Color.TRANSPARENT);
        }
        // draw the view on the canvas
        view.draw(canvas);
        //return the bitmap
        bitmap.setDensity(200);
        return bitmap;
    }

    /**
     * Screen width and height are read once here and are not refreshed later; they size the
     * overlay and set the end size of the front animation.
     */
    public static WriteViewBuilder builder(Activity activity){
        WriteView writeView = new WriteView();
        writeView.activity = activity;
        writeView.builder = WriteViewBuilder.with(writeView);

        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        writeView.screenWidth = metrics.widthPixels;
        writeView.screenHeight = metrics.heightPixels;

        return writeView.builder;
    }

    public void show(){
        // Stored statically before the activity starts so WriteViewActivity can reach this
        // instance; a later show() overwrites it.
        WriteViewActivity.writeView = this;

        Intent intent = new Intent(this.activity, WriteViewActivity.class);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.nothing, R.anim.nothing);
    }

    public void animateToFront(Activity activity, final Callback<Boolean> callback) {
        FrameLayout animatedViewLayout = activity.findViewById(R.id.writeViewAnimatedView);
        // The overlay is created on first use and found by id afterwards, so repeated calls and
        // animateToBack all work on the same layout and ImageView.
        if (animatedViewLayout == null){
            animatedViewLayout = new FrameLayout(activity);
            animatedViewLayout.setId(R.id.writeViewAnimatedView);

            ImageView animatedView = new ImageView(activity);
            animatedView.setId(R.id.writeViewAnimatedImageView);
            animatedView.setAdjustViewBounds(true);
            animatedView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            animatedViewLayout.addView(animatedView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

            ((ViewGroup)activity.findViewById(android.R.id.content)).addView(animatedViewLayout,
                    screenWidth, screenHeight);
        }

        animatedViewLayout.setVisibility(View.VISIBLE);

        final ImageView animatedView = animatedViewLayout.findViewById(R.id.writeViewAnimatedImageView);
        if (builder.animatedView != null) {
            animatedView.setVisibility(View.VISIBLE);
            animatedView.setImageBitmap(getBitmapFromView(builder.animatedView));

            //set location of imageview
            int[] location = new int[2];
            builder.animatedView.getLocationOnScreen(location);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) animatedView.getLayoutParams();
            layoutParams.leftMargin = location[0];
            layoutParams.topMargin = location[1];
            layoutParams.width = builder.animatedView.getWidth();
            layoutParams.height = builder.animatedView.getHeight();
            animatedView.setLayoutParams(layoutParams);

            // Only the animated fraction from 0 to 1 is read; the int values are ignored.
            ValueAnimator valueAnimator = ValueAnimator.ofInt(1000);
            valueAnimator.setDuration(animationTime);
            final int leftMargin = layoutParams.leftMargin;
            final int topMargin = layoutParams.topMargin;
            final int width = layoutParams.width;
            final int widthGap = screenWidth - width - 200;

            final int height = layoutParams.height;
            // The final width is screenWidth - 200, and the final height is the original height
            // scaled as if the width reached the full screenWidth. For a 300x200 view on a
            // 1080-pixel screen, widthGap = 1080 - 300 - 200 = 580, ending 880 wide, and heightGap
            // = 3.6 * 200 - 200 = 520, ending 720 high.
            final int heightGap = (int)((screenWidth / (width * 1f)) * height - height);
            valueAnimator.addUpdateListener(animation -> {
                FrameLayout.LayoutParams layoutParams1 = (FrameLayout.LayoutParams) animatedView.getLayoutParams();
                // The margins move linearly from the view's screen position toward zero, and each
                // frame adds a fixed 100 left and 50 top. A view at x = 400 is at 200 + 100 = 300
                // at fraction 0.5 and at 100 at the end.
                layoutParams1.leftMargin =  (int)(leftMargin - (leftMargin * animation.getAnimatedFraction()));
                layoutParams1.leftMargin = layoutParams1.leftMargin + 100;

                layoutParams1.topMargin =  (int)(topMargin - (topMargin * animation.getAnimatedFraction()));
                layoutParams1.topMargin = layoutParams1.topMargin + 50;

                layoutParams1.width =  (int)(width + (widthGap * animation.getAnimatedFraction()));
                layoutParams1.height = (int)(height + (heightGap * animation.getAnimatedFraction()));

                animatedView.setLayoutParams(layoutParams1);

                if (animation.getAnimatedFraction() >= 1f){
                    callback.call(true);
                }

            });
            valueAnimator.start();
        }else{
            // With no animated view nothing is drawn, and the caller is told true at once.
            animatedView.setVisibility(View.GONE);
            callback.call(true);
        }
    }

    /**
     * Animate from front to back
     */
    public void animateToBack(Activity activity, final Callback<Boolean> callback){
        // Reports false without animating when there is no activity or animateToFront never
        // created the overlay.
        if (activity == null){
            callback.call(false);
            return;
        }

        final View animatedView = activity.findViewById(R.id.writeViewAnimatedView);
        if (animatedView == null){
            callback.call(false);
            return;
        }

        if (builder.animatedView != null) {
            animatedView.setVisibility(View.VISIBLE);
            final ImageView animationView = activity.findViewById(R.id.writeViewAnimatedImageView);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) animationView.getLayoutParams();
            animationView.setImageBitmap(getBitmapFromView(builder.animatedView));
            ValueAnimator valueAnimator = ValueAnimator.ofInt(1000);
            valueAnimator.setDuration(animationTime);
            int[] location = new int[2];
            // The target comes from window coordinates, while animateToFront started from screen
            // coordinates.
            builder.animatedView.getLocationInWindow(location);
            int leftMargin = location[0];
            int topMargin1 = location[1];

            int width = builder.animatedView.getWidth();
            // The size shrinks from the overlay's current layout size back to the view's size.
            // With an 880-pixel image and a 300-pixel view the gap is 580, so the width at
            // fraction 0.5 is 300 + 290 = 590. The margins grow from 0 to the view's position.
            int layoutParamsWidthGap = layoutParams.width - width;
            int height1 = builder.animatedView.getHeight();
            int layoutParamsheightGap = layoutParams.height - height1;

            valueAnimator.addUpdateListener(animation -> {
                float animatedFraction = animation.getAnimatedFraction();
                FrameLayout.LayoutParams layoutParams12 = (FrameLayout.LayoutParams) animationView.getLayoutParams();
                layoutParams12.leftMargin = (int) (animatedFraction * leftMargin);
                layoutParams12.topMargin = (int) (animatedFraction * topMargin1);
                layoutParams12.width = (int) (width + (layoutParamsWidthGap * (1 - animatedFraction)));
                layoutParams12.height = (int) (height1 + (layoutParamsheightGap * (1 - animatedFraction)));
                animationView.setLayoutParams(layoutParams12);
                if (animation.getAnimatedFraction() >= 1f){
                    // The overlay is hidden, not removed, before reporting true, so the next
                    // animateToFront reuses it.
                    animatedView.setVisibility(View.GONE);
                    callback.call(true);
                }
            });
            valueAnimator.start();
        }else{
            animatedView.setVisibility(View.GONE);
            callback.call(false);
        }
    }

    public WriteViewBuilder getBuilder(){
        return builder;
    }

    public Activity getActivity(){
        return activity;
    }
}
