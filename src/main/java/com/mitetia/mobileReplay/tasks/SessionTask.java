/*
 * Contract for queued session jobs, which run with a callback, a service client and a repository,
 * plus one shared Gson constant.
 */
package com.mitetia.mobileReplay.tasks;

import com.mitetia.mobileReplay.data.SessionRepository;
import com.mitetia.mobileReplay.http.Callback;
import com.mitetia.mobileReplay.http.FsServiceClient;
import com.google.gson.Gson;

public interface SessionTask
{
    public final static Gson gson = new Gson();

    public Void execute(Callback callback, FsServiceClient serviceClient, SessionRepository repository);
}
