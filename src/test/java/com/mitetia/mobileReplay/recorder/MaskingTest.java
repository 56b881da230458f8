/*
 * Checks that saved frames hide what they should. Tests launch the example activity, let the
 * recorder run, and read back the newest whole frame from captures. masked() judges a window
 * rectangle, scaled to the down-sampled frame, by how dark its inner pixels are. Cases cover text
 * fields masked by default, maskView and the mask tags, unmasking, the masking debug overlay,
 * WebViews masked from rectangles the page reports, and the capture timing sent through
 * PerfLogService.
 */
package com.mitetia.mobileReplay.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mitetia.example.ExampleActivity;
import com.mitetia.mobileReplay.RecordingContext;
import com.mitetia.mobileReplay.perfLog.OperationType;
import com.mitetia.mobileReplay.services.PerfLogService;
import com.mitetia.sdk.ForeSee;
import com.mitetia.sdk.HostAppTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MaskingTest extends HostAppTestCase {

    private static final String CARD = "4111 1111 1111 1111";

    private ExampleActivity activity;

    private void start() {
        activity = launch().get();
        // Typed right after launch, so the field holds the text when frames are taken.
        activity.textField.setText(CARD);
    }

    /** The newest frame saved under captures/ (frames are named <time>.jpg). */
    private Bitmap lastFrame() {
        return BitmapFactory.decodeFile(lastFrameFile().getPath());
    }

    private File lastFrameFile() {
        File last = null;
        for (File f : filesUnder(replayDir("captures"))) {
            // Names are compared as strings, which follows time order while the timestamps have
            // the same number of digits.
            if (f.getName().matches("\\d+\\.jpg") && (last == null || f.getName().compareTo(last.getName()) > 0)) last = f;
        }
        assertNotNull("no frame saved", last);
        return last;
    }

    /** Window rect of a view's content (its padding left out), or of a part of it given in view coordinates. */
    private static Rect inWindow(View v, Rect part) {
        int[] p = new int[2];
        v.getLocationInWindow(p);
        // Padding is dropped only for the whole view; a given part is taken as is and only moved
        // into window coordinates.
        Rect r = part != null ? new Rect(part)
                : new Rect(v.getPaddingLeft(), v.getPaddingTop(), v.getWidth() - v.getPaddingRight(), v.getHeight() - v.getPaddingBottom());
        r.offset(p[0], p[1]);
        return r;
    }

    /** Where the text of a field is drawn, in window coordinates. */
    private static Rect textRect(EditText field) {
        Rect line = new Rect();
        field.getLineBounds(0, line);
        // The rect starts where the text starts and is as wide as the measured text, so the empty
        // rest of the field is not judged.
        line.left = field.getCompoundPaddingLeft();
        line.right = line.left + (int) field.getPaint().measureText(field.getText().toString());
        return inWindow(field, line);
    }

    /** True when the window rect is painted over (uniformly dark) in a frame stored at the down-sample ratio. */
    private static boolean masked(Bitmap frame, Rect r) {
        // Window coordinates are scaled to frame pixels, and the 2-pixel and 1-pixel insets keep
        // edge pixels out of the check. If the ratio were 0.5, a rect from x 100 to 200 would be
        // read at x 52 to 98.
        float s = RecordingContext.DOWN_SAMPLE_RATIO;
        int max = 0, n = 0;
        for (int y = (int) (r.top * s) + 2; y < (int) (r.bottom * s) - 1; y++) {
            for (int x = (int) (r.left * s) + 2; x < (int) (r.right * s) - 1; x++) {
                int c = frame.getPixel(x, y);
                n++;
                max = Math.max(max, Math.max(Color.red(c), Math.max(Color.green(c), Color.blue(c))));
            }
        }
        // Masked means at least one pixel was read and no colour channel of any read pixel reached
        // 60.
        return n > 0 && max < 60;
    }

    @Test
    public void textFieldContentNeverShowsInASavedFrame() throws Exception {
        start();
        runFor(1500);
        assertTrue(masked(lastFrame(), textRect(activity.textField)));
    }

    @Test
    public void maskViewAndTagMaskPlainViewsAndListThem() throws Exception {
        // Only created, so the masking calls below happen before start and resume, as they would
        // from onCreate.
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).create();
        activity = controller.get();
        View button = activity.button, list = activity.list;
        // As an app would in onCreate.
        ForeSee.maskView(button);
        list.setTag(Constants.TAG_MASKED);
        // The rest of the lifecycle, ending with window focus, puts the activity in front.
        controller.start().postCreate(null).resume().visible().windowFocusChanged(true);
        runFor(1500);
        String before = lastFrameFile().getName();
        // A view that the app's lookup did not find is listed and recording goes on.
        ForeSee.maskView(null);
        ForeSee.unmaskView(null);
        // The masks hold when the app comes back to the activity.
        controller.pause();
        runFor(500);
        controller.resume();
        runFor(1500);
        // A new frame was saved after the resume, so the checks below see the reattached activity.
        assertNotEquals(before, lastFrameFile().getName());
        Bitmap frame = lastFrame();
        assertTrue(masked(frame, inWindow(button, null)));
        assertTrue(masked(frame, inWindow(list, null)));
        // Entries are read through get(); the button, masked first, is at index 0.
        assertEquals(2, ForeSee.getMaskedViews().size());
        assertSame(button, ForeSee.getMaskedViews().get(0).get());
    }

    @Test
    public void unmaskViewAndTagUnmaskedLeaveEditTextsVisible() throws Exception {
        start();
        EditText field = activity.textField;
        EditText tagged = new EditText(activity);
        tagged.setText(CARD);
        tagged.setTag(Constants.TAG_UNMASKED);
        ForeSee.unmaskView(field);
        ((ViewGroup) field.getParent()).addView(tagged, 1);
        // Both the unmasked field and the tagged one must show their text in the frame.
        runFor(1500);
        Bitmap frame = lastFrame();
        assertFalse(masked(frame, textRect(field)));
        assertFalse(masked(frame, textRect(tagged)));
    }

    @Test
    public void unmaskTakesPrecedenceOverMask() {
        // The policy is used on its own, without a recorder; inspectView returns true for a view
        // that is to be masked.
        WhitelistMaskingPolicy policy = new WhitelistMaskingPolicy(new WebViewRegistryImpl());
        View listed = new View(app), tagged = new View(app), plain = new View(app);
        EditText field = new EditText(app);
        policy.maskView(listed);
        // Unmasking after masking wins for the listed view, and a TAG_UNMASKED view stays visible
        // even when masked by call.
        policy.unmaskView(listed);
        tagged.setTag(Constants.TAG_UNMASKED);
        policy.maskView(tagged);
        field.setTag(Constants.TAG_UNMASKED);
        assertFalse(policy.inspectView(listed));
        assertFalse(policy.inspectView(tagged));
        // An EditText tagged unmasked is not masked, nor is an untagged plain view; the plain view
        // is masked once it is tagged.
        assertFalse(policy.inspectView(field));
        assertFalse(policy.inspectView(plain));
        plain.setTag(Constants.TAG_MASKED);
        assertTrue(policy.inspectView(plain));
    }

    @Test
    public void maskingDebugShowsEachMaskedFrameOverTheActivity() throws Exception {
        // Enabled before launch, so the overlay is in use from the first frame.
        ForeSee.setMaskingDebugEnabled(true);
        start();
        runFor(1500);
        // The overlay's first child shows the masked frame; its width equals a saved frame's, so
        // it shows the down-sampled image.
        ImageView shown = (ImageView) overlay().getChildAt(0);
        Bitmap first = ((BitmapDrawable) shown.getDrawable()).getBitmap();
        assertEquals(lastFrame().getWidth(), first.getWidth());
        assertTrue(masked(first, textRect(activity.textField)));
        activity.textField.setText("5500 0000 0000 0004");
        runFor(1500);
        // A later frame replaces the shown bitmap with a new object.
        assertNotSame(first, ((BitmapDrawable) shown.getDrawable()).getBitmap());
    }

    private ViewGroup overlay() {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof com.mitetia.mobileReplay.visualizer.MaskingVisualizationController) return (ViewGroup) decor.getChildAt(i);
        }
        throw new AssertionError("no masking overlay on the activity");
    }

    /** Robolectric's WebView has no engine: this one takes the frame it is given, as an engine would, and shows pages at scale 1. */
    static class PageWebView extends WebView {
        PageWebView(android.content.Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            // The measured size is exactly what the parent offers.
            setMeasuredDimension(MeasureSpec.getSize(widthSpec), MeasureSpec.getSize(heightSpec));
        }

        @Override
        protected boolean setFrame(int left, int top, int right, int bottom) {
            return new PrivateAccess().super_setFrame(left, top, right, bottom);
        }

        @Override
        public float getScale() {
            return 1f;
        }
    }

    @Test
    public void registeredWebViewIsMaskedWhereThePageReports() throws Exception {
        activity = launch().get();
        WebView web = new PageWebView(activity);
        LinearLayout layout = new LinearLayout(activity);
        // 200 pixels high with margins, so the WebView sits inside the window and not at its
        // origin.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 200);
        params.setMargins(16, 40, 16, 0);
        layout.addView(web, params);
        activity.setContentView(layout);
        final List<String> appCalls = new ArrayList<String>();
        // The app's own client is passed in; the check after the page finishes shows it still
        // receives onPageFinished.
        ForeSee.registerWebView(web, new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                appCalls.add("finished " + url);
            }
        });
        assertTrue(web.getSettings().getJavaScriptEnabled());

        String url = "https://shop.example.com/checkout";
        // Finishing a page on the installed client reaches the app's client and also loads the
        // masking script as a javascript: URL.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        assertEquals("[finished " + url + "]", appCalls.toString());
        String script = shadowOf(web).getLastLoadedUrl();
        assertTrue(script.startsWith("javascript:") && script.contains("window._4c"));
        assertTrue(script.contains("_4c.init(50);_4c.addExclusionSelector(\"#coupon\");_4c.addInclusionSelector(\".card\");"
                + "_4c.getMaskedInputs(function(arg){masking.setMaskRect(arg);},true);"));

        // The page reports one field at (10,20)-(110,60), as its script would every 50 ms.
        WebViewMaskingInterface page = (WebViewMaskingInterface) shadowOf(web).getJavascriptInterface("masking");
        // Sixty reports 50 ms apart cover three seconds of recording.
        for (int t = 0; t < 3000; t += 50) {
            page.setMaskRect("[{\"left\":10,\"top\":20,\"right\":110,\"bottom\":60}]");
            runFor(50);
        }
        Bitmap frame = lastFrame();
        // Only the reported rect is masked; a rect of the same size just to its right is not.
        assertTrue(masked(frame, inWindow(web, new Rect(10, 20, 110, 60))));
        assertFalse(masked(frame, inWindow(web, new Rect(120, 20, 220, 60))));

        ForeSee.deregisterWebView(web);
        // Deregistering tells the page to stop watching.
        assertEquals("javascript:_4c.stopWatching();", shadowOf(web).getLastLoadedUrl());
        // A last empty report, which is ignored now that the WebView is no longer registered.
        page.setMaskRect("[]");
        runFor(1500);
        // No longer registered: the page's reports are ignored and the whole WebView is masked.
        assertTrue(masked(lastFrame(), inWindow(web, null)));
    }

    @Test
    public void webViewMasksWaitForAReadyAndSteadyPage() {
        // The running session's registry, which registerWebView fills.
        WebViewRegistry registry = RecordingContext.instance().getSessionManager().getWebViewRegistry();
        FrameLayout parent = new FrameLayout(app);
        WebView web = new PageWebView(app);
        parent.addView(web, 200, 100);
        // An exact 300 by 300 measure and layout give the WebView its 200 by 100 frame without a
        // running activity.
        parent.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        parent.layout(0, 0, 300, 300);
        Paint paint = new Paint();
        // Not registered: masked whole, as a plain view.
        assertEquals(new Rect(0, 0, 200, 100), new WebViewMask(web, registry).getRects(paint)[0]);

        ForeSee.registerWebView(web);
        WebViewMask mask = new WebViewMask(web, registry);
        WebViewMaskingInterface page = (WebViewMaskingInterface) shadowOf(web).getJavascriptInterface("masking");
        String field = "[{\"left\":5,\"top\":2,\"right\":30,\"bottom\":40}]";
        // Registered, page not ready (its script has not reported): the frame is skipped.
        assertSame(WebViewMask.SKIP_MASK, mask.getRects(paint)[0]);
        // Ready, but the rects are new (not steady yet): skipped, on every frame until they repeat.
        page.setMaskRect(field);
        // Two calls with no new report in between are still skipped.
        assertSame(WebViewMask.SKIP_MASK, mask.getRects(paint)[0]);
        assertSame(WebViewMask.SKIP_MASK, mask.getRects(paint)[0]);
        // The same rects reported again count as steady, so the reported rect is returned.
        page.setMaskRect(field);
        assertEquals(new Rect(5, 2, 30, 40), mask.getRects(paint)[0]);
        // A new page starts loading: not ready until its script reports.
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://shop.example.com/next", null);
        // The earlier steady rect is not reused once the new page starts.
        assertSame(WebViewMask.SKIP_MASK, mask.getRects(paint)[0]);
    }

    @Test
    public void eachCaptureDurationIsLoggedThroughPerfLogService() throws Exception {
        start();
        runFor(1500);
        // Frames sit in a directory named after the session id, which is matched against each
        // intent's SESSION_ID extra.
        String sessionId = lastFrameFile().getParentFile().getName();
        List<Intent> timings = new ArrayList<Intent>();
        // Started services are queued on the shadow application. The loop drains the queue and
        // keeps only this session's PerfLogService intents.
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            // Only this test's session: recorders of earlier tests may still be running.
            if (PerfLogService.class.getName().equals(i.getComponent().getClassName()) && sessionId.equals(i.getStringExtra("SESSION_ID"))) timings.add(i);
        }
        assertFalse(timings.isEmpty());
        Intent timing = timings.get(0);
        // The first timing is an image capture with a non-negative duration; -1 is only the
        // default for a missing extra.
        assertEquals(OperationType.IMAGE_CAPTURE, timing.getStringExtra("OPERATION_TYPE"));
        assertTrue(timing.getLongExtra("OPERATION_DURATION", -1) >= 0);

        // Logs are cleared so the message read below is the one this service run writes.
        ShadowLog.clear();
        // Runs the service's intent handling synchronously on this one timing.
        Robolectric.buildIntentService(PerfLogService.class, timing).create().handleIntent();
        assertEquals("Operation (Image capture) logged at " + timing.getLongExtra("OPERATION_DURATION", -1) + " ms",
                ShadowLog.getLogsForTag("FORESEE_PERF_LOG").get(0).msg);
    }
}
