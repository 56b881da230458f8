/*
 * Hosts the replay state machine: every app, activity, timer, network and user event is handed to
 * the current ReplaySessionState while holding this object's monitor, and the states call back
 * through the SessionStateContext methods to begin, end, abort and submit sessions. Session data
 * moves through the repository, and the background work goes through jobs on the job queue, which
 * run in the order they are queued. Callbacks from other threads (the recorder's storage reports,
 * the blacklist check, the task queue) take the same monitor before they reach the state.
 * setDependencies must run before anything touches the recorder, because it is what creates the
 * recorder.
 */
package com.mitetia.mobileReplay.session;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.WindowManager;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.mitetia.mobileReplay.data.PersistenceException;
import com.mitetia.mobileReplay.data.SessionRepository;
import com.mitetia.mobileReplay.domain.Session;
import com.mitetia.mobileReplay.domain.SessionGroup;
import com.mitetia.mobileReplay.http.BlacklistCallback;
import com.mitetia.mobileReplay.http.BlacklistCheck;
import com.mitetia.mobileReplay.http.FsServiceClient;
import com.mitetia.mobileReplay.jobQueue.DeactivateRecordingJob;
import com.mitetia.mobileReplay.jobQueue.DeleteSessionJob;
import com.mitetia.mobileReplay.jobQueue.EndSessionJob;
import com.mitetia.mobileReplay.jobQueue.JobQueueService;
import com.mitetia.mobileReplay.jobQueue.AbstractQueueableSessionJob;
import com.mitetia.mobileReplay.recorder.MaskingPolicy;
import com.mitetia.mobileReplay.recorder.ScreenRecorder;
import com.mitetia.mobileReplay.recorder.WebViewRegistry;
import com.mitetia.mobileReplay.recorder.WhitelistMaskingPolicy;
import com.mitetia.mobileReplay.tasks.SessionTaskQueue;
import com.mitetia.sdk.events.ReplayEventObserver;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Owns the replay session state machine: feeds the current {@link ReplaySessionState} every
 * application, activity, session, blacklist, storage, submission and crash event, and carries out
 * what the states ask through {@link SessionStateContext}.
 */
public class SessionManager implements SessionStateContext, Application.ActivityLifecycleCallbacks, ScreenRecorder.StorageListener {

    private final Application application;
    private final SessionRepository repository;
    private final JobQueueService jobQueueService;
    private final BlacklistCheck blacklistCheck;
    /**
     * Used only to build the ScreenRecorder in setDependencies.
     */
    private final float sampleRate;
    private final WindowManager windowManager;
    /**
     * This and maskingPolicy stay null until setDependencies has run.
     */
    private ScreenRecorder recorder;
    private MaskingPolicy maskingPolicy;
    /**
     * Storage reports are posted through this, so the state handles them on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A copy-on-write list, so addObserver needs no lock while the loops below iterate it.
     */
    private final List<ReplayEventObserver> observers = new CopyOnWriteArrayList<ReplayEventObserver>();

    private FsServiceClient serviceClient;
    private WebViewRegistry webViewRegistry;

    /**
     * Stays null until setCid is called; it is read when the blacklist check is made and when
     * SubmitGroupJob builds its queue.
     */
    private String cid;
    /**
     * Starts as Pending and is replaced in start() by the persisted state when one exists.
     */
    private ReplaySessionState state = new Pending();
    /**
     * The id of the current group; initSessionGroup replaces it with a new random UUID.
     */
    private String groupId;
    /**
     * The open session, or null between sessions; each method that closes it clears this field
     * before doing anything else.
     */
    private Session session;
    /**
     * The group whose submission is in flight. onSubmissionCompleted reads it, because groupId may
     * already point to a newer group.
     */
    private String submittedGroupId;
    /**
     * The running submission queue. It is cleared when submission completes, and SubmitGroupJob
     * checks it so one group is not started twice.
     */
    private SessionTaskQueue taskQueue;
    /**
     * The last resumed activity, or null after it pauses; reactivate() passes it to the state.
     */
    private Activity currentActivity;
    /**
     * The number of activities created minus the number destroyed.
     */
    private int liveActivities;
    /**
     * Guards both directions, because Android throws when a receiver that is not registered is
     * unregistered.
     */
    private boolean storageReceiverRegistered;

    private final BroadcastReceiver storageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.w("FORESEE_DATA_CAPS", "Device storage low");
            // Low device storage takes the same main-thread path as the recorder's own storage
            // report.
            onStorageExceeded();
        }
    };

    @Inject
    public SessionManager(final Application application, final SessionRepository repo, final JobQueueService jqs, final BlacklistCheck blacklistCheck, @Named("downSampleRatio") final float sampleRate, final WindowManager windowManager) {
        this.application = application;
        this.repository = repo;
        this.jobQueueService = jqs;
        this.blacklistCheck = blacklistCheck;
        this.sampleRate = sampleRate;
        this.windowManager = windowManager;
    }

    /**
     * Called by Guice after the constructor; builds the masking policy and the recorder.
     */
    @Inject
    public void setDependencies(WebViewRegistry webViewRegistry, FsServiceClient serviceClient) {
        this.webViewRegistry = webViewRegistry;
        this.serviceClient = serviceClient;
        // The policy is given the same registry that getWebViewRegistry exposes.
        this.maskingPolicy = new WhitelistMaskingPolicy(webViewRegistry);
        this.recorder = new ScreenRecorder(application, repository, jobQueueService, sampleRate, windowManager, maskingPolicy);
        // Lets the recorder's storage reports reach onStorageExceeded and onStorageError.
        this.recorder.setStorageListener(this);
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public ScreenRecorder getRecorder() {
        return recorder;
    }

    public MaskingPolicy getMaskingPolicy() {
        return maskingPolicy;
    }

    public WebViewRegistry getWebViewRegistry() {
        return webViewRegistry;
    }

    /**
     * Restores the persisted state and session group, hooks the crash handler and tells the state
     * that the application started.
     */
    public synchronized void start() {
        ReplaySessionState restored = repository.retrieveSessionState();
        // Null means nothing was persisted, so the machine stays in Pending.
        if (restored != null) {
            state = restored;
        }
        groupId = repository.retrieveSessionGroupId();
        if (groupId == null) {
            // The new id is only held in memory here.
            initSessionGroup();
        }
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // The handler chains to the previous one, so the default crash handling still runs after
        // the current state has reacted.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread thread, Throwable throwable) {
                try {
                    onApplicationCrash();
                } catch (RuntimeException e) {
                    Log.e("FORESEE_CAPTURE", "Could not abort the session", e);
                }
                if (previous != null) previous.uncaughtException(thread, throwable);
            }
        });
        Log.d("FORESEE_CAPTURE", String.format("Starting in %s", state.getClass().getSimpleName()));
        // The restored state is entered directly rather than through setState, so no onExitedState
        // call and no persistence write happen here.
        state.onEnteredState(this);
        state.onApplicationStarted(application, this);
    }

    // events fed to the current state

    public synchronized void onActivityResumed(Activity activity) {
        // Set before the state sees the event, so a state that reacts here reads the same activity
        // that reactivate() would pass.
        currentActivity = activity;
        state.onActivityResumed(activity, this);
    }

    public synchronized void onActivityPaused(Activity activity) {
        // Cleared only if it is the stored activity; a late pause of an older activity after a
        // newer one resumed leaves the newer one in place.
        if (currentActivity == activity) currentActivity = null;
        state.onActivityPaused(activity, this);
    }

    public synchronized void onSessionStarted() {
        state.onSessionStarted(application, this);
    }

    public synchronized void onTimeout() {
        state.onTimeout(application, this);
    }

    public synchronized void onNetworkConnected() {
        state.onNetworkConnected(this);
    }

    public synchronized void submit() {
        state.onSubmit(this);
    }

    public synchronized void deactivate() {
        state.onDeactivate(this);
    }

    public synchronized void reactivate() {
        state.onReactivated(this, currentActivity);
    }

    public synchronized void disable() {
        state.onDisabled(application, this);
    }

    public synchronized void enable() {
        state.onEnable(this);
    }

    synchronized void onApplicationCrash() {
        state.onApplicationCrash(this);
    }

    public synchronized boolean isEnabled() {
        // Every state except Disabled counts as enabled, including Pending.
        return !(state instanceof Disabled);
    }

    public synchronized boolean isPendingReactivation() {
        return state instanceof PendingReactivation;
    }

    public synchronized boolean isRecording() {
        // Both conditions are needed. For example, in Recording with the recorder detached, this
        // returns false.
        return (state instanceof Recording || state instanceof PendingSubmission) && recorder.isAttached();
    }

    public synchronized ReplaySessionState getState() {
        return state;
    }

    public synchronized String getSessionGroupId() {
        return groupId;
    }

    public void addObserver(ReplayEventObserver observer) {
        observers.add(observer);
    }

    // ScreenRecorder.StorageListener, called off the UI thread

    @Override
    public void onStorageExceeded() {
        // The state and recorder.getActivity() are read when the runnable runs, not when the
        // report arrives.
        mainHandler.post(new Runnable() {
            public void run() {
                synchronized (SessionManager.this) {
                    state.onStorageExceededDuringSession(SessionManager.this, recorder.getActivity());
                }
            }
        });
    }

    @Override
    public void onStorageError(final String errorGroupId, final String errorSessionId) {
        mainHandler.post(new Runnable() {
            public void run() {
                synchronized (SessionManager.this) {
                    state.onStorageErrorDuringSession(SessionManager.this, recorder.getActivity(), jobQueueService, errorGroupId, errorSessionId);
                }
            }
        });
    }

    // SessionStateContext

    @Override
    public synchronized void setState(ReplaySessionState newState) {
        Log.d("FORESEE_CAPTURE", String.format("Replay state %s -> %s", state.getClass().getSimpleName(), newState.getClass().getSimpleName()));
        // Order: exit the old state, note whether it persisted, swap, enter the new state, then
        // write. If the old state persisted and the new one does not, Pending is written so that a
        // restart does not restore the old state. If neither persists, nothing is written.
        state.onExitedState(this);
        boolean persisted = state.shouldPersist();
        state = newState;
        newState.onEnteredState(this);
        if (persisted || newState.shouldPersist()) {
            repository.persistSessionState(newState.shouldPersist() ? newState : new Pending());
        }
    }

    @Override
    public void requestBeginSession() {
        // Not synchronized. The answer may arrive later on another thread, and it is delivered to
        // whatever state is current by then, which need not be the state that asked.
        blacklistCheck.check(cid, new BlacklistCallback() {
            public void blacklistServiceCallback(boolean blacklisted) {
                synchronized (SessionManager.this) {
                    state.onBlacklistReturned(SessionManager.this, blacklisted);
                }
            }

            public void blacklistUnavailable() {
                synchronized (SessionManager.this) {
                    state.onBlacklistUnreachable(SessionManager.this);
                }
            }
        });
    }

    @Override
    public synchronized boolean beginSession() {
        // When the repository refuses a start, no session exists and the calling state receives
        // false.
        if (!repository.requestSessionStart(true)) {
            Log.w("FORESEE_DATA_CAPS", "Session not started: storage limit reached");
            return false;
        }
        session = new Session(groupId, UUID.randomUUID().toString(), System.currentTimeMillis());
        repository.updateSessionGroup(session);
        // Tags the recorder with the new ids so that its events belong to this session.
        recorder.setSession(groupId, session.getSessionId());
        Log.d("FORESEE_CAPTURE", String.format("Session %s/%s begun", groupId, session.getSessionId()));
        return true;
    }

    /**
     * Writes the session's events and queues the job that merges and packages them.
     */
    @Override
    public synchronized void endSession() {
        Session ended = session;
        // A silent no-op when no session is open, so submitSessionGroup can call it
        // unconditionally.
        if (ended == null) return;
        session = null;
        String endedGroup = ended.getGroupId();
        String endedId = ended.getSessionId();
        // Untagged before the events are taken, so nothing new is tagged with the ended session
        // afterwards.
        recorder.setSession(null, null);
        try {
            repository.persistSessionEvents(endedGroup, endedId, recorder.takeEvents(endedGroup, endedId));
            jobQueueService.enqueueJob(new EndSessionJob(endedGroup, endedId));
            Log.d("FORESEE_CAPTURE", String.format("Session %s/%s ended", endedGroup, endedId));
        } catch (PersistenceException e) {
            Log.e("FORESEE_DATA_CAPS", "Could not write the session events; session deleted", e);
            // On a write failure the session is deleted and removed from the group, so
            // SubmitGroupJob will not list it.
            jobQueueService.enqueueJob(new DeleteSessionJob(endedGroup, endedId));
            repository.removeSessionFromGroup(ended);
        }
    }

    /**
     * Drops the session and its data at once (the process is going down).
     */
    @Override
    public synchronized void abortSession() {
        Session aborted = session;
        if (aborted == null) return;
        session = null;
        recorder.setSession(null, null);
        // The buffered events are taken and discarded.
        recorder.takeEvents(aborted.getGroupId(), aborted.getSessionId());
        repository.removeSessionFromGroup(aborted);
        // the frame jobs already queued for it write to its folders: delete them again behind those
        jobQueueService.enqueueJob(new DeleteSessionJob(aborted.getGroupId(), aborted.getSessionId()));
    }

    /**
     * Queues the submission of every session of the group behind the jobs already queued, so each
     * session is packaged before it is sent.
     */
    @Override
    public synchronized void submitSessionGroup() {
        // Ending first queues the open session's EndSessionJob ahead of SubmitGroupJob, so the
        // session is packaged before it is sent.
        endSession();
        final String submitGroup = groupId;
        // Captured here because groupId can be replaced before submission completes.
        submittedGroupId = submitGroup;
        jobQueueService.enqueueJob(new SubmitGroupJob(submitGroup));
    }

    @Override
    public synchronized void resumeSubmissionQueue() {
        // An in-memory queue is reused only if it belongs to the current group; otherwise the
        // persisted one is loaded. After a restart taskQueue is null, so it is always loaded.
        if (taskQueue == null || !taskQueue.getGroupId().equals(groupId)) {
            taskQueue = repository.loadTaskQueue(groupId);
        }
        submittedGroupId = groupId;
        if (taskQueue == null) {
            // Nothing is stored for the group, so the queue is rebuilt from the group's sessions
            // behind the jobs already queued.
            jobQueueService.enqueueJob(new SubmitGroupJob(groupId));
            return;
        }
        startTaskQueue(taskQueue);
    }

    private void startTaskQueue(SessionTaskQueue queue) {
        queue.start(serviceClient, repository, new SessionTaskQueue.Listener() {
            public void onSubmissionComplete() {
                synchronized (SessionManager.this) {
                    // Cleared before the state hears of completion, so a later resume or
                    // SubmitGroupJob builds or loads a fresh queue.
                    taskQueue = null;
                    state.onSubmissionComplete(SessionManager.this);
                }
            }
        });
    }

    @Override
    public synchronized void initSessionGroup() {
        // The previous id is lost, so callers must queue any job for the old group before calling
        // this.
        groupId = UUID.randomUUID().toString();
    }

    @Override
    public synchronized void registerStorageReceiver() {
        if (!storageReceiverRegistered) {
            application.registerReceiver(storageReceiver, new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW));
            storageReceiverRegistered = true;
        }
    }

    @Override
    public synchronized void unregisterStorageReceiver() {
        if (storageReceiverRegistered) {
            application.unregisterReceiver(storageReceiver);
            storageReceiverRegistered = false;
        }
    }

    @Override
    public void onSubmissionCompleted() {
        // Not synchronized, and it uses the submitted group rather than the current one.
        repository.removeSessionGroup(submittedGroupId);
        for (ReplayEventObserver observer : observers) {
            observer.onSubmissionCompleted(submittedGroupId);
        }
    }

    @Override
    public void detach(Activity activity) {
        recorder.detach();
    }

    @Override
    public void attach(Activity activity) {
        recorder.attach(activity);
    }

    @Override
    public void onReactivated() {
        for (ReplayEventObserver observer : observers) {
            observer.onRecordingReactivated();
        }
    }

    @Override
    public void onInterfaceActivity() {
        recorder.onInterfaceActivity();
    }

    /**
     * Stops capture, drops the open session and deletes everything stored.
     */
    @Override
    public synchronized void onDeactivateRecording() {
        // Capture stops before the session is dropped, so no event is tagged after this point.
        recorder.detach();
        Session dropped = session;
        session = null;
        recorder.setSession(null, null);
        if (dropped != null) {
            recorder.takeEvents(dropped.getGroupId(), dropped.getSessionId());
        }
        deleteAllSessionData();
        for (ReplayEventObserver observer : observers) {
            observer.onRecordingDeactivated();
        }
    }

    @Override
    public synchronized void deleteAllSessionData() {
        DeactivateRecordingJob job = new DeactivateRecordingJob();
        // The job receives the old id before initSessionGroup replaces it. Reversing the order
        // would make the job target the new, empty group.
        job.setGroupId(groupId);
        jobQueueService.enqueueJob(job);
        initSessionGroup();
    }

    // Application.ActivityLifecycleCallbacks

    @Override
    public synchronized void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        liveActivities++;
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public synchronized void onActivityDestroyed(Activity activity) {
        // the app is left once its last activity is finished; an activity that finishes as it
        // starts another is not the last
        if (--liveActivities == 0 && activity.isFinishing()) {
            // Example: A starts B and finishes, so B is created (count 2) and then A is destroyed
            // (count 1), and there is no exit. A rotation destroys the last activity with
            // isFinishing false, so the count drops to 0 without an exit and then returns to 1.
            state.onApplicationExited(application, this);
        }
    }

    /**
     * Starts the submission of a group once the jobs queued before it (its sessions' end) ran.
     */
    private class SubmitGroupJob extends AbstractQueueableSessionJob {

        SubmitGroupJob(String groupId) {
            // The job has no session id.
            super(groupId, null);
        }

        public String getDescription() {
            return String.format("[groupId => %s]", groupId);
        }

        public void execute(Application app, SessionRepository sessionRepository) {
            synchronized (SessionManager.this) {
                // Skips when a queue for this group is already running, for instance one started
                // by resumeSubmissionQueue. The lock is released while the queue is built, so
                // repository reads do not block events.
                if (taskQueue != null && taskQueue.getGroupId().equals(groupId)) return;
            }
            SessionTaskQueue queue = new SessionTaskQueue(groupId);
            SessionGroup group = sessionRepository.retrieveSessionGroup();
            // When the stored group is missing or has another id, the queue is started with no
            // sessions.
            if (group != null && groupId.equals(group.getId())) {
                for (Session groupSession : group.getSessions()) {
                    // cid is read when the job runs, not when it was queued.
                    queue.addSession(groupSession.getSessionId(), cid);
                }
            }
            synchronized (SessionManager.this) {
                taskQueue = queue;
            }
            // Called outside the monitor; completion comes back through the listener in
            // startTaskQueue.
            startTaskQueue(queue);
        }

        public String getShortDescription() {
            return "Submit session group";
        }
    }
}
