/*
 * Checks that SStatusController.major() fetches a sub-id's values through its update callback on
 * the first get and serves them from then on.
 */
package com.velsadex.slib.calendar;

import static org.junit.Assert.assertEquals;

import android.util.SparseIntArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SStatusControllerTest {
    @Test
    public void subSetLoadsOnFirstGet() {
        // Clears the singleton so state from other tests does not reach this instance.
        ReflectionHelpers.setStaticField(SStatusController.class, "sInstance", null);
        SStatusController sc = SStatusController.major();
        // The callback fills every day in [begin, end) with subId and answers at once. A loaded
        // day for sub-id 5 therefore reads 5.
        sc.setUpdateCallback((subId, begin, end, callback) -> {
            SparseIntArray pool = new SparseIntArray();
            for (int d = begin; d < end; d++) pool.put(d, subId);
            callback.onDone(pool);
        }, null);
        int today = STimestamp.getDepoch();
        // The first get only triggers the load and gives DEF_EMPTY_VALUE. The second finds the
        // pool already filled.
        assertEquals(SStatusController.DEF_EMPTY_VALUE, sc.get(5, today));
        assertEquals(5, sc.get(5, today));
    }
}
