/*
 * Checks how BeaconFilter picks the nearest beacon from timed readings: a median over the last ten
 * seconds, dropping beacons quiet for over five seconds, and a margin before it switches.
 */
package org.solvirix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class BeaconFilterTest {
    private final BeaconFilter filter = new BeaconFilter();

    @Test
    public void medianOfTheLastTenSeconds() {
        filter.record(1, -90, 0);
        for (int rssi : new int[] { -50, -80, -60, -70 }) filter.record(1, rssi, 6_000);
        assertEquals(-70, filter.nearest(10_000).rssi, 0);
        // At 10001 the reading at 0 is over 10 s old, so the median of -80,-70,-60,-50 is (-70 +
        // -60) / 2 = -65.
        assertEquals(-65, filter.nearest(10_001).rssi, 0);
    }

    @Test
    public void readingsOutsideTheRulesAndQuietBeaconsDropOut() {
        filter.record(0, -50, 0);
        filter.record(8, -50, 0);
        filter.record(2, 0, 0);
        assertNull(filter.nearest(0));
        filter.record(3, -70, 0);
        filter.record(4, -80, 2_000);
        assertEquals(3, filter.nearest(5_000).minor);
        // Beacon 3 was last heard 5001 ms ago, so it drops out; at 7001 beacon 4 does too.
        assertEquals(4, filter.nearest(5_001).minor);
        assertNull(filter.nearest(7_001));
    }

    @Test
    public void tiesGoToTheLowestMinorAndASwitchNeedsSixMore() {
        filter.record(2, -70, 0);
        filter.record(1, -70, 0);
        assertEquals(1, filter.nearest(0).minor);
        filter.record(2, -60, 0);
        assertEquals(1, filter.nearest(0).minor);
        // Beacon 2's median becomes -64, six stronger than -70, so it takes over; its earlier
        // median of -65 was not enough.
        filter.record(2, -64, 0);
        assertEquals(2, filter.nearest(0).minor);
    }
}
