/*
 * Launches the main screen through AppRun and checks what it builds on start: a two-page pager
 * showing its first page, a current hub, a visible bicycle view, and a facility list that fills in
 * later.
 */
package com.fenvito.cycletrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CycleTrackMainTest {

    @Test
    public void startBuildsTheScreenAndLoadsTheFacilities() {
        CycleTrackMain main = AppRun.launch().get();
        ViewPager pager = main.findViewById(R.id.container);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        assertNotNull(CycleTrackMain.Companion.getCurrentHub());
        assertEquals(View.VISIBLE, main.findViewById(R.id.bicycle_view).getVisibility());
        ListView list = main.findViewById(R.id.stallingList);
        // The rows are filled after launch returns, so the main looper is driven until at least
        // three appear instead of asserting at once.
        AppRun.waitUntil("facility rows", () -> list.getAdapter() != null && list.getAdapter().getCount() >= 3);
    }
}
