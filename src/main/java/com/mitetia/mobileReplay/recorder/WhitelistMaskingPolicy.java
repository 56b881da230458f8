/*
 * Decides which views get masks during inspection. Views listed or tagged as unmasked are skipped
 * first. After that, text fields, WebViews and spinner, date and time pickers are always masked,
 * and any other view is masked only when listed or tagged as masked. Masks collect in the masks
 * list inherited from the base policy.
 */
package com.mitetia.mobileReplay.recorder;

import android.view.View;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TimePicker;

import java.lang.ref.WeakReference;

public class WhitelistMaskingPolicy extends AbstractMaskingPolicy {

    private WebViewRegistry webViewRegistry;

    public WhitelistMaskingPolicy(WebViewRegistry webViewRegistry) {
        this.webViewRegistry = webViewRegistry;
    }

    @Override
    public boolean inspectView(View currentView) {
        // The checks and the add run under the masks lock, and the method returns true exactly
        // when this call added a mask.
        synchronized (masks) {
            // Unmasking wins over every rule below, including the always-masked widget types.
            if (inUnMaskedViews(currentView) || isTaggedUnMasked(currentView)) {
                return false;
            }
            if (currentView instanceof EditText) {
                masks.add(new EditTextMask((EditText) currentView, maskPadding));
                return true;
            } else if (currentView instanceof WebView) {
                WebView wv = (WebView) currentView;
                // The WebView mask is given the registry, which holds the page-side mask state for
                // registered views.
                WebViewMask mask = new WebViewMask(wv, webViewRegistry);
                masks.add(mask);
                return true;
            } else if (currentView instanceof Spinner
                    || currentView instanceof DatePicker
                    || currentView instanceof TimePicker) {
                masks.add(new ViewMask(currentView));
                return true;
            } else if (inMaskedViews(currentView) || isTaggedMasked(currentView)) {
                masks.add(new ViewMask(currentView));
                return true;
            }
        }

        return false;
    }

    @Override
    public void maskView(View view) {
        // Adds a mask immediately as well as recording the view, so it is masked before the next
        // inspection, unless the view is unmasked, which takes precedence; a null view gets its mask as before.
        maskedViews.add(new WeakReference<View>(view));
        if (view == null || (!inUnMaskedViews(view) && !isTaggedUnMasked(view))) masks.add(new ViewMask(view));
    }

    @Override
    public void unmaskView(View view) {
        // The view is only recorded here; no mask already in the list is removed.
        unMaskedViews.add(new WeakReference<View>(view));
    }
}
