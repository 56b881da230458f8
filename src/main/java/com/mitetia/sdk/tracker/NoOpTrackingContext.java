/*
 * Every override has an empty body. The no-argument constructor leaves preferences and
 * configuration null, and getConfiguration, which is not overridden, returns null.
 */
package com.mitetia.sdk.tracker;

import android.app.Activity;
import android.app.Application;

import com.mitetia.sdk.events.TriggerEventObserver;

/**
 * The tracker of the no-op facade: nothing is counted, shown or reported, and there is no
 * configuration.
 */
public class NoOpTrackingContext extends TrackingContext {

    /**
     * The observer is discarded, so no observer is ever notified.
     */
    @Override
    public void addObserver(TriggerEventObserver observer) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void applicationLaunched() {
    }

    @Override
    public void applicationExited() {
    }

    @Override
    public void incrementSignificantEventsCountWithKey(String key) {
    }

    @Override
    public void checkState() {
    }

    @Override
    public void triggerInvitation(String surveyId) {
    }

    @Override
    public void triggerSurvey(String surveyId) {
    }

    @Override
    public void resetAll() {
    }

    @Override
    public void setRespondentId(String respondentId) {
    }

    /**
     * Debug logging is not switched on; the inherited flag stays false.
     */
    @Override
    public void initLogging(Application application) {
    }
}
