package com.mitetia.mobileReplay.recorder;

import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * HierarchyWalker calls inspectView on every view it visits and clearMasks at the start of each
 * walk.
 */
public interface MaskingPolicy {
    void setMaskPadding(int padding);

    void clearMasks();

    boolean inspectView(View view);

    /**
     * Call this to mask the view in recordings.
     */
    void maskView(View view);

    /**
     * Call this to leave the view unmasked in recordings.
     */
    void unmaskView(View view);

    List<WeakReference<View>> getMaskedViews();

    List<WeakReference<View>> getUnMaskedViews();

    List<Mask> getMasks();

    /**
     *
     * @param maskPaint
     * @return an array of rectangular coordinates of native views to mask
     */
    ArrayList<Rect> getNativeMaskRects(Paint maskPaint);

    /**
     *
     * @param maskPaint
     * @return an array of rectangular coordinates of web views to mask
     */
    ArrayList<Rect> getWebMaskRects(Paint maskPaint);

    void clear();
}
