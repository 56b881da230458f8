/*
 * Builds session managers from the application's RoboGuice injector. It picks SessionManager14 on
 * Ice Cream Sandwich (API 14) or newer and SessionManager on older releases, then sets the
 * caller's cid on the instance it returns.
 */
package com.mitetia.mobileReplay.session;

import android.app.Application;
import android.os.Build;

import com.google.inject.Inject;
import com.google.inject.Injector;

import roboguice.RoboGuice;

public class SessionManagerFactoryImpl implements SessionManagerFactory
{
    private Injector injector;

    @Inject
    public SessionManagerFactoryImpl(Application application)
    {
        this.injector = RoboGuice.getBaseApplicationInjector(application);
    }

    public SessionManager createManager(String cid)
    {
        SessionManager manager;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            manager = injector.getInstance(SessionManager14.class);
        else
            manager = injector.getInstance(SessionManager.class);

        // The cid comes from the caller rather than the injector, so it is set after the instance
        // is obtained.
        manager.setCid(cid);

        return manager;
    }
}
