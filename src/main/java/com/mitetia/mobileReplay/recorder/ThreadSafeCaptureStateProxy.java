/*
 * Serializes every call into the current CaptureState behind one fair, reentrant lock. Each entry
 * point wraps the matching state method in a CaptureStateCommand and runs it through
 * execWithCaptureStateCommand. That method passes this proxy as the CaptureStateContext along with
 * the stored ScreenRecorderContext. States switch by calling setCaptureState on that context,
 * which takes the same lock. Because the lock is reentrant, a state can replace itself from inside
 * its own call, and the next command reaches the new state. A debug flag makes the lock log each
 * acquire, wait and release.
 */
package com.mitetia.mobileReplay.recorder;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.mitetia.mobileReplay.domain.DeviceRotationEventData;
import com.mitetia.mobileReplay.domain.SessionEvent;

import java.util.Date;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Prevents multiple threads from interacting with the same CaptureState simultaneously.
 */
public class ThreadSafeCaptureStateProxy implements CaptureStateContext {

    /**
     * One deferred call into the current state, run only while the monitor is held; ctx is always
     * this proxy.
     */
    interface CaptureStateCommand {
        public void exec(CaptureStateContext ctx);
    }

    private final DebuggableReentrantLock monitor;
    /**
     * The current state, replaced by setCaptureState; commands and replacements both happen under
     * the monitor, so a command never sees a half-finished switch.
     */
    private CaptureState stateDelegate;
    private ScreenRecorderContext contextDelegate;

    public ThreadSafeCaptureStateProxy(CaptureState inputCaptureState, ScreenRecorderContext inputContext, boolean inputDebug) {
        this.stateDelegate = inputCaptureState;
        this.contextDelegate = inputContext;
        this.monitor = new DebuggableReentrantLock(inputDebug);
    }

    void attachActivity(final Activity activity) {
        // The command reads stateDelegate when it runs, after the lock is taken, so it reaches
        // whichever state is current then, not the one current when attachActivity was called.
        execWithCaptureStateCommand(new CaptureStateCommand() {
            @Override
            public void exec(CaptureStateContext ctx) {
                stateDelegate.attachActivity(activity, ctx, contextDelegate);
            }
        });
    }

    void onReady() {
        execWithCaptureStateCommand(new CaptureStateCommand() {
            @Override
            public void exec(CaptureStateContext ctx) {
                stateDelegate.onReady(ctx, contextDelegate);
            }
        });
    }

    void requestCapture(final View view, final CaptureViewCallback callback) {
        execWithCaptureStateCommand(new CaptureStateCommand() {
            @Override
            public void exec(CaptureStateContext ctx) {
                stateDelegate.requestCapture(view, callback, ctx, contextDelegate);
            }
        });
    }

    void onViewCaptured(final String sessionGroupId, final String sessionId, final Bitmap bmp, final long timestamp, final MaskSet masks, final View view) {
        execWithCaptureStateCommand(new CaptureStateCommand() {
            @Override
            public void exec(CaptureStateContext ctx) {
                stateDelegate.onViewCaptured(sessionGroupId, sessionId, bmp, timestamp, masks, view, ctx, contextDelegate);
            }
        });
    }

    void onViewCaptureAborted() {
        execWithCaptureStateCommand(new CaptureStateCommand() {
            @Override
            public void exec(CaptureStateContext ctx) {
                // Unlike most commands, aborting and detaching hand the state only the context,
                // not the recorder context.
                stateDelegate.onViewCaptureAborted(ctx);
            }
        });
    }

    void onOrientationCaptured(final String sessionGroupId, final String sessionId, final SessionEvent<DeviceRotationEventData> deviceRotationEvent) {
        execWithCaptureStateCommand(new CaptureStateCommand() {
            @Override
            public void exec(CaptureStateContext ctx) {
                stateDelegate.onOrientationCaptured(sessionGroupId, sessionId, deviceRotationEvent, ctx, contextDelegate);
            }
        });
    }

    void detachActivity() {
        execWithCaptureStateCommand(new CaptureStateCommand() {
            @Override
            public void exec(CaptureStateContext ctx) {
                stateDelegate.detachActivity(ctx);
            }
        });
    }

    @Override
    public Void setCaptureState(CaptureState newState) {
        monitor.lock();
        try {
            stateDelegate = newState;
        }finally {
            monitor.unlock();
        }
        return null;
    }

    @Override
    public String toString() {
        return String.format("%s [%s]", super.toString(), stateDelegate.toString());
    }

    /**
     * Unlocking in finally means an exception thrown by a state still releases the monitor;
     * otherwise every later call would block for good.
     */
    private void execWithCaptureStateCommand(CaptureStateCommand command){
        monitor.lock();
        try {
            command.exec(this);
        }finally {
            monitor.unlock();
        }
    }

    private static class DebuggableReentrantLock extends ReentrantLock {

        private final boolean debug;

        private DebuggableReentrantLock(boolean inputDebug) {
            // A fair lock hands the monitor to waiting threads roughly in the order they arrived.
            super(true);
            this.debug = inputDebug;
        }

        @Override
        public void lock(){
            if(debug){
                // getOwner is a protected ReentrantLock method and only a snapshot; with debug on,
                // a free or self-held lock is logged as acquired before super.lock actually runs.
                if(!isHeldByCurrentThread() && getOwner() != null){
                    Log.v("FORESEE_DEBUG", String.format("Lock currently held by [%s] at %d. [%s] blocking pending lock acquisition", getOwner(), new Date().getTime(), Thread.currentThread().toString()));
                    // Blocking here on the main looper's thread stalls the UI, so the warning also
                    // dumps the current stack to show who is waiting.
                    if(Thread.currentThread() == Looper.getMainLooper().getThread()){
                        Log.w("FORESEE_CAPTURE", "Ruh-roh! We're blocking on the main thread, waiting for a lock!");
                        StringBuilder builder = new StringBuilder();
                        for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
                            builder.append(element.toString()+"\n");
                        }
                        Log.w("FORESEE_CAPTURE", builder.toString());
                    }
                }else{
                    Log.v("FORESEE_DEBUG", String.format("Lock acquired by [%s] at %d", Thread.currentThread().toString(), new Date().getTime()));
                }
            }
            super.lock();
        }

        @Override
       public void unlock() {
            if(debug){
                Log.v("FORESEE_DEBUG", String.format("Lock released by [%s] at %d", Thread.currentThread().toString(), new Date().getTime()));
            }
            super.unlock();
        }
    }
}
