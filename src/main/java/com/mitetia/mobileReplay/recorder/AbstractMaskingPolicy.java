package com.mitetia.mobileReplay.recorder;

import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An abstract implementation, used to get list of rects for masking.
 */
public abstract class AbstractMaskingPolicy implements MaskingPolicy {
    /**
     * A list of masks.
     */
    protected List<Mask> masks = new ArrayList<>();
    /**
     * A list of views that have been explicitly masked.
     */
    protected List<WeakReference<View>> maskedViews = new ArrayList<>();
    /**
     * A list of views that have been explicitly unmasked.
     */
    protected List<WeakReference<View>> unMaskedViews = new ArrayList<>();
    protected int maskPadding;

    /**
     * Returns list of {@link Rect}s for all native views needing to be masked.
     * Masks whose view is gone or detached are removed.
     * @param maskPaint {@link Paint} for drawing mask rect.
     * @return A list of {@link Rect}s, that need to be masked.
     */
    public ArrayList<Rect> getNativeMaskRects(Paint maskPaint) {
        ArrayList<Rect> maskRects = new ArrayList<>();

        // Locking on the list itself, so every other access to masks must synchronize on the same
        // object.
        synchronized (masks) {
            int idx = 0;
            while (idx < masks.size()) {
                Mask mask = masks.get(idx);
                // A mask whose view is null or has no parent is dropped here, so a detached view
                // stops being masked. The index is not advanced because removal shifts the next
                // element into this slot.
                if (mask.view == null || mask.view.getParent() == null) {
                    masks.remove(idx);
                    continue;
                }
                // WebView masks are kept but skipped here; getWebMaskRects returns them instead.
                if (!(mask.view instanceof WebView)) { // non-webview masks
                    maskRects.addAll(Arrays.asList(mask.getRects(maskPaint)));
                }
                idx++;
            }
            // Removes any null entries, which the loop above would have dereferenced if they were
            // present.
            masks.removeAll(Collections.singleton(null));
        }

        return maskRects;
    }

    /**
     * Returns list of {@link Rect}s for all web views needing to be masked.
     * @param maskPaint Paint for drawing the mask rect.
     * @return List of mask rects of web views
     */
    public ArrayList<Rect> getWebMaskRects(Paint maskPaint) {
        ArrayList<Rect> maskRects = new ArrayList<>();

        synchronized (masks) {
            // Unlike the native pass, this never prunes detached views.
            for (Mask mask : masks) {
                if (mask.view instanceof WebView) { // Webview masks
                    maskRects.addAll(Arrays.asList(mask.getRects(maskPaint)));
                }

            }
        }
        return maskRects;
    }

    /**
     * Get the list of masks.
     * @return List of {@link Mask}
     */
    public List<Mask> getMasks() {
        synchronized (masks) {
            // The lock covers only the return, so callers who iterate the returned list must
            // synchronize on it themselves.
            return masks;
        }
    }

    /**
     * Clear the list of masks.
     */
    public void clearMasks() {
        synchronized (masks) {
            masks.clear();
        }
    }

    /**
     * Set mask padding.
     * @param padding Padding
     */
    public void setMaskPadding(int padding) {
        this.maskPadding = padding;
    }

    /**
     * Gets the maskedViews.
     * @return List of masked views.
     */
    public List<WeakReference<View>> getMaskedViews() {
        return maskedViews;
    }

    /**
     * Get list of views to unmask.
     * @return A list of un masked views
     */
    public List<WeakReference<View>> getUnMaskedViews() {
        return unMaskedViews;
    }

    /**
     * Removes all masked and un masked views and masks.
     */
    public void clear() {
        // The view lists are cleared without the masks lock.
        maskedViews.clear();
        unMaskedViews.clear();
        synchronized (masks) {
            masks.clear();
        }
    }

    /**
     * Determine if the given view is in the masked views list.
     * @param view View to search for
     * @return true if it is contained in the list, else false.
     */
    protected boolean inMaskedViews(View view) {
        return inWeakViewList(maskedViews, view);
    }

    /**
     * Determine if the given view is in the unmasked views list.
     * @param view View to search for
     * @return true if it is contained in list, else false.
     */
    protected boolean inUnMaskedViews(View view) {
        return inWeakViewList(unMaskedViews, view);
    }

    private boolean inWeakViewList(List<WeakReference<View>> list, View view) {
        for (WeakReference<View> viewRef: list) {
            View check = viewRef.get();
            // Cleared references are skipped, and matching is by identity rather than equals.
            if (check != null && check == view) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check if the given {@link View} is tagged as "{@value Constants#TAG_MASKED}".
     *
     * This looks only for "{@value Constants#TAG_MASKED}".
     *
     * @param view
     * @return true if the given {@link View}'s tag is "{@value Constants#TAG_MASKED}"
     */
    protected boolean isTaggedMasked(View view) {
        // Only an exact tag match counts; a null tag gives false rather than throwing.
        return Constants.TAG_MASKED.equals(view.getTag());
    }
    /**
     * Check if the given {@link View} is tagged as "{@value Constants#TAG_UNMASKED}".
     *
     * This looks only for "{@value Constants#TAG_UNMASKED}".
     *
     * @param view
     * @return true if the given {@link View}'s tag is "{@value Constants#TAG_UNMASKED}"
     */
    protected boolean isTaggedUnMasked(View view) {
        return Constants.TAG_UNMASKED.equals(view.getTag());
    }
}
