/*
 * Full-screen LinearLayout that writes every touch event it receives to the debug log, then leaves
 * handling to the default LinearLayout behaviour, so what it returns is unchanged.
 */
package com.mitetia.mobileReplay.touchTracking;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class InterceptView extends LinearLayout {

    View clickableView;

    public InterceptView(Context context) {
        super(context);
        this.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.d("FORESEE_DEBUG", "received touch event: " +  event.toString());
        return super.onTouchEvent(event);
    }


}
