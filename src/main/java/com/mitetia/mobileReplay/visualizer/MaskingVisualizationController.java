/*
 * Half-transparent full-screen overlay that shows a mask bitmap above the current activity's
 * content. sharedController returns one instance while it is still reachable, built on the
 * application context. setMaskImage swaps the bitmap and moves the overlay into the given
 * activity's decor view when it sits elsewhere.
 */
package com.mitetia.mobileReplay.visualizer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;

public class MaskingVisualizationController extends RelativeLayout {


    /**
     * One shared overlay, built on the application context and held weakly, so no finished
     * activity is kept alive through it.
     */
    static private WeakReference<MaskingVisualizationController> maskingVisualizationController = new WeakReference<MaskingVisualizationController>(null);

    private ImageView imageContainer;

    public MaskingVisualizationController(Context context) {
        super(context);

        // semi-transparent overlay
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setAlpha(0.5f);
        } else {
            // Before API 11 there is no View.setAlpha, so a one-millisecond animation from 0.5 to
            // 0.5 with fillAfter keeps the view at half opacity.
            AlphaAnimation alphaAnimation = new AlphaAnimation(0.5f, 0.5f);
            alphaAnimation.setDuration(1);
            alphaAnimation.setFillAfter(true);
            startAnimation(alphaAnimation);
        }


        imageContainer = new ImageView(context);
        imageContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // FIT_XY stretches the bitmap to fill the whole overlay, ignoring its aspect ratio.
        imageContainer.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(imageContainer);

        //Pass touch events through
        imageContainer.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return false;
            }
        });
    }

    public void setMaskImage(Context context, Bitmap bitMapImage) {
        imageContainer.setImageBitmap(bitMapImage);
        reattachToRootView(context);
    }

    private void reattachToRootView(Context context) {
        // The context must be an Activity; any other context fails this cast with a
        // ClassCastException.
        Activity activity = (Activity)context;
        ViewGroup viewGroup = (ViewGroup)activity.getWindow().getDecorView().getRootView();

        // Detach from current parent, if necessary
        if (this.getParent() != null && this.getParent() != viewGroup ) {
            ((ViewGroup)this.getParent()).removeView( this );
        }

        // Adds the view only when it is detached, so repeated calls with the same activity leave
        // it in place.
        if (this.getParent() == null) {
            viewGroup.addView(this, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }


    /**
     * Not synchronized; while the overlay lives, later calls return it.
     */
    static public MaskingVisualizationController sharedController(Context context) {
        // The garbage collector may have cleared the weak reference, in which case a new overlay
        // is built and stored.
        MaskingVisualizationController controller = maskingVisualizationController.get();
        if (controller == null) {
            controller = new MaskingVisualizationController(context.getApplicationContext());
            maskingVisualizationController = new WeakReference<MaskingVisualizationController>(controller);
        }

        return controller;
    }

}
