/*
 * Makes SessionManager usable as an Android activity lifecycle listener, with Guice building it
 * and every dependency passed unchanged to the superclass; its lifecycle callback methods are
 * inherited.
 */
package com.mitetia.mobileReplay.session;

import android.app.Application;
import android.view.WindowManager;

import com.mitetia.mobileReplay.data.SessionRepository;
import com.mitetia.mobileReplay.http.BlacklistCheck;
import com.mitetia.mobileReplay.jobQueue.JobQueueService;
import com.google.inject.Inject;
import com.google.inject.name.Named;

class SessionManager14 extends SessionManager implements Application.ActivityLifecycleCallbacks {

    /**
     * Guice needs a float bound under the name downSampleRatio for this injection to succeed.
     */
    @Inject
    public SessionManager14(final Application application, final SessionRepository repo, final JobQueueService jqs, final BlacklistCheck blacklistCheck, @Named("downSampleRatio") final float sampleRate, final WindowManager windowManager) {
        super(application, repo, jqs, blacklistCheck, sampleRate, windowManager);
    }


}
