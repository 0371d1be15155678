/*
 * Keeps a short newest-first log of text events and renders it as time-stamped lines. addEvent
 * trims input, drops blank text and exact repeats of the latest entry, and caps the deque at 30.
 * Both methods lock the same object, which guards the deque and the shared formatter.
 */
package com.jalvabex.odin;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

public class HomeDashboardManager {

    public enum StatusLevel {
        HEALTHY, WARNING, CRITICAL, UNKNOWN
    }

    private static final int MAX_EVENTS = 30;

    private final Deque<Event> events = new ArrayDeque<>();
    /**
     * SimpleDateFormat is not thread-safe; it is only used inside the synchronized reader, and it
     * formats in the default time zone.
     */
    private final SimpleDateFormat timestampFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);

    public synchronized void addEvent(String message) {
        if (message == null) return;
        String normalized = message.trim();
        if (normalized.isEmpty()) return;
        // Only the newest entry is compared, so A, B, A is stored in full, while A, A keeps a
        // single entry.
        if (!events.isEmpty() && normalized.equals(events.peekFirst().message)) return;

        events.addFirst(new Event(System.currentTimeMillis(), normalized));
        while (events.size() > MAX_EVENTS) {
            events.removeLast();
        }
    }

    public synchronized List<String> getRecentEventLines(int maxCount) {
        // A negative count becomes 0 and yields an empty list; a count above the stored total
        // returns everything, at most 30 lines, newest first.
        int limit = Math.max(0, maxCount);
        List<String> lines = new ArrayList<>();
        int count = 0;
        for (Event event : events) {
            if (count >= limit) break;
            lines.add("[" + timestampFormat.format(new Date(event.timestampMs)) + "] " + event.message);
            count++;
        }
        return lines;
    }

    private static final class Event {
        private final long timestampMs;
        private final String message;

        private Event(long timestampMs, String message) {
            this.timestampMs = timestampMs;
            this.message = message;
        }
    }
}
