/*
 * A Mask over an ordinary View, with padding optionally stored in the inherited maskPadding.
 */
package com.mitetia.mobileReplay.recorder;

import android.view.View;

public class ViewMask extends Mask<View>{

    public ViewMask(View inputView, int maskPadding) {
        super(inputView);
        this.maskPadding = maskPadding;
    }

    ViewMask(View inputView){
        super(inputView);
    }

}
