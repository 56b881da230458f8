/*
 * Builds mask rectangles for a WebView from a WebViewRegistry. An unregistered view falls back to
 * the inherited Mask rectangles. A registered view that is ready, steady and valid gets its latest
 * web masks translated into hierarchy coordinates. A registered view in any other state gets the
 * single shared SKIP_MASK rectangle.
 */
package com.mitetia.mobileReplay.recorder;

import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.webkit.WebView;

public class WebViewMask extends Mask<WebView> {

    /**
     * Where the page's own coordinate space starts in the hierarchy: x and y of the view's rect
     * minus its left and top padding.
     */
    private int[] offset;
    /**
     * Page-to-view scale factor from the registry, applied to every web rect before the offset.
     */
    private float scale;
    private WebViewRegistry webViewRegistry;
    private MaskSet maskSet;
    /**
     * One shared zero-size rectangle returned alone when a registered view is not ready; callers
     * can test for that same instance.
     */
    public static final Rect SKIP_MASK = new Rect(0,0,0,0);

    WebViewMask(WebView inputView, WebViewRegistry inputWebViewRegistry) {
        super(inputView);
        this.webViewRegistry = inputWebViewRegistry;
        Log.d("FORESEE_MASKING", String.format("WebView mask on: %s", inputView.toString()));
        // The offset and scale are taken once here, so the mask goes stale if the WebView later
        // moves or zooms. The page's coordinates start at the view itself: getRectForView counts
        // the margins that getLocationInRoot leaves out.
        Rect bounds = getRectForView(inputView);
        offset = new int[]{bounds.left - inputView.getPaddingLeft(), bounds.top - inputView.getPaddingTop()};
        scale = webViewRegistry.getScaleForView(inputView);
    }

    /**
     * Return current set of mask rects for this view; return immediately w/o blocking.
     */
    @Override
    Rect[] getRects(Paint viewPaint) {
        Rect[] returnRects = new Rect[]{};
        // Unregistered views get the plain view mask from Mask and are marked valid in the
        // registry.
        if(!webViewRegistry.isWebViewRegistered(view)){
            returnRects = super.getRects(viewPaint);
            webViewRegistry.setWebViewValid(view, true);
            return returnRects;
        }else{
            // All three registry flags must hold before web masks are used; otherwise the frame is
            // skipped.
            if(webViewRegistry.isWebViewReady(view) && webViewRegistry.isWebViewMaskingSteady(view) && webViewRegistry.isWebViewValid(view)){
                maskSet = webViewRegistry.lastMaskSetForView(this.view);
                // With no MaskSet or no web masks, the empty array is returned and the valid flag
                // is left untouched.
                if(maskSet != null && maskSet.getWebMasks() != null){
                    Log.v("FORESEE_MASKING", String.format("applying MaskSet (%d)", maskSet.getTimestamp()));
                    Rect[] webRectCache = maskSet.getWebMasks();
                    returnRects = new Rect[webRectCache.length];
                    for(int i=0; i<webRectCache.length; i++){
                        Rect webRect = webRectCache[i];
                        Rect adjustedRect = adjustMaskRect(view, webRect);
                        returnRects[i] = adjustedRect;
                    }
                    webViewRegistry.setWebViewValid(view, true);
                }
                return returnRects;
            }else{
                Log.d("FORESEE_MASKING", "Webview not ready - skipping frame");
                // Every registered view that fails the check ends up marked valid again here.
                returnRects = new Rect[]{SKIP_MASK};
                webViewRegistry.setWebViewValid(view, true);
                return returnRects;
            }
        }
    }

    /**
     * This handles translation of rect coordinates from JavaScript (relative to the WebView) to finding absolute coordinates of that
     *  location in the hierarchy.
     */
    private Rect adjustMaskRect(WebView view, Rect toTranslate){
        // Example: with scale 2.0, the web rect (10,20,30,40) becomes (20,40,60,80). Offset
        // (100,200) moves it to (120,240,160,280). A scrollY of 50 then gives (120,190,160,230).
        float adjustedLeftFloat = (float) toTranslate.left * scale;
        float adjustedTopFloat = (float) toTranslate.top * scale;
        float adjustedRightFloat = (float) toTranslate.right * scale;
        float adjustedBottomFloat = (float) toTranslate.bottom * scale;
        int adjustedLeft = Math.round(adjustedLeftFloat);
        int adjustedTop = Math.round(adjustedTopFloat);
        int adjustedRight = Math.round(adjustedRightFloat);
        int adjustedBottom = Math.round(adjustedBottomFloat);

        adjustedLeft += offset[0];
        adjustedTop += offset[1];
        adjustedRight += offset[0];
        adjustedBottom += offset[1];

        Rect returnRect = new Rect(adjustedLeft, adjustedTop, adjustedRight, adjustedBottom);
        // Scrolling moves content up and left, so the rect is shifted by the negative scroll
        // amounts.
        int yOffset = Math.round(view.getScrollY());
        int xOffset = Math.round(view.getScrollX());
        returnRect.offset(-xOffset, -yOffset);

        // The result is limited to the view's clipping rect, so parts scrolled out of view are not
        // masked.
        Rect parentRect = getClippingRect(view);

        return getRectInsideBounds(returnRect, parentRect);
    }
}
