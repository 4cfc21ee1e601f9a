/*
 * Keeps one process-wide SDK state that queues analytics events and ad requests until they can be
 * sent through a Connector. init builds the Connector, starts the session and schedules
 * flushEvents on a background thread. That thread first tries onInit, which replays queued ad
 * requests once the user's advertising id exists, and then sends all queued events in one batch.
 */
package com.telratro.sdk.api;

import android.util.Log;

import com.telratro.sdk.WazzUserInfo;
import com.telratro.sdk.advertising.AdReceiver;
import com.telratro.sdk.advertising.SeeAlsoReceiver;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class Service {

    /**
     * Eagerly created singleton, so getInstance never returns null and needs no locking.
     */
    private static Service ourInstance = new Service();
    private static final String LOG_TAG = "WazzSdk";

    /**
     * A concurrent queue, because callers add events on their own threads while the sender thread
     * drains it.
     */
    private Queue<Event> eventQueue = new ConcurrentLinkedQueue<>();
    /**
     * Each entry pairs a task name ("loadAd" or "loadSeeAlso") with the arguments that onInit
     * passes back to the connector.
     */
    private Queue<AbstractMap.SimpleEntry<String, Map<String, Object>>> onInitQueue = new ConcurrentLinkedQueue<>();
    private String sessionId;
    private long sessionStartTime;
    private Connector connector;
    private WazzUserInfo user;
    private ScheduledExecutorService messageSenderThread = Executors.newSingleThreadScheduledExecutor();
    private int appVersionCode;

    /**
     * Added to the time since sessionStartTime in getSessionLength, and not changed anywhere in
     * this class.
     */
    private long sessionLength = 0;
    /**
     * Set only after the advertising id is available, so the queued ad requests are replayed at
     * most once.
     */
    private boolean isInited = false;

    public static Service getInstance() {
        return ourInstance;
    }

    private Service() {
    }

    public void init(String sdkToken, String packageName, String locale, String country, int appVersionCode, WazzUserInfo user) {
        Log.i(LOG_TAG, "Init");
        this.appVersionCode = appVersionCode;
        this.connector = new Connector(sdkToken, packageName, locale, country, user);
        this.user = user;
        resumeSession();
        // Periodically run pending init tasks and send queued events.
        messageSenderThread.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                flushEvents();
            }
        }, 2, 5, TimeUnit.SECONDS);

    }

    public void resumeSession() {
        // A resume keeps an existing session id and only restarts the clock.
        if (sessionId == null) {
            sessionId = UUID.randomUUID().toString();
        }
        sessionStartTime = System.currentTimeMillis();
    }

    public long getSessionLength() {
        // For example, with sessionLength 0, a start at 10000 ms and a current time of 25000 ms,
        // the result is 15000 ms.
        return sessionLength + System.currentTimeMillis() - sessionStartTime;
    }

    /**
     * The scheduled task calls this first 2 seconds after init and then every 5 seconds, always on
     * the same single thread.
     */
    public void flushEvents() {
        // Until onInit succeeds, every call tries it again, so queued ad requests wait for the
        // advertising id.
        if (!isInited) {
            onInit();
        }
        List<Event> events = new ArrayList<>();
        Event event;
        // This drains the queue into one batch; poll returns null once the queue is empty.
        while ((event = getEvent()) != null) {
            events.add(event);
        }

        // When no events were queued, nothing is sent.
        if (events.size() > 0) {
            connector.sendStatMessage(events.toArray(new Event[events.size()]));
        }
    }

    public void onInit() {
        if (isInited) {
            return;
        }
        // This returns without setting isInited, so a later flush retries.
        if (user.getUserAdvertisingId() == null) {
            return;
        }
        isInited = true;
        AbstractMap.SimpleEntry<String, Map<String, Object>> task;
        while ((task = onInitQueue.poll()) != null) {
            String taskName = task.getKey();
            Map<String, Object> params = task.getValue();
            Log.i(LOG_TAG, "OnInitTask: " + taskName);
            // The parameters are cast back to the types that loadAd and loadSeeAlso stored, and
            // any other task name is ignored.
            switch (taskName) {
                case "loadAd":
                    connector.loadAd((AdReceiver) params.get("receiver"), (Integer) params.get("orientation"), (Boolean) params.get("featured"));
                    break;
                case "loadSeeAlso":
                    connector.loadSeeAlso((SeeAlsoReceiver) params.get("receiver"));
                    break;
            }
        }
    }

    public void addEvent(Event event) {
        eventQueue.add(event);
    }

    public Event getEvent() {
        return eventQueue.poll();
    }

    public void loadAd(AdReceiver receiver, Integer orientation, boolean featured) {
        // Only a request made before init waits for the drain: getUserId() creates an id when none
        // is stored, so after init every request goes straight to the connector.
        if (connector == null || user.getUserId() == null) {
            Map<String, Object> params = new HashMap<>();
            params.put("receiver", receiver);
            params.put("orientation", orientation);
            params.put("featured", featured);
            onInitQueue.add(new AbstractMap.SimpleEntry<String, Map<String, Object>>("loadAd", params));
        } else {
            connector.loadAd(receiver, orientation, featured);
        }
    }

    public void loadSeeAlso(SeeAlsoReceiver receiver) {
        // This follows the same rule as loadAd, so the request is queued when init has not yet
        // run.
        if (connector == null || user.getUserId() == null) {
            Map<String, Object> params = new HashMap<>();
            params.put("receiver", receiver);
            onInitQueue.add(new AbstractMap.SimpleEntry<String, Map<String, Object>>("loadSeeAlso", params));
        } else {
            connector.loadSeeAlso(receiver);
        }
    }

    public String getSessionId() {
        return sessionId;
    }

    public int getAppVersionCode() {
        return appVersionCode;
    }
}
