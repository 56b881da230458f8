/*
 * Tracks whether an app session is live from activity start, resume and pause calls, using a state
 * object swapped through setState. A pause can schedule a 2000 ms inactivity timeout, and a later
 * resume cancels it by replacing the Timer. State changes and timeout handling all run under this
 * object's lock. Session start and end are published as LifecycleEvents and then passed to the
 * weakly held observers.
 */
package com.mitetia.sdk.stateTracking;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.mitetia.sdk.events.EventPublisher;
import com.mitetia.sdk.events.EventPublisherImpl;
import com.mitetia.sdk.events.EventSubscriberImpl;
import com.mitetia.sdk.events.LifecycleEvent;
import com.mitetia.sdk.session.SessionEventObserver;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class StateManager extends EventSubscriberImpl implements SessionStateContext {
    private TrackingSessionState trackingSessionState;
    private EventPublisher publisher;
    private Timer inactivityTimer;
    /**
     * Weak references, so an observer that is otherwise unreachable is skipped; cleared entries
     * are never pruned.
     */
    private List<WeakReference<SessionEventObserver>> observers;

    public StateManager(Application application) {
        super(application);
        // Starts pending, so the first activity start or resume announces a session.
        trackingSessionState = new SessionPending();
        inactivityTimer = new Timer();
        observers = new ArrayList<WeakReference<SessionEventObserver>>();
        publisher = new EventPublisherImpl(application);
    }

    public void onApplicationStarted(Application application) {
    }

    /**
     * Registers a SessionEventObserver for session events.
     */
    public synchronized void addSessionEventObserver(SessionEventObserver observer) {
        observers.add(new WeakReference<SessionEventObserver>(observer));
    }

    /**
     * Unregisters a SessionEventObserver.
     */
    public synchronized boolean removeSessionEventObserver(SessionEventObserver observer) {
        // Removes only the first matching entry and returns false when none matches.
        for (WeakReference<SessionEventObserver> o : observers) {
            if (o.get() != null) {
                if (o.get() == observer) {
                    return observers.remove(o);
                }
            }
        }
        return false;
    }

    public synchronized void onActivityStarted(Activity activity) {
        trackingSessionState.onActivityStarted(this);
    }

    /**
     * The Timer is cancelled before the state sees the resume. Example: pause at 0 ms and resume
     * at 1500 ms drops the timeout and goes paused to started with no events. A resume at 2500 ms
     * finds the session already ended and pending, so it starts a new one.
     */
    public synchronized void onActivityResumed(Activity activity) {
        Log.d("FORESEE_SDK_COMMON", String.format("onActivityResumed (%s)", activity.toString()));
        resetTimer();
        trackingSessionState.onActivityResumed(this);
    }

    public synchronized void onActivityPaused(final Activity activity) {
        Log.d("FORESEE_SDK_COMMON", String.format("onActivityPaused (%s)", activity.toString()));
        trackingSessionState.onActivityPaused(this);
        final SessionStateContext context = this;
        // The timeout is scheduled only if the activity still has window focus or is finishing at
        // pause time; otherwise the session stays paused until a resume.
        if (activity.hasWindowFocus() || activity.isFinishing()) {
            inactivityTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // This runs on the Timer thread, so it takes the same lock as the lifecycle
                    // calls: a resume that ran first leaves a started session, which ignores it.
                    synchronized (StateManager.this) {
                        trackingSessionState.onSessionTimeout(context);
                    }
                }
            }, 2000);
        }
    }

    /**
     * Unsynchronized; states call it from within the synchronized lifecycle methods or the
     * timeout's lock.
     */
    public void setState(TrackingSessionState targetState) {
        trackingSessionState = targetState;
    }

    /**
     * Publishes the lifecycle event before notifying observers.
     */
    public void sessionStarted() {
        publisher.publishEvent(new LifecycleEvent(LifecycleEvent.EventType.SESSION_STARTED));
        for (WeakReference<SessionEventObserver> observer : observers) {
            if (observer.get() != null) {
                observer.get().sessionStarted();
            }
        }
    }

    public void sessionEnded() {
        publisher.publishEvent(new LifecycleEvent(LifecycleEvent.EventType.SESSION_ENDED));
        for (WeakReference<SessionEventObserver> observer : observers) {
            if (observer.get() != null) {
                observer.get().sessionEnded();
            }
        }
    }

    /**
     * A cancelled Timer cannot schedule again, so a fresh one replaces it; cancelling discards any
     * pending timeout.
     */
    private void resetTimer() {
        if (inactivityTimer != null) {
            inactivityTimer.cancel();
        }
        inactivityTimer = new Timer();
    }
}
