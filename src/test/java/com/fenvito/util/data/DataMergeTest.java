/*
 * Builds small Data records with one helper and checks, through the getters, what merge and
 * mergeCheckEqual leave in a target made with new Data(0), and what mergeCheckEqual returns.
 */
package com.fenvito.util.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Merging as Device.fireData does it: into the shared store, and into a device's own data to drop duplicates. */
public class DataMergeTest {

    /**
     * Two gps values stamped with the same time, so the tests can build records that differ only
     * in time or in speed.
     */
    private static Data fix(long time, double speed, double altitude) {
        return new Data().add("gps", DataType.SPEED, speed, time).add("gps", DataType.ALTITUDE, altitude, time);
    }

    @Test
    public void mergeReplacesSameSensorValuesAndKeepsTheRest() {
        Data all = new Data(0);
        all.merge(fix(1000, 4.0, 12.0));
        // This record adds a new sensor and a newer gps speed but no gps altitude. The altitude
        // and its time of 1000 must therefore stay from the first record, while the record time
        // moves to 2000.
        all.merge(new Data().add("baro", DataType.ALTITUDE, 15.0, 2000).add("gps", DataType.SPEED, 6.0, 2000));
        assertEquals(6.0, all.getDouble("gps", DataType.SPEED), 0);
        assertEquals(12.0, all.getDouble("gps", DataType.ALTITUDE), 0);
        assertEquals(15.0, all.getDouble("baro", DataType.ALTITUDE), 0);
        assertEquals(2000, all.getTime());
        assertEquals(1000, all.getTime("gps", DataType.ALTITUDE));
    }

    @Test
    public void mergeCheckEqualTellsNewAndChangedFromDuplicateData() {
        Data own = new Data(0);
        // An empty target has nothing to match, so the first record returns false and is taken in.
        assertFalse(own.mergeCheckEqual(fix(1000, 4.0, 12.0), false));
        assertEquals(4.0, own.getDouble("gps", DataType.SPEED), 0);

        // The same values at a later time return true, yet the new time is still taken.
        assertTrue(own.mergeCheckEqual(fix(2000, 4.0, 12.0), false));
        assertEquals(2000, own.getTime());

        // A changed speed counts as changed, returning false, and replaces the old value.
        assertFalse(own.mergeCheckEqual(fix(3000, 5.0, 12.0), false));
        assertEquals(5.0, own.getDouble("gps", DataType.SPEED), 0);
    }

    @Test
    public void mergeCheckEqualComparesValuesOfTheSameSensor() {
        Data own = new Data(0);
        assertFalse(own.mergeCheckEqual(new Data().add("gps", DataType.SPEED, 4.0, 1000), false));
        // The same value under another sensor name must not count as a duplicate.
        assertFalse(own.mergeCheckEqual(new Data().add("net", DataType.SPEED, 4.0, 2000), false));
    }
}
