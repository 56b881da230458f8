package com.mitetia.mobileReplay.recorder;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.CalendarView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import com.mitetia.mobileReplay.annotations.CustomView;
import com.mitetia.mobileReplay.annotations.IgnoreTouches;
import com.mitetia.mobileReplay.interfaceActivity.InterfaceActivityHandler;
import com.mitetia.mobileReplay.touchTracking.TouchHandler;
import com.mitetia.sdk.instrumentation.ForeSeeGallery;
import com.mitetia.sdk.instrumentation.GlobalActivityListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;

/**
 * Recursively walks the view-hierarchy, looking for views that are clickable/focusable/longClickable/focusableInTouchMode.
 * Will automatically turn off walking mode when finished.
 */
class HierarchyWalker {
    /**
     * The view that walking should begin running against.
     */
    private View rootView;
    /**
     * The root of the walk currently running - and also a state-flag: while a walk is running it's never null.
     * Set to null once the walk reaches that root again.
     */
    private View currentWalkingRoot = null;
    private TouchHandler touchHandler;
    private InterfaceActivityHandler activityHandler;

    private Timer queuedWalkRequestTimer;
    /**
     * When the last walk was started - used to tell whether the walker is still resting.
     */
    private Date timeLastWalkStarted;
    private boolean walkRequestQueued = false;
    private Set<Object> attachedViews;

    /**
     * Views that already have an OnScrollListener attached.
     * We can walk many times, and we might find the same view every time, but we must only register the listener once.
     */
    private Set<Object> attachedScrollViews;
    private Set<Object> attachedTimePickers;
    private Set<Object> attachedDatePickers;
    private Set<Object> attachedViewPagers;
    private Set<Object> attachedGalleries;
    private Set<Object> attachedEditTexts;

    private View.OnTouchListener onTouchListener;

    private GlobalActivityListener activityListener;

    private TimePicker.OnTimeChangedListener onTimeChangedListener;
    private CalendarView.OnDateChangeListener onDateChangedListener;

    private MaskingPolicy maskingPolicy;
    /**
     * Time of the last logged text change, used to throttle text change logging.
     */
    private long textChangeTimeStamp = 0L;
    /**
     * How long, in ms, the walker rests after a walk was started.
     */
    public static final int REST_TIME = 250;
    /**
     * Padding, in pixels, added around every mask.
     */
    public static final int MASK_PADDING = 3;

    HierarchyWalker(View rootView, TouchHandler touchHandler, InterfaceActivityHandler activityHandler, MaskingPolicy maskingPolicy) {
        this.rootView = rootView;
        this.touchHandler = touchHandler;
        this.activityHandler = activityHandler;
        this.maskingPolicy = maskingPolicy;
        this.attachedViews = new HashSet<Object>();
        this.attachedScrollViews = new HashSet<Object>();
        this.attachedTimePickers = new HashSet<Object>();
        this.attachedDatePickers = new HashSet<Object>();
        this.attachedViewPagers = new HashSet<Object>();
        this.attachedGalleries = new HashSet<Object>();
        this.attachedEditTexts = new HashSet<Object>();
        this.cleanUpTasks = new ArrayList<Runnable>();
        this.queuedWalkRequestTimer = new Timer();

        this.timeLastWalkStarted = new Date();

        this.maskingPolicy.setMaskPadding(MASK_PADDING);

        this.dummyPaint = new Paint();
    }

    public void setRootView(View rootView) {
        this.rootView = rootView;

    }

    public void fragmentViewCreated(View fragmentView) {
        walk(fragmentView);
    }

    /**
     * Walks the hierarchy starting at the root view.
     */
    public void walk() {
        // Marking the walk as started before the recursion lets the walk end itself: when the
        // recursion returns to the root, walk(View) sees currentWalkingRoot and switches walking
        // mode off.
        setWalking(true);
        // Masks are rebuilt from scratch on every walk, so views that have left the hierarchy stop
        // being masked.
        clearMasks();
        walk(rootView);
    }

    private void walk(ViewGroup viewGroup) {
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            walk(child);
        }
    }

    public TimePicker.OnTimeChangedListener getOnTimeChangedListener() {
        if (onTimeChangedListener == null)
            onTimeChangedListener = new TimePicker.OnTimeChangedListener() {
                public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                    activityHandler.onScroll();
                }
            };
        return onTimeChangedListener;
    }

    public CalendarView.OnDateChangeListener getOnDateChangedListener() {
        if (onDateChangedListener == null)
            onDateChangedListener = new CalendarView.OnDateChangeListener() {
                public void onSelectedDayChange(CalendarView calendarView, int year, int month, int dayOfMonth) {
                    activityHandler.onScroll();
                }
            };
        return onDateChangedListener;
    }

    /**
     * IgnoreTouches is checked on the view's own class only; an annotation on a superclass is seen
     * only if it is declared inherited.
     */
    private boolean shouldListenToTouchesOnView(View view) {
        boolean taggedToIgnore = view.getClass().isAnnotationPresent(IgnoreTouches.class);

        boolean consumesTouches = view.isClickable() || view.isLongClickable() || view.isFocusable() || view.isFocusableInTouchMode();

        return consumesTouches && !taggedToIgnore;
    }

    /**
     * Children are visited before this view's own CustomView check, masking inspection and
     * end-of-walk test, so the root is handled last and walking mode only ends once the whole tree
     * has been visited.
     */
    private void walk(View view) {
        if (shouldListenToTouchesOnView(view)) {
            //set touch-listener if (!taggedToIgnore && consumesTouches)
            listenToTouchesOnView(view);
        }

        if (view instanceof AbsListView)
            listenToScrollsOnView((AbsListView) view);
        else if (view instanceof ForeSeeGallery)
            listenToScrollsOnForeSeeGallery((ForeSeeGallery) view);
        else if (view instanceof TimePicker)
            listenToChangesOnTimePicker((TimePicker) view);
        else if (view instanceof DatePicker)
            listenToChangesOnDatePicker((DatePicker) view);

        if (view instanceof EditText)
            listenToTextChange((EditText) view);

        // TimePicker, DatePicker and WebView are not descended into, so their inner views get no
        // touch listeners of their own.
        if (view instanceof ViewGroup && !isCompositeControl(view)) {
            walk((ViewGroup) view);
        }

        // A view annotated with CustomView gets the touch handler whether or not it consumes
        // touches.
        if (view.getClass().isAnnotationPresent(CustomView.class)) {
            listenToTouchesOnView(view);
        }
        maskingPolicy.inspectView(view);
        // Only the root set by setWalking(true) ends the walk; if setRootView is called during a
        // walk, the old root still decides when it ends.
        if (view == currentWalkingRoot)
            setWalking(false);
    }

    /**
     * Composite controls are not walked into; their children are left alone.
     */
    private boolean isCompositeControl(View view) {
        return view instanceof TimePicker || view instanceof DatePicker || view instanceof WebView;
    }

    /**
     * Registers the touch handler as View.OnTouchListener on a view.
     */
    private void listenToTouchesOnView(final View view) {
        // The attached sets keep repeated walks from stacking listeners or adding duplicate
        // cleanup tasks; they are emptied only by cleanUp.
        if (!attachedViews.contains(view)) {
            view.setOnTouchListener(touchHandler);
            attachedViews.add(view);
            cleanUpTasks.add(new Runnable() {
                @Override
                public void run() {
                    view.setOnTouchListener(null);
                }
            });
        }
    }

    /**
     * Registers a timePicker.OnTimeChangedListener on a time-picker so that if the user changes time through it - we register an interface activity event.
     */
    private void listenToChangesOnTimePicker(final TimePicker timePicker) {
        if (!attachedTimePickers.contains(timePicker)) {
            timePicker.setOnTimeChangedListener(getOnTimeChangedListener());
            attachedTimePickers.add(timePicker);
            cleanUpTasks.add(new Runnable() {
                @Override
                public void run() {
                    timePicker.setOnTimeChangedListener(null);
                }
            });
        }
    }


    /**
     * Registers the activity handler on a scrollable view so that we can detect scroll events.
     */
    private void listenToScrollsOnView(final AbsListView view) {
        if (!attachedScrollViews.contains(view)) {
            view.setOnScrollListener(activityHandler);
            attachedScrollViews.add(view);
            cleanUpTasks.add(new Runnable() {
                @Override
                public void run() {
                    view.setOnScrollListener(null);
                }
            });
        }
    }

    /**
     * Registers a calendarView.OnDateChangeListener on a DatePicker, so that if the user selects a different date through it, we register an interface activity event.
     */
    private void listenToChangesOnDatePicker(final DatePicker datePicker) {
        //getCalendarView() needs API level 12
        if (!attachedDatePickers.contains(datePicker)) {
            // Pickers on lower API levels, and calendar-mode ones, are not added to
            // attachedDatePickers, so they are checked again, and skipped again, on every walk.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                try {
                    datePicker.getCalendarView().setOnDateChangeListener(getOnDateChangedListener());
                } catch (UnsupportedOperationException e) {
                    return; // a calendar-mode picker (API 21+) has no CalendarView
                }
                attachedDatePickers.add(datePicker);
                cleanUpTasks.add(new Runnable() {
                    @Override
                    public void run() {
                        datePicker.getCalendarView().setOnDateChangeListener(null);
                    }
                });
            }
        }
    }

    private void listenToScrollsOnForeSeeGallery(final ForeSeeGallery view) {
        if (!attachedGalleries.contains(view)) {
            view.setOnScrollListener(activityHandler);
            attachedGalleries.add(view);
            cleanUpTasks.add(new Runnable() {
                @Override
                public void run() {
                    view.setOnScrollListener(null);
                }
            });
        }
    }

    /**
     * Listens to text changes on edit-text views and logs them as masked touches.
     */
    private void listenToTextChange(final EditText view) {
        if (!attachedEditTexts.add(view)) return;

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                //this is when we actually know something has changed.
                long time = new Date().getTime();
                // Changes less than about 5 ms after the last logged one are dropped, so a single
                // edit that fires several callbacks is logged only once. For example, changes at t
                // and t+3 log once, while t+6 logs again.
                if (time - textChangeTimeStamp > 5) {
                    textChangeTimeStamp = time;
                    touchHandler.logMaskedTouch();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }

        };

        view.addTextChangedListener(textWatcher);

        cleanUpTasks.add(new Runnable() {
            @Override
            public void run() {
                view.removeTextChangedListener(textWatcher);
            }
        });
    }


    /**
     * The paint that can be used to calculate masks. This paint is an empty paint and is only used internally. EditTextMask sets its text size, but nothing reads it back.
     */
    private Paint dummyPaint;

    /**
     * A thread-safe way to get the rectangles that should be masked.
     *
     * @return The native and web mask rectangles
     */
    public final synchronized MaskSet getMasks() {
        // Both lists are computed with the same dummy paint; no mask reads it back, so the paint has
        // no effect on the result.
        ArrayList<Rect> rectList = maskingPolicy.getNativeMaskRects(dummyPaint);
        ArrayList<Rect> webRectList = maskingPolicy.getWebMaskRects(dummyPaint);
        Rect[] rects = new Rect[rectList.size()];
        rects = rectList.toArray(rects);
        Rect[] webRects = new Rect[webRectList.size()];
        webRects = webRectList.toArray(webRects);

        // The timestamp is taken when the masks are built, not when any frame is drawn.
        Log.d("FORESEE_EXP_DEBUG", String.format("Got %d native masks and %d  Masks", rects.length, webRects.length));

        return new MaskSet(rects, webRects, new Date().getTime());
    }

    /**
     * Applies masks to the canvas.
     * Equivalent to calling applyRects with a ratio of 1.
     *
     * @param canvas
     */
    public void applyRects(Canvas canvas, Rect[] rects, Paint maskPaint) {

        this.applyRects(canvas, rects, maskPaint, 1f);
    }

    /**
     * Applies masks to the canvas, scaling the given rects in place by the ratio first.
     */
    public void applyRects(Canvas canvas, Rect[] rects, Paint maskPaint, float targetWidthRatio) {
        // Scaling changes the caller's Rect objects in place, and the result is truncated to int.
        // For example, left 101 at ratio 0.5 becomes 50. Reusing the same array scales it a second
        // time.
        if (targetWidthRatio != 1) {
            for (Rect rect : rects) {
                if (rect != null) {
                    if (targetWidthRatio != 1) {
                        rect.top = (int) (rect.top * targetWidthRatio);
                        rect.left = (int) (rect.left * targetWidthRatio);
                        rect.right = (int) (rect.right * targetWidthRatio);
                        rect.bottom = (int) (rect.bottom * targetWidthRatio);
                    }
                    canvas.drawRect(rect, maskPaint);
                }
            }
        } else {
            for (Rect rect : rects) {
                if (rect != null) {
                    canvas.drawRect(rect, maskPaint);
                }
            }
        }
    }


    /**
     * Remove all the current masks.
     */
    void clearMasks() {
        maskingPolicy.clearMasks();
    }


    /**
     * The runnables to execute when this is being cleaned-up.
     * HierarchyWalker is going to add a runnable every time it attaches a listener to the view-hierarchy, something that later needs to be removed.
     */
    private List<Runnable> cleanUpTasks;

    /**
     * Should remove all listeners, and anything else, so the view hierarchy is just the way the app programmer expects it to be.
     */
    void cleanUp() {
        Log.v("FORESEE_CAPTURE", String.format("Executing %d cleanup tasks", cleanUpTasks.size()));
        // Every task runs before the list is cleared, so each listener is removed once and cleanUp
        // can be called again safely.
        for (Runnable cleanUpTask : cleanUpTasks) {
            cleanUpTask.run();
        }
        cleanUpTasks.clear();

        // Only the masks of this hierarchy go; the app's maskView/unmaskView lists outlive a detach.
        clearMasks();

        // attachedViewPagers is not emptied here.
        attachedViews.clear();
        attachedScrollViews.clear();
        attachedTimePickers.clear();
        attachedGalleries.clear();
        attachedDatePickers.clear();
        attachedEditTexts.clear();

    }

    /**
     * @return true while less than REST_TIME ms have passed since the last walk was started.
     */
    boolean isResting() {
        // With REST_TIME 250, a walk started at t=1000 keeps the walker resting until t=1250.
        return (new Date().getTime() < timeLastWalkStarted.getTime() + REST_TIME);
    }

    /**
     * @return true if and only if the walker is busy running a walk.
     */
    boolean isWalking() {
        return currentWalkingRoot != null;
    }

    /**
     * Sets the walking mode, either on or off.
     *
     * @param walkingMode
     */
    void setWalking(boolean walkingMode){
        if (walkingMode) {
            currentWalkingRoot = rootView;
            timeLastWalkStarted = new Date();
        } else
            currentWalkingRoot = null;
    }

    /**
     * @return true if and only if a walk can be requested.
     */
    boolean isReady() {
        return !isWalking() && !isResting();
    }
}
