package com.zalterix.util.statistics;

import com.zalterix.util.Log;
import com.zalterix.util.Utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An event being recorded: each call fills it in. It is written to the log once the chain that
 * built it has run.
 */
public class StatisticsEventBuilder {
    private final StatisticsService service;
    public final String name;
    public final Map<String, String> params = new LinkedHashMap<>();
    public String source;
    public boolean skipAmplitude;

    StatisticsEventBuilder(final StatisticsService service, String name) {
        this.service = service;
        this.name = name;
        Utils.post(new Runnable() {
            @Override
            public void run() {
                if (service.events.contains(StatisticsEventBuilder.this)) {
                    Log.d("statistics", StatisticsEventBuilder.this.name + " " + params + " source=" + source);
                }
            }
        });
    }

    public StatisticsEventBuilder param(String key, String value) {
        params.put(key, value);
        return this;
    }

    public StatisticsEventBuilder userPropInc(String prop) {
        service.incUserProp(prop);
        return this;
    }

    public StatisticsEventBuilder source(String source) {
        this.source = source;
        return this;
    }

    /**
     * Marks the event as one not to send to Amplitude.
     */
    public StatisticsEventBuilder skipAmplitude() {
        skipAmplitude = true;
        return this;
    }

    /**
     * Records an event of this name once per session: a repeat is dropped (its user property
     * counts still hold).
     */
    public StatisticsEventBuilder logPerSession() {
        if (!service.loggedThisSession.add(name)) service.events.remove(this);
        return this;
    }
}
