/*
 * Picks the nearest beacon from noisy signal readings. record stores timestamped RSSI samples per
 * minor; nearest prunes stale ones, takes each fresh beacon's median and returns the strongest,
 * keeping the previous pick unless another is clearly stronger.
 */
package org.solvirix.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

final class BeaconFilter {
    private static final int MIN = 1;
    private static final int MAX = 7;
    private static final double STICKINESS = 6.0d;
    private static final long SHORT_GAP = 5_000L;
    private static final long LONG_GAP = 10_000L;
    /**
     * Samples are {rssi, timestamp} pairs appended in arrival order.
     */
    private final Map<Integer, List<long[]>> samples = new HashMap<>();
    private Integer selected;

    synchronized void reset() {
        samples.clear();
        selected = null;
    }

    synchronized void record(int minor, int rssi, long now) {
        // Keeps only minors 1 to 7 with a negative RSSI.
        if (minor < MIN || minor > MAX || rssi >= 0) return;
        samples.computeIfAbsent(minor, ignored -> new ArrayList<>()).add(new long[] { rssi, now });
    }

    synchronized Reading nearest(long now) {
        Map<Integer, Double> medians = new HashMap<>();
        for (Integer minor : new ArrayList<>(samples.keySet())) {
            List<long[]> list = samples.get(minor);
            list.removeIf(sample -> now - sample[1] > LONG_GAP);
            if (list.isEmpty()) samples.remove(minor);
            else if (now - list.get(list.size() - 1)[1] > SHORT_GAP) continue;
            else {
                List<Long> values = new ArrayList<>();
                for (long[] sample : list) values.add(sample[0]);
                Collections.sort(values);
                int middle = values.size() / 2;
                // Even counts average the middle two, e.g. -80, -70, -60, -50 gives -65.
                double median = values.size() % 2 == 0 ? (values.get(middle - 1) + values.get(middle)) / 2.0 : values.get(middle);
                medians.put(minor, median);
            }
        }
        Integer best = null;
        // TreeSet order plus the strict > sends ties to the lowest minor.
        for (Integer minor : new TreeSet<>(medians.keySet())) {
            if (best == null || medians.get(minor) > medians.get(best)) best = minor;
        }
        if (best == null) {
            selected = null;
            return null;
        }
        // Switching needs a 6 dB lead: with the selection at -70, a best of -66 keeps it and -64
        // replaces it.
        if (selected == null || !medians.containsKey(selected) || medians.get(best) >= medians.get(selected) + STICKINESS) {
            selected = best;
        }
        return new Reading(selected, medians.get(selected));
    }

    static final class Reading {
        final int minor;
        final double rssi;

        Reading(int minor, double rssi) {
            this.minor = minor;
            this.rssi = rssi;
        }
    }
}
