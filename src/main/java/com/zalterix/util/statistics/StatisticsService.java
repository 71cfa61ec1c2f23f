package com.zalterix.util.statistics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Analytics without a backend: events are built and recorded here, in order, and written to the
 * log; user properties are counted.
 */
public class StatisticsService {
    public final List<StatisticsEventBuilder> events = new ArrayList<>();
    public final Map<String, Integer> userProps = new HashMap<>();
    final Set<String> loggedThisSession = new HashSet<>();

    /**
     * Starts an event; it is recorded now, and the calls chained on it fill it in.
     */
    public StatisticsEventBuilder event(String name) {
        StatisticsEventBuilder event = new StatisticsEventBuilder(this, name);
        events.add(event);
        return event;
    }

    void incUserProp(String name) {
        Integer n = userProps.get(name);
        userProps.put(name, n == null ? 1 : n + 1);
    }
}
