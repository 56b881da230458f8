/*
 * Holds one process-wide recorder that wires session replay together when the application is
 * created. A RoboGuice injector provides single shared instances of storage, capacity, bandwidth,
 * job queue and HTTP client, plus one web-view registry. The manager taken from it is linked to
 * activity lifecycle callbacks, to network-change broadcasts and to the SDK's session events.
 * After that, every call is passed to the manager, its recorder, its masking policy or its
 * web-view registry. Most of these calls dereference the manager, so onApplicationCreated must run
 * before them.
 */
package com.mitetia.mobileReplay;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.inject.AbstractModule;
import com.google.inject.Injector;
import com.google.inject.Singleton;
import com.google.inject.name.Names;
import com.mitetia.mobileReplay.data.BandwidthMonitor;
import com.mitetia.mobileReplay.data.BandwidthMonitorImpl;
import com.mitetia.mobileReplay.data.CapacityMonitor;
import com.mitetia.mobileReplay.data.CapacityMonitorImpl;
import com.mitetia.mobileReplay.data.SessionRepository;
import com.mitetia.mobileReplay.data.SessionRepositoryImpl;
import com.mitetia.mobileReplay.http.BlacklistCheck;
import com.mitetia.mobileReplay.http.FsServiceClient;
import com.mitetia.mobileReplay.http.FsServiceClientImpl;
import com.mitetia.mobileReplay.jobQueue.JobQueueService;
import com.mitetia.mobileReplay.jobQueue.JobQueueServiceImpl;
import com.mitetia.mobileReplay.receivers.ConnectivityChangeEventReceiver;
import com.mitetia.mobileReplay.recorder.WebViewRegistry;
import com.mitetia.mobileReplay.recorder.WebViewRegistryImpl;
import com.mitetia.mobileReplay.session.SessionManager;
import com.mitetia.mobileReplay.session.SessionManagerFactory;
import com.mitetia.mobileReplay.session.SessionManagerFactoryImpl;
import com.mitetia.sdk.ForeSee;
import com.mitetia.sdk.events.EventSubscriberImpl;
import com.mitetia.sdk.events.LifecycleEvent;
import com.mitetia.sdk.events.ReplayEventObserver;

import java.lang.ref.WeakReference;
import java.util.List;

import roboguice.RoboGuice;

/**
 * The recording module: builds the injector, the session manager and its receivers when the
 * application is created, and passes the facade's calls on to them.
 */
public class RecordingContext implements RecordingModule {

    /** Frames are stored at this fraction of the screen's size. */
    public static final float DOWN_SAMPLE_RATIO = 0.5f;

    /**
     * Created lazily by instance() under the class lock, and then returned unchanged for the rest
     * of the process.
     */
    private static RecordingContext instance;

    /**
     * Read only in onApplicationCreated, where it is copied to the recorder.
     */
    private boolean perfLogging;
    /**
     * Kept so that a value set before the manager exists can still be applied when the manager is
     * built.
     */
    private boolean maskingDebug;
    /**
     * Null until onApplicationCreated has run.
     */
    private SessionManager manager;
    /** True when the manager hears activity events from the lifecycle callbacks itself. */
    private boolean lifecycleCallbacks;

    /**
     * Protected, so outside this package and its subclasses instances come only from instance().
     */
    protected RecordingContext() {
    }

    /**
     * Both overloads lock the class, so concurrent first calls share one object. The masking flag
     * goes through setMaskingDebugEnabled so that it also reaches a manager that already exists.
     * perfLogging is only stored, and takes effect in onApplicationCreated.
     */
    public static synchronized RecordingContext instance(boolean perfLogging, boolean maskingDebug) {
        RecordingContext context = instance();
        context.perfLogging = perfLogging;
        context.setMaskingDebugEnabled(maskingDebug);
        return context;
    }

    public static synchronized RecordingContext instance() {
        if (instance == null) {
            instance = new RecordingContext();
        }
        return instance;
    }

    public void onApplicationCreated(Application app, String clientId) {
        // Built before the injector from the SDK configuration and bound as an instance, so every
        // class that injects a WebViewRegistry gets this one object.
        final WebViewRegistry webViewRegistry = new WebViewRegistryImpl(ForeSee.getConfiguration().getWebViewMaskingConfig());
        // Installs the application's base injector: RoboGuice's default module plus the bindings
        // below.
        RoboGuice.setBaseApplicationInjector(app, RoboGuice.DEFAULT_STAGE, RoboGuice.newDefaultRoboModule(app), new AbstractModule() {
            @Override
            protected void configure() {
                // Singleton scope gives each of these one instance per injector, so state such as
                // the capacity estimate is shared by every class that uses it. The factory binding
                // has no scope, so each lookup may make a new factory.
                bind(SessionRepository.class).to(SessionRepositoryImpl.class).in(Singleton.class);
                bind(CapacityMonitor.class).to(CapacityMonitorImpl.class).in(Singleton.class);
                bind(BandwidthMonitor.class).to(BandwidthMonitorImpl.class).in(Singleton.class);
                bind(JobQueueService.class).to(JobQueueServiceImpl.class).in(Singleton.class);
                bind(FsServiceClient.class).to(FsServiceClientImpl.class).in(Singleton.class);
                bind(BlacklistCheck.class).in(Singleton.class);
                bind(SessionManagerFactory.class).to(SessionManagerFactoryImpl.class);
                bind(WebViewRegistry.class).toInstance(webViewRegistry);
                // WindowManager is bound by RoboGuice's default module
                bindConstant().annotatedWith(Names.named("downSampleRatio")).to(DOWN_SAMPLE_RATIO);
            }
        });
        Injector injector = RoboGuice.getBaseApplicationInjector(app);
        // One manager for this client id, built with the recorder flags stored so far.
        manager = injector.getInstance(SessionManagerFactory.class).createManager(clientId);
        manager.getRecorder().setPerfLogging(perfLogging);
        manager.getRecorder().setMaskingDebugEnabled(maskingDebug);
        // Activity lifecycle callbacks exist from API 14. There the manager, registered as the
        // callback, hears activity events itself, and the flag makes onActivityResumed and
        // onActivityPaused skip theirs so each event reaches it once. On older versions the
        // facade's forwarding is the only path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            app.registerActivityLifecycleCallbacks(manager);
            lifecycleCallbacks = true;
        }
        // The receiver gets the shared bandwidth monitor, the manager and the connectivity
        // service. The filter admits general connectivity changes and Wi-Fi network state changes.
        ConnectivityChangeEventReceiver connectivityReceiver = new ConnectivityChangeEventReceiver(injector.getInstance(BandwidthMonitor.class));
        connectivityReceiver.setDependencies(manager, (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        IntentFilter networkFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        networkFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        app.registerReceiver(connectivityReceiver, networkFilter);
        // Not kept in any field here. SESSION_STARTED starts a session in the manager,
        // SESSION_ENDED is handled as a timeout, and every other event type is ignored.
        new EventSubscriberImpl(app) {
            @Override
            public void onEvent(LifecycleEvent event) {
                if (event.getEventType() == LifecycleEvent.EventType.SESSION_STARTED) {
                    manager.onSessionStarted();
                } else if (event.getEventType() == LifecycleEvent.EventType.SESSION_ENDED) {
                    manager.onTimeout();
                }
            }
        };
        // Started last, once its receivers and event handling are in place.
        manager.start();
    }

    public SessionManager getSessionManager() {
        return manager;
    }

    /**
     * Activity starts play no part in replay; resumes attach the recorder.
     */
    public void onActivityStarted(Activity activity) {
    }

    /**
     * Skipped when lifecycle callbacks already deliver this event, so the manager does not see it
     * twice.
     */
    public void onActivityResumed(Activity activity) {
        if (!lifecycleCallbacks) manager.onActivityResumed(activity);
    }

    public void onActivityPaused(Activity activity) {
        if (!lifecycleCallbacks) manager.onActivityPaused(activity);
    }

    /**
     * Goes to the recorder rather than the manager, so fragment views are handled by the same
     * recorder the activity hooks feed.
     */
    public void onFragmentViewCreated(View view) {
        manager.getRecorder().onFragmentViewCreated(view);
    }

    public void onInterfaceActivity() {
        manager.onInterfaceActivity();
    }

    public void submitSessionGroup() {
        manager.submit();
    }

    public String getSessionGroupId() {
        return manager.getSessionGroupId();
    }

    public void deactivateRecording() {
        manager.deactivate();
    }

    public void reactivate() {
        manager.reactivate();
    }

    public boolean isPendingReactivation() {
        return manager.isPendingReactivation();
    }

    public void disableRecording() {
        manager.disable();
    }

    public void enableRecording() {
        manager.enable();
    }

    public boolean isEnabled() {
        return manager.isEnabled();
    }

    public boolean isRecording() {
        return manager.isRecording();
    }

    public void addObserver(ReplayEventObserver observer) {
        manager.addObserver(observer);
    }

    public void maskView(View view) {
        manager.getMaskingPolicy().maskView(view);
    }

    public void unmaskView(View view) {
        manager.getMaskingPolicy().unmaskView(view);
    }

    public List<WeakReference<View>> getMaskedViews() {
        return manager.getMaskingPolicy().getMaskedViews();
    }

    /**
     * The flag is stored even with no manager yet, so onApplicationCreated can apply it. Once the
     * manager exists, the recorder is updated right away as well.
     */
    public void setMaskingDebugEnabled(boolean maskingDebugEnabled) {
        maskingDebug = maskingDebugEnabled;
        if (manager != null) manager.getRecorder().setMaskingDebugEnabled(maskingDebugEnabled);
    }

    public void logPageChange(String pageName) {
        manager.getRecorder().logPageChange(pageName);
    }

    public void setCaptureRate(int millis) {
        manager.getRecorder().setCaptureRate(millis);
    }

    public void resetCaptureRate() {
        manager.getRecorder().resetCaptureRate();
    }

    /**
     * Both overloads and deregisterWebView use the manager's registry.
     */
    public void registerWebView(WebView webView) {
        manager.getWebViewRegistry().registerWebView(webView);
    }

    public void registerWebView(WebView webView, WebViewClient client) {
        manager.getWebViewRegistry().registerWebView(webView, client);
    }

    public void deregisterWebView(WebView webView) {
        manager.getWebViewRegistry().deregisterWebView(webView);
    }
}
