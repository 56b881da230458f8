package com.mitetia.mobileReplay.tasks;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.mitetia.mobileReplay.data.SessionRepository;
import com.mitetia.mobileReplay.http.Callback;
import com.mitetia.mobileReplay.http.FsServiceClient;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * The submission tasks of a session group, run in order one at a time off the UI thread. A task
 * that fails but may be retried stops the queue until start is called again (a network change or
 * the next launch); one that may not be retried is dropped. The queue is persisted after each
 * task and deleted once empty, when the listener hears onSubmissionComplete on the main thread.
 */
public class SessionTaskQueue
{
    public interface Listener
    {
        void onSubmissionComplete();
    }

    /**
     * Reads and writes queues; each task is restored as the class its type names.
     */
    private static final Gson gson = new GsonBuilder()
            .registerTypeAdapter(AbstractSessionTask.class, new TaskAdapter()).create();

    private String groupId;
    private List<AbstractSessionTask> tasks = new ArrayList<AbstractSessionTask>();

    /**
     * Transient fields are skipped by Gson, so a restored queue is not running and has no client,
     * repository or listener until start supplies them.
     */
    private transient boolean running;
    private transient FsServiceClient serviceClient;
    private transient SessionRepository repository;
    private transient Listener listener;

    /**
     * Used by Gson when fromJson reads a persisted queue back.
     */
    SessionTaskQueue() { }

    public SessionTaskQueue(String groupId)
    {
        this.groupId = groupId;
    }

    public String getGroupId()
    {
        return groupId;
    }

    /**
     * Queues the submission of a session: its events, then its captures.
     */
    public synchronized void addSession(String sessionId, String cid)
    {
        // Events are queued before captures, and tasks run in list order.
        tasks.add(new EventSubmissionTask(groupId, sessionId));
        tasks.add(new CaptureSubmissionTask(groupId, sessionId, cid));
    }

    /**
     * Persists the queue and runs its tasks; does nothing while it is already running.
     */
    public void start(FsServiceClient serviceClient, SessionRepository repository, Listener listener)
    {
        // The collaborators are replaced even while running, so the listener from the latest start
        // is the one told on completion.
        synchronized (this)
        {
            this.serviceClient = serviceClient;
            this.repository = repository;
            this.listener = listener;
            if (running)
            {
                return;
            }
            running = true;
        }
        // Persisted before the first task runs, so the queue outlives a restart even if no task
        // finishes.
        repository.persistTaskQueue(groupId, this);
        runNext();
    }

    private void runNext()
    {
        // Each step starts a new SequentialAsyncTask, so the work runs off the calling thread.
        new SequentialAsyncTask<Void>()
        {
            @Override
            protected void doInBackground(Void... params)
            {
                runFirst();
            }
        }.execute();
    }

    private void runFirst()
    {
        final AbstractSessionTask task;
        synchronized (this)
        {
            // Running is cleared under the lock, so a later start runs the queue again instead of
            // returning early.
            if (tasks.isEmpty())
            {
                running = false;
                repository.deleteTaskQueue(groupId);
                // The listener is read under the lock because start may replace it from another
                // thread.
                final Listener done = listener;
                new Handler(Looper.getMainLooper()).post(new Runnable()
                {
                    public void run()
                    {
                        done.onSubmissionComplete();
                    }
                });
                return;
            }
            // The head stays in the list while it runs, so a persisted queue still holds it if the
            // process dies mid-task.
            task = tasks.get(0);
        }
        // Run outside the lock; the callback may come on another thread, hence its own
        // synchronized block.
        task.execute(new Callback()
        {
            @Override
            public void onSuccess()
            {
                finish(task);
            }

            @Override
            public void onFailure(boolean retry)
            {
                // Retryable failure: the task stays at the head and nothing more runs until start
                // is called again.
                if (retry)
                {
                    Log.d("FORESEE_CAPTURE", String.format("Submission of %s/%s deferred", task.groupId, task.sessionId));
                    synchronized (SessionTaskQueue.this)
                    {
                        running = false;
                    }
                }
                else
                {
                    // A failure that may not be retried is removed like a success, so the rest of
                    // the queue still goes on.
                    Log.e("FORESEE_CAPTURE", String.format("Submission of %s/%s dropped", task.groupId, task.sessionId));
                    finish(task);
                }
            }
        }, serviceClient, repository);
    }

    private void finish(AbstractSessionTask task)
    {
        synchronized (this)
        {
            // Removes the task that just ran; tasks added by addSession meanwhile stay behind it.
            tasks.remove(task);
        }
        // Persisted after each removal, so a restart resumes from the next task.
        repository.persistTaskQueue(groupId, this);
        runNext();
    }

    public synchronized String toJson()
    {
        return gson.toJson(this);
    }

    public static SessionTaskQueue fromJson(String json)
    {
        return gson.fromJson(json, SessionTaskQueue.class);
    }

    private static class TaskAdapter implements JsonSerializer<AbstractSessionTask>, JsonDeserializer<AbstractSessionTask>
    {
        public JsonElement serialize(AbstractSessionTask task, Type type, JsonSerializationContext context)
        {
            // Written as its concrete class so the subclass fields are included.
            return context.serialize(task, task.getClass());
        }

        public AbstractSessionTask deserialize(JsonElement json, Type type, JsonDeserializationContext context)
        {
            JsonObject object = json.getAsJsonObject();
            // The type field picks the class: "CaptureSubmissionTask" restores a
            // CaptureSubmissionTask. valueOf throws for a name that is no constant.
            return context.deserialize(object, SessionTaskType.valueOf(object.get("type").getAsString()).getTaskClass());
        }
    }
}
