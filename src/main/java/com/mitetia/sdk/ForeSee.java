/*
 * Exposes the SDK as static calls that forward to one shared facade held in instance. start loads
 * or accepts a Configuration, copies the flags set earlier into it, and builds the facade once,
 * with either the recording context or a no-op recording module. Most calls dereference instance
 * without a check, so start must run first. Flags set after start go into the stored config and,
 * where the facade exists, into the facade.
 */
package com.mitetia.sdk;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mitetia.mobileReplay.NoOpRecordingModule;
import com.mitetia.mobileReplay.RecordingContext;
import com.mitetia.sdk.configuration.Configuration;
import com.mitetia.sdk.configuration.ConfigurationLoader;
import com.mitetia.sdk.constants.Values;
import com.mitetia.sdk.internal.ForeSeeFacade;
import com.mitetia.sdk.internal.NoOpForeSeeFacade;
import com.mitetia.sdk.tracker.TrackingContext;

import java.lang.ref.WeakReference;
import java.util.List;

public class ForeSee {

	/**
	 * Null until the first start call builds it. Later start calls leave it unchanged.
	 */
	protected static ForeSeeFacade instance;

	/**
	 * Replaced on every start call, even when the facade is not rebuilt.
	 */
	private static Configuration config;
	/**
	 * These flags may be set before start. start copies the first two into the configuration and
	 * passes the masking flag to the recording context.
	 */
	private static boolean skipPoolingCheckFlag;
	private static boolean debugLogEnabledFlag;
	private static boolean maskingDebugEnabledFlag;

	public static boolean start(Application application) {
		Configuration configuration = ConfigurationLoader.getInstance().loadFromConfigFile(application);
		return ForeSee.start(application, configuration);
	}

	public static boolean start(Application application, Configuration configuration) {
		boolean result = false;
		ForeSee.config = configuration;
		// Flag values set before start overwrite what the loaded configuration carries for these
		// two settings.
		ForeSee.config.setSkipPooling(skipPoolingCheckFlag);
		ForeSee.config.setDebugLoggingEnabled(debugLogEnabledFlag);
		if (application == null) {
			throw new IllegalArgumentException();
		}
		// A second call keeps the existing facade and returns false.
		if (instance == null) {
			// On unsupported versions the facade is a no-op and start returns false.
			if (Build.VERSION.SDK_INT < Values.MINIMUM_SUPPORTED_ANDROID_VERSION){
				Log.w("FORESEE_SDK_LIB", "Not initializing ForeSee SDK; Android version is not supported");
				ForeSee.instance = new NoOpForeSeeFacade();
			} else {
				result = TrackingContext.start(application, configuration);
				// Recording needs both the replay setting and Gingerbread or later. Otherwise the
				// facade gets a no-op module in place of the recording context.
				if (configuration.isSessionReplayEnabled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
					Log.d("FORESEE_SDK_LIB", "Initializing context with recording module enabled");
					// The masking flag is read here as it stands at this moment.
					// onApplicationCreated runs before the facade receives the same singleton.
					RecordingContext.instance(configuration.isPerfLoggingEnabled(), ForeSee.maskingDebugEnabledFlag).onApplicationCreated(application, configuration.getClientId());
					ForeSee.instance = new ForeSeeFacade(application, TrackingContext.Instance(), RecordingContext.instance());
				} else {
					Log.d("FORESEE_SDK_LIB", "Initializing context with no-op recording module");
					ForeSee.instance = new ForeSeeFacade(application, TrackingContext.Instance(), new NoOpRecordingModule());
				}
			}
		}
		return result;
	}

	/**
	 * Like most forwarders below, this calls through instance directly, so calling it before start
	 * throws NullPointerException.
	 */
	public static void activityStarted(Activity activity) {
		ForeSee.instance.activityStarted(activity);
	}

	public static void activityResumed(Activity activity) {
		ForeSee.instance.activityResumed(activity);
	}

	public static void activityPaused(Activity activity) {
		ForeSee.instance.activityPaused(activity);
	}

	public static void registerFragmentView(View fragmentView) {

		ForeSee.instance.fragmentViewCreated(fragmentView);
	}

	/**
	 * Unlike the other forwarders, this throws a descriptive RuntimeException when start has not
	 * run or the facade has no tracker.
	 */
	public static void checkIfEligibleForSurvey() {
		if (instance == null || instance.getTracker() == null) {
			throw new RuntimeException("The ForeSee SDK has not been started. Please check the documentation for the correct way to initialize the SDK.");
		}
		instance.getTracker().checkState();
	}

	public static void logReplayPageChange(String name) {
		ForeSee.instance.logPageChange(name);
	}

	public static void showInviteForSurveyID(String surveyId) {
		ForeSee.instance.getTracker().triggerInvitation(surveyId);
	}

	public static void showSurveyForSurveyID(String surveyId) {
		ForeSee.instance.getTracker().triggerSurvey(surveyId);
	}

	public static void incrementSignificantEventCountWithKey(String key) {
		ForeSee.instance.getTracker().incrementSignificantEventsCountWithKey(key);
	}

	/**
	 * Clears all tracker state first, then reactivates the facade.
	 */
	public static void resetState() {
		ForeSee.instance.getTracker().resetAll();
		ForeSee.instance.reactivate();
	}

	public static String getVersion() {
		return ForeSee.instance.getVersion();
	}

	public static Configuration getConfiguration() {
		return ForeSee.config;
	}

	public static boolean isRecording() {
		return ForeSee.instance.isRecording();
	}

	public static void maskView(View view) {
		ForeSee.instance.maskView(view);
	}

	public static void unmaskView(View view) {
		ForeSee.instance.unmaskView(view);
	}

	/**
	 * Entries are weak references, so get() returns null for a view that has been garbage
	 * collected.
	 */
	public static List<WeakReference<View>> getMaskedViews() {
		return ForeSee.instance.getMaskedViews();
	}
	
	public static void setSkipPoolingCheck(boolean skipPoolingCheck){
		ForeSee.skipPoolingCheckFlag = skipPoolingCheck;
		if (ForeSee.config != null){
			ForeSee.config.setSkipPooling(ForeSee.skipPoolingCheckFlag);
		}
	}

	public boolean shouldSkipPoolingCheck(){
		return ForeSee.skipPoolingCheckFlag;
	}

	public static void setDebugLogEnabled(boolean debugLoggingEnabled){
		ForeSee.debugLogEnabledFlag = debugLoggingEnabled;
		if (ForeSee.config != null){
			ForeSee.config.setDebugLoggingEnabled(debugLoggingEnabled);
		}
		if (ForeSee.instance != null){
			ForeSee.instance.setDebugLogEnabled(debugLoggingEnabled);
		}
	}

	public static boolean isDebugLogEnabled(){
		return ForeSee.debugLogEnabledFlag;
	}

	/**
	 * Unlike the other flags, this one is never written into the configuration. Both log lines are
	 * written whatever value is passed.
	 */
	public static void setMaskingDebugEnabled(boolean maskingDebugEnabled){
		ForeSee.maskingDebugEnabledFlag = maskingDebugEnabled;
		if (ForeSee.instance != null){
			ForeSee.instance.setMaskingDebugEnabled(maskingDebugEnabled);
		}
		Log.d("FORESEE_MASKING", "Debug masking enabled");
		Log.w("FORESEE_MASKING", "WARNING: Debug masking will interfere with the final masks; it should be disabled when reviewing processed replays");
	}

	public static void addCPPValue(String key, String value) {
		ForeSee.instance.addCPPValue(key, value);
	}

	public static void removeCPPValue(String key)
	{
		ForeSee.instance.removeCPPValue(key);
	}

	public static void setCaptureRate(int captureRate){
		ForeSee.instance.setCaptureRate(captureRate);
	}

	public static void resetCaptureRate(){
		ForeSee.instance.resetCaptureRate();
	}

	public static void registerWebView(WebView webView) {
		ForeSee.instance.registerWebView(webView);
	}

	public static void registerWebView(WebView webView, WebViewClient webViewClient) {
		ForeSee.instance.registerWebView(webView, webViewClient);
	}

	public static void deregisterWebView(WebView webView){
		ForeSee.instance.deregisterWebView(webView);
	}

	public static void registerInterfaceActivity() {
		ForeSee.instance.registerInterfaceActivity();
	}
}
